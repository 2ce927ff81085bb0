/*
 * Holds the tracking settings for one activity. User, social and app-group identifiers and the
 * secret key live only in memory. Partner info, track id, custom-event flags, the track flag and a
 * generated uid are written to a private SharedPreferences store named by PREFS_NAME. setActivity
 * must be called first, since every method that reads preferences, system services or files
 * dereferences mActivity. Device facts such as user agent, MAC address, Android ID, telephony id,
 * model and SDK level are read on demand, and the referrer is read back from a file under the
 * app's files directory.
 */
package com.renririo.lib.mtm.deviceinfo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import com.renririo.lib.mtm.MD5;

public class MtmConfig {
	private String mUserId = null;
	private String mSocId = null;
	private String mAppGroup = null;

	private SharedPreferences mSettings = null;
	private Activity mActivity = null;
	private String PREFS_NAME = "MTM_TRACKING_SETTING";
	private String mSectetKey = null;

	/**
	 * Opens the preference store from the application context on the first call and reuses it
	 * afterwards, so mActivity must already be set by then.
	 */
	private SharedPreferences getSetting() {
		if (mSettings == null) {
			mSettings = mActivity.getApplicationContext()
					.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}
		return mSettings;
	}

	public void setActivity(Activity aActivity) {
		mActivity = aActivity;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String aUserId) {
		mUserId = aUserId;
	}

	public void setSocId(String aSocId) {
		mSocId = aSocId;
	}

	public String getSocId() {
		return mSocId;
	}

	public void setPartnerInfo(String aPartnerInfo) {
		// commit writes synchronously, so the value is stored when the method returns.
		SharedPreferences.Editor editor = getSetting().edit();
		editor.putString("partnerInfo", aPartnerInfo);
		editor.commit();
	}

	public String getPartnerInfo() {
		return getSetting().getString("partnerInfo", "");
	}

	public void setTrackId(String aTrackId) {
		SharedPreferences.Editor editor = getSetting().edit();
		editor.putString("trackParam", aTrackId);
		editor.commit();
	}

	public String getTrackId() {
		return getSetting().getString("trackParam", "");
	}

	public void setCustomEvent(String aEvent) {
		SharedPreferences.Editor editor = getSetting().edit();
		// Each event name gets its own key; for example, "open" is stored as customEvent_open.
		// This method only records that an event happened and never clears the flag.
		editor.putBoolean("customEvent_" + aEvent, true);
		editor.commit();
	}

	public Boolean getCustomEvent(String aEvent) {
		// Returns false for any event that was never recorded.
		return getSetting().getBoolean("customEvent_" + aEvent, false);
	}

	public void setIsTrack(Boolean aIsTrack) {
		SharedPreferences.Editor editor = getSetting().edit();
		editor.putBoolean("isTrack", aIsTrack);
		editor.commit();
	}

	public Boolean getIsTrack() {
		// Reads false until setIsTrack has stored a value.
		return getSetting().getBoolean("isTrack", false);
	}

	/**
	 * Builds a string in the shape of the Dalvik default user agent. For example, VM 1.6.0,
	 * release 4.4, model Nexus 5 and build KRT16M give "Dalvik/1.6.0 (Linux; U;4.4; Nexus 5
	 * Build/KRT16M)", with the version appended straight after "U;".
	 */
	public String getUserAgent() {
		StringBuilder result = new StringBuilder(64);
		result.append("Dalvik/");
		result.append(System.getProperty("java.vm.version")); // such as 1.1.0
		result.append(" (Linux; U;");

		String version = Build.VERSION.RELEASE; // "1.0" or "3.4b5"
		if (version.length() <= 0) {
			version = "1.0";
		}
		result.append(version);
		// The model is added only on release builds, whose codename is "REL".
		if ("REL".equals(Build.VERSION.CODENAME)) {
			String model = Build.MODEL;
			if (model.length() > 0) {
				result.append("; ");
				result.append(model);
			}
		}

		String id = Build.ID; // "MAIN" or "M4-rc20"
		if (id.length() > 0) {
			result.append(" Build/");
			result.append(id);
		}
		result.append(")");
		return result.toString();
	}

	public String getTrackingType() {
		return "referrer";
	}

	/**
	 * Picks 32 random characters from buff, appends the hash code of the current Time and returns
	 * the MD5 encoding of that text, so each call yields a new value.
	 */
	public String generateUid() {
		Random rand = new Random();
		String buff = "qwertyuioplkjhhgffdazxcvbnmSJDK973625170zxcvbnmjvnsfjhvogPDAJMBYWNMZjfpigoriogjfxdpoorjd47985484513ACGUOPPLBVvCXSDFGjjAkaldPOQIWEUYIZBJFDHKSNC1384864hshkabnzsdqetfbgxhmtgcbbvljldsfvhaui";
		String seed = "";
		for (int i = 0; i < 32; i++) {
			seed += buff.charAt(rand.nextInt(buff.length()));
		}

		Time now = new Time();
		now.setToNow();

		return MD5.encode(seed + now.hashCode());
	}

	/**
	 * Generates the uid on the first call and stores it, so later calls return the same id across
	 * launches while the preferences survive.
	 */
	public String getUid() {
		String uid = "";

		if (getSetting().contains("uid")) {
			uid = getSetting().getString("uid", "");
		} else {
			uid = generateUid();

			SharedPreferences.Editor editor = getSetting().edit();
			editor.putString("uid", uid);
			editor.commit();
		}
		return uid;
	}

	public String getMacAddress() {
		// Stays as the text "Null" when the Wi-Fi lookup throws.
		String macAddress = "Null";
		try {
			WifiManager wimanager = (WifiManager) mActivity
					.getSystemService(Context.WIFI_SERVICE);
			if (wimanager != null) {
				macAddress = wimanager.getConnectionInfo().getMacAddress();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return macAddress;
	}

	/**
	 * Reads Referrer.dat line by line and joins the lines without separators, so a file with lines
	 * "a" and "b" yields "ab". It returns "" when the file is absent or cannot be read. The path
	 * matches the one MtmNativeHelper.showDebugWindowReferrer writes.
	 */
	public String getRefferer() {
		String resultRef = "";
		String filePath = mActivity.getFilesDir() + "/files/Referrer.dat";
		File referrerFile = new File(filePath);
		if (referrerFile.exists()) {
			try {
				InputStream instream = new FileInputStream(referrerFile);
				if (instream != null) {
					InputStreamReader inputreader = new InputStreamReader(
							instream);
					BufferedReader buffreader = new BufferedReader(inputreader);

					String line_ref;

					while ((line_ref = buffreader.readLine()) != null) {
						resultRef += line_ref;
					}
					buffreader.close();
				}
				instream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resultRef;
	}

	public String getUDID() {
		// "Null" is returned only if the lookup throws; a null returned by the lookup itself is
		// passed through.
		String UDID = "Null";

		try {
			UDID = Settings.Secure.getString(
					mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return UDID;
	}

	public String getIDTelefonia() {
		// Keeps "NULL" when the device id is null or the lookup throws.
		String telefoniaID = "NULL";
		try {
			TelephonyManager tManager = (TelephonyManager) mActivity
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tManager.getDeviceId() != null) {
				telefoniaID = tManager.getDeviceId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return telefoniaID;
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	public String getDeviceType() {
		return "android";
	}

	public String getOS() {
		// Reports the API level as text, for example "19", not the release name.
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	/**
	 * The key is kept only in memory; MtmNativeHelper treats a null key as an unconfigured
	 * tracker.
	 */
	public void setSectetKey(String aSecretKey) {
		mSectetKey = aSecretKey;
	}

	public String getSectetKey() {
		return mSectetKey;
	}

	public void setAppGroup(String aAppGroup) {
		mAppGroup = aAppGroup;
	}

	public String getAppGroup() {
		return mAppGroup;
	}
}
