/*
 * Static bridge between native code and the tracker. setGLSurfaceView stores a GL view and
 * context: the debug referrer dialog needs the context, and partnerInfoReceived uses the view to
 * run the native callback on the GL thread. The tracking, partner and track-id calls are skipped
 * or return defaults while the config's secret key is null. nativeSetUserInfo and
 * nativeCustomEvent forward without that check.
 */
package com.renririo.lib.mtm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MtmNativeHelper {

	private static GLSurfaceView 	glSurfaceView	= null;
	private static Context context = null;
	
	public static void setGLSurfaceView( GLSurfaceView aSurfaceView, Context aContext ){
		glSurfaceView = aSurfaceView;
		context = aContext;
	}
	
	public static void nativeSetUserInfo(String aUserId, String aSocId ) {
      MtmTracker.shared().setUserInfo(aUserId, aSocId);
   }
	
	public static void nativeCustomEvent( String aEvent ){
		MtmTracker.shared().customEvent( aEvent );
	}
	
	/**
	 * Returns 0 only when a secret key is set and the stored track flag is false. With no key, or
	 * once the flag is true, it returns 1.
	 */
	public static int nativeGetIsTrack(){
      if ( MtmTracker.shared().getConfig().getSectetKey() != null ){
         Boolean isTrack = MtmTracker.shared().getConfig().getIsTrack();
         if ( !isTrack ){
            return 0;
         }
      }
		return 1;		
	}
	
	public static void showDebugWindowReferrer(){
	   
	   // The dialog appears only in the 0 case and only after setGLSurfaceView has supplied a
	   // context.
	   if (nativeGetIsTrack() == 1){
	      return;
	   }
	   if (context != null ){
	      AlertDialog.Builder alert = new AlertDialog.Builder(context);
	      alert.setTitle("Enter referrer");
	      
	      final EditText input = new EditText(context);
	      alert.setView(input);
	      alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int whichButton) {
	          String referrerString = input.getText().toString();
	          
	          // Blank input writes nothing. Otherwise the text overwrites Referrer.dat under
	          // getFilesDir()/files/, the path MtmConfig.getRefferer reads.
	          if (referrerString != null && !referrerString.isEmpty()){
	             String sDirName = context.getFilesDir() + "/files/";
      
	             File filesDir= new File(sDirName);
	             // Creates the files subfolder on first use so the FileOutputStream below can
	             // open.
	             if(!filesDir.exists()) {
	                filesDir.mkdirs();
	             }
	             
	             try {
	             File referrerFile = new File(sDirName, "Referrer.dat");
	             FileOutputStream fileOutput = new FileOutputStream(referrerFile);
	             try {
	                fileOutput.write(referrerString.getBytes());
	             } finally {
	                fileOutput.close();
	             }
	             }
	             catch (IOException e1)
	             {
	                e1.printStackTrace();
	             }
	          }
	      }
	  });

        alert.setNegativeButton("Cancel",
         new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        
        alert.create().show();
	   }
   }

	public static String nativeGetPartnerInfo(){
      if ( MtmTracker.shared().getConfig().getSectetKey() == null ){
         return "";         
      }      
		return MtmTracker.shared().getConfig().getPartnerInfo();
	}
	
	/**
	 * Both a missing key and a null track id map to an empty string, so callers never receive
	 * null.
	 */
	public static String nativeGetTrackId(){
	   String res = "";
	   if ( MtmTracker.shared().getConfig().getSectetKey() == null ){
	      res = "";         
      } else{
         res = MtmTracker.shared().getConfig().getTrackId();
         if ( res == null ){
            res = "";
         }
      }     
      return res;
	}
	
	public static void nativeTrack(){
		if ( MtmTracker.shared().getConfig().getSectetKey() != null ){
		   MtmTracker.shared().track();		   		   
		}

	}
	
	public static void nativePayment( float aMoney ){
	   if ( MtmTracker.shared().getConfig().getSectetKey() != null ){
	      MtmTracker.shared().payment(aMoney);          
      }


	}
	
	public static void partnerInfoReceived(){
		// With no view registered the notification is dropped silently.
		if ( glSurfaceView == null ){
			return ;
		}
		// queueEvent runs the runnable on the GL view's render thread. An UnsatisfiedLinkError
		// from a missing native implementation is caught there.
		glSurfaceView.queueEvent(new Runnable() {
			public void run() {
				try {
					MtmNativeHelper.onPartnerInfoReceived();
				} catch (UnsatisfiedLinkError e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	
	//
	//Native methods
	//
	private native static void onPartnerInfoReceived(); 
	
}
