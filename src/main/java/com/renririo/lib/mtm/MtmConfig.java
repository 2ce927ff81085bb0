/*
 * Holds tracker settings and device data. The user id, socId, secret key and app group live only
 * in fields. Partner info, track id, custom-event flags, the track flag and the generated uid
 * persist in a private SharedPreferences file. Every preference accessor, and the referrer, MAC,
 * ANDROID_ID and device-id getters, go through mActivity, so setActivity must be called first; the
 * Build-based getters do not need it.
 */
package com.renririo.lib.mtm;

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

public class MtmConfig {

   private String mUserId = null;
   private String mSocId = null;   
   private String mSectetKey = null;   
   private String  mAppGroup = null;
   private SharedPreferences mSettings = null ;   
   private Activity mActivity = null;
   /**
    * Name of the preferences file; changing it orphans every persisted value, including the uid.
    */
   private String PREFS_NAME = "MTM_TRACKING_SETTING";
   
   /**
    * Opened lazily and cached. setActivity must come first, because mActivity is dereferenced
    * here.
    */
   private SharedPreferences getSetting(){
      // With mActivity still null this throws NullPointerException; once cached, later calls no
      // longer touch mActivity.
      if (mSettings == null){
         mSettings = mActivity.getApplicationContext().getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
      }
      
      return mSettings;
   }

   public void setActivity(Activity aActivity){
      mActivity = aActivity;
   }
   
   public String getUserId(){
   	return mUserId;
   }
   
   public void setUserId(String aUserId){
      mUserId = aUserId;
   }
   
   public void setSocId ( String aSocId ){
      mSocId = aSocId;
   }

   public String getSocId (){
      return mSocId;
   }

   public void setPartnerInfo(String aPartnerInfo){
      // Each setter here uses commit, which writes synchronously, so the value is stored when the
      // call returns.
      SharedPreferences.Editor editor = getSetting().edit();
      editor.putString( "partnerInfo" ,aPartnerInfo );
      editor.commit();
   }
	
	public String getPartnerInfo(){
	   // Gives an empty string, not null, when nothing was stored.
	   return getSetting().getString( "partnerInfo", "" );
	}
	
	public void setTrackId( String aTrackId ){
	   SharedPreferences.Editor editor = getSetting().edit();
      editor.putString( "trackParam", aTrackId );
      editor.commit();
	}
	
	public String getTrackId(){
	   return getSetting().getString( "trackParam", "" );
	}	
   
   public void setCustomEvent( String aEvent ){
      SharedPreferences.Editor editor = getSetting().edit();
      // One boolean per event name: event "login" is stored under "customEvent_login". Once set it
      // stays true, since nothing in this class clears it.
      editor.putBoolean( "customEvent_" + aEvent, true );
      editor.commit();
   }
   
   public Boolean getCustomEvent( String aEvent ){
      return getSetting().getBoolean( "customEvent_" + aEvent, false );
   }

   public void setIsTrack( Boolean aIsTrack ){
      SharedPreferences.Editor editor = getSetting().edit();
      editor.putBoolean( "isTrack", aIsTrack );
      editor.commit();
   }  
   
   public Boolean getIsTrack(){
      return getSetting().getBoolean( "isTrack", false );
   }  
   
   /**
    * With VM version 2.1.0, release 9, model Pixel and build id PQ3A the result is "Dalvik/2.1.0
    * (Linux; U;9; Pixel Build/PQ3A)"; the release follows "U;" with no space.
    */
   public String getUserAgent() {
      StringBuilder result = new StringBuilder(64);
      result.append("Dalvik/");
      result.append(System.getProperty("java.vm.version"));
      result.append(" (Linux; U;");

      String version = Build.VERSION.RELEASE;
      if (version.length() > 0) {
         result.append(version);
      } else {
         // default to "1.0"
         result.append("1.0");
      }

      // add the model for the release build
      if ("REL".equals(Build.VERSION.CODENAME)) {
         String model = Build.MODEL;
         if (model.length() > 0) {
            result.append("; ");
            result.append(model);
         }
      }
      // An empty build id drops the whole Build/ segment.
      String id = Build.ID;
      if (id.length() > 0) {
         result.append(" Build/");
         result.append(id);
      }
      result.append(")");
      return result.toString();
   }
   
   public String getTrackingType(){
      return "referrer";   
   }
   
   /**
    * The seed is 32 characters drawn at random from the fixed alphabet in buff, followed by the
    * hash code of a Time set to now. The uid is MD5.encode of that seed.
    */
   public String generateUid(){
      Random rand = new Random();

      String buff = "qwertyuioplkjhhgffdazxcvbnmSJDK973625170zxcvbnmjvnsfjhvogPDAJMBYWNMZjfpigoriogjfxdpoorjd47985484513ACGUOPPLBVvCXSDFGjjAkaldPOQIWEUYIZBJFDHKSNC1384864hshkabnzsdqetfbgxhmtgcbbvljldsfvhaui";
      String seed = "";
      for ( int i = 0; i < 32; i++ ){
         seed += buff.charAt( rand.nextInt( buff.length() ) );
      }
      
      Time now = new Time();
      now.setToNow();
      seed += now.hashCode();
      
      return MD5.encode(seed);
   }
   
   /**
    * Generated once and then persisted, so every later call, across launches, returns the same
    * value until the preferences are cleared.
    */
   public String getUid(){
      String uid = "";
      if ( getSetting().contains("uid") ){
         uid = getSetting().getString("uid", "");         
      }else{
         uid = generateUid();
         SharedPreferences.Editor editor = getSetting().edit();
         editor.putString("uid", uid );
         editor.commit();         
      }
      return uid;
   }  
   
   public String getMacAddress(){
      // The literal "Null" is returned when no WifiManager is available or the lookup throws.
      String macAddress = "Null";
      try{
         WifiManager wimanager = (WifiManager)mActivity.getSystemService( Context.WIFI_SERVICE );         
         if ( wimanager != null ){
            macAddress = wimanager.getConnectionInfo().getMacAddress();
         }         
      }catch( Exception e ){
         e.printStackTrace();
      }
      return macAddress;      
   }
   
   public String  getRefferer(){
      String resultRef = "";
      // Reads the file that MtmNativeHelper's debug dialog writes. mActivity is dereferenced
      // before the try, so a null activity throws here rather than being caught.
      String filePath = mActivity.getFilesDir() + "/files/Referrer.dat";
      
      File referrerFile = new File(filePath);
      if ( !referrerFile.exists() ){
         resultRef = "";
      }else{
         // A read error is caught and returns whatever was read so far, possibly an empty string.
         try{
            InputStream instream = new FileInputStream(referrerFile);
   
            if (instream != null) {
               InputStreamReader inputreader = new InputStreamReader(instream);
               BufferedReader buffreader = new BufferedReader(inputreader);
               String lineRef = "";
               // Lines are joined with no separator, so "ab" and "cd" on two lines come back as
               // "abcd".
               while (( lineRef = buffreader.readLine()) != null) {
                  resultRef += lineRef;                  
               }
               
               buffreader.close();
            }
            instream.close();

         }catch (FileNotFoundException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         }catch( Exception e ){
            e.printStackTrace();
         }
      }      
      
      return resultRef;
   }
   
   public String getUDID(){
      // The literal "Null" survives only if the settings lookup throws.
      String UDID = "Null";      
      try{
         UDID = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID );                  
      }catch( Exception e ){
         e.printStackTrace();
      }
      return UDID;      
   }
   
   public String getIDTelefonia(){
      // The placeholder here is uppercase "NULL", unlike "Null" in the MAC and UDID getters. It is
      // kept when the device id is null or any exception occurs, such as a missing phone-state
      // permission.
      String telefoniaID = "NULL";      
      try{    
         TelephonyManager tManager =(TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
         if ( tManager.getDeviceId() != null ){
            telefoniaID = tManager.getDeviceId();
         }
      }catch( Exception e ){
         e.printStackTrace();
      }
      return telefoniaID;      
   }
   
   public String getDeviceModel(){
      return Build.MODEL;
   }
   
   public String getDeviceType(){
      return "android";
   }
   
   public String getOS(){
      return String.valueOf( Build.VERSION.SDK_INT );
   }

   /**
    * Kept in memory only. MtmNativeHelper treats a non-null value as the signal that tracking
    * calls may proceed.
    */
   public void setSectetKey( String aSecretKey ){
      mSectetKey = aSecretKey;
   }
   
   public String getSectetKey( ){
      return mSectetKey;
   }

   
   public void setAppGroup( String aAppGroup ){
      mAppGroup = aAppGroup;
   }
   
   public String getAppGroup(  ){
      return mAppGroup;
   }
}
