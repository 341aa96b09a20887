/*
 * Manages one browser tab on top of a WebView. It acts as the tab's WebViewClient and holds the
 * page's URL, title, favicon and thumbnail while the WebView is alive, and it keeps snapshots of
 * them after deactivate destroys it; toJSON and fromJSON carry the same fields across restarts.
 * The owning activity drives it through setFocus, which builds the WebView and loads the saved URL
 * on first focus and pauses or resumes it afterwards, while the connected flag decides whether
 * page events reach the activity. onPageStarted applies the site allow-list, image suppression and
 * safe-search parameters before a page loads, and onPageFinished refreshes state, thumbnail and
 * history. Thumbnails are JPEG files in the app data directory's thumb folder, named by a per-tab
 * UUID.
 */
package com.obdator.security.browser;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.browsing.SecureBrowsing;

import com.obdator.security.browser.contentmanagement.ImageSuppressionSitePatterns;
import com.obdator.security.browser.contentmanagement.RestrictToSitePatterns;
import com.obdator.security.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserPage extends WebViewClient implements IBrowserPage, DownloadListener {

    /**
     * Maps a certificate issuer common name to the one subject common name that onReceivedSslError
     * accepts without asking; the match is exact string equality, so the wildcard value only
     * matches a subject CN with that literal text.
     */
    private static final HashMap<String, String> EXCEPTED_CERTS;
    static {
        EXCEPTED_CERTS = new HashMap<String, String>() {{
            put("RapidSSL RSA CA 2018", "*.needle.com");
        }};
    }
    /**
     * Looked up once by reflection in loadMethods and shared by all tabs; null when the lookup
     * failed, which turns doOnPause and doOnResume into no-ops.
     */
    private static Method m_onPauseMethod;
    private static Method m_onResumeMethod;

    /**
     * Set by connect and cleared by disconnect under the object lock; while false, page start and
     * finish events are not forwarded to the activity, and update captures the thumbnail at once.
     */
    private boolean m_connected;
    private ActivitySecureWebMain m_swa = null;
    private Handler m_handler = null;
    private BrowserPageList m_tabList = null;
    /**
     * Replaced by Initialize with the start page preference, by fromJSON with the saved URL, and
     * by the WebView's URL in update, getUrl and deactivate.
     */
    private String m_url = "about:blank";
    private String m_originalUrl = "about:blank";
    private String m_title = null;
    private Bitmap m_favicon = null;
    private Context m_context = null;
    /**
     * Stays -1 until setIndex assigns the tab's position.
     */
    private int m_index = -1;
    /**
     * True only between reactivate and deactivate; while true, getTitle, getUrl and getFavicon
     * read from the live WebView instead of the stored snapshots.
     */
    private boolean m_isActive = false;
    /**
     * Set by update after each finished page and cleared once refreshThumbnail has captured a new
     * image.
     */
    private boolean m_isThumbnailDirty = false;
    private Date m_lastRefresh = new Date();
    /**
     * Base name, without extension, of this tab's thumbnail file in the thumb folder; a fresh UUID
     * from Initialize unless fromJSON restores a saved one.
     */
    private String m_thumbnailFilename = null;
    private boolean m_isSecure = false;
    /**
     * Set true when a page starts and cleared by onLoadResource as soon as one resource is neither
     * https nor a data URL.
     */
    private boolean m_loadedResourcesAreSecure = false;
    /**
     * Persisted under "safe"; loadThumbnailFromFile holds it false while it decodes the file.
     */
    private boolean m_thumbnailSafe = true;
    private BitmapDrawable m_thumbnail;
    private boolean m_methodsLoaded = false;
    private WebView m_webView;
    private WrDownloadManager m_downloadManager;
    /**
     * Block page accepted in onPageStarted; later loads of that same host and path skip the
     * allow-list check instead of redirecting to themselves.
     */
    private Uri m_blockPageUri = null;
    private ImageSuppressionSitePatterns m_imageSuppression = null;

    /**
     * Restores a tab saved by toJSON; the thumbnail file is decoded only when the restored safe
     * flag is true.
     */
    public BrowserPage(ActivitySecureWebMain context, JSONObject json, BrowserPageList tabList) {
        Initialize(context, tabList);
        fromJSON(json);
        if (m_thumbnailSafe) {
            m_thumbnail = loadThumbnailFromFile();
        } else {
            (new File(m_thumbnailFilename)).delete();
        }
    }

    public BrowserPage(ActivitySecureWebMain context, BrowserPageList tabList) {
        Initialize(context, tabList);
    }

    /**
     * Shared setup for both constructors; the WebView itself is not created here but later by
     * getView or setFocus.
     */
    private void Initialize(ActivitySecureWebMain context, BrowserPageList tabList) {
        m_context = context;
        m_swa = context;
        m_index = -1;
        m_tabList = tabList;
        m_imageSuppression = ImageSuppressionSitePatterns.getInstance(context);
        m_favicon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.favicon_blank);
        m_thumbnailFilename = UUID.randomUUID().toString();
        m_downloadManager = new WrDownloadManager(context, context.getHandler());
        m_handler = m_swa.getHandler();
        m_url = AppPreferencesSecureWeb.getStringPreference(context, "PREF_BROWSER_START_PAGE");
    }

    /**
     * Switches automatic image loading for the given URL; when images are blocked,
     * clearCache(false) clears the WebView's in-memory cache while keeping disk files. Does
     * nothing when there is no URL, pattern set or WebView.
     */
    private void applyImageSuppression(String url, boolean doReload) {
        if (url == null || m_imageSuppression == null || m_webView == null)
            return;

        boolean allowImages = !m_imageSuppression.blockImages(url);
        WebSettings settings = m_webView.getSettings();
        if (settings.getLoadsImagesAutomatically() != allowImages) {
            settings.setLoadsImagesAutomatically(allowImages);
        }
        if (!allowImages) {
            m_webView.clearCache(false);
        }

        // apply passes true so the current page is fetched again under the new rule; page loads
        // pass false because the load itself follows.
        if (doReload) {
            m_webView.reload();
        }
    }

    private synchronized boolean connected() {
        return m_connected;
    }

    /**
     * Returning null lets the WebView fetch every request itself.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return null;
    }

    /**
     * Draws the full page picture into a bitmap, crops its top-left corner to the thumbnail size,
     * writes it as a JPEG at quality 20 and returns the drawable decoded back from that file.
     * Example: a 1080×4000 page with a 200×150 thumbnail size keeps the 200×150 region at (0,0);
     * nothing is scaled. When the bitmap cannot be created, nothing is written and a file from an
     * earlier capture, if any, is loaded instead.
     */
    private BitmapDrawable getCurrentThumbnail() {

        Log.d("Refreshing thumbnail: " + m_title);

        File dir = getThumbnailDir();
        String path = dir.getAbsolutePath();
        Bitmap img = null;
        Bitmap resizedImg = null;
        int w = 0;
        int h = 0;
        // capturePicture needs a live WebView; this method is only reached through
        // refreshThumbnail, which requires the tab to be active.
        Picture thumbnail = m_webView.capturePicture();

        if (thumbnail != null) {
            w = thumbnail.getWidth();
            h = thumbnail.getHeight();
        }

        if (h > 0 && w > 0) {
            try {
                // RGB_565 takes two bytes per pixel, half of ARGB_8888, and this bitmap spans the
                // whole page height.
                img = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError e) {
                Log.w("Failed to create bitmap for web view: " + e.toString());
                img = null;
            } catch (Exception e) {
                Log.w("Failed to create bitmap for web view: " + e.toString());
                img = null;
            }

            if (img != null) {
                Canvas canvas = new Canvas(img);
                canvas.drawPicture(thumbnail);
            }
        }

        if (img != null) {
            int newWidth = m_swa.getThumbnailWidth();
            int newHeight = m_swa.getThumbnailHeight();
            // Clamping keeps the crop inside the captured image when the page is smaller than the
            // thumbnail in either direction.
            if (w >= newWidth)
                w = newWidth;
            if (h >= newHeight)
                h = newHeight;
            try {
                resizedImg = Bitmap.createBitmap(img, 0, 0, w, h);
            } catch (OutOfMemoryError e) {
                Log.w("Failed to obtain thumbnail from webview: " + e.toString());
                resizedImg = null;
            } catch (Exception e) {
                Log.w("Failed to obtain thumbnail from webview: " + e.toString());
                resizedImg = null;
            }
            if (resizedImg != null) {
                File imgFile = new File(path, m_thumbnailFilename + ".jpg");
                FileOutputStream output = null;
                try {
                    output = new FileOutputStream(imgFile);
                } catch (FileNotFoundException e) {
                    Log.e("Failed to open image file for '" + m_title + "'", e);
                }

                if (output != null) {
                    resizedImg.compress(Bitmap.CompressFormat.JPEG, 20, output);
                    resizedImg.recycle();
                    try {
                        output.close();
                    } catch (IOException e) {
                        // A file that could not be closed is deleted, so a truncated JPEG is not
                        // decoded later.
                        imgFile.delete();
                    }
                }
            }
            img.recycle();
        }
        // Fresh captures and restored tabs both get their drawable by decoding the file.
        return loadThumbnailFromFile();
    }

    /**
     * Thumbnails live in the app data directory's thumb folder, created on first use; a failed
     * mkdirs is not reported, and later opens of files in it fail instead.
     */
    private File getThumbnailDir() {
        String path = m_context.getApplicationInfo().dataDir + "/thumb";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private WebSettings getWebSettings() {
        if (m_webView==null)
            return null;
        return m_webView.getSettings();
    }

    /**
     * Creates this tab's WebView with this object as its client, applies the stored preferences
     * and loads the reflective pause and resume methods; it loads no URL, which reactivate does.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initializeWebView() {
        Log.d("Activating Page: " + m_title);
        m_webView = new WebView(m_context);
        m_webView.setFocusable(true);
        m_webView.setWebViewClient(this);

        WebSettings settings = m_webView.getSettings();
        boolean jsflag = AppPreferencesSecureWeb.getBooleanPreference(m_context, "PREF_BROWSER_ENABLE_JAVASCRIPT");
        enableJavaScript(jsflag);

        jsflag = AppPreferencesSecureWeb.getBooleanPreference(m_context, "PREF_BROWSER_ALLOW_JAVASCRIPT_OPEN_WINDOWS");
        allowJavaScriptToOpenWindows(jsflag);

        boolean saveFormData = AppPreferencesSecureWeb.getBooleanPreference(m_context, "PREF_BROWSER_SAVE_FORM_DATA");
        saveFormData(settings, saveFormData);

        boolean enableGeoLocation = AppPreferencesSecureWeb.getBooleanPreference(m_context, "PREF_BROWSER_ENABLE_GEOLOCATION");
        enableGeoLocation(settings, enableGeoLocation);

        String userAgentString = AppPreferencesSecureWeb.getStringPreference(m_context, "PREF_BROWSER_USER_AGENT");
        // "default" is resolved to the platform user agent with "Version/4.0 " removed and "; wv)"
        // turned into ")", and the result is saved back to the preference, so later tabs apply the
        // saved string directly. Example: "(Linux; Android 10; wv) AppleWebKit/537.36 Version/4.0
        // X" becomes "(Linux; Android 10) AppleWebKit/537.36 X".
        if (userAgentString.equalsIgnoreCase("default")) {
            userAgentString = WebSettings.getDefaultUserAgent(m_context);
            if (!TextUtils.isEmpty(userAgentString) && userAgentString.contains("Version/4.0 ")) {
                userAgentString = userAgentString.replace("Version/4.0 ", "");
            }
            if (!TextUtils.isEmpty(userAgentString) && userAgentString.contains("; wv)")) {
                userAgentString = userAgentString.replace("; wv)", ")");
            }
            AppPreferencesSecureWeb.setStringPreference(m_context, "PREF_BROWSER_USER_AGENT", userAgentString);
            settings.setUserAgentString(userAgentString);
        } else {
            settings.setUserAgentString(userAgentString);
        }

        // Settings that no preference controls: password saving off, zoom with built-in controls,
        // wide viewport with overview mode, multiple windows, plugins, file access and DOM
        // storage.
        settings.setSavePassword(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportMultipleWindows(true);
        settings.setPluginState(android.webkit.WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);

        boolean useAppCache = AppPreferencesSecureWeb.getBooleanPreference(m_context, "PREF_ENABLE_APP_CACHE");
        enableAppCache(settings, useAppCache);

        settings.setDatabaseEnabled(true);
        // Web databases are stored in the app-private "database" directory.
        settings.setDatabasePath(m_context.getDir("database", Context.MODE_PRIVATE).getPath());

        // Gives the WebView focus on touch down and up; returning false leaves the event to the
        // WebView's own scrolling, clicks and zoom.
        m_webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int eventCode = event.getAction();
                if ((eventCode == MotionEvent.ACTION_DOWN) || (eventCode == MotionEvent.ACTION_UP)) {
                    if (!v.hasFocus())
                        v.requestFocus();
                }
                return false;
            }
        });

        // No reload, because no page has been loaded into the new WebView yet.
        applyImageSuppression(m_url, false);
        loadMethods();
    }

    /**
     * True only when the issuer's common name is a key of EXCEPTED_CERTS and the subject's common
     * name equals its value.
     */
    private boolean isExceptedCert(SslCertificate cert) {
        return EXCEPTED_CERTS.containsKey(cert.getIssuedBy().getCName()) &&
                EXCEPTED_CERTS.get(cert.getIssuedBy().getCName())
                        .equals(cert.getIssuedTo().getCName());
    }

    /**
     * Runs the lookup at most once per tab; on failure both shared methods are set to null.
     */
    private void loadMethods() {
        if (m_methodsLoaded)
            return;
        try {
            m_onPauseMethod = WebView.class.getMethod("onPause");
            m_onResumeMethod = WebView.class.getMethod("onResume");
        } catch (SecurityException e) {
            Log.e("CustomWebView", "loadMethods(): " + e.getMessage());
            m_onPauseMethod = null;
            m_onResumeMethod = null;
        } catch (NoSuchMethodException e) {
            Log.e("CustomWebView", "loadMethods(): " + e.getMessage());
            m_onPauseMethod = null;
            m_onResumeMethod = null;
        }

        m_methodsLoaded = true;
    }

    /**
     * Prefers the .jpg file and falls back to the .png one, scales it to thumbnail width through
     * BitmapScaler and crops its height to at most the thumbnail height. Every error is caught and
     * yields null, which getThumbnail replaces with the blank image.
     */
    private BitmapDrawable loadThumbnailFromFile() {

        Bitmap img = null;
        BitmapDrawable thumb = null;
        File dir = null;
        File imgFile = null;
        Bitmap src = null;
        try {
            dir = getThumbnailDir();
            String path = dir.getAbsolutePath();
            // The safe flag is false while decoding and true afterwards, and each change asks the
            // tab list to save itself; toJSON stores this flag under "safe", and the restoring
            // constructor checks it before decoding.
            setThumbnailSafe(false);
            if (dir.exists()) {
                imgFile = new File(path, m_thumbnailFilename + ".jpg");

                if (!imgFile.exists()) {
                    imgFile = new File(path, m_thumbnailFilename + ".png");
                }

                if (imgFile.exists()) {
                    int w = 0;
                    int height = 0;
                    try {
                        w = m_swa.getThumbnailWidth();
                        int h = m_swa.getThumbnailHeight();

                        BitmapScaler scaler = new BitmapScaler(m_context, imgFile, w);
                        src = scaler.getScaled();
                        if (src != null) {
                            height = src.getHeight();
                            // Example: with a thumbnail height of 150, a scaled image 600 pixels
                            // tall is cropped to 150, while a 90-pixel image keeps 90.
                            if (height >= m_swa.getThumbnailHeight())
                                height = h;
                        }
                    } catch (OutOfMemoryError e) {
                        Log.d("error loading bitmap: " + imgFile.getAbsolutePath(), e);
                        src = null;
                    } catch (Exception e) {
                        Log.d("error loading bitmap: " + imgFile.getAbsolutePath(), e);
                        src = null;
                    }

                    if (src != null) {
                        try {
                            img = Bitmap.createBitmap(src, 0, 0, w, height);
                            thumb = new BitmapDrawable(img);
                        } catch (OutOfMemoryError e) {
                            Log.w("Failed to create drawable bitmap due to insufficient memory: " + e.toString());
                            thumb = null;
                        } catch (Exception e) {
                            Log.w("Failed to create drawable bitmap due to insufficient memory: " + e.toString());
                            thumb = null;
                        }
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            // ignore
        } catch (Exception e) {
            // ignore
        }
        // Reached after errors too, so the flag never stays false once this method returns.
        setThumbnailSafe(true);
        Log.d("Refreshed thumbnail: " + m_title);

        return thumb;
    }

    /**
     * Marks the tab active and loads the stored URL; initializeWebView must have created the
     * WebView first.
     */
    private void reactivate() {
        m_isActive = true;
        m_webView.loadUrl(m_url);
    }

    /**
     * Pages with an about: URL are never captured; otherwise a capture happens only when the tab
     * is active and a page has finished since the last capture.
     */
    private void refreshThumbnail() {
        if (m_url != null && m_url.regionMatches(true, 0, "about:", 0, 6))
            m_isThumbnailDirty = false;

        if (m_isActive && m_isThumbnailDirty) {
            m_thumbnail = getCurrentThumbnail();
            m_isThumbnailDirty = false;
        }
    }

    private boolean urisMatch(Uri u1, Uri u2) {
        if (u1 == null || u2 == null)
            return false;

        if (u1.getHost() == null || u2.getHost() == null || u1.getHost().compareToIgnoreCase(u2.getHost()) != 0)
            return false;

        List<String> segs1 = u1.getPathSegments();
        List<String> segs2 = u2.getPathSegments();

        int count = segs1.size();
        if (count != segs2.size())
            return false;

        for (int n = 0; n < count; n++) {
            if (segs1.get(n).compareToIgnoreCase(segs2.get(n)) != 0)
                return false;
        }

        return true;
    }

    /**
     * Reads the live WebView's URL, so it needs a WebView whenever a pattern set exists.
     */
    public boolean allowImageDownloads() {
        return (m_imageSuppression == null || !m_imageSuppression.blockImages(m_webView.getUrl()));
    }

    @Override
    public void allowJavaScriptToOpenWindows(boolean allow) {
        allowJavaScriptToOpenWindows(getWebSettings(), allow);
    }

    /**
     * Null is ignored; otherwise the new patterns replace the current ones and the page reloads
     * with images switched on or off.
     */
    public void apply(ImageSuppressionSitePatterns patterns) {
        if (patterns == null)
            return;

        m_imageSuppression = patterns;
        applyImageSuppression(m_url, true);
    }

    public boolean canGoBack() {
        return (m_webView != null ? m_webView.canGoBack() : false);
    }

    public boolean canGoForward() {
        return (m_webView != null ? m_webView.canGoForward() : false);
    }

    /**
     * clearCache(true) includes disk files; CookieManager is a process-wide singleton, so the
     * cookies of every tab are removed, not only this one's.
     */
    public void clearCache() {
        if (m_webView == null)
            return;

        m_webView.clearCache(true);
        CookieManager cm = CookieManager.getInstance();
        if (cm != null)
            cm.removeAllCookie();
    }


    /**
     * Deletes the .jpg thumbnail or, when that does not exist, the .png one, then destroys the
     * WebView; returns whether a file was deleted.
     */
    public boolean close() {
        File dir = getThumbnailDir();
        File imgFile = new File(dir.getAbsolutePath() + "/" + m_thumbnailFilename + ".jpg");
        boolean removed = false;
        if (imgFile.exists()) {
            removed = imgFile.delete();
        } else {
            imgFile = new File(dir.getAbsolutePath() + "/" + m_thumbnailFilename + ".png");
            if (imgFile.exists()) {
                removed = imgFile.delete();
            }
        }
        if (m_webView != null) {
            m_webView.destroy();
        }
        return removed;
    }

    public synchronized void connect() {
        m_connected = true;
    }

    /**
     * Copies URL, title and favicon from the WebView before destroying it, so the getters keep
     * returning them while the tab is inactive; a call on an inactive tab does nothing.
     */
    public void deactivate() {
        Log.d("Deactivating Page: " + m_title);
        if (m_isActive) {
            m_isActive = false;
            m_url = m_webView.getUrl();
            m_title = m_webView.getTitle();
            m_favicon = m_webView.getFavicon();
            m_webView.destroy();
            m_webView = null;
            System.gc();
        }
    }

    public synchronized void disconnect() {
        m_connected = false;
    }

    /**
     * Calls WebView.onPause through the cached reflective method; nothing happens when the lookup
     * failed or no WebView exists, and invocation errors are only logged.
     */
    public void doOnPause() {
        String methodName = "doOnPause";

        if (m_onPauseMethod != null) {
            try {
                if (m_webView != null)
                    m_onPauseMethod.invoke(m_webView);
            } catch (IllegalArgumentException e) {
                Log.e("CustomWebView", methodName + "(): " + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.e("CustomWebView", methodName + "(): " + e.getMessage());
            } catch (InvocationTargetException e) {
                Log.e("CustomWebView", methodName + "(): " + e.getMessage());
            }
        }
    }

    /**
     * Mirrors doOnPause for WebView.onResume.
     */
    public void doOnResume() {
        String methodName = "doOnResume";

        if (m_onResumeMethod != null) {
            try {
                if (m_webView != null)
                    m_onResumeMethod.invoke(m_webView);
            } catch (IllegalArgumentException e) {
                Log.e("CustomWebView", methodName + "(): " + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.e("CustomWebView", methodName + "(): " + e.getMessage());
            } catch (InvocationTargetException e) {
                Log.e("CustomWebView", methodName + "(): " + e.getMessage());
            }
        }
    }

    /**
     * Passes the WebView's user agent, an empty content disposition and MIME type and a length of
     * 0 to the download manager; an IllegalArgumentException from it is shown as a toast. Needs a
     * WebView.
     */
    public void download(String url) {
        try  {
            m_downloadManager.onDownloadStart(url, m_webView.getSettings().getUserAgentString(), "", "", 0);
        } catch (IllegalArgumentException e) {
            Toast.makeText(m_context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void enableAppCache(boolean enable) {
        enableAppCache(getWebSettings(), enable);
    }

    @Override
    public void enableGeoLocation(boolean enable) {
        enableGeoLocation(getWebSettings(), enable);
    }

    @Override
    public void enableJavaScript(boolean enable) {
        enableJavaScript(getWebSettings(), enable);
    }

    /**
     * A missing key stops parsing at that key and keeps the fields read so far. The safe flag is
     * forced false before title and safe are read, so a record lacking either counts as unsafe,
     * while a record lacking url or thumb leaves the flag true.
     */
    public void fromJSON(JSONObject json) {
        if (json == null)
            return;
        try {
            m_url = json.getString("url");
            m_thumbnailFilename = json.getString("thumb");
            m_isActive = false;
            m_thumbnailSafe = false;
            m_title = json.getString("title");
            m_thumbnailSafe = json.getBoolean("safe");
        } catch (JSONException je) {
        }
    }

    /**
     * Needs a WebView.
     */
    public SslCertificate getCertificate() {
        return m_webView.getCertificate();
    }


    /**
     * An active tab reads the favicon from the WebView; a null result from either source is
     * replaced by the blank favicon resource.
     */
    public synchronized Bitmap getFavicon() {
        if (m_isActive) {
            m_favicon = m_webView.getFavicon();
        }
        if (m_favicon == null) {
            m_favicon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.favicon_blank);
        }
        return m_favicon;
    }

    public synchronized int getIndex() {
        return m_index;
    }

    public synchronized Date getLastRefresh() {
        return m_lastRefresh;
    }

    public String getOriginalUrl() {
        return m_originalUrl;
    }

    /**
     * Captures a fresh thumbnail when one is due, then falls back to the blank thumbnail resource
     * when none exists.
     */
    public BitmapDrawable getThumbnail() {
        refreshThumbnail();
        if (m_thumbnail == null) {
            m_thumbnail = new BitmapDrawable(BitmapFactory.decodeResource(m_context.getResources(), R.drawable.thumbnail_blank));
        }
        return m_thumbnail;
    }

    /**
     * An active tab takes its title from the WebView, except that a stored URL containing "about:"
     * is used as its own title.
     */
    public synchronized String getTitle() {
        if (m_isActive) {
            m_title = m_webView.getTitle();
            if (m_url != null && m_url.contains("about:")) {
                m_title = m_url;
            }
        }
        return m_title;
    }

    /**
     * An active tab refreshes the stored URL from the WebView on every call.
     */
    public synchronized String getUrl() {
        if (m_isActive) {
            m_url = m_webView.getUrl();
        }
        return m_url;
    }

    /**
     * Creates the WebView on first request without loading a page or marking the tab active.
     */
    public synchronized View getView() {
        if (m_webView == null) {
            initializeWebView();
        }
        return m_webView;
    }

    public boolean goBack() {
        boolean wentBack = false;
        if (canGoBack()) {
            m_webView.goBack();
            wentBack = true;
        }
        return wentBack;
    }

    public boolean goForward() {
        boolean wentForward = false;
        if (canGoForward()) {
            m_webView.goForward();
            wentForward = true;
        }
        return wentForward;
    }

    public synchronized boolean isActive() {
        return m_isActive;
    }

    public boolean isSecure() {
        return m_isSecure;
    }

    /**
     * Needs a WebView; image suppression for the new URL is set before the load starts.
     */
    public void loadUrl(String url) {
        applyImageSuppression(url, false);
        m_webView.loadUrl(url);
        m_webView.requestFocus();
    }

    public boolean loadedResourcesAreSecure() {
        return m_loadedResourcesAreSecure;
    }

    /**
     * Only logs; page-initiated downloads go to m_downloadManager, which shouldOverrideUrlLoading
     * installs as the WebView's download listener.
     */
    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype,
                                long contentLength) {
        Log.d("download: " + url);
    }

    /**
     * The dialog is built on the activity handler's thread. Exactly one of the two messages is
     * sent: resend for Yes, and dontResend for No, for cancel, or when the dialog cannot be shown.
     */
    @Override
    public void onFormResubmission(WebView view, final Message dontResend,
                                   final Message resend) {

        DialogInterface.OnClickListener yeslistener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int ignored) {
                resend.sendToTarget();
            }
        };

        DialogInterface.OnClickListener nolistener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int ignored) {
                dontResend.sendToTarget();
            }
        };

        m_handler.post(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                builder.setMessage(R.string.browser_postdataconfirm);
                builder.setPositiveButton(R.string.yes, yeslistener);
                builder.setNegativeButton(R.string.no, nolistener);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        nolistener.onClick(di, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
                try {
                    builder.show();
                } catch (WindowManager.BadTokenException e) {
                    // the dialog could not be shown; treat it as a "no"
                    if (nolistener != null) {
                        try {
                            nolistener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
                        } catch (NullPointerException ne) {
                            // ignore
                        }
                    }
                }
            }
        });

    }

    /**
     * Once a resource that is neither https nor a data URL loads, the flag drops to false and
     * stays false until the next onPageStarted sets it true.
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        if (m_loadedResourcesAreSecure) {
            boolean isSuspect = URLUtil.isHttpsUrl(url) || URLUtil.isDataUrl(url);
            if (!isSuspect)
                m_loadedResourcesAreSecure = isSuspect;
        }
    }

    /**
     * update runs first, so the activity and the history record see the new title, URL and
     * favicon; about: pages are not recorded in history.
     */
    @Override
    public synchronized void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        update();
        if (connected())
            m_swa.onPageFinished(view, this, url);
        if (!url.regionMatches(true, 0, "about:", 0, 6)) {
            SiteManager.updateHistoryRecord(m_context, getTitle(), getUrl(), getOriginalUrl(), getFavicon());
        }
    }

    /**
     * The activity is notified first; file, root-relative and about: URLs then skip every check.
     * Other URLs pass the allow-list redirect, then image suppression, the background URL check
     * and the safe-search rewrites.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (connected()) {
            m_swa.onPageStarted(view, url);
        }

        if (url.startsWith("file://") || url.startsWith("/") || url.startsWith("about:"))
            return;

        // Loads of the block page recorded earlier bypass the allow-list, so that page cannot
        // redirect to itself.
        Uri urlUri = Uri.parse(url);
        if (!urisMatch(m_blockPageUri, urlUri)) {
            RestrictToSitePatterns patterns = RestrictToSitePatterns.getInstance(m_context);
            if (!patterns.allowUrl(url)) {
                // The block page preference is normalized by URLUtil.guessUrl and dropped when the
                // allow-list would reject it too.
                String blockUrl = URLUtil.guessUrl(AppPreferencesSecureWeb.getStringPreference(m_context, "PREF_BROWSER_BLOCK_URL"));
                if (!patterns.allowUrl(blockUrl))
                    blockUrl = null;
                // page to redirect to; stays null when the block page itself is being loaded
                String redirectUrl = null;
                // When the disallowed URL is not the block page, the WebView stops and loads the
                // block page; when it is the block page (same host and path), its URI is
                // remembered and loading continues; with no usable block page or no scheme,
                // about:blank is loaded instead.
                if (blockUrl == null || blockUrl.length() <= 0) {
                    redirectUrl = "about:blank";
                } else {
                    Uri uri = Uri.parse(blockUrl);
                    if (uri.getScheme() == null) {
                        blockUrl = URLUtil.guessUrl(blockUrl);
                        uri = Uri.parse(blockUrl);
                    }
                    if (uri.getScheme() != null) {
                        if (urisMatch(urlUri, uri)) {
                            m_blockPageUri = uri;
                        } else
                            redirectUrl = blockUrl;
                    } else {
                        redirectUrl = "about:blank";
                    }
                }
                if (redirectUrl != null) {
                    view.stopLoading();
                    view.loadUrl(redirectUrl);
                    return;
                }
            }
        }

        applyImageSuppression(url, false);
        SecureBrowsing.checkUrlInBackground(m_context, url);

        // Reset for the new page; onLoadResource clears it again on the first resource that is
        // neither https nor a data URL.
        m_loadedResourcesAreSecure = true;
        String safeSearchCriteria = AppPreferencesSecureWeb.getStringPreference(
                m_context,
                "PREF_BROWSER_SAFE_SEARCH_CRITERIA"
        );
        // Any value other than "Off" turns safe search on.
        boolean safe = !safeSearchCriteria.equals("Off");

        // With safe search on, URLs containing these path fragments are replaced by about:blank.
        if (safe && url.contains("account/general")) {
            view.loadUrl("about:blank");
        }

        if (safe && url.contains("preferences/preferences;")) {
            view.loadUrl("about:blank");
        }

        Context context = m_context;
        int search_provider_google_url = R.string.browser_search_provider_google_url;

        // The first 12 characters of the search provider URL resource are skipped before matching.
        // A matching URL gets the provider's strict parameter appended once; that load starts
        // onPageStarted again with the parameter present, so the rewrite does not repeat.
        if (url.contains(
                context.getString(search_provider_google_url).substring(12, m_context.getString(search_provider_google_url).length()))) {

            if (safe && !url.contains("safe=strict")) {
                String strictSearchUrl = url + "&safe=strict";
                view.loadUrl(strictSearchUrl);
            }

        } else if (url.contains(m_context.getString(R.string.browser_search_provider_base_bing_url))) {

            if (safe && !url.contains("adlt=strict")) {
                String strictSearchUrl = url + "&adlt=strict";
                view.loadUrl(strictSearchUrl);
            }

        } else if (url.contains(m_context.getString(R.string.browser_search_provider_base_yahoo_url))) {

            if (safe && !url.contains("vm=r")) {
                String strictSearchUrl = url + "&vm=r";
                view.loadUrl(strictSearchUrl);
            }

        }
    }

    /**
     * Load errors are only logged.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        Log.e(String.format("Error (%d): %s loading %s",
                errorCode, description, failingUrl));

    }

    /**
     * Never prompts: credentials stored for the host and realm are used only when the handler
     * allows reuse and exactly two values are stored; in every other case the request is
     * cancelled.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view,
                                          HttpAuthHandler handler, String host, String realm) {

        String username = null;
        String password = null;

        boolean reuseHttpAuthUsernamePassword
                = handler.useHttpAuthUsernamePassword();

        if (reuseHttpAuthUsernamePassword && view != null) {
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            if (credentials != null && credentials.length == 2) {
                username = credentials[0];
                password = credentials[1];
            }
        }

        if (username != null && password != null) {
            handler.proceed(username, password);
        } else {
            handler.cancel();
        }
    }


    /**
     * The work is posted to the SslErrorHandler itself and runs on its thread. A certificate
     * listed in EXCEPTED_CERTS proceeds without asking; otherwise Yes proceeds, and No, cancel or
     * a dialog that cannot be shown cancels the load.
     */
    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
        DialogInterface.OnClickListener yeslistener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int ignored) {
                handler.proceed();
            }
        };

        DialogInterface.OnClickListener nolistener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int ignored) {
                handler.cancel();
            }
        };

        handler.post(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                builder.setMessage(R.string.browser_sslerrorconfirm);
                builder.setPositiveButton(R.string.yes, yeslistener);
                builder.setNegativeButton(R.string.no, nolistener);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        nolistener.onClick(di, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
                try {
                    if (isExceptedCert(error.getCertificate())) {
                        handler.proceed();
                    } else
                        builder.show();
                } catch (WindowManager.BadTokenException e) {
                    // the dialog could not be shown; treat it as a "no"
                    if (nolistener != null) {
                        try {
                            nolistener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
                        } catch (NullPointerException ne) {
                            // ignore
                        }
                    }
                }
            }
        });
    }

    public void refresh() {
        if (m_webView != null)
            m_webView.reload();
    }

    public void saveFormData(boolean save) {
        saveFormData(getWebSettings(), save);
    }

    /**
     * Losing focus captures the thumbnail while the WebView still exists, stops event forwarding
     * and pauses the WebView. Gaining focus on an inactive tab builds a new WebView and loads the
     * stored URL, with connect before the load so the activity receives its page events; an active
     * tab is only reconnected and resumed.
     */
    public void setFocus(boolean value, ActivitySecureWebMain.SecureWebChromeClient client) {
        if (!value) {
            refreshThumbnail();
            disconnect();
            doOnPause();
            if (m_webView!=null)
                m_webView.setWebChromeClient(client);
        } else {
            if (!isActive()) {
                initializeWebView();
                connect();
                m_webView.setWebChromeClient(client);
                reactivate();
            } else {
                connect();
                m_webView.setWebChromeClient(client);
                doOnResume();
            }
        }
    }

    public synchronized void setIndex(int index) {
        this.m_index = index;
    }

    /**
     * Each change asks the tab list to save itself, so one thumbnail load causes two saves.
     */
    public void setThumbnailSafe(boolean flag) {
        m_thumbnailSafe = flag;
        if (m_tabList != null) {
            m_tabList.saveListToFile();
        }
    }

    /**
     * Only stores the URL; an inactive tab loads it in reactivate, and an active tab overwrites it
     * from the WebView in getUrl.
     */
    public void setUrl(String url) {
        m_url = url;
    }

    @Override
    public void setUserAgentString(String userAgentString) {
        setUserAgentString(getWebSettings(), userAgentString);
    }

    /**
     * Installs the download manager on every navigation, hands intent URIs to startActivityForUrl,
     * and opens other schemes in another app through ACTION_VIEW; returning true keeps the WebView
     * from loading the URL. http, https, about, inline, javascript and an empty scheme stay in the
     * WebView, as do URLs without a colon or with no activity to handle them.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.setDownloadListener(m_downloadManager);

        if (startActivityForUrl(url))
            return true;

        // For schemes other than the web ones, try to launch
        // the default Intent.
        if (url != null) {
            Uri uri = Uri.parse(url);
            int idx = url.indexOf(':');

            if (idx != -1) {

                String scheme = url.substring(0, idx);
                if (!scheme.equals("http")
                        && !scheme.equals("https")
                        && !scheme.equals("about")
                        && !scheme.equals("inline")
                        && !scheme.equals("javascript")
                        && !scheme.equals("")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        m_context.startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        // ignore
                    }
                }
            }
        }
        return super.shouldOverrideUrlLoading(view, url);
    }


    /**
     * Parses the url as an intent URI. If no activity can handle it and it names
     * a package, opens a market search for that package.
     *
     * @param url The url of the resource the WebView wants to load
     * @return True if a market search was started, false otherwise
     */
    boolean startActivityForUrl(String url) {
        Intent intent;

        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException ex) {
            Log.w("Browser", "Bad URI " + url + ": " + ex.getMessage());
            return false;
        }

        // resolveActivity returns null when no installed activity matches; a plain web URL parses
        // to an intent with no package, so only intent URIs that name a package can start the
        // search.
        if (m_context.getPackageManager().resolveActivity(intent, 0) == null) {
            String packagename = intent.getPackage();

            if (packagename != null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + packagename));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                m_context.startActivity(intent);
                Log.d("startActivityForUrl!");
                return true;
            }
        }

        return false;
    }

    public void stopLoading() {
        if (m_webView != null)
            m_webView.stopLoading();
    }

    /**
     * When active, getTitle and getUrl refresh from the WebView first; the keys match those
     * fromJSON reads, and null is returned on a JSON error.
     */
    public JSONObject toJSON() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("title", getTitle());
            json.put("url", getUrl());
            json.put("thumb", m_thumbnailFilename);
            json.put("safe", m_thumbnailSafe);
        } catch (JSONException je) {
            Log.e("toJSON - JSONException: ", je);
            json = null;
        }

        return json;
    }

    /**
     * Copies title, favicon (only when non-null), URL and original URL from the WebView, stamps
     * the refresh time and marks the thumbnail dirty. A disconnected tab captures its thumbnail at
     * once, while a connected one waits for getThumbnail or losing focus; exceptions in this block
     * are only logged.
     */
    public void update() {

        try {
            m_title = m_webView.getTitle();
            if (m_webView.getFavicon() != null) {
                m_favicon = m_webView.getFavicon();
            }
            m_url = m_webView.getUrl();
            // The original URL falls back to the current URL when the WebView reports none.
            if (m_webView.getOriginalUrl() == null) {
                m_originalUrl = m_url;
            } else {
                m_originalUrl = m_webView.getOriginalUrl();
            }
            m_lastRefresh = new Date();
            m_isThumbnailDirty = true;
            if (!connected()) {
                refreshThumbnail();
            }
        } catch (Exception e) {
            Log.e("SecureBrowserTab.update: ", e);
        }
        // A page counts as secure whenever the WebView holds a certificate for it.
        m_isSecure = !(m_webView.getCertificate() == null);
        Log.d("Page loaded: " + m_title);
    }

    /////////  PRIVATE METHODS  /////////

    private void allowJavaScriptToOpenWindows(WebSettings settings, boolean allow) {

        // Each settings helper below does nothing for null settings, which getWebSettings returns
        // before the WebView exists, so the public setters have no effect without a WebView.
        if (settings == null)
            return;
        settings.setJavaScriptCanOpenWindowsAutomatically(allow);

    }

    /**
     * Enabling sets an 8 MiB limit (8 × 1024 × 1024 bytes), the app cache directory as path and
     * the default cache mode; disabling only turns the cache off and leaves those values as they
     * were.
     */
    private void enableAppCache(WebSettings settings, boolean enable) {
        if (settings == null)
            return;
        settings.setAppCacheEnabled(enable);
        if (enable) {
            settings.setAppCacheMaxSize(8 * 1024 * 1024);
            settings.setAppCachePath(m_context.getCacheDir().getAbsolutePath());
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
    }

    private void enableGeoLocation(WebSettings settings, boolean enable) {
        if (settings == null)
            return;
        settings.setGeolocationEnabled(enable);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void enableJavaScript(WebSettings settings, boolean enable) {
        if (settings == null)
            return;

        settings.setJavaScriptEnabled(enable);

    }

    private void saveFormData(WebSettings settings, boolean save) {
        if (settings == null)
            return;
        settings.setSaveFormData(save);
    }

    /**
     * Resolves "default" the same way as initializeWebView and saves the result to the preference;
     * any other string is applied as given.
     */
    private void setUserAgentString(WebSettings settings, String userAgentString) {
        if (settings == null)
            return;
        if (userAgentString.equalsIgnoreCase("default")) {
            userAgentString = WebSettings.getDefaultUserAgent(m_context);
            if (!TextUtils.isEmpty(userAgentString) && userAgentString.contains("Version/4.0 ")) {
                userAgentString = userAgentString.replace("Version/4.0 ", "");
            }
            if (!TextUtils.isEmpty(userAgentString) && userAgentString.contains("; wv)")) {
                userAgentString = userAgentString.replace("; wv)", ")");
            }
            AppPreferencesSecureWeb.setStringPreference(m_context, "PREF_BROWSER_USER_AGENT", userAgentString);
        }

        settings.setUserAgentString(userAgentString);
    }
}
