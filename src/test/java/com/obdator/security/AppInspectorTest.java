package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdator.security.whois.WhoisStandIn;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppInspectorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void install(String packageName, String sourceDir, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = sourceDir;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** the test's own write of a set-up licence (and the upgrade notice already seen) */
    private void behindTheGate(String status) throws Exception {
        AccountScreensTestState.store(context, status, 100);
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREF_ALERT_ACTIVITY_DISPLAYED", true).commit();
    }

    private static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    static String dump(Activity a) {
        StringBuilder sb = new StringBuilder(a.getClass().getSimpleName());
        walk(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    static void walk(View v, StringBuilder sb) {
        if (v instanceof TextView && v.isShown()) sb.append(" | ").append(((TextView) v).getText());
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) walk(((android.view.ViewGroup) v).getChildAt(i), sb);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // rows measured with real text widths
    public void reviewAppsSortsTheInstalledAppsByWhatTheirPermissionsAllow() throws Exception {
        behindTheGate("Paid");
        install("com.example.texter", "/data/app/texter.apk", Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS);
        install("com.example.maps", "/data/app/maps.apk", Manifest.permission.ACCESS_FINE_LOCATION);
        install("com.example.caller", "/data/app/caller.apk", Manifest.permission.READ_PHONE_STATE);
        install("com.example.plain", "/data/app/plain.apk");
        install("com.example.systemsms", "/system/app/sms.apk", Manifest.permission.READ_SMS);

        NewAppInspectorActivity inspector = start(NewAppInspectorActivity.class);
        inspector.findViewById(R.id.ainReviewAppsBox).findViewById(R.id.abContainer).performClick();
        Intent next = null;
        for (int i = 0; i < 10 && next == null; i++) {
            settle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(NewAppInspectorReviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, AppPreferences.paGetCountAppsCanAccessMessages(context));
        assertEquals(1, AppPreferences.paGetCountAppsCanCostYouMoney(context));
        assertEquals(1, AppPreferences.paGetCountAppsCanReadIdentityInfo(context));
        assertEquals(1, AppPreferences.paGetCountAppsCanTrackYourLocation(context));
        assertEquals("com.example.texter", AppPreferences.paGetAppsCanAccessMessages(context)[0]);

        NewAppInspectorReviewActivity review = start(NewAppInspectorReviewActivity.class);
        assertEquals("1", text(review, R.id.canAccessMessagesCount));
        review.findViewById(R.id.canAccessMessagesDetailsArrow).performClick();
        Intent list = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PrivacyAuditSubitemsActivity messages = Robolectric.buildActivity(PrivacyAuditSubitemsActivity.class, list).setup().get();
        ListView apps = (ListView) messages.findViewById(R.id.ListView01);
        assertEquals(1, apps.getAdapter().getCount());
        View row = apps.getAdapter().getView(0, null, apps); // the list is as tall as its row at the list's own width
        row.measure(View.MeasureSpec.makeMeasureSpec(apps.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
        assertEquals(row.getMeasuredHeight(), apps.getLayoutParams().height);
        apps.performItemClick(null, 0, 0);
        Intent details = shadowOf(messages).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.texter", details.getDataString());
    }

    @Test
    public void batteryMonitorShowsTheBatteryBroadcast() throws Exception {
        behindTheGate("Paid");
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 310).putExtra(BatteryManager.EXTRA_VOLTAGE, 3800));
        PrivacyAuditBatteryActivity battery = start(PrivacyAuditBatteryActivity.class);
        settle();
        assertEquals("42%", text(battery, R.id.batteryMonitorCharge));
        assertEquals(context.getString(R.string.battery_health_good), text(battery, R.id.batteryMonitorHealth));
        assertEquals("88F (31.0C)", text(battery, R.id.batteryMonitorTemperature));
        assertEquals("3800mV", text(battery, R.id.batteryMonitorVoltage));
    }

    @Test
    public void networkMonitorListsThisProcessConnectionsAndLooksUpARemoteAddress() throws Exception {
        behindTheGate("Paid");
        WhoisStandIn whois = new WhoisStandIn();
        try (ServerSocket listening = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), listening.getLocalPort());
             java.nio.channels.ServerSocketChannel ip4 = java.nio.channels.ServerSocketChannel.open(java.net.StandardProtocolFamily.INET).bind(new java.net.InetSocketAddress("127.0.0.1", 0))) {
            AppPreferences.setStringPreference(context, "PREF_WHOIS_URL", whois.getQueryUrl());
            ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), (int) ProcessHandle.current().pid(), new String[]{context.getPackageName()});
            shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(java.util.Collections.singletonList(self));

            PrivacyAuditNetworkActivity network = start(PrivacyAuditNetworkActivity.class);
            settle();
            String port = ":" + listening.getLocalPort();
            assertTrue(dump(network), dump(network).contains(port));
            String ip4Address = "127.0.0.1:" + ((java.net.InetSocketAddress) ip4.getLocalAddress()).getPort();     // an IPv4 table row
            assertTrue(dump(network), dump(network).contains(ip4Address));

            PrivacyAuditNetworkHelper.NetInfoEntry remote = new PrivacyAuditNetworkHelper.NetInfoEntry();
            remote.remoteip = "203.0.113.5";
            View row = new View(network);
            row.setTag(remote);
            network.onItemClickHandler(row);
            String shown = "";
            for (int i = 0; i < 10 && !shown.contains("203.0.113.5"); i++) {
                settle();
                shown = String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
            }
            assertTrue(shown, shown.contains("203.0.113.5") && shown.contains("Documentation network"));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().contains("-33.868800,+151.209300"));

            // an answer that comes after the screen was closed shows nothing
            network.onItemClickHandler(row);
            android.app.Dialog querying = ShadowDialog.getLatestDialog();
            network.finish();
            settle();
            assertTrue(querying == ShadowDialog.getLatestDialog());
        } finally {
            whois.stop();
        }
    }

    @Test
    public void idAndPrivacyHubGatesTheAppInspectorOnTheLicence() throws Exception {
        behindTheGate("Paid");
        NewIdAndPrivacyActivity hub = start(NewIdAndPrivacyActivity.class);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.inpAppInspectorBox).getVisibility());
        hub.findViewById(R.id.inpAppInspectorBox).findViewById(R.id.abContainer).performClick();
        assertEquals(NewAppInspectorActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        hub.findViewById(R.id.inpLdpBox).findViewById(R.id.abContainer).performClick();
        assertEquals(NewLdpActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        behindTheGate("Free");
        hub = start(NewIdAndPrivacyActivity.class);
        assertEquals(View.GONE, hub.findViewById(R.id.inpAppInspectorBox).getVisibility());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
