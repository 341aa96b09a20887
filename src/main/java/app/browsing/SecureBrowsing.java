/*
 * Static entry points for checking, allowing and blocking URLs. They delegate to
 * BrowserRedirector, UrlCheckLauncher, UrlClassifier and BlockedUrls. The class also keeps a
 * process-wide enabled flag, which UrlCheckHandler sets and resetAndOpenUrl clears.
 */
package app.browsing;

import android.content.Context;
import android.os.Handler;

import secure.browsing.BlockedUrls;

public final class SecureBrowsing {
    private static boolean enabled = false;

    public static void addListener(UrlListener listener) {
        ListenerRegistry.register(listener);
    }

    /**
     * The order is fixed: reopen the URL returned by getCurrentUrl, clear the flag, then pass the
     * new URL to launchBrowser. new Handler() needs a Looper on the calling thread.
     */
    public static void resetAndOpenUrl(Context ctx, String url) {
        BrowserRedirector.openInBrowser(ctx, getCurrentUrl(ctx));
        setEnabled(false);
        BrowserRedirector.launchBrowser(ctx, new Handler(), url);
    }

    public static void checkUrlInBackground(Context ctx, String url) {
        UrlCheckLauncher.startCheck(ctx, new Handler(), url);
    }

    public static void blockUrl(Context ctx, String url) {
        // Follows the same steps as cacheUrlVariants with a fixed 30000 ms timeout, then opens the
        // original, unnormalised URL.
        String normalized = normalizeUrl(url);
        long timeout = 30000L;
        UrlClassifier.addTemporaryIgnore(normalized, timeout);
        if (normalized.startsWith("www.")) {
            UrlClassifier.addTemporaryIgnore(normalized.substring(4), timeout);
        } else {
            UrlClassifier.addTemporaryIgnore("www." + normalized, timeout);
        }
        BrowserRedirector.openInBrowser(ctx, url);
    }

    public static String getCurrentUrl(Context ctx) {
        return BlockedUrls.getBlockUrl(ctx);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static String normalizeUrl(String url) {
        return BlockedUrls.stripUrl(url);
    }

    /** Whether a list entry with "*" (any run of characters) matches the URL (without scheme), or its host for a domain entry. */
    static boolean matchesWildcard(String pattern, String url, boolean domain) {
        // A normalised pattern "x*y" becomes \Qx\E.*\Qy\E, so only "*" acts as a wildcard. When
        // domain is true, only the text before the first "/" of the URL must match.
        return java.util.regex.Pattern.compile(("\\Q" + normalizeUrl(pattern) + "\\E").replace("*", "\\E.*\\Q"),
                java.util.regex.Pattern.CASE_INSENSITIVE).matcher(domain ? url.split("/")[0] : url).matches();
    }

    public static void addToBlockList(Context ctx, String url) {
        BlockedUrls.setBlockUrl(ctx, url);
    }

    protected static void setEnabled(boolean isEnabled) {
        // Set by UrlCheckHandler.evaluateResult and cleared by resetAndOpenUrl. isEnabled reads
        // it.
        enabled = isEnabled;
    }

    public static void cacheUrlVariants(Context appContext, String url, long timeoutForBrowsing) {
        url = normalizeUrl(url);
        UrlClassifier.addTemporaryIgnore(url, timeoutForBrowsing);
        if (url.startsWith("www.")) {
            UrlClassifier.addTemporaryIgnore(url.substring(4), timeoutForBrowsing);
        } else {
            UrlClassifier.addTemporaryIgnore("www." + url, timeoutForBrowsing);
        }

    }
}
