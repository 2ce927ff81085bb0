/*
 * Returns the tracker's stored partner info to AIR as a string, taken from the shared tracker's
 * config. A null value, or any exception while reading it, leaves the result null.
 */
package com.renririo;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.renririo.lib.mtm.MtmConfig;
import com.renririo.lib.mtm.MtmTracker;

public class GetPartnerFunction  implements FREFunction{

   public FREObject call(FREContext context, FREObject[] args) {

      
      FREObject result = null;
      try {
         MtmTracker tracker = MtmTracker.shared();
         MtmConfig config = tracker.getConfig();
         // getPartnerInfo goes through shared preferences, which dereference the config's
         // activity; if that was never set, the exception is caught below and null is returned.
         String partner = config.getPartnerInfo();
         if (partner != null) {
            result = FREObject.newObject( partner );
         }
         Log.i("MTM Extension", "GetPartnerFunction OK");
      }catch (Exception e) {
         e.printStackTrace();
         Log.i("MTM Extension", "GetPartnerFunction Error");
      }
      return result;
   }
}
