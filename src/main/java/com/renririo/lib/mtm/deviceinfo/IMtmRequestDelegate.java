package com.renririo.lib.mtm.deviceinfo;

/**
 * Callbacks through which tracker events and requests arrive, each as one string.
 */
public interface IMtmRequestDelegate {
	public void onCustomEvent(String aEvent);

	public void onInstallRequest(String aRequest);

	public void onPaymentRequest(String aRequest);

	public void onLoginRequest(String aRequest);

	public void onUpdateUserInfo(String aUserInfo);
}
