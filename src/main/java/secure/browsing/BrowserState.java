package secure.browsing;

/** The package of the browser whose address bar was read last. */
public final class BrowserState {
    public static String currentBrowserPackage;
}
