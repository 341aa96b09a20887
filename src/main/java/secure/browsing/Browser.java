package secure.browsing;

/** A browser the URL check can send back to a page and clean the history of. */
public interface Browser {
    String getPackageName();

    void deleteHistory(String url);

    void openUrl(String url);
}
