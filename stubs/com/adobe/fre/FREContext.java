// Stand-in for the Adobe AIR runtime's Java API, which no registry serves: only what this project
// calls. The host's part hands a context its activity with setActivity.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {
   private Activity mActivity = null;

   public abstract Map<String, FREFunction> getFunctions();

   public abstract void dispose();

   /**
    * Null until setActivity is called; in AIR, the runtime supplies the activity itself.
    */
   public Activity getActivity() {
      return mActivity;
   }

   public void setActivity(Activity aActivity) {
      mActivity = aActivity;
   }
}
