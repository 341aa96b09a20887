package secure.browsing;

import android.content.Context;
import android.content.SharedPreferences;

/** URL normalisation and the stored page to go back to when a page is blocked. */
public final class BlockedUrls {
    private static final String PREFS = "secure_browsing";
    private static final String KEY_BLOCK_URL = "block_url";

    /** Drops the scheme and the query; keeps "www.". */
    public static String stripUrl(String url) {
        if (url == null) {
            return "";
        }
        int schemeEnd = url.indexOf("://");
        if (schemeEnd >= 0) {
            url = url.substring(schemeEnd + 3);
        }
        int queryIndex = url.indexOf('?');
        if (queryIndex >= 0) {
            url = url.substring(0, queryIndex);
        }
        return url;
    }

    public static String getBlockUrl(Context ctx) {
        return prefs(ctx).getString(KEY_BLOCK_URL, "about:blank");
    }

    public static void setBlockUrl(Context ctx, String url) {
        prefs(ctx).edit().putString(KEY_BLOCK_URL, url).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
