package com.obdator.engine.accessibilitylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.obdator.engine.scan.ProtectionSettings;
import com.obdator.security.browser.ActivitySWBAlert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import secure.browsing.BrowserState;

/** The URL source: Chrome's address bar, read through the accessibility service, starts the URL check. */
@RunWith(RobolectricTestRunner.class)
public class AddressBarSourceTest {
    @Test
    public void addressBarOfChromeIsChecked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProtectionSettings.setSecureBrowsing(app, true);
        WrAccessibilityService service = Robolectric.setupService(WrAccessibilityService.class);
        service.onServiceConnected();

        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo bar = AccessibilityNodeInfo.obtain();
        bar.setViewIdResourceName("com.android.chrome:id/url_bar");
        bar.setText("bad.malware.test/landing");
        shadowOf(root).addChild(bar);
        bar.setSealed(true);
        root.setSealed(true);
        shadowOf(service).setRootInActiveWindow(root);

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName("com.android.chrome");
        event.setSealed(true);
        service.onAccessibilityEvent(event);

        Intent alert = null;
        for (int i = 0; i < 100 && alert == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            alert = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(alert);
        assertEquals(ActivitySWBAlert.class.getName(), alert.getComponent().getClassName());
        assertEquals("bad.malware.test/landing", alert.getStringExtra("url"));
        assertEquals("com.android.chrome", BrowserState.currentBrowserPackage);
    }
}
