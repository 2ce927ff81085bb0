/*
 * Handles a broadcast by taking its "referrer" extra and writing it to Referrer.dat. The file sits
 * in a "files" folder inside the app's files directory, and each broadcast overwrites the earlier
 * content.
 */
package com.renririo.lib.mtm.deviceinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ReceiverInstall extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    Bundle extras = intent.getExtras();
	    // When the extra is absent, the four-character text "null" is written rather than an empty
	    // file.
	    String referrerString = "null";
	    if (extras != null && extras.containsKey("referrer"))
	    {
	        referrerString = extras.getString("referrer");
	    }

	    // getFilesDir() already ends in a files folder, so the result nests one level deeper, as
	    // …/files/files/Referrer.dat.
	    String sDirName = context.getFilesDir() + "/files/";
	    File filesDir = new File(sDirName);
	    
	    if(filesDir.exists() == false)
        {
	    	filesDir.mkdirs();
        }
	   
        try
        {
            File referrerFile = new File(sDirName, "Referrer.dat");
            FileOutputStream fileOutput = new FileOutputStream(referrerFile);
            try
            {
                fileOutput.write(referrerString.getBytes());
            }
            finally
            {
                // Closing in finally releases the stream even when the write throws.
                fileOutput.close();
            }
        }
		catch (IOException e1) {e1.printStackTrace();}
	}
}
