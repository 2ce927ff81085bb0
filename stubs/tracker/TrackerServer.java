// Stand-in for the tracker server that MtmTracker posts to, which can't be had here. It listens
// on 127.0.0.1, checks each request's app group and signature, keeps what it received and answers
// as the tracker's client expects.
package tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackerServer {

   /** One accepted request: the path it was posted to and its decoded params. */
   public static class Received {
      public final String path;
      public final JSONObject params;

      Received(String aPath, JSONObject aParams) {
         path = aPath;
         params = aParams;
      }

      @Override
      public String toString() {
         return path + " " + params;
      }
   }

   private static final String[] PATHS = { "/Event/install", "/Event/login", "/Event/custom",
         "/Event/payment", "/Event/updateUserInfo" };

   private final HttpServer mServer;
   private final Map<String, String> mSecretKeys = new HashMap<String, String>();
   private final Map<String, String> mTrackIds = new HashMap<String, String>();
   private final List<Received> mReceived = new ArrayList<Received>();

   /** Port 0 takes a free port. */
   public TrackerServer(int aPort) throws IOException {
      mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", aPort), 0);
      HttpHandler handler = new HttpHandler() {
         public void handle(HttpExchange exchange) throws IOException {
            try {
               answer(exchange);
            } finally {
               exchange.close();
            }
         }
      };
      for (String path : PATHS) {
         mServer.createContext(path, handler);
      }
   }

   public synchronized void addAppGroup(String aAppGroupId, String aSecretKey) {
      mSecretKeys.put(aAppGroupId, aSecretKey);
   }

   public void start() {
      mServer.start();
   }

   public void stop() {
      mServer.stop(0);
   }

   public String getUrl() {
      return "http://127.0.0.1:" + mServer.getAddress().getPort();
   }

   public synchronized List<Received> getReceived() {
      return new ArrayList<Received>(mReceived);
   }

   /** Waits until at least aCount requests were accepted; false when the time ran out. */
   public synchronized boolean awaitReceived(int aCount, long aMillis) throws InterruptedException {
      long end = System.currentTimeMillis() + aMillis;
      while (mReceived.size() < aCount) {
         long left = end - System.currentTimeMillis();
         if (left <= 0) {
            return false;
         }
         wait(left);
      }
      return true;
   }

   private void answer(HttpExchange exchange) throws IOException {
      if (!"POST".equals(exchange.getRequestMethod())) {
         exchange.sendResponseHeaders(405, -1);
         return;
      }
      String path = exchange.getHttpContext().getPath();
      Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
      String body;
      try {
         body = respond(path, form).toString();
      } catch (JSONException e) {
         body = "{\"status\":1}";
      }
      byte[] bytes = body.getBytes("UTF-8");
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, bytes.length);
      OutputStream out = exchange.getResponseBody();
      out.write(bytes);
      out.close();
   }

   private synchronized JSONObject respond(String aPath, Map<String, String> aForm)
         throws JSONException {
      String key = mSecretKeys.get(aForm.get("appGroupId"));
      String params = aForm.get("params");
      String snsig = aForm.get("snsig");
      if (key == null || params == null || snsig == null || !snsig.equals(md5(params + key))) {
         return new JSONObject().put("status", 1);
      }
      JSONObject data;
      try {
         data = new JSONObject(new String(Base64.getDecoder().decode(params), "UTF-8"));
      } catch (IllegalArgumentException e) {
         return new JSONObject().put("status", 1);
      } catch (UnsupportedEncodingException e) {
         throw new IllegalStateException(e);
      }
      mReceived.add(new Received(aPath, data));
      notifyAll();

      JSONObject result = new JSONObject().put("status", 0);
      if (aPath.equals("/Event/install")) {
         JSONObject response = new JSONObject();
         String referrer = data.optString("referrer", "");
         if (referrer.isEmpty()) {
            response.put("track", false);
         } else {
            String deviceId = data.optString("deviceId", "");
            String trackId = mTrackIds.get(deviceId);
            if (trackId == null) {
               trackId = "track-" + (mTrackIds.size() + 1);
               mTrackIds.put(deviceId, trackId);
            }
            response.put("track", true);
            response.put("trackInfo", new JSONObject().put("trackId", trackId)
                  .put("partnerInfo", referrer));
         }
         result.put("response", response);
      } else if (aPath.equals("/Event/custom")) {
         result.put("response", new JSONObject().put("save", true)
               .put("event", data.optString("event", "")));
      }
      return result;
   }

   private static String readAll(InputStream aIn) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = aIn.read(buffer)) > 0) {
         out.write(buffer, 0, n);
      }
      return out.toString("UTF-8");
   }

   private static Map<String, String> parseForm(String aBody) throws UnsupportedEncodingException {
      Map<String, String> form = new HashMap<String, String>();
      for (String pair : aBody.split("&")) {
         int eq = pair.indexOf('=');
         if (eq > 0) {
            form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                  URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
         }
      }
      return form;
   }

   private static String md5(String aValue) {
      try {
         byte[] digest = MessageDigest.getInstance("MD5").digest(aValue.getBytes("UTF-8"));
         StringBuilder hex = new StringBuilder();
         for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
         }
         return hex.toString();
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      } catch (UnsupportedEncodingException e) {
         throw new IllegalStateException(e);
      }
   }
}
