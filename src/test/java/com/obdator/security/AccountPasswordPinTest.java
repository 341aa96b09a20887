package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.EditText;

import app.device.HashUtil;

import com.obdator.engine.common.LicenseManager2;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountPasswordPinTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AccountScreensTestState.store(context, "Paid", 100);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void typePin(Dialog dialog, String pin) {
        int[] boxes = {R.id.pinbox1, R.id.pinbox2, R.id.pinbox3, R.id.pinbox4};
        for (int i = 0; i < pin.length(); i++) {
            ((EditText) dialog.findViewById(boxes[i])).setText(pin.substring(i, i + 1));
        }
    }

    private static String lastCustomToast() {
        return ((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    private static void openPinDialog(PreferencesActivity activity) {
        activity.getPreferenceScreen().onItemClick(null, null, activity.findPreference("PREF_SYNC_SETTINGS_PCODE").getOrder(), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void changePasswordRuleRefusesWeakOnesAndAGoodOneGetsTheLicenceAnswer() throws Exception {
        NewAboutActivity activity = Robolectric.setupActivity(NewAboutActivity.class);
        AccountChangePasswordDlg.showPasswordDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.currentPassword)).setText("oldpass123");

        for (String weak : new String[]{"abcde123", "abcdefg12", "abcdefghijklmnopqrstuvwxyz12345"}) {
            ((EditText) dialog.findViewById(R.id.newPassword)).setText(weak);
            dialog.findViewById(R.id.okPassword).performClick();
            assertEquals(context.getString(R.string.error_password_strength_msg), ShadowToast.getTextOfLatestToast());
        }

        ((EditText) dialog.findViewById(R.id.newPassword)).setText("abcdef123");
        ((EditText) dialog.findViewById(R.id.confirmNewPassword)).setText("abcdef123");
        dialog.findViewById(R.id.okPassword).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle() != null
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString().equals(context.getString(R.string.error)));
    }

    @Test
    public void passwordGateFallsBackToTheStoredSaltedHashWhenTheOnlineCheckIsRefused() throws Exception {
        LicenseManager.setPasswordHash(context, LicenseManager2.hash("user@example.com", "abcdef123"));
        final List<Boolean> results = new ArrayList<Boolean>();
        CheckPasswordAsyncTask.CheckPasswordResultDelegate delegate = results::add;

        assertEquals("user@example.com", LicenseManager.getAccountUserName(context));
        new CheckPasswordAsyncTask(context, Boolean.FALSE, delegate).execute("abcdef123");
        waitFor(() -> results.size() == 1);
        new CheckPasswordAsyncTask(context, Boolean.FALSE, delegate).execute("wrong999xyz");
        waitFor(() -> results.size() == 2);

        assertEquals(Boolean.TRUE, results.get(0));
        assertEquals(Boolean.FALSE, results.get(1));
    }

    @Test
    public void syncPinIsStoredAsADigestAndChecked() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class,
                new Intent(context, PreferencesActivity.class).putExtra(PreferencesActivity.PAGE_TAG, PreferencesActivity.PAGE_SYNC_SETTINGS)).setup().get();
        CheckBoxPreference usePin = (CheckBoxPreference) activity.findPreference("PREF_SYNC_SETTINGS_USEPIN");
        usePin.getOnPreferenceChangeListener().onPreferenceChange(usePin, true);
        shadowOf(Looper.getMainLooper()).idle();
        openPinDialog(activity);
        Dialog create = ShadowDialog.getLatestDialog();
        assertNotNull(create.findViewById(R.id.pinbox1));

        typePin(create, "1234");
        typePin(create, "1234");
        assertEquals(HashUtil.sha256("1234"), AppPreferences.getStringPreference(context, "PREF_SYNC_SETTINGS_PCODEH"));
        assertEquals(context.getString(R.string.sync_pin_code_created), lastCustomToast());

        openPinDialog(activity);
        Dialog verify = ShadowDialog.getLatestDialog();
        typePin(verify, "9999");
        assertEquals(context.getString(R.string.sync_pin_code_incorrect), lastCustomToast());
        openPinDialog(activity);
        typePin(ShadowDialog.getLatestDialog(), "1234");
        assertEquals(context.getString(R.string.sync_pin_code_correct), lastCustomToast());
    }
}
