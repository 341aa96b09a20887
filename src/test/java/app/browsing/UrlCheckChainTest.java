package app.browsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.obdator.security.browser.ActivitySWBAlert;
import com.obdator.security.browser.AlertUrlListener;
import com.obdator.security.browser.CategoryList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The URL check: classifier → cloud look-up (licence stand-in's reputation table) → listener → alert. */
@RunWith(RobolectricTestRunner.class)
public class UrlCheckChainTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // behind the licence gate: the test stores a keycode itself
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("PREF_LICENSE_INFO", "{\"keycode\":\"TESTKEYCODE\"}").commit();
        AlertUrlListener.register(app);
    }

    private Intent check(String url) throws InterruptedException {
        SecureBrowsing.checkUrlInBackground(app, url);
        for (int i = 0; i < 100; i++) {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return null;
    }

    @Test
    public void malwareUrlOpensRedAlertAndCleanUrlNothing() throws Exception {
        Intent alert = check("http://www.malware.test/download.apk?x=1");
        assertNotNull(alert);
        assertEquals(ActivitySWBAlert.class.getName(), alert.getComponent().getClassName());
        assertEquals("www.malware.test/download.apk", alert.getStringExtra("url"));
        assertEquals("http://www.malware.test/download.apk?x=1", alert.getStringExtra("originalUrl"));
        assertEquals(UrlStatus.KnownBadPage, alert.getSerializableExtra("result"));

        alert = check("http://shop.suspicious.test/");
        assertEquals(UrlStatus.Suspicious, alert.getSerializableExtra("result"));

        assertNull(check("http://www.clean-site.test/"));
    }

    @Test
    public void ignoredHostIsNotCheckedAndBlockListedUrlIsBlockedWithoutLookup() {
        IgnoreList.add(app, "ignored.malware.test", UrlStatus.KnownBadDomain, true);
        assertEquals(UrlStatus.InIgnoreList.getCode(), new UrlClassifier().classify(app, "http://www.ignored.malware.test/a", 0).status);

        UrlBlockList.add(app, "blocked-site.test", true);
        assertEquals(UrlStatus.InBlockList.getCode(), new UrlClassifier().classify(app, "http://blocked-site.test/page", 0).status);
    }

    @Test
    public void wildcardEntriesMatchAnyRunOfCharacters() {
        UrlBlockList.add(app, "*.lottery.test", true);
        assertEquals(UrlStatus.InBlockList.getCode(), new UrlClassifier().classify(app, "http://spin.lottery.test/slots", 0).status);
        IgnoreList.add(app, "*.malware.test/docs/*", UrlStatus.KnownBadPage, false);
        assertEquals(UrlStatus.InIgnoreList.getCode(), new UrlClassifier().classify(app, "http://wiki.malware.test/docs/readme", 0).status);
    }

    @Test
    public void blockedCategoryShowsTheAlert() throws Exception {
        CategoryList.update(app, 27, true, 100); // gambling
        assertEquals(ActivitySWBAlert.class.getName(), check("http://spin.casino.test/").getComponent().getClassName());
    }
}
