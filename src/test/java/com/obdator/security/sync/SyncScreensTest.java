package com.obdator.security.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obdator.security.PreferencesActivity;
import com.obdator.security.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private OnlineStorageStandIn server;

    @Before
    public void setUp() throws Exception {
        SyncStandInSession.behindTheGate(app);
        server = SyncStandInSession.start(app);
    }

    @After
    public void tearDown() {
        SyncStandInSession.stop(server);
    }

    @Test
    public void openSyncSignsInNamesTheDeviceAndConnects() throws Exception {
        SyncActivity activity = Robolectric.buildActivity(SyncActivity.class).setup().get();

        String title = app.getString(R.string.sync_name_device);
        SyncStandInSession.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("Ann phone");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TextView status = activity.findViewById(R.id.syncStatusText);
        SyncStandInSession.waitFor(() -> app.getString(R.string.sync_status_connected).equals(status.getText().toString()));
        assertEquals("Ann phone", SyncAccount.instance(app).getMyDeviceLabel());
        assertEquals("Ann phone", SyncAccount.instance(app).getContainerNameById(SyncAccount.instance(app).getMyDeviceContainerId()));
    }

    @Test
    public void pinGateLogsOutAfterFiveWrongEntries() throws Exception {
        SyncStandInSession.signIn(app);
        // a PIN is set and was last entered 16 minutes ago: outside the 15-minute window
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_SYNC_SETTINGS_PCODEH", "no-pin-has-this-hash")
                .putLong("PREF_SYNC_SETTINGS_PCODEH_LAST_VERIFIED", System.currentTimeMillis() - 16 * 60 * 1000).commit();
        SyncActivity activity = Robolectric.buildActivity(SyncActivity.class).setup().get();

        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(pin.isShowing());
        for (int attempt = 0; attempt < 5; attempt++) {
            for (int box : new int[] { R.id.pinbox1, R.id.pinbox2, R.id.pinbox3, R.id.pinbox4 }) {
                ((EditText) pin.findViewById(box)).setText("1");
            }
        }
        SyncStandInSession.waitFor(activity::isFinishing);
        assertFalse(SyncAccount.instance(app).isAuthenticated());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_SYNC_VOGUE_USER", null));
    }

    @Test
    public void moreMenuRenamesTheDeviceAndShowsStorageUsed() throws Exception {
        SyncAccount.instance(app).setMyDeviceLabel("Ann phone");
        SyncActivity activity = Robolectric.buildActivity(SyncActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.syncStatusText);
        String connected = app.getString(R.string.sync_status_connected);
        SyncStandInSession.waitFor(() -> connected.equals(status.getText().toString()));

        activity.onContextItemSelected(new RoboMenuItem(5));
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Ann tablet");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // renamed on the server, then reconnected with the new name
        SyncStandInSession.waitFor(() -> "Ann tablet".equals(SyncAccount.instance(app).getMyDeviceLabel()) && connected.equals(status.getText().toString()));
        assertEquals("Ann tablet", SyncAccount.instance(app).getContainerNameById(SyncAccount.instance(app).getMyDeviceContainerId()));

        activity.onContextItemSelected(new RoboMenuItem(7));
        String infoTitle = app.getString(R.string.sync_info_title);
        SyncStandInSession.waitFor(() -> infoTitle.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        String info = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(info, info.contains("ann@example.com") && info.contains(app.getString(R.string.sync_info_totalstorage_colon) + " 2048 MB"));
    }

    @Test
    public void moreMenuOpensTransfersAndSyncSettingsThenLogsOut() throws Exception {
        SyncAccount.instance(app).setMyDeviceLabel("Ann phone");
        SyncActivity activity = Robolectric.buildActivity(SyncActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.syncStatusText);
        SyncStandInSession.waitFor(() -> app.getString(R.string.sync_status_connected).equals(status.getText().toString()));
        shadowOf(activity).clearNextStartedActivities();

        activity.onContextItemSelected(new RoboMenuItem(1));
        assertEquals(FileTransferStatusActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onContextItemSelected(new RoboMenuItem(2));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        PreferencesActivity page = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
        assertTrue(page.getPreferenceScreen().findPreference("PREF_SYNC_SETTINGS_WIFIONLY") != null); // page 6: the sync settings

        activity.onContextItemSelected(new RoboMenuItem(3));
        SyncStandInSession.waitFor(activity::isFinishing);
        assertFalse(SyncAccount.instance(app).isAuthenticated());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_SYNC_VOGUE_USER", null));
    }
}
