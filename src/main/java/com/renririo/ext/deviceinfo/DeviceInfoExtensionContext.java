/*
 * Context for the device-info extension. Its function table maps the single name getDeviceParams
 * to a new GetDeviceParamsFunction, built afresh on every getFunctions call, and dispose has
 * nothing to release.
 */
package com.renririo.ext.deviceinfo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfoExtensionContext extends FREContext {
   @Override
   public void dispose() {

   }

   @Override
   public Map<String, FREFunction> getFunctions() {
      // The key is the name the AIR side calls by.
      Map<String, FREFunction> result = new HashMap<String, FREFunction>();
      result.put("getDeviceParams", new GetDeviceParamsFunction());
      return result;
   }

}
