package secure.browsing;

import android.content.Context;

import app.webfilter.NavigationCallbacks;

/** Checks one URL off the UI thread; a page the resolver rejects is replaced by a blank page and dropped from history. */
public class NavigationTask implements Runnable {
    private final String url;
    private final Context context;
    private final Browser browser;
    private final NavigationCallbacks.PageResolver resolver;

    public NavigationTask(String url, Context context, Browser browser, NavigationCallbacks.PageResolver resolver) {
        this.url = url;
        this.context = context;
        this.browser = browser;
        this.resolver = resolver;
    }

    @Override
    public void run() {
        if (resolver.resolvePage(context, url) != null) {
            browser.openUrl("about:blank");
            browser.deleteHistory(url);
        }
    }
}
