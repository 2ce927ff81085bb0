/*
 * Tests MtmNativeHelper's static bridge calls against MtmTracker.shared() and a local
 * TrackerServer. It checks what nativeGetIsTrack, nativeGetTrackId and nativeGetPartnerInfo report
 * before and after an install. It also covers the debug referrer dialog, driven through
 * Robolectric's ShadowAlertDialog by typing into its EditText and clicking the positive button.
 */
package com.renririo.lib.mtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.renririo.TrackerTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class MtmNativeHelperTest extends TrackerTestBase {

   private void initTracker() {
      // The base URL is set before init, so every request goes to the local server.
      MtmTracker.shared().setBaseUrl(server.getUrl());
      MtmTracker.shared().init(activity, GROUP, KEY);
   }

   /** Shows the debug dialog, types the entry and presses Ok. */
   private void enterReferrer(String aEntry) {
      // Gives the helper the activity the dialog is built on; the view is left null.
      MtmNativeHelper.setGLSurfaceView(null, activity);
      MtmNativeHelper.showDebugWindowReferrer();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      ((EditText) shadowOf(dialog).getView()).setText(aEntry);
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      // Runs anything the click posted to the main looper before the test goes on.
      ShadowLooper.idleMainLooper();
   }

   @Test
   public void withoutASecretKeyTheBridgeReportsTrackedAndSendsNothing() throws Exception {
      deliverReferrer("utm_source=partner42");
      MtmTracker.shared().setBaseUrl(server.getUrl());
      // With no init and so no secret key, the bridge still reports 1, and both strings are empty.
      assertEquals(1, MtmNativeHelper.nativeGetIsTrack());
      assertEquals("", MtmNativeHelper.nativeGetPartnerInfo());
      assertEquals("", MtmNativeHelper.nativeGetTrackId());
      MtmNativeHelper.nativeTrack();
      assertNothingMoreSent(0);
   }

   @Test
   public void nativeTrackInstallsAndTheBridgeReportsTheServersAnswer() throws Exception {
      initTracker();
      deliverReferrer("utm_source=partner42");
      // A delivered referrer alone does not count; the state is 0 until the install answer
      // arrives.
      assertEquals(0, MtmNativeHelper.nativeGetIsTrack());
      MtmNativeHelper.nativeTrack();
      await(() -> !MtmNativeHelper.nativeGetPartnerInfo().isEmpty());
      assertEquals(1, MtmNativeHelper.nativeGetIsTrack());
      // track-1 because this is the first deviceId the fresh server has seen.
      assertEquals("track-1", MtmNativeHelper.nativeGetTrackId());
      assertEquals("utm_source=partner42", MtmNativeHelper.nativeGetPartnerInfo());

      // Once tracked, the debug dialog is no longer offered.
      MtmNativeHelper.setGLSurfaceView(null, activity);
      MtmNativeHelper.showDebugWindowReferrer();
      // Robolectric keeps the latest dialog per test, so null means none was created.
      assertNull(ShadowAlertDialog.getLatestAlertDialog());
   }

   @Test
   public void debugDialogReferrerIsSentWithTheNextInstall() throws Exception {
      initTracker();
      enterReferrer("utm_source=debug");
      MtmNativeHelper.nativeTrack();
      assertTrue(server.awaitReceived(1, 10000));
      // The referrer typed in the dialog is the one that goes out with the install.
      assertEquals("utm_source=debug", server.getReceived().get(0).params.getString("referrer"));
   }

   @Test
   public void debugDialogWithAnEmptyEntryWritesNothing() throws Exception {
      initTracker();
      enterReferrer("");
      // An empty entry leaves the referrer empty, so track sends no install, just as when no
      // referrer was delivered.
      assertEquals("", MtmTracker.shared().getConfig().getRefferer());
      MtmNativeHelper.nativeTrack();
      assertNothingMoreSent(0);
   }
}
