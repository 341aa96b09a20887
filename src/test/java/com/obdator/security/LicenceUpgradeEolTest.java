package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.server.auth.AuthClient;

import com.obdator.security.eol.UpgradeHome;
import com.obdator.security.eol.UpgradeInstructions;
import com.obdator.security.eol.UpgradeNotifyCoordinator;

import java.lang.reflect.Field;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenceUpgradeEolTest {
    private static final long DAY = AccountScreensTestState.DAY;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AccountScreensTestState.store(context, "Paid", 100);
    }

    private long notifiedPeriod() {
        return AppPreferences.getLongPreference(context, "PREF_LAST_LICENSE_EXPIRATION_NOTIFICATION_PERIOD", 31L);
    }

    @Test
    public void expiryNotificationsAt30_14_7_3_2_1DaysAndTrialFrom14() throws Exception {
        int[][] paid = {{25, 30}, {12, 14}, {6, 7}, {3, 3}, {2, 2}, {1, 1}};
        for (int[] step : paid) {
            AccountScreensTestState.store(context, "Paid", step[0]);
            LicenseManager.getLicenseType(context);
            assertEquals(step[1], notifiedPeriod());
        }
        AccountScreensTestState.store(context, "Paid", 1);
        LicenseManager.getLicenseType(context);
        assertEquals(6, shadowOf((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertTrue(shadowOf((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().anyMatch(n -> String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).contains(" 1 day")));

        AppPreferences.removePreference(context, "PREF_LAST_LICENSE_EXPIRATION_NOTIFICATION_PERIOD");
        AccountScreensTestState.store(context, "Trial", 20);
        LicenseManager.getLicenseType(context);
        assertEquals(31L, notifiedPeriod());
        AccountScreensTestState.store(context, "Trial", 12);
        LicenseManager.getLicenseType(context);
        assertEquals(14L, notifiedPeriod());
    }

    @Test
    public void upgradeReceiverSetsTheDefaults() {
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppPreferences.getBooleanPreference(context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED"));
        assertTrue(AppPreferences.getBooleanPreference(context, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED"));
        assertTrue(AppPreferences.getBooleanPreference(context, "PREF_SHIELDS_SECURE_BROWSING"));
        assertTrue(AppPreferences.getBooleanPreference(context, "PREF_LOST_DEVICE_PWD_PROTECT_IGNORED"));
    }

    @Test
    public void licenceCheckRecordsTheServersRefusal() {
        new LicenseCheckRunnable(context).run();

        assertTrue(AppPreferences.getLongPreference(context, "PREF_LICENSE_LAST_LICENSE_CHECK_FAILURE") > 0);
        assertEquals(com.obdator.engine.common.LicenseManager2.LicenseType.Paid, LicenseManager.getLicenseType(context));
    }

    @Test
    public void upsellShowsOncePerInstall() throws Exception {
        BuildOptions.getStringBuildOption(context, "upsellPackageName");
        Field field = BuildOptions.class.getDeclaredField("m_buildOptionsObj");
        field.setAccessible(true);
        JSONObject options = (JSONObject) field.get(null);
        Object before = options.opt("upsellPackageName");
        options.put("upsellPackageName", "com.example.upsell");
        try {
            AppPreferences.setBooleanPreference(context, "PREF_CONFIGURATOR_COMPLETE", true);
            NewAboutActivity activity = Robolectric.setupActivity(NewAboutActivity.class);
            UpsellPkgDialog.showIfEnabled(activity);
            Dialog upsell = ShadowDialog.getLatestDialog();
            assertTrue(upsell instanceof UpsellPkgDialog);
            upsell.findViewById(R.id.upsellBtnOk).performClick();
            assertEquals("market://details?id=com.example.upsell", shadowOf(activity).getNextStartedActivity().getDataString());

            UpsellPkgDialog.showIfEnabled(activity);
            assertSame(upsell, ShadowDialog.getLatestDialog());
        } finally {
            options.putOpt("upsellPackageName", before);
        }
    }

    @Test
    public void rootedWarningAndMoreFeatures() {
        RootedBlockActivity rooted = Robolectric.buildActivity(RootedBlockActivity.class,
                new Intent(context, RootedBlockActivity.class).putExtra("class", "NewAboutActivity")).setup().get();
        assertTrue(AppPreferences.getBooleanPreference(context, "PREF_DEVICE_ROOTED_WARNING_SHOWN"));
        assertEquals(context.getString(R.string.ok), ((android.widget.Button) rooted.findViewById(R.id.btn_root_block_close)).getText().toString());
        rooted.findViewById(R.id.btn_root_block_close).performClick();
        assertEquals(NewAboutActivity.class.getName(), shadowOf(rooted).getNextStartedActivity().getComponent().getClassName());
        assertTrue(rooted.isFinishing());

        LaunchersActivity more = Robolectric.setupActivity(LaunchersActivity.class);
        more.findViewById(R.id.installButton).performClick();
        assertEquals("market://details?id=" + LaunchersActivity.PRODUCT_PACKAGENAME_WEB, shadowOf(more).getNextStartedActivity().getDataString());
    }

    @Test
    public void eolHomeLeadsToInstructionsWithTheKeycodeToCopy() {
        AppPreferences.setBooleanPreference(context, "PREF_CONFIGURATOR_COMPLETE", true);
        Configurator.checkConfiguration(Robolectric.setupActivity(android.app.Activity.class));
        assertEquals(UpgradeHome.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        UpgradeHome home = Robolectric.setupActivity(UpgradeHome.class);
        home.findViewById(R.id.button_eol_continue).performClick();
        assertEquals(UpgradeInstructions.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        AuthClient.getInstance().setLicenseExpiryDate(new Date(System.currentTimeMillis() + 30 * DAY));
        UpgradeInstructions valid = Robolectric.setupActivity(UpgradeInstructions.class);
        assertEquals("SA11-TEST-KEYC-0DE1-2345", ((TextView) valid.findViewById(R.id.upgrade_keycode)).getText().toString());
        assertEquals(View.GONE, valid.findViewById(R.id.label_expired_keycode_msg).getVisibility());
        valid.findViewById(R.id.icon_keycode_clickable).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(AccountScreensTestState.KEYCODE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        AuthClient.getInstance().setLicenseExpiryDate(new Date(System.currentTimeMillis() - DAY));
        UpgradeInstructions expired = Robolectric.setupActivity(UpgradeInstructions.class);
        assertEquals(View.VISIBLE, expired.findViewById(R.id.label_expired_keycode_msg).getVisibility());
        assertEquals(View.GONE, expired.findViewById(R.id.icon_keycode_clickable).getVisibility());
        assertEquals(context.getString(R.string.text_copy_keycode_expired), ((TextView) expired.findViewById(R.id.label_copy_keycode)).getText().toString());
    }

    @Test
    public void eolRemindersAfter7AndThen14Days() {
        UpgradeNotifyCoordinator coordinator = new UpgradeNotifyCoordinator(context);
        coordinator.setDateForEolReminder(System.currentTimeMillis() - 3 * DAY);
        assertFalse(coordinator.needsEolReminder());
        coordinator.setDateForEolReminder(System.currentTimeMillis() - 8 * DAY);
        assertTrue(coordinator.needsEolReminder());
        assertFalse(coordinator.needsEolReminder());
        coordinator.setDateForEolReminder(System.currentTimeMillis() - 15 * DAY);
        assertTrue(coordinator.needsEolReminder());
        assertFalse(coordinator.needsEolReminder());
    }
}
