/*
 * Tests the MTM extension through its AIR function table against a local TrackerServer, each test
 * starting from the fresh tracker, preferences and server that TrackerTestBase sets up. Most tests
 * go through tracked(): it delivers a referrer, initialises with the right key and waits for the
 * install answer. Request 0 is therefore always the install, and later requests start at index 1.
 * Requests go out off the test thread, so results are awaited, and absence is checked by waiting
 * briefly for one request too many.
 */
package com.renririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.renririo.lib.mtm.MtmTracker;

import org.json.JSONObject;
import org.junit.Test;

import tracker.TrackerServer;

public class MtmExtensionTest extends TrackerTestBase {

   /** The MTM extension's context as AIR creates it, pointed at the stand-in and initialised. */
   private FREContext mtmContext(String aKey) {
      FREContext context = new MtmExtension().createContext("");
      context.setActivity(activity);
      call(context, "setTestURL", FREObject.newObject(server.getUrl()));
      call(context, "initTrackerWithGroupId", FREObject.newObject(GROUP), FREObject.newObject(aKey));
      return context;
   }

   /** Installs with a referrer and waits until the tracker has the answer. */
   private FREContext tracked() throws Exception {
      deliverReferrer("utm_source=partner42");
      final FREContext context = mtmContext(KEY);
      call(context, "track");
      // getPartner answers "" until the install answer is stored, so a non-empty value means
      // tracking has finished.
      await(() -> !call(context, "getPartner").getAsString().isEmpty());
      return context;
   }

   private TrackerServer.Received received(int aIndex) throws Exception {
      // Index 0 needs one accepted request, index 1 two, and so on. The test fails if they don't
      // arrive within ten seconds.
      assertTrue(server.awaitReceived(aIndex + 1, 10000));
      return server.getReceived().get(aIndex);
   }

   @Test
   public void trackSendsTheInstallWithItsReferrerThenALogin() throws Exception {
      FREContext context = tracked();
      TrackerServer.Received install = received(0);
      assertEquals("/Event/install", install.path);
      assertEquals("utm_source=partner42", install.params.getString("referrer"));
      assertEquals("utm_source=partner42", call(context, "getPartner").getAsString());

      // Once the install is tracked, a second track posts a login instead of another install.
      call(context, "track");
      TrackerServer.Received login = received(1);
      assertEquals("/Event/login", login.path);
      // The server numbers deviceIds in order of first install, and this is the only one, so it
      // gets track-1.
      assertEquals("track-1", login.params.getString("trackId"));
      // The deviceId must stay the same from the install to the login.
      assertEquals(install.params.getString("deviceId"), login.params.getString("deviceId"));
   }

   @Test
   public void customEventIsSentOnceAndNotAgainOnceSaved() throws Exception {
      final FREContext context = tracked();
      call(context, "customEvent", FREObject.newObject("level5"));
      JSONObject event = received(1).params;
      assertEquals("level5", event.getString("event"));
      assertEquals("track-1", event.getString("trackId"));
      // The server answers custom events with save true; the repeat below is only skipped once
      // that answer has reached the config, hence the wait.
      await(() -> MtmTracker.shared().getConfig().getCustomEvent("level5"));

      call(context, "customEvent", FREObject.newObject("level5"));
      // Two means the install and the first custom event, with nothing for the repeat.
      assertNothingMoreSent(2);
   }

   @Test
   public void trackPaymentSendsTheAmount() throws Exception {
      FREContext context = tracked();
      call(context, "trackPayment", FREObject.newObject(9.5));
      TrackerServer.Received payment = received(1);
      assertEquals("/Event/payment", payment.path);
      // A delta of 0.0 demands the exact amount, which 9.5 allows because it is exact in a double.
      assertEquals(9.5, payment.params.getDouble("money"), 0.0);
   }

   @Test
   public void setUserAndSocIdSendsBothIds() throws Exception {
      FREContext context = tracked();
      call(context, "setUserAndSocId", FREObject.newObject("user-7"), FREObject.newObject("soc-8"));
      TrackerServer.Received update = received(1);
      assertEquals("/Event/updateUserInfo", update.path);
      assertEquals("user-7", update.params.getString("userId"));
      assertEquals("soc-8", update.params.getString("socId"));
   }

   @Test
   public void functionsCalledWithoutTheirArgumentsAnswerNullAndSendNothing() throws Exception {
      FREContext context = tracked();
      // Waits for the install first, so the count of 1 below is checked after it and not before.
      received(0);
      for (String name : new String[] { "customEvent", "trackPayment", "setUserAndSocId" }) {
         // With no arguments the args array is empty, and each of these functions answers null.
         assertNull(call(context, name));
      }
      assertNothingMoreSent(1);
   }

   @Test
   public void nothingIsSentBeforeATrackedInstall() throws Exception {
      // No referrer is delivered here, so track sends no install and the later calls have no
      // tracked install to go with.
      FREContext context = mtmContext(KEY);
      call(context, "track");
      call(context, "customEvent", FREObject.newObject("level5"));
      call(context, "trackPayment", FREObject.newObject(1.0));
      call(context, "setUserAndSocId", FREObject.newObject("user-7"), FREObject.newObject("soc-8"));
      assertNothingMoreSent(0);
      assertEquals("", call(context, "getPartner").getAsString());
   }

   @Test
   public void aRejectedInstallLeavesTheTrackerUntracked() throws Exception {
      deliverReferrer("utm_source=partner42");
      // The wrong key makes the signature fail on the server, which answers status 1 and records
      // nothing.
      FREContext context = mtmContext("wrong-key");
      call(context, "track");
      assertNothingMoreSent(0);
      // getIsTrack returns a Boolean, hence the comparison with Boolean.FALSE.
      assertEquals(Boolean.FALSE, MtmTracker.shared().getConfig().getIsTrack());
      assertEquals("", call(context, "getPartner").getAsString());
   }
}
