package com.renririo.lib.mtm.deviceinfo;

/**
 * Callbacks through which the tracker server's reply to each request arrives, as one string.
 */
public interface IMtmRequestDelegate {
	public void onCustomEvent(String aResult);

	public void onInstallRequest(String aResult);

	public void onPaymentRequest(String aResult);

	public void onLoginRequest(String aResult);

	public void onUpdateUserInfo(String aResult);
}
