/*
 * Keeps the ordered list of open browser tabs, with the launcher entry permanently at position 0
 * and real pages from position 1 onward, each page's index matching its position. The constructor
 * restores pages saved by an earlier run, and every close writes the list back to the same private
 * file. Opening, closing and trimming update the list, renumber indexes and notify registered size
 * listeners. It also tracks the focused tab and deactivates the least recently refreshed pages to
 * limit how many stay active.
 */
package com.obdator.security.browser;

import android.content.Context;
import android.os.PowerManager;
import android.webkit.WebView;

import com.obdator.security.browser.contentmanagement.ImageSuppressionSitePatterns;
import com.obdator.security.browser.util.Flurry;
import com.obdator.security.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserPageList {

  /**
   * Registered listeners receive the new tab count, which includes the launcher entry, after each
   * add or remove.
   */
  public interface PageSizeListener {
    void notifySizeChange(int size);
  }
  
  /**
   * Caps loaded and open pages; with the launcher at position 0 the list holds at most MAX_TABS
   * pages plus the launcher.
   */
  private static final int MAX_TABS = 20;
  /**
   * In milliseconds; the save wake lock is released automatically after 30 seconds even if the
   * write has not finished.
   */
  private static final long WAKELOCK_TIMEOUT = 30000;
  
  private ArrayList<IBrowserPage> m_browserTabs = null;
  private ActivitySecureWebMain.SecureWebChromeClient m_webChromeClient = null;
  /**
   * Null until switchBrowserTab first runs; closeOldestTab and deactivateOldestTab read its index,
   * so they need a tab to have been selected.
   */
  private IBrowserPage m_currentTab = null;
  private final Context m_context;

  private ActivitySecureWebMain m_swa = null;
  private final List<PageSizeListener> m_pageSizeListeners;
  
  public BrowserPageList(final ActivitySecureWebMain context,
      final ActivitySecureWebMain.SecureWebChromeClient secureWebChromeClient) {
    super();
    m_context = context;
    m_swa = context;
    m_webChromeClient = secureWebChromeClient;

    m_browserTabs = new ArrayList<IBrowserPage>();
    m_pageSizeListeners = new LinkedList<PageSizeListener>();

    // The launcher is added before the saved pages so it always sits at position 0 and loaded
    // pages start at 1.
    m_browserTabs.add(new BrowserPageLauncher(context));

    loadListFromFile();
  }

  private void closeOldestTab() {
    // Only trims when the list is already full: 21 entries (launcher plus 20 pages) drop to 20
    // before openInNewTab adds one. The chosen tab is the lowest position from 1 that is not
    // current, so with the current tab at 1, position 2 is closed.
    if (m_browserTabs.size() > MAX_TABS) {
      final int currIndex = m_currentTab.getIndex();

      int oldestIndex = 1;
      for (int ii = 1; ii < m_browserTabs.size(); ++ii) {
        if (ii != currIndex) {
          oldestIndex = ii;
          break;
        }
      }

      closeTab(oldestIndex);
    }
  }

  private void deactivate(final int index) {
    // Position 0 holds the launcher, which is not a BrowserPage, so it is skipped before the cast.
    if (index > 0) {
      ((BrowserPage) m_browserTabs.get(index)).deactivate();
    }
  }

  private synchronized void loadListFromFile() {
    try {
      // A missing file, as on a first run, is ignored silently and leaves only the launcher in the
      // list.
      final FileInputStream inputStream = m_context.openFileInput(
          "SecureWebOpenPages");

      // The whole file is read in one pass sized by available() and decoded with the default
      // charset, matching the getBytes call in saveListToFile.
      final byte[] buffer = new byte[inputStream.available()];
      inputStream.read(buffer);
      inputStream.close();

      final String bufferContents = new String(buffer);

      try {
        final JSONObject savePageJSON = new JSONObject(bufferContents);
        final JSONArray pages = savePageJSON.getJSONArray("openPages");

        final int len = pages.length();
        // Keeps only the newest MAX_TABS entries: with 25 saved pages, start is 5 and entries 5
        // through 24 get indexes 1 through 20.
        final int start = len > MAX_TABS ? len - MAX_TABS : 0;
        for (int ii = start; ii < len; ii++) {
          try {
            final JSONObject page = pages.getJSONObject(ii);
            final BrowserPage browserPage = new BrowserPage(m_swa, page, this);
            m_browserTabs.add(browserPage);
            browserPage.setIndex(ii + 1 - start);
          } catch (final JSONException e) {
            // A corrupt entry is logged and skipped; the rest of the array still loads.
            Log.e("Corrupt item found in open pages array", e);
          }
        }
        Log.d("Loaded (" + (len - start) + " pages)");
      } catch (final JSONException e) {
        Log.e("Corrupt item found", e);
      }
    } catch (final FileNotFoundException e) {
    } catch (final IOException e) {
      Log.e("IOException loading open pages", e);
    }
  }

  private void reindexOpenTabs() {
    Log.d("Reindexing WebViews");
    // Starts at 1 so the launcher keeps its own index; every page after it gets its position as
    // its index.
    for (int i = 1; i < m_browserTabs.size(); i++) {
      m_browserTabs.get(i).setIndex(i);
    }
  }

  private void sendPageSizeChange() {
    final int count = m_browserTabs.size();

    for (final PageSizeListener pageSizeListener : m_pageSizeListeners) {
      pageSizeListener.notifySizeChange(count);
    }

    Flurry.onEvent("Tabs", "page count", Integer.toString(count));
  }
  
  public void apply(final ImageSuppressionSitePatterns imagePatterns) {
    for (final IBrowserPage page : m_browserTabs) {
      page.apply(imagePatterns);
    }
  }
  
  public void closeAllTabs() {
    // Walks from the end down to position 1, so a removal never shifts an entry still to be closed
    // and the launcher stays. Each close also renumbers and rewrites the saved file.
    for (int i = m_browserTabs.size() - 1; i > 0; i--) {
      closeTab(i);
    }
  }

  public void closeTab(final int currpos) {
    final IBrowserPage page = m_browserTabs.get(currpos);
    // The page is closed before removal; then listeners hear the new size, indexes are renumbered
    // and the file is rewritten so the saved list matches.
    page.close();

    m_browserTabs.remove(currpos);
    sendPageSizeChange();

    reindexOpenTabs();

    saveListToFile();
  }

  public void deactivateAllTabs() {
    for (final IBrowserPage tab : m_browserTabs) {
      // The type check skips the launcher, which has no deactivate step.
      if (tab instanceof BrowserPage) {
        ((BrowserPage) tab).deactivate();
      }
    }
  }

  /**
   * If the list holds 2 or more entries, the oldest active tab other than
   * the current one will be deactivated.
   *
   * @return True if deactivated an old tab, false if unable.
   */
  public boolean deactivateOldestTab() {
    if (m_browserTabs.size() > 1) {
      Log.d("deactivateOldestPage");

      final int currIndex = m_currentTab.getIndex();

      // The first pass seeds the candidate with the lowest active position that is not current; -1
      // means no such tab exists.
      int oldestIndex = -1;

      for (int ii = 1; ii < m_browserTabs.size(); ++ii) {
        if (m_browserTabs.get(ii).isActive() && ii != currIndex) {
          oldestIndex = ii;
          break;
        }
      }

      if (oldestIndex < 0) {
        return false;
      }

      // The second pass keeps the earliest last-refresh time among active tabs that are not
      // current, and the strict comparison leaves ties at the lower position. With tab 1 current,
      // tab 2 refreshed at 500 and tab 3 at 200, tab 3 is picked.
      for (int ii = 1; ii < m_browserTabs.size(); ++ii) {
        if (m_browserTabs.get(ii).isActive()
            && m_browserTabs.get(ii).getLastRefresh().getTime()
            < m_browserTabs.get(oldestIndex).getLastRefresh().getTime()
            && ii != currIndex) {
          oldestIndex = ii;
        }
      }

      deactivate(oldestIndex);

      return true;
    }

    return false;
  }

  public IBrowserPage findWebView(final WebView webview) {
    IBrowserPage bpage = null;

    // Matches by identity and scans the whole list, so a later match wins; the result is null when
    // no tab owns the given view.
    for (final IBrowserPage browserPage : m_browserTabs) {
      if (browserPage.getView() instanceof WebView) {
        if (browserPage.getView() == webview) {
          bpage = browserPage;
        }
      }
    }

    return bpage;
  }

  public synchronized IBrowserPage getCurrent() {
    return m_currentTab;
  }

  /**
   * Returns the live list rather than a copy, so changes made by callers affect this object
   * directly.
   */
  public ArrayList<IBrowserPage> getList() {
    return m_browserTabs;
  }

  public synchronized void openInNewTab(final String url) {
    // Trims before adding so the list never passes MAX_TABS pages plus the launcher.
    closeOldestTab();

    final BrowserPage newTab = new BrowserPage(m_swa, this);
    newTab.setUrl(url);
    m_browserTabs.add(newTab);
    sendPageSizeChange();

    // The new tab is last, so its index is size minus one, and it gets focus with the shared
    // chrome client. A null URL opens the tab without loading anything.
    newTab.setIndex(m_browserTabs.size() - 1);
    newTab.setFocus(true, m_webChromeClient);
    if (url != null) {
      newTab.loadUrl(url);
    }
  }

  public void optimizeOpenTabs() {
    // Only acts with more than four entries, launcher included; it counts active pages and
    // deactivates the oldest until at most four remain active.
    if (m_browserTabs.size() > 4) {
      Log.d("optimizeOpenPages");
      int activePageCount = 0;
      for (final IBrowserPage page : m_browserTabs) {
        if (page instanceof BrowserPage
            && ((BrowserPage) page).isActive()) {
          activePageCount++;
        }
      }
      while (activePageCount > 4) {
        if (deactivateOldestTab()) {
          activePageCount--;
        }
      }
    }
    // Requests garbage collection on every call, even when nothing was deactivated.
    System.gc();
  }
  
  public void registerPageSizeListener(final PageSizeListener pageSizeListener) {
    m_pageSizeListeners.add(pageSizeListener);
  }

  public synchronized void saveListToFile() {
    // A partial wake lock with a timeout keeps the CPU running while the file is written.
    final PowerManager pm = (PowerManager)
        m_context.getSystemService(Context.POWER_SERVICE);
    final PowerManager.WakeLock wl = pm.newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK,
        "SecureWebActivity::Save");
    wl.acquire(WAKELOCK_TIMEOUT);

    try {
      final JSONArray jsArray = new JSONArray();
      // Starts at 1 so the launcher is never saved; each other entry is cast to BrowserPage to
      // serialize it.
      for (int i = 1; i < m_browserTabs.size(); i++) {
        final BrowserPage page = (BrowserPage) m_browserTabs.get(i);
        jsArray.put(page.toJSON());
      }
      final JSONObject savePageJSON = new JSONObject();
      try {
        // Saved as an object holding one openPages array, the shape loadListFromFile reads back.
        savePageJSON.put("openPages", jsArray);
      } catch (final JSONException e1) {
      }
      try {
        final FileOutputStream outputStream =
            m_context.openFileOutput("SecureWebOpenPages",
                Context.MODE_PRIVATE);
        outputStream.write(savePageJSON.toString().getBytes());
        outputStream.close();
      } catch (final FileNotFoundException e) {
        Log.e("FileNotFoundException writing open pages", e);
      } catch (final IOException e) {
        Log.e("IOException writing open pages", e);
      }
    } finally {
      // The timeout may already have released the lock, so it is released only if still held.
      if (wl.isHeld()) {
        wl.release();
      }
    }
  }

  public int size() {
    return m_browserTabs.size();
  }

  public IBrowserPage switchBrowserTab(int index) {
    // An out-of-range index falls back to 0, the launcher: with 3 entries, index 5 selects the
    // launcher.
    if (index >= m_browserTabs.size()) {
      index = 0;
    }

    if (m_currentTab != null) {
      // The old tab loses focus, with no chrome client, before the new one gains it.
      m_currentTab.setFocus(false, null);
    }
    if (index < m_browserTabs.size()) {
      m_currentTab = m_browserTabs.get(index);
    } else {
      m_currentTab = m_browserTabs.get(1);
    }
    m_currentTab.setFocus(true, m_webChromeClient);

    return m_currentTab;
  }

  public void unregisterPageSizeListener(final PageSizeListener pageSizeListener) {
    m_pageSizeListeners.remove(pageSizeListener);
  }
}
