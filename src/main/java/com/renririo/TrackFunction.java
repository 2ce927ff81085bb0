/*
 * Calls track on the shared tracker when AIR invokes it and ignores any arguments. Exceptions are
 * caught and logged, and the call returns null.
 */
package com.renririo;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.renririo.lib.mtm.MtmTracker;

public class TrackFunction implements FREFunction{
   public FREObject call(FREContext context, FREObject[] args) {
      try {
         MtmTracker tracker = MtmTracker.shared();
         tracker.track();
         Log.i("MTM Extension", "TrackFunction OK");
      }catch (Exception e) {
         e.printStackTrace();
         Log.i("MTM Extension", "TrackFunction Error");
      }      
      return null;
   }
}
