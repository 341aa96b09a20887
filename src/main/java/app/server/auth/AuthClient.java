/*
 * Authenticates the device against a remote auth endpoint and keeps the resulting session token
 * and licence data for other clients to read. Callers first fill in identity values through the
 * setters, then call refreshSession, which builds an AuthRequest, serializes it with Gson,
 * base64-encodes it and posts it. On success, the base64 reply is decoded, parsed as JSON and
 * stored in the shared AuthSession. There is one eager instance, and every accessor goes through
 * getInstance, so all reads and writes land on that one object.
 */
package app.server.auth;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.obdator.engine.httplib.HttpStatusException;
import com.obdator.engine.httplib.ServiceClient;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClient {
   private String authUrl;
   private Gson gson;
   private AuthData authData;
   private AuthSession sessionData;
   private ServiceClient httpClient;
   private long lastAuthTime;
   private String clientHost;
   private String machineId1;
   private String machineId2;
   private String machineId3;
   private String protocolVersion;
   private String transType;
   private MediaType jsonType;
   /**
    * Created when the class loads, before any setter can run, so identity fields stay null until
    * they are set.
    */
   private static final AuthClient instance = new AuthClient();

   private AuthClient() {
      this.transType = "AUTH";
      this.jsonType = MediaType.parse("application/json; charset=utf-8");
      this.authUrl = "https://auth.service.example/cloud/auth";
      this.gson = new Gson();
      this.authData = new AuthData();
      this.sessionData = new AuthSession();
      this.httpClient = new ServiceClient("https://auth.service.example/cloud/auth");
      // Assigned only here; refreshSession compares it with the current time, so once this moment
      // has passed that comparison holds on every call.
      this.lastAuthTime = System.currentTimeMillis();
   }

   /**
    * The bytes come from the platform default charset; NO_WRAP keeps the output on one line with
    * no trailing newline.
    */
   private String base64Encode(String text) {
      return new String(Base64.encode(text.getBytes(), Base64.NO_WRAP));
   }

   /**
    * Takes a snapshot of the current identity fields with transType AUTH; Gson writes authData
    * under IDATA and, by default, omits null fields.
    */
   private String buildAuthBody() {
      AuthRequest auth = new AuthRequest(this.authData, this.clientHost, this.machineId1, this.machineId2, this.machineId3, this.protocolVersion, this.transType);
      return this.gson.toJson(auth);
   }

   /**
    * Expects base64 text that decodes to a JSON object with ERROR and ERRORTEXT, and reads the
    * IDATA block only when ERROR is 0. A missing key or an unparsable date is caught and logged,
    * so fields set before the failure keep their new values and later ones keep their old values.
    */
   private void parseAuthResponse(String response) {
      try {
         String data = new String(Base64.decode(response, Base64.NO_WRAP), "UTF-8");
         JSONObject jsonObject = new JSONObject(data);
         int error = jsonObject.getInt("ERROR");
         String errorText = jsonObject.getString("ERRORTEXT");
         if(error == 0) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            getInstance().setSessionToken(jsonObject.getJSONObject("IDATA").getString("TOKEN"));
            getInstance().setTokenExpireSeconds(jsonObject.getJSONObject("IDATA").getInt("TOKENEXPIRE"));
            getInstance().setLicenseType(jsonObject.getJSONObject("IDATA").getString("LICENSETYPE"));
            getInstance().setLicenseExpiryDate(simpleDateFormat.parse(jsonObject.getJSONObject("IDATA").getString("EXPIRYDATE")));
            // Replaces the relative seconds stored just above with an absolute deadline in epoch
            // milliseconds: for TOKENEXPIRE 3600 at time T, the stored value becomes T + 3600000.
            getInstance().setTokenExpireSeconds(System.currentTimeMillis() + this.sessionData.tokenExpireSeconds * 1000L);
         } else {
            Log.d("AdAuth", "Error value retrieving auth response: " + error + " text: " + errorText);
         }
      } catch (IOException | JSONException | ParseException e) {
         Log.e("AdAuth", "Exception parsing response from SkyNet", e);
      }

   }

   private Request buildAuthRequest() {
      // The JSON is base64-encoded before sending, so the body is not raw JSON despite the JSON
      // media type.
      String requestBody = this.base64Encode(this.buildAuthBody());
      RequestBody authBody = RequestBody.create(this.jsonType, requestBody);
      return (new Request.Builder()).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").url(this.authUrl).post(authBody).build();
   }

   public static AuthClient getInstance() {
      return instance;
   }

   private void performRequest(Request request) {
      try {
         Response response = this.httpClient.newCall(request).execute();
         String body = response.body().string();
         // The body is read before the status check so it can be logged on failure; parsing
         // happens only on a successful code.
         if(response.isSuccessful() || response.code() == 200) {
            this.parseAuthResponse(body);
         } else {
            Log.d("AdAuth", String.format("Response was unsuccessful. Code: %d \nBody: %s \nMessage: %s", Integer.valueOf(response.code()), body, response.message()));
         }
      } catch (IOException e) {
         Log.e("AdAuth", "IOException retrieving AuthToken from SkyNet", e);
      } catch (HttpStatusException e) {
         Log.e("AdAuth", "PerformAuthRequest", e);
      }

   }

   public void setAuthUrl(String authUrl) {
      getInstance().authUrl = authUrl;
      // A new ServiceClient is built for the new URL, because performRequest sends through
      // httpClient while the request itself takes its URL from authUrl.
      getInstance().httpClient = new ServiceClient(authUrl);
   }

   public void setProtocolVersion(String protocolVersion) {
      getInstance().protocolVersion = protocolVersion;
   }

   public void setSessionToken(String session) {
      getInstance().sessionData.token = session;
   }

   public void setTokenExpireSeconds(long expiryTime) {
      getInstance().sessionData.tokenExpireSeconds = expiryTime;
   }

   public String getClientHost() {
      return getInstance().clientHost;
   }

   public String getClientVersion() {
      return getInstance().authData.clientVersion;
   }

   public String getKeyCode() {
      return getInstance().authData.keyCode;
   }

   public Date getLicenseExpiryDate() {
      return getInstance().sessionData.licenseExpiryDate;
   }

   public String getMachineId1() {
      return getInstance().machineId1;
   }

   public String getMachineId2() {
      return getInstance().machineId2;
   }

   public String getMachineId3() {
      return getInstance().machineId3;
   }

   public String getOs() {
      return getInstance().authData.os;
   }

   public String getProtocolVersion() {
      return getInstance().protocolVersion;
   }

   public String getSessionToken() {
      return getInstance().sessionData.token;
   }

   public void refreshSession() {
      // Authenticates when no token is held yet or the stored time has been reached.
      if(getInstance().sessionData == null || getInstance().sessionData.token == null || getInstance().lastAuthTime <= System.currentTimeMillis()) {
         // Failures inside are only logged, so after this returns the token may still be null.
         getInstance().performRequest(getInstance().buildAuthRequest());
      }

   }

   public void setClientHost(String clientHost) {
      getInstance().clientHost = clientHost;
   }

   public void setClientVersion(String clientVersion) {
      getInstance().authData.clientVersion = clientVersion;
   }

   public void setKeyCode(String keyCode) {
      getInstance().authData.keyCode = keyCode;
   }

   public void setLicenseExpiryDate(Date expiryDate) {
      getInstance().sessionData.licenseExpiryDate = expiryDate;
   }

   public void setLicenseType(String licenseType) {
      getInstance().sessionData.licenseType = licenseType;
   }

   public void setMachineId1(String MID1) {
      getInstance().machineId1 = MID1;
   }

   public void setMachineId2(String MID2) {
      getInstance().machineId2 = MID2;
   }

   public void setMachineId3(String MID3) {
      getInstance().machineId3 = MID3;
   }

   public void setOs(String os) {
      getInstance().authData.os = os;
   }
}
