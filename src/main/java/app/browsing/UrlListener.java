/*
 * Callbacks called by ListenerRegistry. A false from urlClassified or urlWillBlock acts as a veto,
 * and any exception thrown removes the listener.
 */
package app.browsing;

public interface UrlListener {
    boolean urlClassified(String url, UrlStatus status, UrlScore[] categories, int reputation);

    boolean urlWillBlock(String url, UrlStatus status);

    void urlBlocked(String url, UrlStatus status);
}
