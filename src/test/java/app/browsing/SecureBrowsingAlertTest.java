package app.browsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;

import com.obdator.security.browser.ActivitySWBAlert;
import com.obdator.security.browser.AlertUrlListener;
import com.obdator.security.browser.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import secure.browsing.BrowserState;

/** The bad-site alert and its three actions, for a page seen in another browser (the accessibility source). */
@RunWith(RobolectricTestRunner.class)
public class SecureBrowsingAlertTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BrowserState.currentBrowserPackage = "com.android.chrome";
        AlertUrlListener.register(app);
        SecureBrowsing.setEnabled(false); // the page was seen in another browser, not in SecureWeb
    }

    private ActivitySWBAlert showAlert(String url, UrlStatus status) {
        Intent intent = new Intent(app, ActivitySWBAlert.class);
        intent.putExtra("url", url.substring(url.indexOf("://") + 3));
        intent.putExtra("originalUrl", url);
        intent.putExtra("result", status);
        return Robolectric.buildActivity(ActivitySWBAlert.class, intent).setup().get();
    }

    private int statusImage(ActivitySWBAlert alert) {
        return shadowOf(((ImageView) alert.findViewById(R.id.image_status)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void goBackReturnsToTheLastGoodPage() {
        SecureBrowsing.addToBlockList(app, "good-page.test/news");
        ActivitySWBAlert alert = showAlert("http://www.malware.test/a", UrlStatus.KnownBadPage);
        assertEquals(R.drawable.status_red, statusImage(alert));

        alert.findViewById(R.id.button1).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("http://good-page.test/news", opened.getDataString());
        assertEquals("com.android.chrome", opened.getComponent().getPackageName());
        assertTrue(alert.isFinishing());
    }

    @Test
    public void continueAllowsTheSiteForThirtySeconds() throws Exception {
        String url = "http://cont.suspicious.test/";
        ActivitySWBAlert alert = showAlert(url, UrlStatus.Suspicious);
        assertEquals(R.drawable.status_yellow, statusImage(alert));

        alert.findViewById(R.id.button2).performClick();
        assertEquals(url, shadowOf(app).getNextStartedActivity().getDataString());

        SecureBrowsing.checkUrlInBackground(app, url);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void neverBlockAddsTheHostToTheIgnoreList() {
        ActivitySWBAlert alert = showAlert("http://never.malware.test/x/y", UrlStatus.KnownBadDomain);
        alert.findViewById(R.id.button3).performClick();
        assertTrue(IgnoreList.indexOf(app, "http://never.malware.test/other") >= 0);
    }

    @Test
    public void neverBlockOnAWwwSiteIgnoresIt() {
        showAlert("http://www.alerted.suspicious.test/more", UrlStatus.Suspicious).findViewById(R.id.button3).performClick();
        assertTrue(IgnoreList.indexOf(app, "http://www.alerted.suspicious.test/more") >= 0);
    }
}
