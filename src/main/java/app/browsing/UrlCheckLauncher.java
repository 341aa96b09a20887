/*
 * Runs a URL check on a new thread. A NavigationTask receives the URL, the context, a
 * BrowserRedirector built with the given handler, and a UrlCheckHandler with blocking on. The
 * method returns without waiting for the thread.
 */
package app.browsing;

import android.content.Context;
import android.os.Handler;

import secure.browsing.NavigationTask;

public final class UrlCheckLauncher {
    static void startCheck(Context context, Handler handler, String url) {
        UrlCheckHandler checkHandler = new UrlCheckHandler(true);
        BrowserRedirector redirector = new BrowserRedirector(context, handler);
        Thread thread = new Thread(new NavigationTask(url, context, redirector, checkHandler));
        thread.start();
    }
}
