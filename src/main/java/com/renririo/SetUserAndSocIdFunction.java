/*
 * Hands a user id (args[0]) and a socId (args[1]) from AIR to setUserInfo on the shared tracker.
 * Any exception, including a missing argument, is caught and logged, and null is returned.
 */
package com.renririo;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.renririo.lib.mtm.MtmTracker;

public class SetUserAndSocIdFunction implements FREFunction{
   public FREObject call(FREContext context, FREObject[] args) {
      try {
         String userId = args[0].getAsString();
         String socId = args[1].getAsString();
         MtmTracker tracker = MtmTracker.shared();
         tracker.setUserInfo(userId, socId);
         Log.i("MTM Extension", "SetUserAndSocIdFunction OK");
      }catch (Exception e) {
         e.printStackTrace();
         Log.i("MTM Extension", "SetUserAndSocIdFunction Error");
      }      
      return null;
   }
}
