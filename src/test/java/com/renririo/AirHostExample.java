/*
 * Runs one whole session under Robolectric, doing the AIR host's part by hand. It starts a
 * TrackerServer on a free local port with one app group and delivers an install referrer
 * broadcast. It then loads the MTM extension, gives its context the activity and calls its
 * functions by name, and finally does the same for the device-info extension. Requests leave on
 * the tracker's own threads, so the run polls for the install answer and the saved event, and
 * waits on the server's count. It prints each call and what the server accepted rather than
 * asserting.
 */
package com.renririo;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.renririo.ext.deviceinfo.DeviceInfoExtension;
import com.renririo.lib.mtm.MtmTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import tracker.TrackerServer;

/**
 * The start: does the AIR runtime's part for both extensions, with Robolectric as the Android host
 * and the tracker stand-in as the server. Run it with: mvn -q test -Dtest=AirHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class AirHostExample {

   /**
    * Wraps arguments the way AIR hands them over. A String becomes a string FREObject, and
    * anything else must be a Number and becomes a double, so an Integer 3 goes over as 3.0; any
    * other type throws ClassCastException.
    */
   private static FREObject call(FREContext aContext, String aName, Object... aArgs) {
      FREObject[] args = new FREObject[aArgs.length];
      StringBuilder shown = new StringBuilder();
      for (int i = 0; i < aArgs.length; i++) {
         args[i] = aArgs[i] instanceof String ? FREObject.newObject((String) aArgs[i])
               : FREObject.newObject(((Number) aArgs[i]).doubleValue());
         // Builds the printed argument list, quoting strings: ("example-group", 4.99) shows as
         // "example-group", 4.99.
         shown.append(i > 0 ? ", " : "").append(aArgs[i] instanceof String ? "\"" + aArgs[i] + "\"" : aArgs[i]);
      }
      Map<String, FREFunction> functions = aContext.getFunctions();
      // An unknown name gives null from the map, and the call then throws NullPointerException.
      FREObject result = functions.get(aName).call(aContext, args);
      // A null result prints as null; a result that is not a String would throw in getAsString.
      System.out.println(aName + "(" + shown + ") -> " + (result == null ? "null" : "\"" + result.getAsString() + "\""));
      return result;
   }

   @Test
   public void run() throws Exception {
      // Port 0 lets the system choose the port, so the URL must be read from the running server
      // with getUrl.
      TrackerServer server = new TrackerServer(0);
      server.addAppGroup("example-group", "example-secret");
      server.start();
      try {
         Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

         // Play hands the install referrer over in a broadcast.
         activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
               .putExtra("referrer", "utm_source=example_partner&utm_campaign=launch"));
         // Runs the queued broadcast on the main looper now, so the referrer is stored before the
         // tracker is initialised and reads it.
         ShadowLooper.idleMainLooper();

         // What AIR does: load the extension, create a context, hand it the activity, call by name.
         FREExtension mtm = new MtmExtension();
         mtm.initialize();
         final FREContext context = mtm.createContext("");
         context.setActivity(activity);

         // Points the tracker at the local server before it is initialised and sends anything.
         call(context, "setTestURL", server.getUrl());
         // Group and key must match those given to addAppGroup, or the server rejects every
         // signature with status 1 and records nothing.
         call(context, "initTrackerWithGroupId", "example-group", "example-secret");
         call(context, "track");
         // The tracker sends on its own threads: wait for the install answer, then the saved event.
         TrackerTestBase.await(() -> !context.getFunctions().get("getPartner")
               .call(context, new FREObject[0]).getAsString().isEmpty());
         call(context, "getPartner");
         call(context, "customEvent", "tutorial_done");
         // The second customEvent below must find the event already saved, so the run waits for
         // the server's save answer to reach the config first.
         TrackerTestBase.await(() -> MtmTracker.shared().getConfig().getCustomEvent("tutorial_done"));
         call(context, "customEvent", "tutorial_done");
         call(context, "trackPayment", 4.99);
         call(context, "setUserAndSocId", "player-1", "soc-1");
         call(context, "track");
         // Expects five accepted requests: install, the one custom event, payment, updateUserInfo
         // and login. The repeated custom event is not sent again, and after ten seconds the run
         // goes on regardless.
         server.awaitReceived(5, 10000);

         FREExtension deviceInfo = new DeviceInfoExtension();
         deviceInfo.initialize();
         FREContext deviceContext = deviceInfo.createContext("");
         deviceContext.setActivity(activity);
         // Takes no arguments and answers the device description as a JSON string.
         call(deviceContext, "getDeviceParams");

         System.out.println("The tracker stand-in received:");
         for (TrackerServer.Received received : server.getReceived()) {
            System.out.println("  " + received);
         }
         context.dispose();
         mtm.dispose();
         deviceContext.dispose();
         deviceInfo.dispose();
      } finally {
         // Runs even when a step throws, so the listening port is always released.
         server.stop();
      }
   }
}
