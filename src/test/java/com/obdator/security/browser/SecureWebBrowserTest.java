package com.obdator.security.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import app.browsing.IgnoreList;
import app.browsing.UrlStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The SecureWeb window: EULA on first start, a URL opened by a VIEW intent, its history record, tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WrApplication.class)
public class SecureWebBrowserTest {
    private static final String PAGE = "http://127.0.0.1:8/page.html";
    private static final String PAGE2 = "http://127.0.0.1:8/second.html";

    private ActivitySecureWebMain open(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), RuntimeEnvironment.getApplication(), ActivitySecureWebMain.class);
        return Robolectric.buildActivity(ActivitySecureWebMain.class, intent).setup().get();
    }

    @Test
    public void eulaRefusedClosesTheBrowserAcceptedIsKept() {
        Application app = RuntimeEnvironment.getApplication();
        ActivitySecureWebMain main = open(PAGE);
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(eula.isShowing());
        eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());

        main = open(PAGE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppPreferencesSecureWeb.getBooleanPreference(app, "PREF_EULA_ACCEPTED", false));
        assertFalse(main.isFinishing());
    }

    @Test
    public void viewIntentLoadsTheUrlAndRecordsItInHistory() {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferencesSecureWeb.setBooleanPreference(app, "PREF_EULA_ACCEPTED", true);
        ActivitySecureWebMain main = open(PAGE);
        WebView web = (WebView) main.getPages().getCurrent().getView();
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertEquals(PAGE, ((EditText) main.findViewById(R.id.url_address)).getText().toString());

        // pages load through the WebView's client callbacks; a typed address goes the same way
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        EditText address = (EditText) main.findViewById(R.id.url_address);
        address.setText("127.0.0.1:8/second.html");
        address.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        ShadowLooper.idleMainLooper();
        assertEquals(PAGE2, address.getText().toString());
        boolean found = false;
        for (Site s : SiteManager.getHistory(app, true))
            found |= PAGE2.equals(s.getUrl());
        assertTrue(found);

        for (int i = 0; i < 2; i++) {
            address.setText("127.0.0.1:8/second.html");
            address.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
            ShadowLooper.idleMainLooper();
        }
        int visits = 0;
        for (Site s : SiteManager.getHistory(app, true))
            visits += PAGE2.equals(s.getUrl()) ? s.getVisits() : 0;
        assertEquals(3, visits);

        // a page asking for a login that isn't stored gets its answer (cancel) and doesn't wait forever
        boolean[] cancelled = {false};
        web.getWebViewClient().onReceivedHttpAuthRequest(web, new android.webkit.HttpAuthHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, "127.0.0.1", "members");
        assertTrue(cancelled[0]);
    }
    @Test
    public void preferencesClearTheIgnoreListAndAboutHidesSupport() {
        Application app = RuntimeEnvironment.getApplication();
        IgnoreList.add(app, "ignored-pref.test", UrlStatus.Suspicious, true);
        // Robolectric has no GeolocationPermissions, which the screen clears while location is not granted
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityBrowserPreferences prefs = Robolectric.buildActivity(ActivityBrowserPreferences.class).setup().get();
        android.preference.Preference clear = prefs.findPreference("PREF_CLEAR_IGNORE_LIST");
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        assertEquals(0, IgnoreList.size(app));

        ActivitySecureWebAbout about = Robolectric.buildActivity(ActivitySecureWebAbout.class).setup().get();
        android.view.View banner = about.findViewById(R.id.TitleBannerLayout);
        for (int i = 0; i < 5; i++)
            banner.performLongClick();
        Intent support = shadowOf(about).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), support.getComponent().getClassName());
        android.view.ViewGroup buttons = (android.view.ViewGroup) Robolectric.buildActivity(SupportActivity.class, support).setup().get()
                .findViewById(R.id.supportResetLicenseInfo).getParent();
        for (int i = 0; i < buttons.getChildCount(); i++)
            assertTrue(buttons.getChildAt(i).getVisibility() != android.view.View.VISIBLE || buttons.getChildAt(i).hasOnClickListeners());
    }
}
