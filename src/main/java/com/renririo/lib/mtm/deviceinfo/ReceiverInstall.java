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
	    String referrerString = "null";
	    if (extras != null && extras.containsKey("referrer"))
	    {
	        referrerString = extras.getString("referrer");
	    }

	    String sFileName = context.getFilesDir() + "/files/";
	    File LocationFile = new File(sFileName);
	    
	    if(LocationFile.exists() == false)
        {
	    	LocationFile.mkdirs();
        }
	   
        try
        {
            File gpxfile = new File(sFileName, "Referrer.dat");
            FileOutputStream fileOutput = new FileOutputStream(gpxfile);
            try
            {
                fileOutput.write(referrerString.getBytes());
            }
            finally
            {
                fileOutput.close();
            }
        }
		catch (IOException e1) {e1.printStackTrace();}
	}
}
