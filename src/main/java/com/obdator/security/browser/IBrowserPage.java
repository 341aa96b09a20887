/*
 * Declares what the browser needs from one open page: navigation (back, forward, refresh, stop),
 * per-page switches for JavaScript, pop-up windows, geolocation, form data and app cache, and
 * state such as title, URLs, favicon, thumbnail and its view. setFocus pairs the page with the
 * main activity's chrome client, and apply hands the page a set of image-suppression site
 * patterns.
 */
package com.obdator.security.browser;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.obdator.security.browser.contentmanagement.ImageSuppressionSitePatterns;

import java.util.Date;

public interface IBrowserPage
{
	boolean canGoBack();
	
	boolean canGoForward();
	
	void clearCache();
	
	boolean close();
	
	void enableJavaScript(final boolean value);

	void allowJavaScriptToOpenWindows(final boolean value);
	
	void enableGeoLocation(final boolean value);
	
	void saveFormData(final boolean value);

	void enableAppCache(final boolean value);
	
	Bitmap getFavicon();
	
	int getIndex();
	
	Date getLastRefresh();
	
	String getOriginalUrl();
	
	String getTitle();
	
	BitmapDrawable getThumbnail();
	
	String getUrl();
	
	View getView();
	
	boolean goBack();
	
	boolean goForward();
	
	boolean isActive();
	
	boolean isSecure();
	
	void refresh();
	
	void setFocus(boolean focus, ActivitySecureWebMain.SecureWebChromeClient chromeClient);
	
	void setIndex(int index);
	
	void setThumbnailSafe(boolean value);
	
	void setUserAgentString(String userAgent);
	
	void stopLoading();

	void apply(ImageSuppressionSitePatterns imageSuppressionPatterns);
}
