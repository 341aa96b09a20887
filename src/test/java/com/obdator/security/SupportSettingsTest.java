package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SupportSettingsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AccountScreensTestState.store(context, "Paid", 100);
    }

    private static EditText dialogInput(AlertDialog dialog) {
        return findEditText(dialog.getWindow().getDecorView());
    }

    private static EditText findEditText(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void supportResetsLastScanAndSetsTheLicenceHost() {
        AppPreferences.setLongPreference(context, "last_scan", 12345L);
        SupportActivity activity = Robolectric.setupActivity(SupportActivity.class);

        activity.findViewById(R.id.supportResetLastScan).performClick();
        assertEquals(0L, AppPreferences.getLongPreference(context, "last_scan"));
        assertEquals(context.getString(R.string.support_last_scan_cleared), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.supportSetLicenseServerHost).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialogInput(dialog).setText("127.0.0.1:8099");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://127.0.0.1:8099/", LicenseManager.getLicenseServer(context));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    public void everySupportButtonCanBeReachedOnASmallScreen() {
        SupportActivity activity = Robolectric.setupActivity(SupportActivity.class);
        android.view.View last = activity.findViewById(R.id.supportToggleEnvironment);
        android.view.ViewGroup buttons = (android.view.ViewGroup) last.getParent();
        for (int i = 0; i < buttons.getChildCount(); i++)
            assertTrue(buttons.getChildAt(i).getVisibility() == android.view.View.GONE || buttons.getChildAt(i).getHeight() > 0);
        ((android.widget.ScrollView) buttons.getParent()).fullScroll(android.view.View.FOCUS_DOWN);
        shadowOf(Looper.getMainLooper()).idle();
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(last.getGlobalVisibleRect(shown));
        assertEquals(last.getHeight(), shown.height());
    }

    @Test
    public void everySettingsPageOpensAndItsSwitchesWritePreferences() {
        int[] pages = {PreferencesActivity.PAGE_ANTIVIRUS_SHIELDS, PreferencesActivity.PAGE_ANTIVIRUS_SCHEDULING,
                PreferencesActivity.PAGE_GENERAL, PreferencesActivity.PAGE_CALL_BLOCKING,
                PreferencesActivity.PAGE_SUPPORT_OPTIONS, PreferencesActivity.PAGE_SYNC_SETTINGS};
        String[] screens = {"PREF_SCREEN_ANTIVIRUS_SHIELD_SETTINGS_EXTENDED", "PREF_SCREEN_ANTIVIRUS_SCHEDULING_SETTINGS",
                "PREF_SCREEN_GENERAL", "PREF_SCREEN_CALL_BLOCKING_SETTINGS", "PREF_SCREEN_SUPPORT_OPTIONS", "PREF_SCREEN_SYNC_SETTINGS"};
        for (int i = 0; i < pages.length; i++) {
            PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class,
                    new Intent(context, PreferencesActivity.class).putExtra(PreferencesActivity.PAGE_TAG, pages[i])).setup().get();
            assertEquals(screens[i], activity.getPreferenceScreen().getKey());
            assertFalse(activity.isFinishing());
        }

        Robolectric.buildActivity(PreferencesActivity.class,
                new Intent(context, PreferencesActivity.class).putExtra(PreferencesActivity.PAGE_TAG, PreferencesActivity.PAGE_LDP)).setup();
        assertEquals(context.getString(R.string.enter_password_to_continue),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        PreferencesActivity callBlockingPage = Robolectric.buildActivity(PreferencesActivity.class,
                new Intent(context, PreferencesActivity.class).putExtra(PreferencesActivity.PAGE_TAG, PreferencesActivity.PAGE_CALL_BLOCKING)).setup().get();
        CheckBoxPreference callBlocking = (CheckBoxPreference) callBlockingPage.findPreference("PREF_CALL_BLOCKING_ENABLED");
        callBlocking.setChecked(true);
        assertTrue(AppPreferences.getBooleanPreference(context, "PREF_CALL_BLOCKING_ENABLED"));

        PreferencesActivity schedulingPage = Robolectric.buildActivity(PreferencesActivity.class,
                new Intent(context, PreferencesActivity.class).putExtra(PreferencesActivity.PAGE_TAG, PreferencesActivity.PAGE_ANTIVIRUS_SCHEDULING)).setup().get();
        ListPreference frequency = (ListPreference) schedulingPage.findPreference("PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY");
        assertEquals("24", frequency.getValue());
        frequency.getOnPreferenceChangeListener().onPreferenceChange(frequency, "168");
        frequency.setValue("168");
        assertEquals("168", AppPreferences.getStringPreference(context, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY"));
        assertEquals(context.getString(R.string.preferences_scan_frequency_description, "weekly"), frequency.getSummary().toString());
    }

    @Test
    public void theRightPasswordOnTheLdpPageKeepsTheLdpPage() throws Exception {
        LicenseManager.setPasswordHash(context, com.obdator.engine.common.LicenseManager2.hash("user@example.com", "abcdef123"));
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class,
                new Intent(context, PreferencesActivity.class).putExtra(PreferencesActivity.PAGE_TAG, PreferencesActivity.PAGE_LDP)).setup().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        dialogInput(prompt).setText("abcdef123");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog checking = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 200 && checking.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertEquals("PREF_SCREEN_LDP_SETTINGS", activity.getPreferenceScreen().getKey());
    }

    @Test
    public void supportOptionsForceALicenceCheckAndChangeTheAccountBehindThePassword() throws Exception {
        LicenseManager.setPasswordHash(context, com.obdator.engine.common.LicenseManager2.hash("user@example.com", "abcdef123"));
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class,
                new Intent(context, PreferencesActivity.class).putExtra(PreferencesActivity.PAGE_TAG, PreferencesActivity.PAGE_SUPPORT_OPTIONS)).setup().get();

        activity.findPreference("PREF_SUPPORT_FORCE_LICENSE_CHECK").getOnPreferenceClickListener().onPreferenceClick(null);
        assertEquals("ACTION_LICENSE_CHECK", shadowOf(activity).getNextStartedService().getAction());

        android.preference.Preference changeAccount = activity.findPreference("PREF_SUPPORT_CHANGE_ACCOUNT");
        changeAccount.getOnPreferenceClickListener().onPreferenceClick(changeAccount);
        assertTrue(AppPreferences.getBooleanPreference(context, "PREF_CHANGING_ACCOUNT"));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        dialogInput(prompt).setText("abcdef123");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(AccountCreationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
