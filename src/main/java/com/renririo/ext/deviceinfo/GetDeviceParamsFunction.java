/*
 * Collects device identifiers from the deviceinfo tracker's config and returns them to AIR as one
 * JSON string. The config receives the context's activity first. Seven fields are then read into a
 * JSONObject, serialized and wrapped in an FREObject. Any exception leaves the result null.
 */
package com.renririo.ext.deviceinfo;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.renririo.lib.mtm.deviceinfo.MtmConfig;
import com.renririo.lib.mtm.deviceinfo.MtmTracker;

import org.json.JSONObject;

public class GetDeviceParamsFunction  implements FREFunction{
   public FREObject call(FREContext context, FREObject[] args) {

      FREObject result = null;
      try {
         MtmTracker tracker = MtmTracker.shared();
         MtmConfig config = tracker.getConfig();
         // Set on every call and before the reads below, so they run against the current activity.
         config.setActivity(context.getActivity());
         
         JSONObject deviceParams = new JSONObject();
         deviceParams.put("deviceId", config.getUid());
         deviceParams.put("UDID", config.getUDID());
         deviceParams.put("ID_TELEFONIA", config.getIDTelefonia());
         deviceParams.put("MAC", config.getMacAddress());
         deviceParams.put("deviceType", config.getDeviceType());
         deviceParams.put("deviceModel", config.getDeviceModel());        
         deviceParams.put("OS", config.getOS());
         
         // AIR receives text, not an object, so the key names above are what the caller looks up
         // after parsing it.
         result = FREObject.newObject( deviceParams.toString() );
         
         Log.i("MTM Extension", "GetDeviceParamsFunction OK");
      }catch (Exception e) {
         e.printStackTrace();
         Log.i("MTM Extension", "GetDeviceParamsFunction Error");
      }
      return result;
   }
}
