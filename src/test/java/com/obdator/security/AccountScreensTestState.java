package com.obdator.security;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Writes the stored state of a set-up licence that the account/settings tests start behind (the test's own write). */
public final class AccountScreensTestState {
    public static final String KEYCODE = "SA11TESTKEYC0DE12345";
    public static final long DAY = 24L * 60 * 60 * 1000;

    private AccountScreensTestState() {
    }

    /** LicenseManager keeps the application of the first test that made it: each test starts with its own. */
    public static void freshLicenseManager() throws Exception {
        java.lang.reflect.Field instance = LicenseManager.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static void store(Context context, String status, int daysLeft) throws Exception {
        freshLicenseManager();
        // AsyncTask's serial executor is one for the whole JVM: a task an earlier test left waiting would hold this test's tasks
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        JSONObject info = new JSONObject().put("keycode", KEYCODE).put("userName", "user@example.com")
                .put("status", status).put("expiration", System.currentTimeMillis() + daysLeft * DAY - DAY / 2);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("PREF_LICENSE_INFO", info.toString())
                .putBoolean("eula.accepted.2", true)
                .commit();
    }

    /** The state of a set-up, paid licence and a finished configurator (the screens behind the gate). */
    public static void behindTheGate(Context context) throws Exception {
        store(context, "Paid", 365);
        AppPreferences.setBooleanPreference(context, "PREF_CONFIGURATOR_COMPLETE", true);
        AppPreferences.setBooleanPreference(context, "PREF_ALERT_ACTIVITY_DISPLAYED", true);
    }
}
