/*
 * Initializes the shared tracker from AIR. args[0] is the app group id and args[1] the secret key,
 * and both go with the context's activity to MtmTracker.init. Errors, including fewer than two
 * arguments, are caught and logged, and the call returns null.
 */
package com.renririo;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.renririo.lib.mtm.MtmTracker;

public class InitTrackerWithGroupIdFunction implements FREFunction{
   public FREObject call(FREContext context, FREObject[] args) {
      try {
         String appGroupId = args[0].getAsString();
         String secretKey = args[1].getAsString();
         MtmTracker tracker = MtmTracker.shared();
         tracker.init(context.getActivity(), appGroupId, secretKey);
         Log.i("MTM Extension", "InitTrackerWithGroupIdFunction OK");
      }catch (Exception e) {
         e.printStackTrace();
         Log.i("MTM Extension", "InitTrackerWithGroupIdFunction Error");
      }      
      return null;
   }
}
