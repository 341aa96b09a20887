package com.obdator.security;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONObject;

/** Writes the stored state of a set-up licence that the account/settings tests start behind (the test's own write). */
final class AccountScreensTestState {
    static final String KEYCODE = "SA11TESTKEYC0DE12345";
    static final long DAY = 24L * 60 * 60 * 1000;

    private AccountScreensTestState() {
    }

    /** LicenseManager keeps the application of the first test that made it: each test starts with its own. */
    static void freshLicenseManager() throws Exception {
        java.lang.reflect.Field instance = LicenseManager.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void store(Context context, String status, int daysLeft) throws Exception {
        freshLicenseManager();
        JSONObject info = new JSONObject().put("keycode", KEYCODE).put("userName", "user@example.com")
                .put("status", status).put("expiration", System.currentTimeMillis() + daysLeft * DAY - DAY / 2);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("PREF_LICENSE_INFO", info.toString())
                .putBoolean("eula.accepted.2", true)
                .commit();
    }
}
