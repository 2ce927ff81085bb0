/*
 * Static bridge between native code and the Java tracker. The native* methods forward to the
 * MtmTracker singleton and its MtmConfig, and partnerInfoReceived calls back into native code on
 * the GL thread. setGLSurfaceView must run first to supply the surface and the context the debug
 * dialog uses. Five of the native* methods return "", 1 or nothing while no secret key is
 * configured. showDebugWindowReferrer saves a typed referrer to the file MtmConfig.getRefferer
 * reads.
 */
package com.renririo.lib.mtm.deviceinfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MtmNativeHelper {

	/**
	 * Shows the dialog only when context is set and tracking is not yet marked. Because
	 * nativeGetIsTrack returns 1 without a secret key, the dialog also stays hidden until a key is
	 * set.
	 */
	public static void showDebugWindowReferrer() {
        if( nativeGetIsTrack() != 1 && context != null )
    	{
            AlertDialog.Builder alert = new AlertDialog.Builder(context);

            alert.setTitle("Enter referrer");

            final EditText input = new EditText(context);
            alert.setView(input);

            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              String referrerString = input.getText().toString();

            	// Blank input leaves any existing referrer file untouched.
            	if( referrerString != null && !referrerString.isEmpty() )
            	{
                    // Builds the same files/ subdirectory that MtmConfig.getRefferer reads from,
                    // and creates it if it is missing.
                    String sDirName = context.getFilesDir() + "/files/";
                    File filesDir = new File(sDirName);
                    if( !filesDir.exists() )
                    {
                    	filesDir.mkdirs();
                    }

                    try 
                    {
                        File referrerFile = new File(sDirName, "Referrer.dat");
                        // Replaces earlier contents; the finally block closes the stream even if
                        // the write throws.
                        FileOutputStream fileOutput = new FileOutputStream(referrerFile);
                        try
                        {
                            fileOutput.write(referrerString.getBytes());
                        }
                        finally
                        {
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

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
            	  
              }
            });

            alert.create().show();
    	}
	
	}
	
	/**
	 * Needed by partnerInfoReceived to reach the GL renderer thread.
	 */
	private static GLSurfaceView glSurfaceView = null;
    public static void setGLSurfaceView(GLSurfaceView aSurfaceView, Context aContext) {
        glSurfaceView = aSurfaceView;
        context = aContext;
    }

    public static void nativeSetUserInfo(String aUserId, String aSocId) {
        MtmTracker.shared().setUserInfo(aUserId,aSocId);
    }
    
    public static void nativeCustomEvent(String aEvent) {
        MtmTracker.shared().customEvent(aEvent);
    }

    public static int nativeGetIsTrack() {
        // Returns 1 without a secret key, so callers treat an unconfigured tracker as already
        // tracked.
        if( MtmTracker.shared().getConfig().getSectetKey() == null )
            return 1;
        
        Boolean isTrack = MtmTracker.shared().getConfig().getIsTrack();    
        return isTrack ? 1:0;
    }

    public static String nativeGetPartnerInfo() {
        if( MtmTracker.shared().getConfig().getSectetKey() == null )
            return "";
        
        return MtmTracker.shared().getConfig().getPartnerInfo();
    }

    public static String nativeGetTrackId() {
        if( MtmTracker.shared().getConfig().getSectetKey() == null )
            return "";
        
        // Maps a null track id to "".
        return MtmTracker.shared().getConfig().getTrackId() == null ? "" : MtmTracker.shared().getConfig().getTrackId();
    }

    public static void nativeTrack() {
        if( MtmTracker.shared().getConfig().getSectetKey() == null )
            return;
        
        MtmTracker.shared().track();
    }

    public static void nativePayment(float aMoney) {
        if( MtmTracker.shared().getConfig().getSectetKey() == null )
            return;
        
        MtmTracker.shared().payment(aMoney);
    }

    /**
     * Queues the native callback on the GL renderer thread and does nothing before
     * setGLSurfaceView. If the native method is not linked, the UnsatisfiedLinkError is caught and
     * printed.
     */
    public static void partnerInfoReceived() {
        if( glSurfaceView != null ) {
            glSurfaceView.queueEvent(new Runnable() {
                public void run() {
                	  try{
                		  onPartnerInfoReceived();
                	  } catch (UnsatisfiedLinkError e) {
                		  e.printStackTrace();
                	  }
                }
            });
        }
    }

    private static native void onPartnerInfoReceived();

    /**
     * Set together with the surface; showDebugWindowReferrer does nothing while it is null.
     */
    private static Context context = null;
   
}
