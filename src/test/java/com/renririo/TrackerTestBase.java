/*
 * Base for the tracker tests. Before each test it clears MtmTracker's singleton by reflection and
 * resets MtmNativeHelper's view and activity. It also clears the tracker's SharedPreferences and
 * starts a TrackerServer on a free port with GROUP and KEY registered. Subclasses then deliver
 * referrers, call extension functions by name, and wait with await or the server's counters.
 */
package com.renririo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.renririo.lib.mtm.MtmNativeHelper;
import com.renririo.lib.mtm.MtmTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import tracker.TrackerServer;

/**
 * A fresh shared tracker, an activity and the tracker stand-in, for each test. MtmTracker.shared()
 * is one per process, so it is reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerTestBase {
   protected static final String GROUP = "group-1";
   protected static final String KEY = "secret-1";

   protected TrackerServer server;
   protected Activity activity;

   @Before
   public void startTracker() throws Exception {
      // Reads the private static field by name, so renaming inst makes every test fail with
      // NoSuchFieldException.
      Field inst = MtmTracker.class.getDeclaredField("inst");
      inst.setAccessible(true);
      inst.set(null, null);
      // An earlier test may have given the helper an activity with setGLSurfaceView, so it is
      // reset here.
      MtmNativeHelper.setGLSurfaceView(null, null);
      activity = Robolectric.buildActivity(Activity.class).setup().get();
      // commit, unlike apply, writes synchronously, so the preferences are empty before the test
      // starts.
      activity.getApplicationContext().getSharedPreferences("MTM_TRACKING_SETTING", Context.MODE_PRIVATE)
            .edit().clear().commit();
      server = new TrackerServer(0);
      server.addAppGroup(GROUP, KEY);
      server.start();
   }

   @After
   public void stopTracker() {
      server.stop();
   }

   /** Delivers an install referrer as Play does. */
   protected void deliverReferrer(String aReferrer) {
      activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
            .putExtra("referrer", aReferrer));
      // Broadcasts are delivered on the main looper, and idling it runs the receiver before this
      // method returns.
      ShadowLooper.idleMainLooper();
   }

   protected static FREObject call(FREContext aContext, String aName, FREObject... aArgs) {
      // An unknown name throws NullPointerException, because the map returns null for it.
      return aContext.getFunctions().get(aName).call(aContext, aArgs);
   }

   /** Polls until the condition holds, for what the tracker's request threads do. */
   protected static void await(Callable<Boolean> aCondition) throws Exception {
      // Polls every 20 ms for at most ten seconds; an exception thrown by the condition fails the
      // test at once.
      long end = System.currentTimeMillis() + 10000;
      while (!aCondition.call()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         Thread.sleep(20);
      }
   }

   /** Gives request threads that should not send anything the time to do so. */
   protected void assertNothingMoreSent(int aCount) throws Exception {
      // Passes when request aCount + 1 is not accepted within 500 ms. For example, aCount 1 after
      // the install passes if no second request arrives in that time.
      org.junit.Assert.assertFalse(server.awaitReceived(aCount + 1, 500));
   }
}
