/*
 * Extension context that exposes the tracker functions to AIR under fixed names; dispose does
 * nothing.
 */
package com.renririo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class MtmExtensionContext extends FREContext {
   @Override
       public void dispose() {
      
       }

   @Override
       public Map<String, FREFunction> getFunctions() {
      // A fresh map and fresh function objects are built on each call. The keys are the names AIR
      // code calls, so renaming one breaks those calls.
      Map<String, FREFunction> result = new HashMap<String, FREFunction>();
      result.put("initTrackerWithGroupId", new InitTrackerWithGroupIdFunction());
      result.put("setTestURL", new SetTestURLFunction());
      result.put("track", new TrackFunction());
      result.put("trackPayment", new TrackPaymentFunction());
      result.put("customEvent", new CustomEventFunction());
      result.put("setUserAndSocId", new SetUserAndSocIdFunction());
      result.put("getPartner", new GetPartnerFunction());
      return result;
   }
       
   }
