/*
 * Runnable base that holds a delegate for reply callbacks; subclasses override run, whose default
 * only logs a warning.
 */
package com.renririo.lib.mtm;

import android.util.Log;

public class RequestRunnable implements Runnable {
	
	protected IMtmRequestDelegate mDelegate = null;

	public void setDelegate(IMtmRequestDelegate aDelegate) {
		this.mDelegate = aDelegate;
	}

	@Override
	public void run() {
		Log.w("RequestRunnable", "Don`t override run method");
	}

}
