package com.obdator.engine.accessibilitylib;

import android.accessibilityservice.AccessibilityService;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.browsing.Log2;
import app.browsing.SecureBrowsing;

import com.obdator.engine.scan.ProtectionSettings;
import com.obdator.security.browser.AlertUrlListener;

import secure.browsing.BrowserState;

/**
 * The URL source of Secure Browsing: reads the address bar of the supported browsers and hands
 * each new address to the URL check.
 */
public class WrAccessibilityService extends AccessibilityService {
    /** Browser package and the view id of its address bar. */
    private static final Map<String, String> ADDRESS_BARS = new HashMap<>();

    static {
        ADDRESS_BARS.put("com.android.chrome", "url_bar");
        ADDRESS_BARS.put("com.sec.android.app.sbrowser", "location_bar_edit_text");
        ADDRESS_BARS.put("com.htc.sense.browser", "title");
        ADDRESS_BARS.put("com.android.browser", "url");
        ADDRESS_BARS.put("com.google.android.browser", "url");
    }

    private String lastUrl;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AlertUrlListener.register(this);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getPackageName() == null || !ProtectionSettings.isSecureBrowsingEnabled(this)) {
            return;
        }
        String packageName = event.getPackageName().toString();
        String barId = ADDRESS_BARS.get(packageName);
        if (barId == null) {
            return;
        }
        AccessibilityNodeInfo root = event.getSource();
        if (root == null) {
            root = getRootInActiveWindow();
        }
        if (root == null) {
            return;
        }
        String url = readAddressBar(root, packageName + ":id/" + barId);
        if (url == null || url.equals(lastUrl)) {
            return;
        }
        lastUrl = url;
        BrowserState.currentBrowserPackage = packageName;
        Log2.debug("Address bar of " + packageName + ": " + url);
        SecureBrowsing.checkUrlInBackground(this, url);
    }

    /** The address in the bar, unless the user is still typing in it or it holds no address. */
    static String readAddressBar(AccessibilityNodeInfo root, String viewId) {
        List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByViewId(viewId);
        AccessibilityNodeInfo bar = (nodes == null || nodes.isEmpty()) ? findById(root, viewId) : nodes.get(0);
        if (bar == null) {
            return null;
        }
        CharSequence text = bar.getText();
        if (bar.isFocused() || TextUtils.isEmpty(text)) {
            return null;
        }
        String url = text.toString().trim();
        if (url.contains(" ") || !url.contains(".")) {
            return null;
        }
        return url;
    }

    /** Walks the node tree for a view id (where the window's id look-up answers nothing). */
    private static AccessibilityNodeInfo findById(AccessibilityNodeInfo node, String viewId) {
        if (viewId.equals(node.getViewIdResourceName())) {
            return node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            AccessibilityNodeInfo found = (child == null) ? null : findById(child, viewId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void onInterrupt() {
    }
}
