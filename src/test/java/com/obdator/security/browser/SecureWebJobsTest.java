package com.obdator.security.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import app.browsing.UrlBlockList;
import app.browsing.UrlStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** SecureWeb jobs: tabs kept across a restart, bookmarks screen, safe search, restrict-to-sites through the provider. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WrApplication.class)
public class SecureWebJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = freshBrowser();
    }

    /** the test's app with the EULA accepted; SiteManager keeps its database for the process, each test has a fresh app */
    static Application freshBrowser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String field : new String[] { "m_historyDb", "m_history", "m_bookmarks" }) {
            java.lang.reflect.Field f = SiteManager.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        AppPreferencesSecureWeb.setBooleanPreference(app, "PREF_EULA_ACCEPTED", true);
        return app;
    }

    private ActivityController<ActivitySecureWebMain> start(String url) {
        Intent intent = url == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setClass(app, ActivitySecureWebMain.class);
        return Robolectric.buildActivity(ActivitySecureWebMain.class, intent).setup();
    }

    private WebView currentWebView(ActivitySecureWebMain main) {
        return (WebView) main.getPages().getCurrent().getView();
    }

    @Test
    public void tabsOpenSwitchCloseAndComeBackAfterRestart() {
        ActivityController<ActivitySecureWebMain> c = start("http://127.0.0.1:8/one.html");
        ActivitySecureWebMain main = c.get();
        main.openInNewTab("http://127.0.0.1:8/two.html");
        main.openInNewTab("http://127.0.0.1:8/three.html");
        assertEquals(4, main.getPages().size()); // the launcher page plus three tabs
        main.switchToTab(1);
        assertEquals("http://127.0.0.1:8/one.html", ((EditText) main.findViewById(R.id.url_address)).getText().toString());
        main.closeTab(3);
        c.pause().stop().destroy();

        ActivitySecureWebMain again = start(null).get();
        assertEquals(3, again.getPages().size());
        assertEquals("http://127.0.0.1:8/two.html", again.getPages().getList().get(2).getUrl());
    }

    @Test
    public void bookmarkIsListedFilteredAndOpened() {
        SiteManager.addBookmark(app, "Loopback page", "http://127.0.0.1:8/bm.html", null, null);
        SiteManager.addBookmark(app, "Other page", "http://127.0.0.1:8/other.html", null, null);
        ActivityBookmarks bookmarks = Robolectric.buildActivity(ActivityBookmarks.class).setup().get();
        ListView list = (ListView) bookmarks.findViewById(R.id.listview_urls);
        assertEquals(2, list.getAdapter().getCount());

        ((EditText) bookmarks.findViewById(R.id.edit_search)).setText("loopback");
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(bookmarks).getResultCode());
        assertEquals("http://127.0.0.1:8/bm.html", shadowOf(bookmarks).getResultIntent().getStringExtra(Site.EXTRA_URL));
    }

    @Test
    public void searchUrlsAreRewrittenToSafeSearch() {
        ActivitySecureWebMain main = start(null).get();
        WebView web = currentWebView(main);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        main.openUrl("https://www.google.com/search?q=cats");
        ShadowLooper.idleMainLooper();
        assertEquals("https://www.google.com/search?q=cats&safe=strict", shadowOf(web).getLastLoadedUrl());
        main.openUrl("https://www.bing.com/search?q=cats");
        ShadowLooper.idleMainLooper();
        assertEquals("https://www.bing.com/search?q=cats&adlt=strict", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void restrictToSitesFromTheProviderStopsOtherPages() {
        ProviderSecureWeb provider = Robolectric.setupContentProvider(ProviderSecureWeb.class, "com.obdator.secureweb.provider");
        ContentValues values = new ContentValues();
        values.put(ProviderSecureWeb.SITE_PATTERNS_PATTERN, "[\"127.0.0.*\"]");
        Uri row = provider.insert(ProviderSecureWeb.getRESTRICT_TO_SITE_PATTERNS_URI(), values);
        assertTrue(row.toString().contains("restrict_to_site_patterns"));
        try {
            ActivitySecureWebMain main = start(null).get();
            WebView web = currentWebView(main);
            shadowOf(web).performSuccessfulPageLoadClientCallbacks();
            main.openUrl("http://127.0.0.1:8/allowed/a.html");
            ShadowLooper.idleMainLooper();
            assertEquals("http://127.0.0.1:8/allowed/a.html", shadowOf(web).getLastLoadedUrl());
            main.openUrl("http://localhost:8/elsewhere.html");
            ShadowLooper.idleMainLooper();
            assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
            AppPreferencesSecureWeb.setStringPreference(app, "PREF_BROWSER_BLOCK_URL", "http://127.0.0.1:8/blocked.html");
            main.openUrl("data:text/html,hello");
            ShadowLooper.idleMainLooper();
            assertEquals("http://127.0.0.1:8/blocked.html", shadowOf(web).getLastLoadedUrl());
            try (Cursor c = provider.query(ProviderSecureWeb.getRESTRICT_TO_SITE_PATTERNS_URI(), null, null, null, null)) {
                assertTrue(c.moveToFirst());
            }
        } finally {
            values.put(ProviderSecureWeb.SITE_PATTERNS_PATTERN, "[]");
            provider.insert(ProviderSecureWeb.getRESTRICT_TO_SITE_PATTERNS_URI(), values);
        }
    }
    @Test
    public void toolbarFollowsTheChosenToolsAndOrder() {
        AppPreferencesSecureWeb.setBooleanPreference(app, "PREF_TOOLBAR_VIEW_SOURCE", false);
        com.obdator.security.browser.controls.ToolbarTools tools = new com.obdator.security.browser.controls.ToolbarTools(app, false);
        for (com.obdator.security.browser.controls.ToolInfo tool : tools.getTools())
            tool.setOrder(tool.getPrefName().equals("PREF_TOOLBAR_FIND") ? -1 : tool.getOrder());
        tools.saveOrder();

        ActivitySecureWebMain main = start("http://127.0.0.1:8/a.html").get();
        android.widget.LinearLayout bar = (android.widget.LinearLayout) main.findViewById(R.id.browser_toolbar);
        java.util.List<Object> tags = new java.util.ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++)
            tags.add(bar.getChildAt(i).getTag());
        assertEquals("PREF_TOOLBAR_BACK", tags.get(0));
        assertEquals("PREF_TOOLBAR_FIND", tags.get(1));
        assertTrue(!tags.contains("PREF_TOOLBAR_VIEW_SOURCE"));
    }

    @Test
    public void backForwardTextSizeAndFind() {
        ActivitySecureWebMain main = start("http://127.0.0.1:8/a.html").get();
        WebView web = currentWebView(main);
        main.openUrl("http://127.0.0.1:8/b.html");
        shadowOf(web).setCanGoBack(true); // Robolectric's WebView keeps no history of its own
        main.onTool("PREF_TOOLBAR_BACK");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        main.onTool("PREF_TOOLBAR_TEXT_ZOOM");
        assertEquals(125, web.getSettings().getTextZoom());
        main.onTool("PREF_TOOLBAR_FIND");
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.find_bar).getVisibility());
    }

    @Test
    public void badPageOpenedInSecureWebShowsTheAlert() throws Exception {
        ActivitySecureWebMain main = start(null).get();
        shadowOf(currentWebView(main)).performSuccessfulPageLoadClientCallbacks();
        main.openUrl("http://www.malware.test/start");
        Intent alert = null;
        for (int i = 0; i < 100 && alert == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(ActivitySWBAlert.class.getName()))
                alert = next;
        }
        assertEquals(UrlStatus.KnownBadPage, alert.getSerializableExtra("result"));
        ActivitySWBAlert screen = Robolectric.buildActivity(ActivitySWBAlert.class, alert).setup().get();
        screen.findViewById(R.id.button1).performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivitySecureWebMain.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("redirect", false));
    }
    @Test
    public void imagePatternsAreSavedAndAnInvalidOneIsRefused() {
        com.obdator.security.browser.contentmanagement.ImageManagerActivity images =
                Robolectric.buildActivity(com.obdator.security.browser.contentmanagement.ImageManagerActivity.class).setup().get();
        EditText patterns = (EditText) images.findViewById(R.id.site_patterns);
        patterns.setText("bad\\E(");
        images.findViewById(R.id.image_manager_save).performClick();
        assertTrue(!images.isFinishing());

        patterns.setText("*.images.test");
        images.findViewById(R.id.image_manager_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(images).getResultCode());
        assertTrue(com.obdator.security.browser.contentmanagement.ImageSuppressionSitePatterns.getInstance(app)
                .blockImages("http://cdn.images.test/a.png"));
        patterns.setText("");
        images.findViewById(R.id.image_manager_save).performClick();
    }

    @Test
    public void providerAnswersSdkClients() {
        ProviderSecureWeb provider = Robolectric.setupContentProvider(ProviderSecureWeb.class, "com.obdator.secureweb.provider");
        try (Cursor eula = provider.query(ProviderSecureWeb.getUSER_ACCEPTED_EULA_URI(), null, null, null, null)) {
            assertTrue(eula.moveToFirst());
            assertEquals("true", eula.getString(0));
        }
        try (Cursor cats = provider.query(ProviderSecureWeb.getCATEGORIES_URI(), null, null, null, null)) {
            assertEquals(CategoryList.size(app), cats.getCount());
        }
        ContentValues blocked = new ContentValues();
        blocked.put(ProviderSecureWeb.BLOCKED_URLS_BLOCKED_URL, "sdk-blocked.test");
        blocked.put(ProviderSecureWeb.BLOCKED_URLS_DOMAIN, 1);
        provider.insert(ProviderSecureWeb.getBLOCKED_URLS_URI(), blocked);
        assertTrue(UrlBlockList.indexOf(app, "http://www.sdk-blocked.test/x") >= 0);
    }
    @Test
    public void bookmarkActionsAndBackupProvider() {
        SiteManager.addBookmark(app, "Zeta", "http://127.0.0.1:8/z.html", null, null);
        SiteManager.addBookmark(app, "Alpha", "http://127.0.0.1:8/a.html", null, null);
        com.obdator.security.browser.backups.BackupProvider backup = Robolectric.setupContentProvider(
                com.obdator.security.browser.backups.BackupProvider.class, "com.obdator.security.browser.backups.backupprovider");
        try (Cursor c = backup.query(Uri.parse("content://com.obdator.security.browser.backups.backupprovider/bookmarks"), null, null, null, null)) {
            assertEquals(2, c.getCount());
        }

        ActivityBookmarks bookmarks = Robolectric.buildActivity(ActivityBookmarks.class).setup().get();
        shadowOf(bookmarks).clickMenuItem(TabBaseSite.OPTION_ID_SORT_TITLE);
        ListView list = (ListView) bookmarks.findViewById(R.id.listview_urls);
        Site first = (Site) list.getAdapter().getItem(0);
        assertEquals("Alpha", first.getTitle());

        bookmarks.onSiteAction(TabBaseSite.CONTEXT_ID_START_PAGE, first);
        assertEquals("http://127.0.0.1:8/a.html", AppPreferencesSecureWeb.getStringPreference(app, "PREF_BROWSER_START_PAGE"));
        bookmarks.onSiteAction(TabBaseSite.CONTEXT_ID_SHARE, first);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(bookmarks).getNextStartedActivity().getAction());
        bookmarks.onSiteAction(TabBaseSite.CONTEXT_ID_DELETE, first);
        assertEquals(1, list.getAdapter().getCount());
        SiteManager.setSortMode(SiteManager.SM_BY_DATE);
    }
    @Test
    public void httpDownloadGoesToTheDownloadManager() {
        ActivitySecureWebMain main = start(null).get();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new WrDownloadManager(main, main.getHandler()).onDownloadStart("http://127.0.0.1:8/files/report.pdf", "agent",
                "attachment; filename=report.pdf", "application/pdf", 1234);
        android.app.DownloadManager dm = (android.app.DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        android.app.DownloadManager.Request request = shadowOf(dm).getRequest(0) != null ? shadowOf(dm).getRequest(0) : shadowOf(dm).getRequest(1);
        assertEquals(Uri.parse("http://127.0.0.1:8/files/report.pdf"), shadowOf(request).getUri());
    }

    @Test
    public void longPressInTheTabsListClosesThatTab() {
        ActivitySecureWebMain main = start("http://127.0.0.1:8/one.html").get();
        main.openInNewTab("http://127.0.0.1:8/two.html");
        main.onTool("PREF_TOOLBAR_TABS");
        ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getChildAt(1).performLongClick();
        assertEquals(2, main.getPages().size());
        assertEquals("http://127.0.0.1:8/two.html", main.getPages().getCurrent().getUrl());
    }

    @Test
    public void viewSourceShowsTheHtmlOfThePage() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("<html><body>Hello source</body></html>"));
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        ActivitySecureWebMain main = start("http://127.0.0.1:" + server.getPort() + "/page.html").get();
        main.onTool("PREF_TOOLBAR_VIEW_SOURCE");
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("<html><body>Hello source</body></html>", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        server.shutdown();
    }

    @Test
    public void toolbarOrderArrowsMoveTheCheckedTool() {
        com.obdator.security.browser.controls.ActivityToolbarOrder order =
                Robolectric.buildActivity(com.obdator.security.browser.controls.ActivityToolbarOrder.class).setup().get();
        android.widget.RadioGroup tools = (android.widget.RadioGroup) order.findViewById(R.id.toolbar_order_tool_group);
        Object first = tools.getChildAt(0).getTag();
        assertTrue(order.findViewById(R.id.toolbar_order_bottom).getHeight() > 0);
        order.findViewById(R.id.toolbar_order_bottom).performClick();
        assertEquals(first, tools.getChildAt(tools.getChildCount() - 1).getTag());
    }

    @Test
    public void clearAllDataLeavesTheWindowOnAFreshTab() {
        ActivitySecureWebMain main = start("http://127.0.0.1:8/a.html").get();
        android.view.View closed = main.getPages().getCurrent().getView();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.preference.Preference clear = Robolectric.buildActivity(ActivityBrowserPreferences.class).setup().get().findPreference("PREF_CLEAR_DATA");
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        android.view.View shown = ((android.widget.FrameLayout) main.findViewById(R.id.page_frame)).getChildAt(0);
        assertEquals(2, main.getPages().size());
        assertTrue(shown == main.getPages().getCurrent().getView() && shown != closed);
    }

    @Test
    public void screensShowTheirButtonsAndTheEmptyHistorySaysSo() {
        android.widget.TextView empty = (android.widget.TextView) Robolectric.buildActivity(ActivityHistory.class).setup().get().findViewById(R.id.text_no_url);
        assertTrue(empty.isShown() && empty.getText().length() > 0);
        for (int layout : new int[] { R.layout.support, R.layout.new_about, R.layout.new_registration, R.layout.upsellpkg_dlg,
                R.layout.activity_root_block, R.layout.activity_secureweb_about, R.layout.launchers })
            noBareViews(android.view.LayoutInflater.from(app).inflate(layout, null));
    }

    private static void noBareViews(android.view.View v) {
        assertTrue(v.getClass() != android.view.View.class);
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
            noBareViews(((android.view.ViewGroup) v).getChildAt(i));
    }
}
