/*
 * AIR entry point for device info: createContext ignores the requested type and returns a new
 * DeviceInfoExtensionContext, while initialize and dispose are empty.
 */
package com.renririo.ext.deviceinfo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class DeviceInfoExtension implements FREExtension {

   @Override
   public FREContext createContext(String contextType) {
      return new DeviceInfoExtensionContext();       
   }

   @Override
   public void dispose() {
   }

   @Override
   public void initialize() {
   }

}
