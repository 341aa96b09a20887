package app.webfilter;

import android.content.Context;

/** Callbacks of a navigation check. */
public final class NavigationCallbacks {
    public interface PageResolver {
        /** @return null to let the page load, else what to show instead. */
        String resolvePage(Context ctx, String url);

        void onPageLoaded(String url);
    }
}
