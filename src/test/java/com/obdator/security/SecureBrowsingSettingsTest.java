package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.obdator.security.browser.ActivitySecureWebMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Secure Browsing settings screen (trial build: launches SecureWeb) and the accessibility set-up screen. */
@RunWith(RobolectricTestRunner.class)
public class SecureBrowsingSettingsTest {
    @Test
    public void settingsScreenLaunchesSecureWebAndSetupOpensAccessibilitySettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccountScreensTestState.store(app, "Paid", 100);

        NewSecureBrowsingActivity settings = Robolectric.buildActivity(NewSecureBrowsingActivity.class).setup().get();
        Button launch = (Button) settings.findViewById(R.id.install_launch_swbr);
        assertEquals(View.VISIBLE, launch.getVisibility());
        assertEquals(app.getString(R.string.launch_secureweb_browser), launch.getText().toString());
        launch.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivitySecureWebMain.class.getName(), started.getComponent().getClassName());

        ConfiguratorAccessibilityScreen setup = Robolectric.buildActivity(ConfiguratorAccessibilityScreen.class).setup().get();
        setup.findViewById(R.id.next_button).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(setup).getNextStartedActivity().getAction());
    }
}
