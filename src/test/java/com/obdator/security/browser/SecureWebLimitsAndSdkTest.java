package com.obdator.security.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;

import com.obdator.security.browser.eol.UpgradeHome;
import com.obdator.security.browser.eol.UpgradeNotifyCoordinator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** SecureWeb: the tab limit, the provider's preferences and visited URLs for SDK clients, the EOL notice and reminders. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WrApplication.class)
public class SecureWebLimitsAndSdkTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = SecureWebJobsTest.freshBrowser();
    }

    private ActivitySecureWebMain start(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), app, ActivitySecureWebMain.class);
        return Robolectric.buildActivity(ActivitySecureWebMain.class, intent).setup().get();
    }

    @Test
    public void atMostTwentyTabsTheOldestIsClosed() {
        ActivitySecureWebMain main = start("http://127.0.0.1:8/t0.html");
        for (int i = 1; i <= 21; i++)
            main.openInNewTab("http://127.0.0.1:8/t" + i + ".html");
        assertEquals(21, main.getPages().size()); // the launcher page plus twenty tabs
        assertEquals("http://127.0.0.1:8/t2.html", main.getPages().getList().get(1).getUrl());
        assertEquals("http://127.0.0.1:8/t21.html", main.getPages().getCurrent().getUrl());
    }

    @Test
    public void providerSetsPreferencesAndReportsVisitedUrls() {
        ProviderSecureWeb provider = Robolectric.setupContentProvider(ProviderSecureWeb.class, "com.obdator.secureweb.provider");
        ContentValues values = new ContentValues();
        values.put(ProviderSecureWeb.PREFERENCE_VALUE, "true");
        provider.update(Uri.withAppendedPath(ProviderSecureWeb.getPREFERENCES_URI(), "1"), values, null, null);
        try (Cursor prefs = provider.query(ProviderSecureWeb.getPREFERENCES_URI(), null, null, null, null)) {
            assertTrue(prefs.moveToPosition(1));
            assertEquals("true", prefs.getString(prefs.getColumnIndex(ProviderSecureWeb.PREFERENCE_VALUE)));
        }

        ActivitySecureWebMain main = start("http://127.0.0.1:8/first.html");
        shadowOf((WebView) main.getPages().getCurrent().getView()).performSuccessfulPageLoadClientCallbacks();
        main.openUrl("http://127.0.0.1:8/visited.html");
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        boolean found = false;
        try (Cursor visited = provider.query(ProviderSecureWeb.getVISITED_URLS_URI(), null, null, null, null)) {
            while (visited.moveToNext())
                found |= "http://127.0.0.1:8/visited.html".equals(visited.getString(visited.getColumnIndex(ProviderSecureWeb.VISITED_URLS_VISITED_URL)));
        }
        assertTrue(found);
    }

    @Test
    public void eolNoticeAndRemindersAfterSevenAndFourteenDays() {
        // UpgradeHome sends these only where the Security trial (this build's own package) is absent: drive its coordinator
        UpgradeNotifyCoordinator eol = new UpgradeNotifyCoordinator(app);
        eol.sendOngoingNotification(app, new Intent(app, UpgradeHome.class));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        long day = 24L * 3600 * 1000;
        eol.setDateForEolReminder(System.currentTimeMillis() - 6 * day);
        assertFalse(eol.needsEolReminder());
        eol.setDateForEolReminder(System.currentTimeMillis() - 8 * day);
        assertTrue(eol.needsEolReminder());
        assertTrue(AppPreferencesSecureWeb.getBooleanPreference(app, "PREF_SEVEN_DAY_EOL_NOTIFIED"));
        assertFalse(eol.needsEolReminder()); // the fourteen-day reminder is not due yet
        eol.setDateForEolReminder(System.currentTimeMillis() - 15 * day);
        assertTrue(eol.needsEolReminder());
        assertFalse(eol.needsEolReminder()); // both sent
    }
}
