package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.obdator.engine.common.LicenseManager2.LicenseType;
import com.obdator.security.launchers.LaunchWebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuPurchaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void notUninstalling() {
        CommonBaseActivity.setUninstalling(false);
    }

    private static AlertDialog shownAlert() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog)
                return (AlertDialog) shown.get(i);
        return null;
    }

    private Intent startedWithAction(String action) {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            if (action.equals(next.getAction()))
                return next;
        return null;
    }

    @Test
    public void uninstallConfirmsThenAsksSystemAndAsksPasswordFirstWhenSet() throws Exception {
        AccountScreensTestState.behindTheGate(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setAction(MainActivity.ACTION_UNINSTALLATION_REQUEST)).setup().get();
        AlertDialog confirm = shownAlert();
        assertEquals(app.getString(R.string.main_uninstallation_confirmation),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent uninstall = startedWithAction(Intent.ACTION_UNINSTALL_PACKAGE);
        assertNotNull(uninstall);
        assertEquals(app.getPackageName(), uninstall.getData().getSchemeSpecificPart());

        // a lost-device password is set: the menu's Uninstall asks for it and uninstalls nothing yet
        AppPreferences.setBooleanPreference(app, "PREV_LOST_DEVICE_PWD_PROTECT", true);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, WrDeviceAdminReceiver.class));
        assertNull(shownAlert());
        shadowOf(main).clickMenuItem(6); // UNINSTALL
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.enter_password_to_continue), shadowOf(shownAlert()).getTitle().toString());
        assertNull(startedWithAction(Intent.ACTION_UNINSTALL_PACKAGE));

        // without the password, another install's request to remove this one is confirmed first, and turns nothing off
        AppPreferences.setBooleanPreference(app, "PREV_LOST_DEVICE_PWD_PROTECT", false);
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .setAction(MainActivity.ACTION_UNINSTALLATION_REQUEST).putExtra("existing", true)).setup();
        assertEquals(app.getString(R.string.main_uninstallation_confirmation),
                ((TextView) shownAlert().findViewById(android.R.id.message)).getText().toString());
        assertTrue(DeviceAdminHelper.isDeviceAdminEnabled(app));
        assertNull(startedWithAction(Intent.ACTION_UNINSTALL_PACKAGE));
    }

    @Test
    public void purchaseFromSubscriptionButtonIsAnsweredUnpaidAndChangesNothing() throws Exception {
        AccountScreensTestState.store(app, "Trial", 10);
        AppPreferences.setBooleanPreference(app, "PREF_CONFIGURATOR_COMPLETE", true);
        AppPreferences.setBooleanPreference(app, "PREF_ALERT_ACTIVITY_DISPLAYED", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.SubscriptionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.billing_purchase_failed_title), shadowOf(shownAlert()).getTitle().toString());
        assertEquals(LicenseType.Trial, LicenseManager.getLicenseType(app));
    }

    @Test
    public void launcherShortcutOpensTheBrowserByClassName() {
        PackageInfo product = new PackageInfo();
        product.packageName = "com.obdator.security";
        shadowOf(app.getPackageManager()).installPackage(product);

        LaunchWebActivity launcher = Robolectric.buildActivity(LaunchWebActivity.class).setup().get();
        Intent browser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(new ComponentName("com.obdator.security", "com.obdator.security.browser.ActivitySecureWebMain"),
                browser.getComponent());
        assertEquals(true, launcher.isFinishing());
    }
}
