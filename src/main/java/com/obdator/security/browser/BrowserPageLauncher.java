/*
 * Stands in as the fixed "new tab" entry of the browser's tab list, giving it a blank favicon, a
 * blank thumbnail and a localized title so it can be drawn like any other page. Initialize loads
 * the two images once at construction, and the getters then hand back those cached objects.
 * Navigation, settings and lifecycle calls from the page interface do nothing, and every boolean
 * query reports false, so code that walks the tabs can treat this entry as an inert page.
 */
package com.obdator.security.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.obdator.security.browser.contentmanagement.ImageSuppressionSitePatterns;

import java.util.Date;

public class BrowserPageLauncher implements IBrowserPage {

	private View m_View;

	private Bitmap m_favicon = null;
	private BitmapDrawable m_thumbnail;
	private Context m_context = null;
	/**
	 * Stays -1 until the owning list assigns a position through setIndex; the list keeps this
	 * entry at position 0.
	 */
	private int m_index = -1;

	public BrowserPageLauncher(Context context) {
		Initialize(context);
	}

	private void Initialize(Context context) {
		m_context = context;
		m_index = -1;
		try {
			// Each image is decoded separately, so if only the thumbnail decode fails, the favicon
			// that already loaded is kept and only the thumbnail is replaced by the fallback
			// below.
			m_favicon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.favicon_blank);

			m_thumbnail = new BitmapDrawable(BitmapFactory.decodeResource(m_context.getResources(),
					R.drawable.thumbnail_blank));
		}
		catch (OutOfMemoryError e) {
			// Fall back to a system icon for anything not yet loaded
			try {
				// The null checks keep whichever image did load, and both fall back to the same
				// system info icon. Any error in this fallback is swallowed, so either field may
				// still be null afterwards.
				if (m_favicon == null)
					m_favicon = BitmapFactory.decodeResource(m_context.getResources(),
							android.R.drawable.ic_dialog_info);
				if (m_thumbnail == null)
					m_thumbnail = new BitmapDrawable(BitmapFactory.decodeResource(m_context.getResources(),
							android.R.drawable.ic_dialog_info));
			}
			catch (OutOfMemoryError e2) {
			}
			catch (Exception e2) {
			}
		}
		catch (Exception e) {
			// Same fallback as the out-of-memory branch, applied to any other exception thrown
			// during decoding.
			try {
				if (m_favicon == null)
					m_favicon = BitmapFactory.decodeResource(m_context.getResources(),
							android.R.drawable.ic_dialog_info);
				if (m_thumbnail == null)
					m_thumbnail = new BitmapDrawable(BitmapFactory.decodeResource(m_context.getResources(),
							android.R.drawable.ic_dialog_info));
			}
			catch (OutOfMemoryError e2) {
			}
			catch (Exception e2) {
			}
		}
	}

	// This is the tab showing the "New Page" title.

	@Override
	public synchronized Bitmap getFavicon() {
		return m_favicon;
	}

	@Override
	public synchronized int getIndex() {
		return m_index;
	}

	@Override
	public Date getLastRefresh() {
		// Returns a fresh timestamp on every call, so this entry always looks as if it was just
		// refreshed.
		return new Date();
	}

	@Override
	public synchronized String getOriginalUrl() {
		// Returns an empty URL because no page is ever loaded in this entry.
		return "";
	}

	@Override
	public BitmapDrawable getThumbnail() {
		return m_thumbnail;
	}

	@Override
	public synchronized String getTitle() {
		// The title is read from string resources on each call, so it follows the current locale.
		return m_context.getString(R.string.browser_open_new_tab);
	}

	@Override
	public synchronized String getUrl() {
		return "";
	}

	@Override
	public synchronized View getView() {
		return m_View;
	}

	@Override
	public synchronized void setIndex(int index) {
		// Only the index changes after construction; the context and images are set once in
		// Initialize.
		m_index = index;
	}

	@Override
	public void clearCache() {
	}

	@Override
	public boolean goBack() {
		return false;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public boolean isSecure() {
		return false;
	}

	@Override
	public void refresh() {
	}

	@Override
	public void setFocus(boolean b, ActivitySecureWebMain.SecureWebChromeClient webChromeClient) {
	}

	@Override
	public void enableJavaScript(boolean enable) {
	}

	@Override
	public void allowJavaScriptToOpenWindows(boolean enable) {
	}

	@Override
	public void saveFormData(boolean enable) {
	}

	@Override
	public void enableAppCache(boolean enable) {
	}

	@Override
	public void enableGeoLocation(boolean enable) {
	}

	@Override
	public void setThumbnailSafe(boolean safe) {
	}

	@Override
	public void setUserAgentString(String agentString) {
	}

	@Override
	public boolean close() {
		return false;
	}

	@Override
	public boolean goForward() {
		return false;
	}

	@Override
	public void stopLoading() {
		
	}

	@Override
	public boolean canGoBack() {
		return false;
	}

	@Override
	public boolean canGoForward() {
		return false;
	}

	@Override
	public void apply(ImageSuppressionSitePatterns imagePatterns) {
		
	}
}
