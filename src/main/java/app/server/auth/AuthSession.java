/*
 * Session state filled from a successful auth reply and read back through AuthClient's getters.
 */
package app.server.auth;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

class AuthSession {
    @SerializedName("licenseExpiryDate")
    Date licenseExpiryDate = new Date(System.currentTimeMillis());
    @SerializedName("licenseType")
    String licenseType;
    @SerializedName("token")
    protected String token;
    /**
     * Briefly holds seconds from the reply, then, once parsing finishes, the absolute expiry in
     * epoch milliseconds.
     */
    @SerializedName("tokenExpireSeconds")
    long tokenExpireSeconds;
}
