/*
 * Sends tracking requests (install, login, custom event, payment, user-info update) to one fixed
 * server and handles the replies. Each request runs on a new thread of its own. All state sits in
 * one MtmConfig owned by a lazily created singleton. init supplies the activity, key and app
 * group, and track() picks install or login from the stored track flag. The install reply sets
 * that flag and the track id, which every other request needs to pass canSendEvents. Each request
 * builds a JSON object, Base64-encodes it, signs it with MD5, posts it as form fields and passes
 * the reply text to an IMtmRequestDelegate method.
 */
package com.renririo.lib.mtm.deviceinfo;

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

import com.renririo.lib.mtm.Base64;
import com.renririo.lib.mtm.MD5;

/**
 * The class is its own delegate: every worker gets setDelegate(this), so replies reach the
 * handlers at the end of this class. Those handlers run on the worker thread, not on the caller's.
 */
public class MtmTracker implements IMtmRequestDelegate
{
	/**
	 * Stays null until the first shared() call creates the one instance.
	 */
	private static MtmTracker inst = null;
	
	/**
	 * Every request reads this config at send time and the reply handlers write into it. It is
	 * created with the tracker, so getConfig never returns null.
	 */
	private MtmConfig mTrackerParam = new MtmConfig();
	
	/**
	 * Milliseconds. It is applied both as the connect timeout and as the socket read timeout, so a
	 * request can wait up to 30 s to connect and up to 30 s again for each read.
	 */
	private static final int kRequestTimeOut = 30000;
	/**
	 * Each request appends its own path to this base, for example "/Event/install".
	 */
	private static final String kBaseServerUrl = "https://mtm.tracker.example";
	
	/**
	 * The first call creates the tracker and later calls return that same object, so every caller
	 * shares one config.
	 */
	public static MtmTracker shared() 
	{
		if (inst == null) 
		{
            inst = new MtmTracker();
        }
		return inst;
	}
	
	public  MtmConfig getConfig() {
		return mTrackerParam;
	}
	
	/**
	 * Requests read the key and app group stored here for the signature and the appGroupId field,
	 * so call this before sending anything.
	 */
	public void init(Activity aActivity, String aAppGroup, String aKey)
	{
		mTrackerParam .setActivity(aActivity);
		mTrackerParam.setSectetKey(aKey);
		mTrackerParam.setAppGroup(aAppGroup);
	}
	
	/**
	 * Returns true only when the track flag is set and the track id is non-empty. Both are written
	 * by onInstallRequest after a reply with "track" true. Until then login, customEvent, payment
	 * and setUserInfo return without sending.
	 */
	public boolean canSendEvents()
	{
		if (!mTrackerParam.getIsTrack())
		{
			return false;
		}
		if (mTrackerParam.getTrackId() == null || mTrackerParam.getTrackId().isEmpty())
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * The ids are stored whenever a key is set, even if sending is not yet allowed. Later login,
	 * custom and payment requests then carry them. The update request itself goes out only when
	 * canSendEvents passes.
	 */
	public void setUserInfo(String aUserId, String aSocId)
	{
		if (mTrackerParam.getSectetKey() != null)
		{
			mTrackerParam.setUserId(aUserId);
			mTrackerParam.setSocId(aSocId);
		}
		
		if (!canSendEvents())
		{
			return;
		}
		
		// The overridden run reads mTrackerParam on the worker thread, so it sends the config
		// values current when the thread runs, not when this method was called.
		RequestRunnable runable = new RequestRunnable()
        {
                public void run()
                {
                    
                	// Each request gets a fresh client, which is shut down once the request ends.
                	HttpClient client = new DefaultHttpClient();
                    HttpConnectionParams.setConnectionTimeout(client.getParams(), kRequestTimeOut);
                    HttpConnectionParams.setSoTimeout(client.getParams(), kRequestTimeOut);
                    try
                    {
                    	String result = "";
                        String serverUrl = kBaseServerUrl + "/Event/updateUserInfo";
                        
                        HttpPost httpPost = new HttpPost(serverUrl);
                        JSONObject lData = new JSONObject();
                        lData.put("trackId", mTrackerParam.getTrackId());
                        lData.put("deviceId", mTrackerParam.getUid());
                        lData.put("userId", mTrackerParam.getUserId());
                        lData.put("socId", mTrackerParam.getSocId());
                        lData.put("UDID", mTrackerParam.getUDID());
                 	    lData.put("ID_TELEFONIA", mTrackerParam.getIDTelefonia());
                 	    lData.put("MAC", mTrackerParam.getMacAddress());
                 	    lData.put("deviceType", mTrackerParam.getDeviceType());
                 	    lData.put("deviceModel", mTrackerParam.getDeviceModel());
                    	lData.put("OS", mTrackerParam.getOS());
                        // The JSON text becomes bytes in the platform default charset and is then
                        // Base64-encoded. The signature below is MD5 of that Base64 text with the
                        // key appended. For example, data "abc" and key "k" give MD5 of "abck".
                        String data = Base64.encode(lData.toString().getBytes());
                        
                        String sigKey = data + mTrackerParam.getSectetKey();
                        String snsig = MD5.encode(sigKey);
                        
                        // These three fields are the whole form body: signature, encoded payload
                        // and app group.
                        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);                        
                        nameValuePairs.add(new BasicNameValuePair("snsig", snsig));
                        nameValuePairs.add(new BasicNameValuePair("params", data));
                        nameValuePairs.add(new BasicNameValuePair("appGroupId", mTrackerParam.getAppGroup()));
                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                        HttpResponse response = client.execute(httpPost);
                        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    
                        String line;
                        // Lines are joined without separators, so a reply of "{" and "}" on two
                        // lines becomes "{}".
                        while ((line = in.readLine()) != null)
                        	result += line;
                        
                        // Called only when the whole exchange succeeded, and on the worker thread.
                        mDelegate.onUpdateUserInfo(result);
                    }
                    catch(Exception e)
                    {
                        // A network, encoding or HTTP failure is only printed. The delegate is not
                        // called and nothing is retried.
                        e.printStackTrace();
                    }
                    // Placed after the try/catch, so the connection manager is shut down on both
                    // the success and the failure path.
                    client.getConnectionManager().shutdown();
                }
        };
        
        runable.setDelegate(this);
        Thread thread=new Thread(runable);
        thread.start();
	}
	
	/**
	 * While the track flag is false this sends install. Once an install reply has set the flag,
	 * later calls send login instead.
	 */
	public void track()
	{
		if (getConfig().getIsTrack())
		{
			login();
		}	
		else
		{
			install();
		}
	}
	
	public void install()
	{	
		// Install is skipped when the referrer is empty. It is not gated by canSendEvents, because
		// it is the request whose reply supplies the track id.
		if (mTrackerParam.getRefferer().compareTo("") == 0)
			return;
		
		RequestRunnable runable = new RequestRunnable()
        {
                public void run()
                {
                    
                	HttpClient client = new DefaultHttpClient();
                    HttpConnectionParams.setConnectionTimeout(client.getParams(), kRequestTimeOut);
                    HttpConnectionParams.setSoTimeout(client.getParams(), kRequestTimeOut);
                    try
                    {
                    	String result = "";
                        String serverUrl = kBaseServerUrl + "/Event/install";
                        
                        HttpPost httpPost = new HttpPost(serverUrl);
                        JSONObject lData = new JSONObject();
                        // Unlike the other requests, install sends tracking type, user agent and
                        // referrer in place of trackId, userId and socId.
                        lData.put("tm", mTrackerParam.getTrackingType());
                        lData.put("ua", mTrackerParam.getUserAgent());
                        lData.put("deviceId", mTrackerParam.getUid());
                        lData.put("referrer", mTrackerParam.getRefferer());
                        lData.put("UDID", mTrackerParam.getUDID());
                 	    lData.put("ID_TELEFONIA", mTrackerParam.getIDTelefonia());
                 	    lData.put("MAC", mTrackerParam.getMacAddress());
                 	    lData.put("deviceType", mTrackerParam.getDeviceType());
                 	    lData.put("deviceModel", mTrackerParam.getDeviceModel());
                    	lData.put("OS", mTrackerParam.getOS());

                        
                        String data = Base64.encode(lData.toString().getBytes());
                        
                        String sigKey = data + mTrackerParam.getSectetKey();
                        String snsig = MD5.encode(sigKey);
                        
                        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);                        
                        nameValuePairs.add(new BasicNameValuePair("snsig", snsig));
                        nameValuePairs.add(new BasicNameValuePair("params", data));
                        nameValuePairs.add(new BasicNameValuePair("appGroupId", mTrackerParam.getAppGroup()));
                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                        HttpResponse response = client.execute(httpPost);
                        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    
                        String line;
                        while ((line = in.readLine()) != null)
                        	result += line;
                        
                        // This reply is the one that can enable tracking, through
                        // onInstallRequest.
                        mDelegate.onInstallRequest(result);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    client.getConnectionManager().shutdown();
                }
        };
        
        runable.setDelegate(this);
        Thread thread=new Thread(runable);
        thread.start();
	}
	
	/**
	 * Login needs a track id, so nothing is sent before a successful install reply.
	 */
	public void login()
	{
		if (!canSendEvents())
		{
			return;
		}

		RequestRunnable runable = new RequestRunnable()
        {
                public void run()
                {
                	HttpClient client = new DefaultHttpClient();
                    HttpConnectionParams.setConnectionTimeout(client.getParams(), kRequestTimeOut);
                    HttpConnectionParams.setSoTimeout(client.getParams(), kRequestTimeOut);
                    try
                    {
                    	String result = "";
                        String serverUrl = kBaseServerUrl + "/Event/login";
                	   
                        HttpPost httpPost = new HttpPost(serverUrl);
                        JSONObject lData = new JSONObject();
                        lData.put("trackId", mTrackerParam.getTrackId());
                        lData.put("deviceId", mTrackerParam.getUid());
                        lData.put("userId", mTrackerParam.getUserId());
                        lData.put("socId", mTrackerParam.getSocId());
                        lData.put("UDID", mTrackerParam.getUDID());
                 	    lData.put("ID_TELEFONIA", mTrackerParam.getIDTelefonia());
                 	    lData.put("MAC", mTrackerParam.getMacAddress());
                 	    lData.put("deviceType", mTrackerParam.getDeviceType());
                 	    lData.put("deviceModel", mTrackerParam.getDeviceModel());
                    	lData.put("OS", mTrackerParam.getOS());

                        String data = Base64.encode(lData.toString().getBytes());
                        
                        String sigKey = data + mTrackerParam.getSectetKey();
                        String snsig = MD5.encode(sigKey);
                        
                        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);                        
                        nameValuePairs.add(new BasicNameValuePair("snsig", snsig));
                        nameValuePairs.add(new BasicNameValuePair("params", data));
                        nameValuePairs.add(new BasicNameValuePair("appGroupId", mTrackerParam.getAppGroup()));
                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                        HttpResponse response = client.execute(httpPost);
                        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    
                        String line;
                        while ((line = in.readLine()) != null)
                        	result += line;
                        
                        mDelegate.onLoginRequest(result);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    client.getConnectionManager().shutdown();
                }
        };
        
        runable.setDelegate(this);
        Thread thread=new Thread(runable);
        thread.start();
	}
	
	public void customEvent(final String aEvent)
	{
		// The saved-event record is written only by onCustomEvent when a reply arrives. Repeated
		// calls with the same name before that reply each send a request.
		if (mTrackerParam.getCustomEvent(aEvent))  //event has already been saved
			return;
		
		if (!canSendEvents())
		{
			return;
		}
		
		RequestRunnable runable = new RequestRunnable()
        {
                public void run()
                {
                	HttpClient client = new DefaultHttpClient();
                    HttpConnectionParams.setConnectionTimeout(client.getParams(), kRequestTimeOut);
                    HttpConnectionParams.setSoTimeout(client.getParams(), kRequestTimeOut);
                    try
                    {
                    	String result = "";
                        String serverUrl = kBaseServerUrl + "/Event/custom";
                        
                        HttpPost httpPost = new HttpPost(serverUrl);
                        JSONObject lData = new JSONObject();
                        // aEvent is final so that the anonymous worker can capture it.
                        lData.put("event", aEvent);
                        lData.put("trackId", mTrackerParam.getTrackId());
                        lData.put("deviceId", mTrackerParam.getUid());
                        lData.put("userId", mTrackerParam.getUserId());
                        lData.put("socId", mTrackerParam.getSocId());
                        lData.put("UDID", mTrackerParam.getUDID());
                 	    lData.put("ID_TELEFONIA", mTrackerParam.getIDTelefonia());
                 	    lData.put("MAC", mTrackerParam.getMacAddress());
                 	    lData.put("deviceType", mTrackerParam.getDeviceType());
                 	    lData.put("deviceModel", mTrackerParam.getDeviceModel());
                    	lData.put("OS", mTrackerParam.getOS());
                        String data = Base64.encode(lData.toString().getBytes());
                        
                        String sigKey = data + mTrackerParam.getSectetKey();
                        String snsig = MD5.encode(sigKey);
                        
                        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);                        
                        nameValuePairs.add(new BasicNameValuePair("snsig", snsig));
                        nameValuePairs.add(new BasicNameValuePair("params", data));
                        nameValuePairs.add(new BasicNameValuePair("appGroupId", mTrackerParam.getAppGroup()));
                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                        HttpResponse response = client.execute(httpPost);
                        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    
                        String line;
                        while ((line = in.readLine()) != null)
                        	result += line;
                        
                        mDelegate.onCustomEvent(result);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    client.getConnectionManager().shutdown();
                }
        };
        
        runable.setDelegate(this);
        Thread thread=new Thread(runable);
        thread.start();
	}
	
	/**
	 * The amount is passed to JSONObject.put as a double by widening, so 0.1f is sent as
	 * 0.10000000149011612.
	 */
	public void payment(final float aMoney)
	{
		if (!canSendEvents())
		{
			return;
		}
		
		RequestRunnable runable = new RequestRunnable()
        {
                public void run()
                {
                	HttpClient client = new DefaultHttpClient();
                    HttpConnectionParams.setConnectionTimeout(client.getParams(), kRequestTimeOut);
                    HttpConnectionParams.setSoTimeout(client.getParams(), kRequestTimeOut);
                    try
                    {
                    	String result = "";
                        String serverUrl = kBaseServerUrl + "/Event/payment";
                        
                        HttpPost httpPost = new HttpPost(serverUrl);
                        JSONObject lData = new JSONObject();
                        lData.put("trackId", mTrackerParam.getTrackId());
                        // "money" is the only field that payment adds to the common login-style
                        // payload.
                        lData.put("money", aMoney);
                        lData.put("deviceId", mTrackerParam.getUid());
                        lData.put("userId", mTrackerParam.getUserId());
                        lData.put("socId", mTrackerParam.getSocId());
                        lData.put("UDID", mTrackerParam.getUDID());
                 	    lData.put("ID_TELEFONIA", mTrackerParam.getIDTelefonia());
                 	    lData.put("MAC", mTrackerParam.getMacAddress());
                 	    lData.put("deviceType", mTrackerParam.getDeviceType());
                 	    lData.put("deviceModel", mTrackerParam.getDeviceModel());
                    	lData.put("OS", mTrackerParam.getOS());
                        String data = Base64.encode(lData.toString().getBytes());
                        
                        String sigKey = data + mTrackerParam.getSectetKey();
                        String snsig = MD5.encode(sigKey);
                        
                        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);                        
                        nameValuePairs.add(new BasicNameValuePair("snsig", snsig));
                        nameValuePairs.add(new BasicNameValuePair("params", data));
                        nameValuePairs.add(new BasicNameValuePair("appGroupId", mTrackerParam.getAppGroup()));
                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                        HttpResponse response = client.execute(httpPost);
                        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    
                        String line;
                        while ((line = in.readLine()) != null)
                        	result += line;
                        
                        mDelegate.onPaymentRequest(result);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    client.getConnectionManager().shutdown();
                }
        };
        
        runable.setDelegate(this);
        Thread thread=new Thread(runable);
        thread.start();
	}
	
	
	/**
	 * Expects {"status":0,"response":{"track":true,"trackInfo":{"trackId":…,"partnerInfo":…}}}.
	 * Any other status, or "track" false, leaves the config unchanged.
	 */
	@Override
	public void onInstallRequest(String aResult) 
	{	
		try
	 	{
			Log.i("MTM", "MTM: result=" + aResult);
		    JSONObject json= new JSONObject(aResult);
		    int status = json.getInt("status");
		    if (status == 0)
		    {
		    	JSONObject responce = json.getJSONObject("response");
		    	// getBoolean throws when "track" is missing. The catch below then leaves the state
		    	// as it was.
		    	Boolean isTrack = responce.getBoolean("track");
		    	if (isTrack)
		    	{
		    		// The flag is set before trackInfo is read. If trackInfo or trackId is then
		    		// missing, the flag stays true with no new track id, and canSendEvents keeps
		    		// returning false while the id is still empty.
		    		mTrackerParam.setIsTrack(isTrack);
		    		Log.i("MTM", "MTM: track true");
		    		JSONObject trackInfo = responce.getJSONObject("trackInfo");
		    		if (trackInfo != null)
		    		{
		    			Log.i("MTM", "MTM: trackInfo != null");
		    			String trackId = trackInfo.getString("trackId");
		    			mTrackerParam.setTrackId(trackId);
		    			Log.i("MTM", "MTM: trackId=" + trackId);

		    			String partnerInfo = trackInfo.getString("partnerInfo");
		    			mTrackerParam.setPartnerInfo(partnerInfo);
		    			Log.i("MTM", "MTM: partnerInfo=" + partnerInfo);
		    			
		    			// The helper is signalled only after both the track id and the partner
		    			// info are stored.
		    			MtmNativeHelper.partnerInfoReceived();
		    		}
				}
		    }
		    
	 	}
		catch (JSONException e)
		{
			// A malformed reply is only printed, and any fields already stored stay set.
			e.printStackTrace();
		}
	}	
	
	/**
	 * Expects status 0, response.save true and a response.event name. The name stored is the one
	 * the server echoes back, not the one the caller sent, and customEvent uses it to skip later
	 * sends.
	 */
	@Override
	public void onCustomEvent(String aResult) 
	{	
		try
	 	{
		    JSONObject json = new JSONObject(aResult);
		    int status = json.getInt("status");
		    if (status == 0)
		    {
		    	JSONObject responce = json.getJSONObject("response");
		    	Boolean isSave = responce.getBoolean("save");
		    	if (isSave)
		    	{
					String event = responce.getString("event");
					if (event != null)
					{
	    				mTrackerParam.setCustomEvent(event);
					}
				}
		    }
		    
	 	}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Login, payment and user-info replies change no state, and the result string is dropped here.
	 */
	@Override
	public void onLoginRequest(String aResult) 
	{
		
	}

	@Override
	public void onPaymentRequest(String aResult) 
	{
		
	}

	@Override
	public void onUpdateUserInfo(String aResult) 
	{
		
	}
}
