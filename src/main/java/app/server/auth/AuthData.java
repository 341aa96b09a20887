/*
 * Identity fields sent as the IDATA object of an auth request, with their Gson keys set by
 * SerializedName.
 */
package app.server.auth;

import com.google.gson.annotations.SerializedName;

class AuthData {
    @SerializedName("CLIENTVERSION")
    String clientVersion;
    @SerializedName("KEYCODE")
    String keyCode;
    @SerializedName("OS")
    protected String os;
    /**
     * Space-separated names of the values asked for in the reply.
     */
    @SerializedName("NEED")
    String neededFields = "TOKEN TOKENEXPIRE ALLOWEDLICMODS LICENSETYPE EXPIRYDATE SEATCOUNT AGENTBITS EULA";
}
