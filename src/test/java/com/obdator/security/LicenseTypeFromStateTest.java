package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.obdator.engine.common.LicenseManager2.LicenseType;
import com.obdator.engine.scan.ProtectionSettings;

import java.lang.reflect.Field;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseTypeFromStateTest {
    // LicenseManager keeps the application of the first test that made it: each test starts with its own
    @Before
    public void freshLicenseManager() throws Exception {
        java.lang.reflect.Field instance = LicenseManager.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static final long DAY = 24L * 60 * 60 * 1000;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private void storeLicense(String status, long expiration) throws Exception {
        String info = new JSONObject().put("keycode", "SA11TESTKEYC0DE12345").put("status", status).put("expiration", expiration).toString();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREF_LICENSE_INFO", info).commit();
    }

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
        long later = new Date().getTime() + 100 * DAY;
        storeLicense("Trial", later);
        assertEquals(LicenseType.Trial, LicenseManager.getLicenseType(context));
        storeLicense("Paid", later);
        assertEquals(LicenseType.Paid, LicenseManager.getLicenseType(context));
        storeLicense("Complete", later);
        assertEquals(LicenseType.Complete, LicenseManager.getLicenseType(context));
        storeLicense("Free", 0);
        assertEquals(LicenseType.Free, LicenseManager.getLicenseType(context));
    }

    @Test
    public void pastExpirationIsExpired() throws Exception {
        Object before = setShutdownOnExpiration(context, false);
        try {
            storeLicense("Paid", new Date().getTime() - DAY);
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
            storeLicense("Paid", new Date().getTime() - DAY);

            assertEquals(LicenseType.ExpiredShutdown, LicenseManager.getLicenseType(context));
            assertTrue(AppPreferences.getBooleanPreference(context, "PREF_LICENSE_EXPIRED_SHUTDOWN"));
            assertFalse(ProtectionSettings.isSecureBrowsingEnabled(context));
            assertEquals("0", AppPreferences.getStringPreference(context, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY"));

            storeLicense("Paid", new Date().getTime() + 100 * DAY);
            assertEquals(LicenseType.Paid, LicenseManager.getLicenseType(context));
            assertFalse(AppPreferences.getBooleanPreference(context, "PREF_LICENSE_EXPIRED_SHUTDOWN"));
            assertTrue(ProtectionSettings.isSecureBrowsingEnabled(context));
            assertEquals("12", AppPreferences.getStringPreference(context, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY"));

            // a disabled licence is treated as expired-shutdown
            storeLicense("Disabled", 0);
            assertEquals(LicenseType.ExpiredShutdown, LicenseManager.getLicenseType(context));
        } finally {
            setShutdownOnExpiration(context, before);
        }
    }
}
