/*
 * Turns a UrlClassifier result into a UrlStatus and a navigation decision. resolvePage classifies
 * the URL with a 30000 timeout. evaluateResult then maps the numeric status, consults listeners
 * through ListenerRegistry, and returns "use_default" or null. currentState keeps the last status
 * so that onPageLoaded can report it.
 */
package app.browsing;

import android.content.Context;

import secure.browsing.BlockedUrls;
import app.webfilter.NavigationCallbacks;

public class UrlCheckHandler implements NavigationCallbacks.PageResolver {
    private final boolean blockingEnabled;
    /**
     * Overwritten by each evaluateResult and read by onPageLoaded.
     */
    private UrlStatus currentState;

    public UrlCheckHandler(boolean blockingEnabled) {
        this.currentState = UrlStatus.Unknown;
        this.blockingEnabled = blockingEnabled;
    }

    private String evaluateResult(String url, UrlClassifier.ClassificationResult result) {
        Log2.info("URLCheck result: " + result.status);
        String retValue = null;
        this.currentState = UrlStatus.Unknown;
        // Codes 1, 2, 3, 6 and 9 mark the page for blocking. Codes 5 and 8 only set a state. Codes
        // -1, 0, 4 and any other code leave the state Unknown.
        switch (result.status) {
            case -1:
            case 0:
            case 4:
            default:
                break;
            case 1:
                this.currentState = UrlStatus.KnownBadPage;
                retValue = "use_default";
                break;
            case 2:
                this.currentState = UrlStatus.KnownBadDomain;
                retValue = "use_default";
                break;
            case 3:
                this.currentState = UrlStatus.Suspicious;
                retValue = "use_default";
                break;
            case 5:
                this.currentState = UrlStatus.Clean;
                break;
            case 6:
                this.currentState = UrlStatus.Phishing;
                retValue = "use_default";
                break;
            case 8:
                this.currentState = UrlStatus.InIgnoreList;
                break;
            case 9:
                this.currentState = UrlStatus.InBlockList;
                retValue = "use_default";
        }

        // Every non-zero status not already marked, for example 5 (Clean), is offered to
        // listeners. A false from any listener marks the page for blocking.
        if (retValue == null && result.status != 0) {
            UrlScore[] categories = new UrlScore[result.categories.size()];
            if (!ListenerRegistry.notifyClassified(BlockedUrls.stripUrl(url), this.currentState, result.categories.toArray(categories), result.reputation)) {
                retValue = "use_default";
            }
        }

        // When the page is marked, the enabled flag takes the value of blockingEnabled and
        // listeners can veto through urlWillBlock. "use_default" is returned only when no listener
        // vetoes and blocking is off. With blocking on, onPageLoaded reports the block and null is
        // returned.
        if (retValue != null) {
            SecureBrowsing.setEnabled(this.blockingEnabled);
            boolean willBlock = ListenerRegistry.shouldBlock(url, this.currentState);
            if (willBlock) {
                if (this.blockingEnabled) {
                    this.onPageLoaded(url);
                } else {
                    return "use_default";
                }
            }
        }

        return null;
    }

    @Override
    public String resolvePage(Context ctx, String url) {
        return this.evaluateResult(url, (new UrlClassifier()).classify(ctx, url, 30000));
    }

    @Override
    public void onPageLoaded(String url) {
        ListenerRegistry.notifyBlocked(url, this.currentState);
    }
}
