// Stand-in for the Adobe AIR runtime's Java API, which no registry serves: only what this project
// calls. The runtime calls a function by the name it has in its context's function table.
package com.adobe.fre;

public interface FREFunction {
   FREObject call(FREContext context, FREObject[] args);
}
