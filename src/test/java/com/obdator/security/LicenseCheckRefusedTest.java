package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import com.obdator.engine.common.LmExceptions.WRLicenseManagerException;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerException.FailureType;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckRefusedTest {
    // LicenseManager keeps the application of the first test that made it: each test starts with its own
    @Before
    public void freshLicenseManager() throws Exception {
        java.lang.reflect.Field instance = LicenseManager.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }


    @Test
    public void refusedKeycodeGivesFailureTypeAndKeepsState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String state = new JSONObject().put("keycode", "SA11TESTKEYC0DE12345").put("status", "Paid")
                .put("expiration", new Date().getTime() + 100L * 24 * 60 * 60 * 1000).toString();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREF_LICENSE_INFO", state).commit();

        try {
            LicenseManager.licenseCheck(context, "SA22-OTHE-RKEY-CODE-6789");
            fail("the licence server stand-in accepted a keycode");
        } catch (WRLicenseManagerException e) {
            // ConfiguratorWelcomeScreen maps this to the invalid-keycode error
            assertEquals(FailureType.InvalidKeycode, e.getFailureType());
        }
        assertEquals(state, PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_LICENSE_INFO", ""));
        assertEquals("SA11TESTKEYC0DE12345", LicenseManager.getKeycode(context));
    }
}
