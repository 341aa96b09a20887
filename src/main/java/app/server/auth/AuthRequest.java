/*
 * Top-level body of an auth request: Gson writes each field under its SerializedName key and nests
 * AuthData under IDATA, and AuthClient base64-encodes the resulting JSON.
 */
package app.server.auth;

import com.google.gson.annotations.SerializedName;

class AuthRequest {
   @SerializedName("IDATA")
   private AuthData idata;
   @SerializedName("CLIENTHOST")
   private String clientHost;
   @SerializedName("MID1")
   private String machineId1;
   @SerializedName("MID2")
   private String machineId2;
   @SerializedName("MID3")
   private String machineId3;
   @SerializedName("SV")
   private String protocolVersion;
   @SerializedName("TRANS")
   private String transType;

   /**
    * Keeps the values as passed; null fields are left out of Gson's default output.
    */
   AuthRequest(AuthData idata, String clientHost, String machineId1, String machineId2, String machineId3, String protocolVersion, String transType) {
      this.idata = idata;
      this.clientHost = clientHost;
      this.machineId1 = machineId1;
      this.machineId2 = machineId2;
      this.machineId3 = machineId3;
      this.protocolVersion = protocolVersion;
      this.transType = transType;
   }
}
