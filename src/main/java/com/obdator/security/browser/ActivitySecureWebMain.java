package com.obdator.security.browser;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdator.security.Log;
import com.obdator.security.browser.contentmanagement.ImageManagerActivity;
import com.obdator.security.browser.contentmanagement.ImageSuppressionSitePatterns;
import com.obdator.security.browser.controls.FindBar;
import com.obdator.security.browser.controls.ToolInfo;
import com.obdator.security.browser.controls.ToolbarTools;
import com.obdator.security.browser.controls.UrlAddressEdit;
import com.obdator.security.browser.controls.UrlAddressListener;
import com.obdator.security.browser.eol.UpgradeHome;
import com.obdator.security.browser.eol.UpgradeNotifyCoordinator;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The SecureWeb browser window: the tabs ({@link BrowserPageList}), the address bar, the toolbar
 * the user configured, find in page and the options menu.
 */
public class ActivitySecureWebMain extends ActivitySecureWebBase implements UrlAddressListener
{
	public static final String EXTRA_REDIRECT = "redirect";
	public static final String EXTRA_IN_SDK_MODE = "inSdkMode";

	static final int REQUEST_SITE = 1;
	static final int REQUEST_PREFERENCES = 2;
	static final int REQUEST_IMAGE_MANAGER = 3;
	static final int REQUEST_WRITE_STORAGE = 4;

	static final int MENU_NEW_TAB = Menu.FIRST;
	static final int MENU_ADD_BOOKMARK = Menu.FIRST + 1;
	static final int MENU_BOOKMARKS = Menu.FIRST + 2;
	static final int MENU_HISTORY = Menu.FIRST + 3;
	static final int MENU_PREFERENCES = Menu.FIRST + 4;
	static final int MENU_IMAGE_MANAGER = Menu.FIRST + 5;
	static final int MENU_ABOUT = Menu.FIRST + 6;

	private static final int[] TEXT_ZOOM_STEPS = { 100, 125, 150, 75 };

	private static ActivitySecureWebMain s_current;

	private BrowserPageList m_pages;
	private SecureWebChromeClient m_chromeClient;
	private UrlAddressEdit m_address;
	private FrameLayout m_pageFrame;
	private LinearLayout m_toolbar;
	private FindBar m_findBar;
	private boolean m_inSdkMode;
	private int m_textZoomStep;
	private Object[] m_pendingDownload;

	/** Receives title, icon and progress of the page shown. */
	public class SecureWebChromeClient extends WebChromeClient
	{
		@Override
		public void onReceivedTitle(WebView view, String title)
		{
			super.onReceivedTitle(view, title);
			setTitle(title);
		}

		@Override
		public void onReceivedIcon(WebView view, Bitmap icon)
		{
			super.onReceivedIcon(view, icon);
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg)
		{
			WebView.HitTestResult hit = view.getHitTestResult();
			String url = (hit != null) ? hit.getExtra() : null;
			if (url == null)
				return false;
			openInNewTab(url);
			showCurrentPage();
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		s_current = this;
		AlertUrlListener.register(this);
		ProviderSecureWeb.setContext(getApplicationContext());

		setContentView(R.layout.activity_secureweb_main);
		m_address = (UrlAddressEdit) findViewById(R.id.url_address);
		m_pageFrame = (FrameLayout) findViewById(R.id.page_frame);
		m_toolbar = (LinearLayout) findViewById(R.id.browser_toolbar);
		findViewById(R.id.find_bar).setVisibility(View.GONE);

		m_address.setListener(this);
		m_address.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_NULL)
				{
					openUrl(v.getText().toString());
					TabBaseSite.hideKeyboard(v);
					return true;
				}
				return false;
			}
		});
		m_address.post(new Runnable()
		{
			@Override
			public void run()
			{
				m_address.configureControls();
			}
		});

		m_chromeClient = new SecureWebChromeClient();
		m_pages = new BrowserPageList(this, m_chromeClient);
		buildToolbar();

		if (DialogEula.getEulaState(this) != DialogEula.EulaState.Accepted)
		{
			DialogEula.createDialog(this).show();
		}

		handleIntent(getIntent());
		// Standalone SecureWeb has reached its end of life: point the user at the upgrade (inside Security it lives on).
		if (!new UpgradeNotifyCoordinator(this).checkWebrootPackageInstalled(UpgradeNotifyCoordinator.TRIAL_30_PACKAGE_ID))
		{
			startActivity(new Intent(this, UpgradeHome.class));
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent)
	{
		m_inSdkMode = intent.getBooleanExtra(EXTRA_IN_SDK_MODE, false);
		Category.setSotiCompatibilityMode(this, m_inSdkMode);
		if (m_inSdkMode && getCallingPackage() != null)
		{
			ProviderPermissions.grantPermissions(this, getCallingPackage());
		}
		Uri data = intent.getData();
		if (data != null && Intent.ACTION_VIEW.equals(intent.getAction()))
		{
			String url = URLUtil.guessUrl(data.toString());
			IBrowserPage current = m_pages.getCurrent();
			if (intent.getBooleanExtra(EXTRA_REDIRECT, false) && current instanceof BrowserPage)
			{
				((BrowserPage) current).loadUrl(url);
			}
			else
			{
				openInNewTab(url);
			}
		}
		else if (m_pages.getCurrent() == null)
		{
			if (m_pages.size() > 1)
				m_pages.switchBrowserTab(m_pages.size() - 1);
			else
				openInNewTab(AppPreferencesSecureWeb.getStringPreference(this, "PREF_BROWSER_START_PAGE"));
		}
		showCurrentPage();
	}

	/** Puts the current tab's view in the window and its address in the bar. */
	void showCurrentPage()
	{
		IBrowserPage page = m_pages.getCurrent();
		if (page == null)
			return;
		View view = page.getView();
		m_pageFrame.removeAllViews();
		if (view != null)
		{
			if (view.getParent() instanceof ViewGroup)
				((ViewGroup) view.getParent()).removeView(view);
			m_pageFrame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		m_address.setText(page.getUrl());
		if (page.getTitle() != null)
			setTitle(page.getTitle());
	}

	/** Opens what the user typed: an address, or a search with the chosen provider. */
	public void openUrl(String typed)
	{
		String text = typed.trim();
		if (text.length() == 0)
			return;
		String url;
		if (text.contains(" ") || (!text.contains(".") && !text.contains(":")))
		{
			String provider = AppPreferencesSecureWeb.getStringPreference(this, "PREF_BROWSER_SEARCH_PROVIDER");
			try
			{
				url = provider + "?q=" + URLEncoder.encode(text, "UTF-8");
			}
			catch (java.io.UnsupportedEncodingException e)
			{
				url = provider + "?q=" + text;
			}
		}
		else
		{
			url = URLUtil.guessUrl(text);
		}
		IBrowserPage page = m_pages.getCurrent();
		if (page instanceof BrowserPage)
		{
			((BrowserPage) page).loadUrl(url);
		}
		else
		{
			openInNewTab(url);
		}
		showCurrentPage();
	}

	/** Opens a URL in a new tab and shows that tab. */
	public void openInNewTab(String url)
	{
		m_pages.openInNewTab(url);
		m_pages.switchBrowserTab(m_pages.size() - 1);
		showCurrentPage();
	}

	public BrowserPageList getPages()
	{
		return m_pages;
	}

	public FindBar getFindBar()
	{
		return m_findBar;
	}

	public int getThumbnailWidth()
	{
		return getResources().getDisplayMetrics().widthPixels / 3;
	}

	public int getThumbnailHeight()
	{
		return getResources().getDisplayMetrics().heightPixels / 3;
	}

	public void onPageStarted(WebView view, String url)
	{
		m_address.setText(url);
		m_address.showStop();
	}

	public void onPageFinished(WebView view, BrowserPage page, String url)
	{
		m_address.setText(page.getUrl());
		m_address.showRefresh(page.isSecure());
		if (page.getTitle() != null)
			setTitle(page.getTitle());
		m_pages.saveListToFile();
	}

	// ---- the toolbar ----

	private void buildToolbar()
	{
		m_toolbar.removeAllViews();
		List<ToolInfo> tools = new ArrayList<ToolInfo>(new ToolbarTools(this, false).getTools());
		for (final ToolInfo tool : tools)
		{
			Button button = new Button(this);
			button.setText(tool.getName());
			button.setTag(tool.getPrefName());
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onTool(tool.getPrefName());
				}
			});
			if (tool.showFirst())
				m_toolbar.addView(button, 0);
			else
				m_toolbar.addView(button);
		}
	}

	/** Runs the tool the toolbar names. */
	public void onTool(String prefName)
	{
		IBrowserPage page = m_pages.getCurrent();
		if ("PREF_TOOLBAR_BACK".equals(prefName))
		{
			if (page != null)
				page.goBack();
		}
		else if ("PREF_TOOLBAR_FORWARD".equals(prefName))
		{
			if (page != null)
				page.goForward();
		}
		else if ("PREF_TOOLBAR_TABS".equals(prefName))
		{
			showTabs();
		}
		else if ("PREF_TOOLBAR_BOOKMARKS".equals(prefName))
		{
			startActivityForResult(new Intent(this, ActivityBookmarks.class), REQUEST_SITE);
		}
		else if ("PREF_TOOLBAR_FIND".equals(prefName))
		{
			if (page != null && page.getView() instanceof WebView)
			{
				m_findBar = new FindBar(this, (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE), false);
				m_findBar.show((WebView) page.getView());
			}
		}
		else if ("PREF_TOOLBAR_TEXT_ZOOM".equals(prefName))
		{
			m_textZoomStep = (m_textZoomStep + 1) % TEXT_ZOOM_STEPS.length;
			applyTextZoom();
		}
		else if ("PREF_TOOLBAR_VIEW_SOURCE".equals(prefName))
		{
			if (page != null && page.getUrl() != null)
				showSource(page.getUrl());
		}
		else if ("PREF_TOOLBAR_SITE_OPTIONS".equals(prefName))
		{
			startActivityForResult(new Intent(this, ImageManagerActivity.class), REQUEST_IMAGE_MANAGER);
		}
	}

	/** Shows the source of the page at url, fetched again (the WebView has no view-source: URLs). */
	private void showSource(final String url)
	{
		new Thread(() -> {
			String source;
			try (java.io.InputStream in = new java.net.URL(url).openStream())
			{
				source = new String(in.readAllBytes(), "UTF-8");
			}
			catch (Exception e)
			{
				source = e.toString();
			}
			final String text = source;
			runOnUiThread(() -> new AlertDialog.Builder(this).setTitle(url).setMessage(text).setPositiveButton(android.R.string.ok, null).show());
		}).start();
	}

	public int getTextZoom()
	{
		return TEXT_ZOOM_STEPS[m_textZoomStep];
	}

	private void applyTextZoom()
	{
		for (IBrowserPage page : m_pages.getList())
		{
			if (page instanceof BrowserPage && page.isActive())
			{
				WebSettings settings = ((WebView) page.getView()).getSettings();
				settings.setTextZoom(getTextZoom());
			}
		}
	}

	/** Lists the open tabs; picking one switches to it, a long press closes it. */
	private void showTabs()
	{
		final ArrayList<IBrowserPage> list = m_pages.getList();
		final String[] titles = new String[list.size()];
		titles[0] = getString(R.string.browser_open_new_tab);
		for (int i = 1; i < list.size(); i++)
		{
			String title = list.get(i).getTitle();
			titles[i] = TextUtils.isEmpty(title) ? String.valueOf(list.get(i).getUrl()) : title;
		}
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.browser_switch_tabs).setItems(titles, (d, which) -> {
			if (which == 0)
				newTab();
			else
				switchToTab(which);
		}).show();
		dialog.getListView().setOnItemLongClickListener((parent, view, which, id) -> {
			if (which > 0)
				closeTab(which);
			dialog.dismiss();
			return which > 0;
		});
	}

	public void newTab()
	{
		openInNewTab(AppPreferencesSecureWeb.getStringPreference(this, "PREF_BROWSER_START_PAGE"));
		showCurrentPage();
	}

	public void switchToTab(int index)
	{
		m_pages.switchBrowserTab(index);
		showCurrentPage();
	}

	public void closeTab(int index)
	{
		IBrowserPage current = m_pages.getCurrent();
		boolean closingCurrent = (current != null && current.getIndex() == index);
		m_pages.closeTab(index);
		if (closingCurrent)
		{
			if (m_pages.size() > 1)
				switchToTab(m_pages.size() - 1);
			else
				newTab();
		}
	}

	// ---- the options menu ----

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_NEW_TAB, 0, R.string.browser_open_new_tab);
		menu.add(0, MENU_ADD_BOOKMARK, 0, R.string.browser_add_bookmark);
		menu.add(0, MENU_BOOKMARKS, 0, R.string.browser_bookmarks);
		menu.add(0, MENU_HISTORY, 0, R.string.browser_history);
		menu.add(0, MENU_PREFERENCES, 0, R.string.settings_menu_item);
		menu.add(0, MENU_IMAGE_MANAGER, 0, R.string.browser_site_options);
		menu.add(0, MENU_ABOUT, 0, R.string.about_menu_item);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		IBrowserPage page = m_pages.getCurrent();
		switch (item.getItemId())
		{
			case MENU_NEW_TAB:
				newTab();
				return true;
			case MENU_ADD_BOOKMARK:
				if (page != null)
					SiteManager.addBookmark(this, page.getTitle(), page.getUrl(), page.getOriginalUrl(), page.getFavicon());
				return true;
			case MENU_BOOKMARKS:
				startActivityForResult(new Intent(this, ActivityBookmarks.class), REQUEST_SITE);
				return true;
			case MENU_HISTORY:
				startActivityForResult(new Intent(this, ActivityHistory.class), REQUEST_SITE);
				return true;
			case MENU_PREFERENCES:
				startActivityForResult(new Intent(this, ActivityBrowserPreferences.class), REQUEST_PREFERENCES);
				return true;
			case MENU_IMAGE_MANAGER:
				startActivityForResult(new Intent(this, ImageManagerActivity.class), REQUEST_IMAGE_MANAGER);
				return true;
			case MENU_ABOUT:
				startActivity(new Intent(this, ActivitySecureWebAbout.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
			return;
		if (data != null && data.hasExtra(Site.EXTRA_URL))
		{
			String url = data.getStringExtra(Site.EXTRA_URL);
			if (data.getBooleanExtra(Site.EXTRA_IN_NEW_TAB, false))
			{
				openInNewTab(url);
				showCurrentPage();
			}
			else
			{
				openUrl(url);
			}
		}
		if (data != null && data.getBooleanExtra(ActivityBrowserPreferences.TOOLBAR_MAY_HAVE_CHANGED, false))
		{
			buildToolbar();
		}
		if (requestCode == REQUEST_IMAGE_MANAGER)
		{
			m_pages.apply(ImageSuppressionSitePatterns.getInstance(this));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (m_findBar != null && m_findBar.isVisible())
			{
				m_findBar.close();
				return true;
			}
			IBrowserPage page = m_pages.getCurrent();
			if (page != null && page.goBack())
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		m_pages.saveListToFile();
	}

	@Override
	protected void onDestroy()
	{
		if (s_current == this)
			s_current = null;
		super.onDestroy();
	}

	// ---- the address bar ----

	@Override
	public void onRefreshPage()
	{
		IBrowserPage page = m_pages.getCurrent();
		if (page != null)
			page.refresh();
	}

	@Override
	public void onStopPageLoad()
	{
		IBrowserPage page = m_pages.getCurrent();
		if (page != null)
			page.stopLoading();
	}

	@Override
	public void onShowCertificate()
	{
		IBrowserPage page = m_pages.getCurrent();
		if (!(page instanceof BrowserPage))
			return;
		SslCertificate cert = ((BrowserPage) page).getCertificate();
		if (cert == null)
			return;
		new AlertDialog.Builder(this).setTitle(cert.getIssuedTo().getDName())
			.setMessage(cert.getIssuedBy().getDName() + "\n" + cert.getValidNotBeforeDate() + " - " + cert.getValidNotAfterDate())
			.setPositiveButton(android.R.string.ok, null).show();
	}

	// ---- downloads ----

	public void requestWriteExternalStoragePermission(String url, String userAgent, String contentDisposition, String mimetype, long length)
	{
		m_pendingDownload = new Object[] { url, userAgent, contentDisposition, mimetype, length };
		requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_WRITE_STORAGE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_WRITE_STORAGE && m_pendingDownload != null && grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			Object[] d = m_pendingDownload;
			m_pendingDownload = null;
			new WrDownloadManager(this, getHandler()).performDownload((String) d[0], (String) d[1], (String) d[2], (String) d[3], (Long) d[4]);
		}
	}

	// ---- static helpers ----

	/** Clears the cache of every open page and the WebView cache files. */
	public static void clearCache()
	{
		ActivitySecureWebMain main = s_current;
		if (main == null)
			return;
		for (IBrowserPage page : main.m_pages.getList())
		{
			page.clearCache();
		}
		deleteRecursively(main.getCacheDir());
	}

	/** Closes all tabs and forgets history, bookmarks, cookies and form data. */
	public static void clearData()
	{
		ActivitySecureWebMain main = s_current;
		if (main == null)
			return;
		clearCache();
		main.m_pages.closeAllTabs();
		SiteManager.clearHistory(main);
		android.webkit.CookieManager.getInstance().removeAllCookies(null);
		android.webkit.WebStorage.getInstance().deleteAllData();
		main.newTab();
	}

	private static void deleteRecursively(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				deleteRecursively(child);
				child.delete();
			}
		}
	}

	/** Asks the licence server for a keycode bound to this device; the answer (if any) is stored by the licence side. */
	public static void discoverKeycodeByDeviceId(final Context ctx)
	{
		final Context appContext = ctx.getApplicationContext();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					LicenseManager.checkLicense(appContext, null);
				}
				catch (Exception e)
				{
					Log.d("No keycode for this device: " + e.getMessage());
				}
			}
		}).start();
	}
}
