package com.renririo.lib.mtm;

/**
 * Each callback receives the tracker server's reply to one request.
 */
public interface  IMtmRequestDelegate {
	public void onCustomEvent(String aResult);
	public void onLoginRequest(String aResult);
	public void onInstallRequest(String aResult);
	public void onPaymentRequest(String aResult);
	public void onUpdateUserInfo(String aResult);
}
