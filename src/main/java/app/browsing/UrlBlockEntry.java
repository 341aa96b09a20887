/*
 * A single block-list rule: a lower-cased URL or pattern, plus a flag saying whether it covers the
 * whole domain. It converts to and from JSON with the keys "url" and "blockDomain", which
 * UrlBlockList uses for storage.
 */
package app.browsing;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlBlockEntry {
    private String url;
    private boolean blockDomain;

    protected UrlBlockEntry(String url, boolean blockDomain) {
        this.blockDomain = false;
        // Without "*" and with blockDomain set, only the text before the first "/" is kept:
        // "Ads.Example.com/path" becomes "ads.example.com". Every other input is only lower-cased,
        // so "*" entries keep their path.
        if (!url.contains("*")) {
            if (blockDomain) {
                if (url.contains("/")) {
                    this.url = url.substring(0, url.indexOf("/")).toLowerCase();
                } else {
                    this.url = url.toLowerCase();
                }
            } else {
                this.url = url.toLowerCase();
            }
        } else {
            this.url = url.toLowerCase();
        }

        this.blockDomain = blockDomain;
    }

    protected synchronized void fromJSON(JSONObject json) {
        // A null json leaves both fields unchanged. A missing "blockDomain" defaults to false. A
        // missing "url" is logged and leaves url as it was. A url read from JSON is not
        // lower-cased.
        if (json != null) {
            try {
                this.url = json.getString("url");

                try {
                    this.blockDomain = json.getBoolean("blockDomain");
                } catch (JSONException e) {
                    this.blockDomain = false;
                }
            } catch (JSONException e) {
                Log2.errorWithCause("fromJSON - JSONException: ", e);
            }

        }
    }

    public boolean getBlockDomain() {
        return this.blockDomain;
    }

    public String getUrl() {
        return this.url;
    }

    protected synchronized JSONObject toJSON() {
        // When a put fails, the error is logged and null is returned.
        try {
            JSONObject json = new JSONObject();
            json.put("url", this.url);
            json.put("blockDomain", this.blockDomain);
            return json;
        } catch (JSONException e) {
            Log2.errorWithCause("toJSON - JSONException: ", e);
            return null;
        }
    }

    protected UrlBlockEntry(JSONObject json) {
        // Set before fromJSON, so a null json or a missing key still leaves a defined value.
        this.blockDomain = false;
        this.fromJSON(json);
    }
}
