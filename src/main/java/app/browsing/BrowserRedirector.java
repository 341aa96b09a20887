/*
 * Opens a URL in a browser app chosen by package name, and exposes this as a Browser
 * implementation. startBrowserIntent first normalises the URL. On a device that matches the
 * manufacturer and model check, it starts a plain view intent. Otherwise it takes the package from
 * BrowserState.currentBrowserPackage, or the first installed one from findDefaultBrowser, maps it
 * to an activity class, loads that class through a package context and starts it explicitly. If
 * the package or class cannot be resolved, it makes one last attempt through
 * startBrowserWithClass. deleteHistory and launchBrowser pass the URL and handler on to
 * HistoryCleaner.
 */
package app.browsing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import secure.browsing.Browser;
import secure.browsing.BrowserState;
import secure.browsing.HistoryCleaner;

class BrowserRedirector implements Browser {
    private static final List<String> knownBrowsers;
    /**
     * Stored for the instance methods deleteHistory and openUrl, which pass them on to the static
     * helpers.
     */
    private final Context context;
    private final Handler handler;

    public BrowserRedirector(Context ctx, Handler handler) {
        this.context = ctx;
        this.handler = handler;
    }

    /**
     * Passes the context, handler and URL straight to HistoryCleaner.removeFromHistory and starts
     * no intent itself.
     */
    public static void launchBrowser(Context ctx, Handler handler, String url) {
        HistoryCleaner.removeFromHistory(ctx, handler, url);
    }

    /**
     * Tests five packages in a fixed priority order and returns the first one installed, or ""
     * when none is. The currentPackageName argument is not consulted. Callers check the result
     * with length() > 0, so "" means no browser was found.
     */
    private static String findDefaultBrowser(Context ctx, String currentPackageName) {
        return isPackageInstalled(ctx, "com.android.browser") ? "com.android.browser" : (isPackageInstalled(ctx, "com.google.android.browser") ? "com.google.android.browser" : (isPackageInstalled(ctx, "com.sec.android.app.sbrowser") ? "com.sec.android.app.sbrowser" : (isPackageInstalled(ctx, "com.htc.sense.browser") ? "com.htc.sense.browser" : (isPackageInstalled(ctx, "com.android.chrome") ? "com.android.chrome" : ""))));
    }

    private static boolean isKindleFire() {
        // True only when the manufacturer matches and the model is one of two values, each
        // compared ignoring case.
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon") && (Build.MODEL.equalsIgnoreCase("Kindle Fire") || Build.MODEL.equalsIgnoreCase("KFTT"));
    }

    private static boolean isPackageInstalled(Context ctx, String packageName) {
        try {
            // Flags 0 request no extra package details. An absent package throws
            // NameNotFoundException, which is turned into false.
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(packageName, 0);
            return pi != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openInBrowser(Context ctx, String url) {
        // Public entry point that only forwards to startBrowserIntent.
        startBrowserIntent(ctx, url);
    }

    private static void startBrowserIntent(Context context, String url) {
        // A null or empty URL is ignored and nothing is launched.
        if (!TextUtils.isEmpty(url)) {
            // "about:blank" is replaced by a fixed page whose query ends with the current time in
            // milliseconds, so every call produces a different URL.
            if (url.equals("about:blank")) {
                url = "http://www.blankpage.example/protect/blank.htm?a=" + System.currentTimeMillis();
            } else if (!url.startsWith("http") && !url.startsWith("file:")) {
                url = "http://" + url;
            }

            Intent intent;
            // On the matched device the system chooses the handler for a generic view intent.
            // Before that, any URL containing "file:" is replaced by a script URL that goes back
            // one history step.
            if (isKindleFire()) {
                if (url.contains("file:")) {
                    url = "javascript:if(window.history.length >= 1) { window.history.go(-1); }";
                }

                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // startActivity from a Context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                String packageName = context.getPackageName();
                // A package stored in BrowserState takes priority. Detection runs only when that
                // value is null or empty.
                String browserPackageName = BrowserState.currentBrowserPackage;
                if (TextUtils.isEmpty(browserPackageName)) {
                    browserPackageName = findDefaultBrowser(context, packageName);
                }

                // An empty name means neither BrowserState nor detection produced a package, so
                // only a debug line is logged.
                if (browserPackageName.length() > 0) {
                    // Default activity class, kept for any package that the switch below does not
                    // map.
                    String className = "com.android.browser.BrowserActivity";
                    int browserIndex = -1;
                    // The mapping runs in two stages: package name to index, then index to
                    // activity class. Example: "com.android.chrome" gives index 1, class
                    // "com.google.android.apps.chrome.Main", and alternateChrome set to true.
                    switch (browserPackageName) {
                        case "com.htc.sense.browser":
                            browserIndex = 0;
                            break;
                        case "com.android.chrome":
                            browserIndex = 1;
                            break;
                        case "com.sec.android.app.sbrowser":
                            browserIndex = 2;
                            break;
                        default:
                            break;
                    }

                    boolean alternateChrome = false;
                    switch (browserIndex) {
                        case 0:
                            className = "com.htc.sense.browser.BrowserActivity";
                            break;
                        case 1:
                            className = "com.google.android.apps.chrome.Main";
                            alternateChrome = true;
                            break;
                        case 2:
                            className = "com.sec.android.app.sbrowser.SBrowserMainActivity";
                            break;
                        default:
                            // For an unmapped package equal to this app's own package, the method
                            // returns without launching anything.
                            if (browserPackageName.equals(packageName)) {
                                return;
                            }
                    }

                    try {
                        // CONTEXT_INCLUDE_CODE gives a class loader over the browser package's own
                        // code, so the activity class can be loaded before the intent is built. A
                        // missing package throws NameNotFoundException, which goes to the outer
                        // catch.
                        Context browserCtx = context.createPackageContext(browserPackageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);

                        try {
                            Class<?> cls = browserCtx.getClassLoader().loadClass(className);
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), browserCtx, cls);
                            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // setComponent replaces the component derived from browserCtx and cls,
                            // targeting the activity by package and class name.
                            browserIntent.setComponent(new ComponentName(browserPackageName, className));
                            // The same application-id extra, holding the browser package, is added
                            // on every launch path.
                            browserIntent.putExtra("com.android.browser.application_id", browserPackageName);
                            context.startActivity(browserIntent);
                        } catch (ClassNotFoundException e) {
                            // Only the alternateChrome case tries further class names. For any
                            // other package the ClassNotFoundException is rethrown to the outer
                            // catch.
                            if (!alternateChrome) {
                                throw e;
                            }

                            try {
                                // First alternative class. The component set below is still built
                                // from className, and it replaces the component taken from
                                // chromeClass.
                                Class<?> chromeClass = browserCtx.getClassLoader().loadClass("com.google.android.apps.chrome.document.ChromeLauncherActivity");
                                Intent chromeBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), browserCtx, chromeClass);
                                chromeBrowserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                chromeBrowserIntent.setComponent(new ComponentName(browserPackageName, className));
                                chromeBrowserIntent.putExtra("com.android.browser.application_id", browserPackageName);
                                context.startActivity(chromeBrowserIntent);
                            } catch (ClassNotFoundException e1) {
                                // Second alternative class. If this one is missing too, its
                                // ClassNotFoundException reaches the outer catch.
                                Class<?> chromeClass = browserCtx.getClassLoader().loadClass("org.chromium.chrome.browser.document.ChromeLauncherActivity");
                                Intent chromeBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), browserCtx, chromeClass);
                                chromeBrowserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                chromeBrowserIntent.setComponent(new ComponentName(browserPackageName, className));
                                chromeBrowserIntent.putExtra("com.android.browser.application_id", browserPackageName);
                                context.startActivity(chromeBrowserIntent);
                            }
                        }
                    } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
                        // A missing package or class, from any step above, ends here. The error is
                        // logged and the launch is retried with setClassName, which does not load
                        // the class first.
                        Log2.error("Error redirecting browser: " + e.getMessage());
                        startBrowserWithClass(context, url, browserPackageName, className);
                    }
                } else {
                    Log2.debug("Unable to redirect browser as default Android browser not present");
                }

            }
        }
    }

    private static void startBrowserWithClass(Context context, String url, String browserPackageName, String className) {
        // Builds an explicit view intent from the package and class names alone, with the same
        // flag and extra as the main path. Nothing here catches a failure from startActivity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setClassName(browserPackageName, className);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.android.browser.application_id", browserPackageName);
        context.startActivity(intent);
    }

    @Override
    public String getPackageName() {
        // Returns the package stored in BrowserState, not the one detection would choose, so the
        // result can be null or empty.
        return BrowserState.currentBrowserPackage;
    }

    @Override
    public void deleteHistory(String url) {
        launchBrowser(this.context, this.handler, url);
    }

    @Override
    public void openUrl(String url) {
        startBrowserIntent(this.context, url);
    }

    static {
        // Five package names, built once when the class is initialised.
        knownBrowsers = Arrays.asList("com.android.chrome", "com.sec.android.app.sbrowser", "com.htc.sense.browser", "com.android.browser", "com.google.android.browser");
    }
}
