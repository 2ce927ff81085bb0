/*
 * AIR extension entry point: createContext ignores the requested context type and always returns a
 * new MtmExtensionContext, and the lifecycle hooks do nothing.
 */
package com.renririo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class MtmExtension implements FREExtension {

   @Override
   public FREContext createContext(String contextType) {
      return new MtmExtensionContext();       
   }

   @Override
   public void dispose() {
   }

   @Override
   public void initialize() {
   }

}
