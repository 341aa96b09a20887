package secure.browsing;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import app.browsing.Log2;

/** Removes a blocked URL from the history of the stock browser, where its provider still answers. */
public final class HistoryCleaner {
    private static final Uri BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");

    public static void removeFromHistory(final Context context, Handler handler, final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    context.getContentResolver().delete(BOOKMARKS_URI, "url = ? AND bookmark = 0", new String[] { url });
                } catch (Exception e) {
                    Log2.debug("Browser history not reachable: " + e.getMessage());
                }
            }
        });
    }
}
