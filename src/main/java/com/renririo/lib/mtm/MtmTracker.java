/*
 * Sends tracking events to a remote server and keeps the server's replies in one shared MtmConfig.
 * Each event method checks a gate, then starts a new thread running a RequestRunnable subclass.
 * That subclass builds a JSON payload from the config, Base64-encodes and signs it, posts it as a
 * form, and passes the response body back to this tracker through the delegate callbacks. An
 * install reply that sets the track flag and a track id opens the canSendEvents gate used by the
 * login, user-info, custom and payment events. init must run first so the key and app group exist.
 */
package com.renririo.lib.mtm;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class MtmTracker implements IMtmRequestDelegate {

	/**
	 * Created on the first call to shared() and returned by every later call.
	 */
	private static MtmTracker inst = null;
	/**
	 * Static and read by each request thread when it builds its URL, so a change reaches every
	 * request whose thread has not yet reached that point.
	 */
	private static String kBaseServerUrl = "https://tracker.example";
	/**
	 * Shared by every request thread; written by init, setUserInfo and the reply callbacks, and
	 * read by all payload builders.
	 */
	private MtmConfig mTrackerParam = new MtmConfig();
	/**
	 * 30 000 ms, applied to both the connect timeout and the socket read timeout of every request.
	 */
	private static final int kRequestTimeOut = 1000*30;
	
	public static MtmTracker shared() {
		if (MtmTracker.inst == null) MtmTracker.inst = new MtmTracker();
		return MtmTracker.inst;
	}
	
	/**
	 * Changes the static base for all requests started from now on, and also for running ones that
	 * have not yet built their URL.
	 */
	public void setBaseUrl(String value) {
		kBaseServerUrl = value;
	}
	
	public MtmConfig getConfig() {
		return mTrackerParam;
	}
	
	/**
	 * The key is appended to every encoded payload before hashing and the app group goes into
	 * every post, so events sent before this carry null values.
	 */
	public void init(Activity aActivity, String aAppGroup, String aKey) {
		mTrackerParam.setActivity(aActivity);
		mTrackerParam.setSectetKey(aKey);
		mTrackerParam.setAppGroup(aAppGroup);
	}
	
	/**
	 * True only after an install reply has set the track flag and a non-empty track id; every
	 * event except install waits on this.
	 */
	public boolean canSendEvents() {
		return (mTrackerParam.getIsTrack() && mTrackerParam.getTrackId() != null &&
				!"".equals(mTrackerParam.getTrackId()));
	}
	
	/**
	 * The ids are stored only once a secret key exists, that is after init. They are then included
	 * in later login, custom and payment payloads even when the update request below is not sent.
	 */
	public void setUserInfo(String aUserId, String aSocId) {
		if (mTrackerParam.getSectetKey() != null) {
			mTrackerParam.setUserId(aUserId);
			mTrackerParam.setSocId(aSocId);
		}
		if (canSendEvents()) {
			// Anonymous subclass; its mDelegate is set to this tracker before the thread starts,
			// so onUpdateUserInfo runs on the worker thread.
			RequestRunnable runnable = new RequestRunnable() {
				@Override
				public void run() {
					HttpClient httpClient = new DefaultHttpClient();
					HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),kRequestTimeOut);
					HttpConnectionParams.setSoTimeout(httpClient.getParams(),kRequestTimeOut);
					String result = "";
					String serverUrl = kBaseServerUrl + "/Event/updateUserInfo";
					try {
						HttpPost httpPost = new HttpPost(serverUrl);
						JSONObject param = new JSONObject();
						param.put("trackId", mTrackerParam.getTrackId());
						param.put("deviceId", mTrackerParam.getUid());
						param.put("userId", mTrackerParam.getUserId());
						param.put("socId", mTrackerParam.getSocId());
						param.put("UDID", mTrackerParam.getUDID());
						param.put("ID_TELEFONIA", mTrackerParam.getIDTelefonia());
						param.put("MAC", mTrackerParam.getMacAddress());
						param.put("deviceType", mTrackerParam.getDeviceType());
						param.put("deviceModel", mTrackerParam.getDeviceModel());
						param.put("OS", mTrackerParam.getOS());
						// The JSON text's bytes are Base64-encoded, and the signature is MD5 of
						// that text followed by the secret key: for params text P and key K, snsig
						// is MD5(P + K). P itself is sent unchanged as params.
						String baseEncodeString = Base64.encode(param.toString().getBytes());
						String key = baseEncodeString + mTrackerParam.getSectetKey();
						String sign = MD5.encode(key);
						
						ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
						nameValuePairs.add(new BasicNameValuePair("snsig", sign));
						nameValuePairs.add(new BasicNameValuePair("params", baseEncodeString));
						nameValuePairs.add(new BasicNameValuePair("appGroupId", mTrackerParam.getAppGroup()));
						httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			            HttpResponse response = httpClient.execute(httpPost);
			            
			            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			            
			            String line = "";
			            // Lines are joined with no separator, so a multi-line body reaches the
			            // callback with its line breaks dropped.
			            while ((line = br.readLine()) != null) {
			                result += line;
			            }
			            // mDelegate is this tracker, so the reply is handled on this worker
			            // thread, not the UI thread.
			            this.mDelegate.onUpdateUserInfo(result);
					} catch (Exception e) {
						// Network, timeout and JSON errors are only printed; the callback is then
						// skipped and the reply is lost.
						e.printStackTrace();
					}
					// Reached after success or a caught exception, so the per-request client's
					// connections are always released.
					httpClient.getConnectionManager().shutdown();
				}
			};
			runnable.setDelegate(this);
			// Each call gets its own thread with no queue, so parallel requests may finish and
			// call back in any order.
			Thread thread = new Thread(runnable);
			thread.start();
		}
	}
	
	/**
	 * After an install reply has set the track flag, tracking sends a login; before that, it sends
	 * an install request.
	 */
	public void track() {
		if (this.getConfig().getIsTrack()) {
			this.login();
		} else {
			this.install();
		}
	}
	
	public void install() {
		// Install needs only a non-empty referrer, not canSendEvents, because its reply is what
		// sets the track flag and track id.
		if (mTrackerParam.getRefferer().compareTo("") != 0) {
			RequestRunnable runnable = new RequestRunnable() {
				@Override
				public void run() {
					HttpClient httpClient = new DefaultHttpClient();
					HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),kRequestTimeOut);
					HttpConnectionParams.setSoTimeout(httpClient.getParams(),kRequestTimeOut);
					String result = "";
					String serverUrl = kBaseServerUrl + "/Event/install";
					try {
						HttpPost httpPost = new HttpPost(serverUrl);
						JSONObject param = new JSONObject();
						// Unlike the other events, install sends the tracking type, user agent and
						// referrer in place of the trackId and user ids.
						param.put("tm", mTrackerParam.getTrackingType());
						param.put("ua", mTrackerParam.getUserAgent());
						param.put("deviceId", mTrackerParam.getUid());
						param.put("referrer", mTrackerParam.getRefferer());
						param.put("UDID", mTrackerParam.getUDID());
						param.put("ID_TELEFONIA", mTrackerParam.getIDTelefonia());
						param.put("MAC", mTrackerParam.getMacAddress());
						param.put("deviceType", mTrackerParam.getDeviceType());
						param.put("deviceModel", mTrackerParam.getDeviceModel());
						param.put("OS", mTrackerParam.getOS());
			            
						String baseEncodeString = Base64.encode(param.toString().getBytes());
						String sign = MD5.encode(baseEncodeString + mTrackerParam.getSectetKey());
						
			            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			            nameValuePairs.add(new BasicNameValuePair("snsig", sign));
			            nameValuePairs.add(new BasicNameValuePair("params", baseEncodeString));
			            nameValuePairs.add(new BasicNameValuePair("appGroupId", mTrackerParam.getAppGroup()));
			            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			            HttpResponse response = httpClient.execute(httpPost);
			            
			            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			            String line = "";
			            while ((line = br.readLine()) != null) {
			                result += line;
			            }
			            // Parsed by onInstallRequest, which can open the gate for all other
			            // events.
			            this.mDelegate.onInstallRequest(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
					httpClient.getConnectionManager().shutdown();
				}
			};
			runnable.setDelegate(this);
			Thread thread = new Thread(runnable);
			thread.start();
		}
	}
	
	public void login() {
		if (canSendEvents()) {
			RequestRunnable runnable = new RequestRunnable() {
				@Override
				public void run() {
					HttpClient httpClient = new DefaultHttpClient();
					HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),kRequestTimeOut);
					HttpConnectionParams.setSoTimeout(httpClient.getParams(),kRequestTimeOut);
					String result = "";
					String serverUrl = kBaseServerUrl + "/Event/login";
					try {
						HttpPost httpPost = new HttpPost(serverUrl);
						JSONObject param = new JSONObject();
						param.put("trackId", mTrackerParam.getTrackId());
						param.put("deviceId", mTrackerParam.getUid());
						param.put("userId", mTrackerParam.getUserId());
						param.put("socId", mTrackerParam.getSocId());
						param.put("UDID", mTrackerParam.getUDID());
						param.put("ID_TELEFONIA", mTrackerParam.getIDTelefonia());
						param.put("MAC", mTrackerParam.getMacAddress());
						param.put("deviceType", mTrackerParam.getDeviceType());
						param.put("deviceModel", mTrackerParam.getDeviceModel());
						param.put("OS", mTrackerParam.getOS());
						String baseEncodeString = Base64.encode(param.toString().getBytes());
						String key = baseEncodeString + mTrackerParam.getSectetKey();
						String sign = MD5.encode(key);
						
						ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
						nameValuePairs.add(new BasicNameValuePair("snsig", sign));
						nameValuePairs.add(new BasicNameValuePair("params", baseEncodeString));
						nameValuePairs.add(new BasicNameValuePair("appGroupId", mTrackerParam.getAppGroup()));
						httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			            HttpResponse response = httpClient.execute(httpPost);
			            
			            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			            
			            String line = "";
			            while ((line = br.readLine()) != null) {
			                result += line;
			            }
			            this.mDelegate.onLoginRequest(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
					httpClient.getConnectionManager().shutdown();
				}
			};
			runnable.setDelegate(this);
			Thread thread = new Thread(runnable);
			thread.start();
		}
	}
	
	/**
	 * Names already recorded in the config by onCustomEvent are skipped before the gate is
	 * checked. aEvent is final so the anonymous runnable can capture it.
	 */
	public void customEvent(final String aEvent) {
		if (!mTrackerParam.getCustomEvent(aEvent)) {
			if (canSendEvents()) {
				RequestRunnable runnable = new RequestRunnable() {
					@Override
					public void run() {
						HttpClient httpClient = new DefaultHttpClient();
						HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),kRequestTimeOut);
						HttpConnectionParams.setSoTimeout(httpClient.getParams(),kRequestTimeOut);
						String result = "";
						String serverUrl = kBaseServerUrl + "/Event/custom";
						try {
							HttpPost httpPost = new HttpPost(serverUrl);
							JSONObject param = new JSONObject();
							param.put("event", aEvent);
							param.put("trackId", mTrackerParam.getTrackId());
							param.put("deviceId", mTrackerParam.getUid());
							param.put("userId", mTrackerParam.getUserId());
							param.put("socId", mTrackerParam.getSocId());
							param.put("UDID", mTrackerParam.getUDID());
							param.put("ID_TELEFONIA", mTrackerParam.getIDTelefonia());
							param.put("MAC", mTrackerParam.getMacAddress());
							param.put("deviceType", mTrackerParam.getDeviceType());
							param.put("deviceModel", mTrackerParam.getDeviceModel());
							param.put("OS", mTrackerParam.getOS());
							
							String baseEncodeString = Base64.encode(param.toString().getBytes());
							String key = baseEncodeString + mTrackerParam.getSectetKey();
							String sign = MD5.encode(key);
							
							ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
							nameValuePairs.add(new BasicNameValuePair("snsig", sign));
							nameValuePairs.add(new BasicNameValuePair("params", baseEncodeString));
							nameValuePairs.add(new BasicNameValuePair("appGroupId", mTrackerParam.getAppGroup()));
							httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				            HttpResponse response = httpClient.execute(httpPost);
				            
				            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				            
				            String line = "";
				            while ((line = br.readLine()) != null) {
				                result += line;
				            }
				            this.mDelegate.onCustomEvent(result);
						} catch (Exception e) {
							e.printStackTrace();
						}
						httpClient.getConnectionManager().shutdown();
					}
				};
				runnable.setDelegate(this);
				Thread thread = new Thread(runnable);
				thread.start();
			}
		}
	}
	
	public void payment(final float aMoney) {
		if (canSendEvents()) {
			RequestRunnable runnable = new RequestRunnable() {
				@Override
				public void run() {
					HttpClient httpClient = new DefaultHttpClient();
					HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),kRequestTimeOut);
					HttpConnectionParams.setSoTimeout(httpClient.getParams(),kRequestTimeOut);
					String result = "";
					String serverUrl = kBaseServerUrl + "/Event/payment";
					try {
						HttpPost httpPost = new HttpPost(serverUrl);
						JSONObject param = new JSONObject();
						param.put("trackId", mTrackerParam.getTrackId());
						// The float is widened to double for the JSON, so 9.99f is written as
						// 9.989999771118164.
						param.put("money", aMoney);
						param.put("deviceId", mTrackerParam.getUid());
						param.put("userId", mTrackerParam.getUserId());
						param.put("socId", mTrackerParam.getSocId());
						param.put("UDID", mTrackerParam.getUDID());
						param.put("ID_TELEFONIA", mTrackerParam.getIDTelefonia());
						param.put("MAC", mTrackerParam.getMacAddress());
						param.put("deviceType", mTrackerParam.getDeviceType());
						param.put("deviceModel", mTrackerParam.getDeviceModel());
						param.put("OS", mTrackerParam.getOS());
						String baseEncodeString = Base64.encode(param.toString().getBytes());
						String key = baseEncodeString + mTrackerParam.getSectetKey();
						String sign = MD5.encode(key);
						
						ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
						nameValuePairs.add(new BasicNameValuePair("snsig", sign));
						nameValuePairs.add(new BasicNameValuePair("params", baseEncodeString));
						nameValuePairs.add(new BasicNameValuePair("appGroupId", mTrackerParam.getAppGroup()));
						httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			            HttpResponse response = httpClient.execute(httpPost);
			            
			            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			            
			            String line = "";
			            while ((line = br.readLine()) != null) {
			                result += line;
			            }
			            this.mDelegate.onPaymentRequest(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
					httpClient.getConnectionManager().shutdown();
				}
			};
			runnable.setDelegate(this);
			Thread thread = new Thread(runnable);
			thread.start();
		}
	}

	/**
	 * Only status 0 with response.track true changes state; any other reply leaves the config as
	 * it is. A missing key throws JSONException, which is caught and printed, but fields set
	 * before the throw stay set. For example, if track is true but trackInfo lacks trackId, the
	 * flag stays on while canSendEvents remains false.
	 */
	@Override
	public void onInstallRequest(String aResult) {
		try {
			 Log.i("MTM", "MTM: result=" + aResult);
			JSONObject json = new JSONObject(aResult);
			int status = json.getInt("status");
			if (status == 0) {
				JSONObject responce = json.getJSONObject("response");
				Boolean isTrack = responce.getBoolean("track");
				if (isTrack) {
					// Set before trackInfo is read, so track() switches to login even if the
					// parsing below fails.
					mTrackerParam.setIsTrack(isTrack);
					Log.i("MTM", "MTM: track true");
					JSONObject trackInfo = responce.getJSONObject("trackInfo");
					if (trackInfo != null) {
						Log.i("MTM", "MTM: trackInfo != null");
						String trackId = trackInfo.getString("trackId");
						mTrackerParam.setTrackId(trackId);
						Log.i("MTM", "MTM: trackId=" + trackId);
						String partnerInfo = trackInfo.getString("partnerInfo");
						mTrackerParam.setPartnerInfo(partnerInfo);
						Log.i("MTM", "MTM: partnerInfo=" + partnerInfo);
						// Runs only after both trackId and partnerInfo are stored in the config.
						MtmNativeHelper.partnerInfoReceived();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Login, user-info and payment replies are received but not acted on.
	 */
	@Override
	public void onLoginRequest(String aResult) {

	}

	@Override
	public void onUpdateUserInfo(String aResult) {

	}

	@Override
	public void onPaymentRequest(String aResult) {

	}

	/**
	 * When status is 0 and save is true, the event name given in the server's reply, not the one
	 * sent, is recorded in the config. customEvent checks that record before sending the same name
	 * again.
	 */
	@Override
	public void onCustomEvent(String aResult) {
		try {
			JSONObject json = new JSONObject(aResult);
			int status = json.getInt("status");
			if (status == 0) {
				JSONObject responce = json.getJSONObject("response");
				Boolean isSave = responce.getBoolean("save");
				if (isSave) {
					String event = responce.getString("event");
					if (event != null) {
						mTrackerParam.setCustomEvent(event);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
