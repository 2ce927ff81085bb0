/*
 * Reports a payment from AIR: args[0] is read as a double, narrowed to float and passed to the
 * shared tracker's payment. Errors are caught and logged, and null is returned.
 */
package com.renririo;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.renririo.lib.mtm.MtmTracker;

public class TrackPaymentFunction  implements FREFunction{
   public FREObject call(FREContext context, FREObject[] args) {
      try {
         // The float cast keeps only about seven significant digits, so 12345678.9 arrives as
         // 12345679.
         float money = (float)args[0].getAsDouble();
         MtmTracker tracker = MtmTracker.shared();
         tracker.payment(money);
         Log.i("MTM Extension", "TrackPaymentFunction OK");
      }catch (Exception e) {
         e.printStackTrace();
         Log.i("MTM Extension", "TrackPaymentFunction Error");
      }      
      return null;
   }
}
