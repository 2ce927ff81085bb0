// Stand-in for the Adobe AIR runtime's Java API, which no registry serves: only what this project
// calls. The AIR runtime loads an extension, calls initialize(), then createContext() per context.
package com.adobe.fre;

public interface FREExtension {
   FREContext createContext(String contextType);

   void initialize();

   void dispose();
}
