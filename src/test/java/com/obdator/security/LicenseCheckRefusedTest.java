package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import com.obdator.engine.common.LmExceptions.WRLicenseManagerException;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerException.FailureType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckRefusedTest {
    @Test
    public void refusedKeycodeGivesFailureTypeAndKeepsState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AccountScreensTestState.freshLicenseManager();
        // a keycode without an account (with one, a new keycode is first checked against the account)
        String state = new JSONObject().put("keycode", AccountScreensTestState.KEYCODE).put("status", "Paid")
                .put("expiration", System.currentTimeMillis() + 100 * AccountScreensTestState.DAY).toString();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREF_LICENSE_INFO", state).commit();

        try {
            LicenseManager.licenseCheck(context, "SA22-OTHE-RKEY-CODE-6789");
            fail("the licence server stand-in accepted a keycode");
        } catch (WRLicenseManagerException e) {
            // ConfiguratorWelcomeScreen maps this to the invalid-keycode error
            assertEquals(FailureType.InvalidKeycode, e.getFailureType());
        }
        assertEquals(state, PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_LICENSE_INFO", ""));
        assertEquals(AccountScreensTestState.KEYCODE, LicenseManager.getKeycode(context));
    }
}
