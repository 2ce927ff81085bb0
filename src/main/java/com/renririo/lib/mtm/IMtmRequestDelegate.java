package com.renririo.lib.mtm;

/**
 * Each callback receives a single string, either an event name or a URL.
 */
public interface  IMtmRequestDelegate {
	public void onCustomEvent(String aEvent);
	public void onLoginRequest(String aUrl);
	public void onInstallRequest(String aUrl);
	public void onPaymentRequest(String aUrl);
	public void onUpdateUserInfo(String aUrl);
}
