package app.browsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The allow (ignore) and block list rules: whole-domain, exact-page and wildcard entries. */
@RunWith(RobolectricTestRunner.class)
public class UrlListMatchingTest {
    @Test
    public void blockListDomainExactAndWildcardEntries() {
        Application app = RuntimeEnvironment.getApplication();
        UrlBlockList.add(app, "http://ads-domain.test/banner", true);
        assertTrue(UrlBlockList.indexOf(app, "https://cdn.ads-domain.test/x.js") >= 0);

        UrlBlockList.add(app, "https://exact-page.test/page/", false);
        assertTrue(UrlBlockList.indexOf(app, "http://exact-page.test/page") >= 0);
        assertTrue(UrlBlockList.indexOf(app, "http://exact-page.test/page/") >= 0);
        assertEquals(-1, UrlBlockList.indexOf(app, "http://exact-page.test/other"));

        assertTrue(UrlBlockList.add(app, "*.wild-block.test", true));
        assertFalse(UrlBlockList.add(app, "*.wild-block.test", true));

        assertTrue(UrlBlockList.add(app, "httpbin.test", true));
        assertFalse(UrlBlockList.add(app, "httpbin.test", true));
    }

    @Test
    public void ignoreListDomainEntryCoversWwwAndSubdomains() {
        Application app = RuntimeEnvironment.getApplication();
        IgnoreList.add(app, "allowed-domain.test/start", UrlStatus.Suspicious, true);
        assertTrue(IgnoreList.indexOf(app, "http://www.allowed-domain.test/a") >= 0);
        assertTrue(IgnoreList.indexOf(app, "http://m.allowed-domain.test/") >= 0);
        assertEquals(-1, IgnoreList.indexOf(app, "http://notallowed-domain.test/"));

        IgnoreList.add(app, "http://one-page.test/only", UrlStatus.KnownBadPage, false);
        assertTrue(IgnoreList.indexOf(app, "http://one-page.test/only") >= 0);
        assertEquals(-1, IgnoreList.indexOf(app, "http://one-page.test/else"));

        assertTrue(IgnoreList.add(app, "httpstatus.test", UrlStatus.Suspicious, true));
        assertFalse(IgnoreList.add(app, "httpstatus.test", UrlStatus.Suspicious, true));
    }

    @Test
    public void blockedDomainLeavesNamesThatOnlyEndLikeIt() {
        Application app = RuntimeEnvironment.getApplication();
        UrlBlockList.add(app, "ads-tracker.test", true);
        assertEquals(-1, UrlBlockList.indexOf(app, "http://my-ads-tracker.test/home"));
    }
}
