/*
 * Base for request workers: holds the reply delegate, and subclasses override run.
 */
package com.renririo.lib.mtm.deviceinfo;

import android.util.Log;

public class RequestRunnable implements Runnable 
{
	  protected IMtmRequestDelegate mDelegate=null;

	  public void setDelegate(IMtmRequestDelegate d)
	  {
	    mDelegate=d;
	  }

	  public void run()
	  {
	    Log.w("RequestRunnable","Don`t override run method");
	  }
}
