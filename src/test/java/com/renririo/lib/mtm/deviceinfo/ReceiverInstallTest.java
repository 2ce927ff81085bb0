/*
 * Checks that an INSTALL_REFERRER broadcast sent through an activity is stored where MtmConfig
 * reads its referrer. It delivers the broadcast, runs the main looper, and reads getRefferer from
 * a new config bound to the same activity.
 */
package com.renririo.lib.mtm.deviceinfo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReceiverInstallTest {

   private String deliver(Intent aIntent) {
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      activity.sendBroadcast(aIntent);
      ShadowLooper.idleMainLooper();
      // A new config has only what the receiver stored to read, so the result cannot come from
      // memory.
      MtmConfig config = new MtmConfig();
      config.setActivity(activity);
      return config.getRefferer();
   }

   @Test
   public void installReferrerBroadcastIsWrittenWhereTheTrackerReadsIt() {
      assertEquals("utm_source=partner42", deliver(new Intent("com.android.vending.INSTALL_REFERRER")
            .putExtra("referrer", "utm_source=partner42")));
   }

   @Test
   public void broadcastWithoutReferrerWritesNull() {
      // Without the extra, the stored referrer is the four-letter string "null", not a Java null.
      assertEquals("null", deliver(new Intent("com.android.vending.INSTALL_REFERRER")));
   }
}
