/*
 * Calls getDeviceParams through the device-info extension's function table under Robolectric and
 * parses the JSON string it answers. The fields are checked against Build, and a second call must
 * give the same deviceId.
 */
package com.renririo.ext.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoExtensionTest {

   @Test
   public void getDeviceParamsAnswersTheDeviceAsJson() throws Exception {
      FREContext context = new DeviceInfoExtension().createContext("");
      context.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
      FREFunction getDeviceParams = context.getFunctions().get("getDeviceParams");

      JSONObject params = new JSONObject(getDeviceParams.call(context, new FREObject[0]).getAsString());
      // The id is checked only for shape: 32 lowercase hex digits.
      assertTrue(params.getString("deviceId").matches("[0-9a-f]{32}"));
      assertTrue(params.has("MAC"));
      assertEquals("android", params.getString("deviceType"));
      assertEquals(Build.MODEL, params.getString("deviceModel"));
      // OS is the SDK level as a string, for example "28", not the release name.
      assertEquals(String.valueOf(Build.VERSION.SDK_INT), params.getString("OS"));

      // A null args array is accepted as well, and the deviceId must be the same as on the first
      // call.
      JSONObject again = new JSONObject(getDeviceParams.call(context, null).getAsString());
      assertEquals(params.getString("deviceId"), again.getString("deviceId"));
   }
}
