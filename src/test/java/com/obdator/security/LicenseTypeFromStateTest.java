package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obdator.engine.common.LicenseManager2.LicenseType;
import com.obdator.engine.scan.ProtectionSettings;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseTypeFromStateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    // Sets the build option for this test (the loaded options are kept by BuildOptions); gives the one it replaced
    private static Object setShutdownOnExpiration(Context context, Object on) throws Exception {
        BuildOptions.getBooleanBuildOption(context, "shutdownOnExpiration");
        Field field = BuildOptions.class.getDeclaredField("m_buildOptionsObj");
        field.setAccessible(true);
        JSONObject options = (JSONObject) field.get(null);
        Object before = options.opt("shutdownOnExpiration");
        options.putOpt("shutdownOnExpiration", on);
        if (on == null)
            options.remove("shutdownOnExpiration");
        return before;
    }

    @Test
    public void typeFromStoredState() throws Exception {
        AccountScreensTestState.store(context, "Trial", 100);
        assertEquals(LicenseType.Trial, LicenseManager.getLicenseType(context));
        AccountScreensTestState.store(context, "Paid", 100);
        assertEquals(LicenseType.Paid, LicenseManager.getLicenseType(context));
        AccountScreensTestState.store(context, "Complete", 100);
        assertEquals(LicenseType.Complete, LicenseManager.getLicenseType(context));
        AccountScreensTestState.store(context, "Free", 0);
        assertEquals(LicenseType.Free, LicenseManager.getLicenseType(context));
    }

    @Test
    public void pastExpirationIsExpired() throws Exception {
        Object before = setShutdownOnExpiration(context, false);
        try {
            AccountScreensTestState.store(context, "Paid", -1);
            assertEquals(LicenseType.Expired, LicenseManager.getLicenseType(context));
            assertFalse(AppPreferences.getBooleanPreference(context, "PREF_LICENSE_EXPIRED_SHUTDOWN"));
        } finally {
            setShutdownOnExpiration(context, before);
        }
    }

    @Test
    public void shutdownOnExpirationPushesAndPopsProtections() throws Exception {
        Object before = setShutdownOnExpiration(context, true);
        try {
            ProtectionSettings.setSecureBrowsing(context, true);
            AppPreferences.setStringPreference(context, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY", "12");
            AccountScreensTestState.store(context, "Paid", -1);

            assertEquals(LicenseType.ExpiredShutdown, LicenseManager.getLicenseType(context));
            assertTrue(AppPreferences.getBooleanPreference(context, "PREF_LICENSE_EXPIRED_SHUTDOWN"));
            assertFalse(ProtectionSettings.isSecureBrowsingEnabled(context));
            assertEquals("0", AppPreferences.getStringPreference(context, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY"));

            AccountScreensTestState.store(context, "Paid", 100);
            assertEquals(LicenseType.Paid, LicenseManager.getLicenseType(context));
            assertFalse(AppPreferences.getBooleanPreference(context, "PREF_LICENSE_EXPIRED_SHUTDOWN"));
            assertTrue(ProtectionSettings.isSecureBrowsingEnabled(context));
            assertEquals("12", AppPreferences.getStringPreference(context, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY"));

            // a disabled licence is treated as expired-shutdown
            AccountScreensTestState.store(context, "Disabled", 0);
            assertEquals(LicenseType.ExpiredShutdown, LicenseManager.getLicenseType(context));
        } finally {
            setShutdownOnExpiration(context, before);
        }
    }
}
