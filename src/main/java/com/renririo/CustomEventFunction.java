/*
 * Bridges an AIR call to MtmTracker.customEvent: the first argument is read as a string and passed
 * to the shared tracker. Any failure, including a missing argument, is caught and logged, and the
 * call always returns null.
 */
package com.renririo;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.renririo.lib.mtm.MtmTracker;

public class CustomEventFunction  implements FREFunction{
   public FREObject call(FREContext context, FREObject[] args) {
      try {
         String event = args[0].getAsString();
         MtmTracker tracker = MtmTracker.shared();
         tracker.customEvent(event);
         Log.i("MTM Extension", "CustomEventFunction OK");
      }catch (Exception e) {
         e.printStackTrace();
         Log.i("MTM Extension", "CustomEventFunction Error");
      }      
      return null;
   }
}
