/*
 * Passes a URL string from AIR's first argument to setBaseUrl on the shared tracker. Failures such
 * as a missing or non-string argument are caught and logged, and null is always returned.
 */
package com.renririo;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.renririo.lib.mtm.MtmTracker;

public class SetTestURLFunction implements FREFunction{
   public FREObject call(FREContext context, FREObject[] args) {
      try {
         String testUrl = args[0].getAsString();
         MtmTracker tracker = MtmTracker.shared();
         tracker.setBaseUrl(testUrl);
         Log.i("MTM Extension", "SetTestURLFunction OK");
      }catch (Exception e) {
         e.printStackTrace();
         Log.i("MTM Extension", "SetTestURLFunction Error");
      }      
      return null;
   }
}
