package com.obdator.security.sync;

import static com.obdator.security.sync.SyncStandInSession.read;
import static com.obdator.security.sync.SyncStandInSession.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.obdator.security.R;

import java.io.File;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SyncFileTransferTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;
    private OnlineStorageStandIn server;
    private SyncAccount account;
    private String rootUrl;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = SyncStandInSession.start(context);
        account = SyncStandInSession.signIn(context);
        rootUrl = account.getMyDeviceRootFolderUrl(false);
    }

    @After
    public void tearDown() {
        SyncStandInSession.stop(server);
    }

    private HashMap<String, String> remote(String folderUrl, String name) {
        HashMap<String, HashMap<String, String>> items = DeviceDataSource.enumRemoteFolderContents(context, folderUrl, false, null, true);
        assertNotNull(name + " in " + items, items.get(name));
        return items.get(name);
    }

    @Test
    public void uploadedFolderIsBrowsedAndDownloaded() throws Exception {
        File top = write(new File(tmp.getRoot(), "a.txt"), "top", System.currentTimeMillis());
        assertTrue(DeviceDataSource.uploadFileToCloud(context, top.getPath(), rootUrl, "a.txt", null));
        File local = write(new File(tmp.getRoot(), "docs/a.txt"), "alpha", System.currentTimeMillis());
        assertTrue(DeviceDataSource.uploadFileToCloud(context, local.getPath(), rootUrl, "docs/a.txt", null));
        assertEquals(SyncUtils.computeMD5Hash(top).toLowerCase(), remote(rootUrl, "a.txt").get("hash").toLowerCase());

        HashMap<String, String> docs = remote(rootUrl, "docs");
        assertEquals("1", docs.get("isfolder"));
        HashMap<String, String> file = remote(docs.get("url"), "a.txt");
        assertEquals(SyncUtils.computeMD5Hash(local).toLowerCase(), file.get("hash").toLowerCase());

        File target = new File(tmp.getRoot(), "down/a.txt");
        assertTrue(DeviceDataSource.downloadFileFromCloud(context, file.get("url"), target.getPath(), null, null));
        assertEquals("alpha", read(target));
    }

    @Test
    public void synchronizeKeepsTheNewerSideWhenContentsDiffer() throws Exception {
        File local = write(new File(tmp.getRoot(), "s.txt"), "first", System.currentTimeMillis());
        assertTrue(DeviceDataSource.uploadFileToCloud(context, local.getPath(), rootUrl, "s.txt", null));
        String url = remote(rootUrl, "s.txt").get("url");

        // changed here later than the server copy: goes up
        write(local, "changed here", System.currentTimeMillis() + 60_000);
        assertTrue(DeviceDataSource.synchronizeFileToCloud(context, local.getPath(), url, rootUrl, "s.txt", null));
        assertEquals(SyncUtils.computeMD5Hash(local).toLowerCase(), account.createOnlineStore().findFile(url.split(":")[0], url.split(":")[1]).getHash().toLowerCase());

        // an older local copy that differs: the server copy comes down
        write(local, "stale", 1_000_000L);
        assertTrue(DeviceDataSource.synchronizeFileToCloud(context, local.getPath(), url, rootUrl, "s.txt", null));
        assertEquals("changed here", read(local));
    }

    @Test
    public void queuedUploadIsTransferred() throws Exception {
        File local = write(new File(tmp.getRoot(), "q.txt"), "queued", System.currentTimeMillis());
        SyncFileTransferQueue queue = FileTransferQueue.queue(context);
        Thread.sleep(500); // the queue thread gets its handler
        FileTransferQueue.uploadFileToServer(context, local.getPath(), "q.txt", rootUrl);
        long end = System.currentTimeMillis() + 15_000;
        while (queue.getQueuedItem() != null && System.currentTimeMillis() < end) {
            FileTransferQueue.start(context);
            Thread.sleep(200);
        }
        assertEquals(SyncUtils.computeMD5Hash(local).toLowerCase(), remote(rootUrl, "q.txt").get("hash").toLowerCase());
    }

    @Test
    public void statusScreenFollowsAQueuedDownload() throws Exception {
        File local = write(new File(tmp.getRoot(), "up/d.txt"), "to fetch", System.currentTimeMillis());
        assertTrue(DeviceDataSource.uploadFileToCloud(context, local.getPath(), rootUrl, "d.txt", null));
        String url = remote(rootUrl, "d.txt").get("url");
        FileTransferQueue.queue(context);
        Thread.sleep(500); // the queue thread gets its handler

        FileTransferStatusActivity status = Robolectric.buildActivity(FileTransferStatusActivity.class).setup().get();
        String folder = new File(tmp.getRoot(), "down").getPath();
        FileTransferQueue.downloadFileFromServer(context, url, folder, "d.txt");
        ListView rows = status.findViewById(R.id.transferListView);
        String done = context.getString(R.string.sync_download_successful);
        SyncStandInSession.waitFor(() -> rows.getAdapter().getCount() == 1 && done.equals(
                ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.transferBottomLabel)).getText().toString()));
        assertEquals("to fetch", read(new File(folder, "d.txt")));
    }

    @Test
    public void wifiOnlyQueueWaitsOffWifiAndSaysSo() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREF_SYNC_SETTINGS_WIFIONLY", true).commit();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        File local = write(new File(tmp.getRoot(), "w.txt"), "later", System.currentTimeMillis());
        SyncFileTransferQueue queue = FileTransferQueue.queue(context);
        Thread.sleep(500); // the queue thread gets its handler
        FileTransferQueue.uploadFileToServer(context, local.getPath(), "w.txt", rootUrl);

        String suspended = context.getString(R.string.sync_transfer_suspended_notification);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        SyncStandInSession.waitFor(() -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> suspended.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));
        assertNotNull(queue.getQueuedItem());
        assertEquals(null, DeviceDataSource.enumRemoteFolderContents(context, rootUrl, false, null, true).get("w.txt"));
    }

    @Test
    public void synchronizedFolderIsMarkedUntilUnsynchronized() throws Exception {
        File local = write(new File(tmp.getRoot(), "photos/p.txt"), "p", System.currentTimeMillis());
        assertTrue(DeviceDataSource.uploadFileToCloud(context, local.getPath(), rootUrl, "photos/p.txt", null));
        String photos = remote(rootUrl, "photos").get("url");

        DeviceDataSource.addSynchronizedFolder(context, local.getParent(), photos);
        assertEquals(local.getParent(), DeviceDataSource.getSyncFolders(context).get(0).getLocalPath());
        assertEquals("folder", remote(rootUrl, "photos").get("synchronize"));

        DeviceDataSource.removeSynchronizedFolder(context, photos);
        assertTrue(DeviceDataSource.getSyncFolders(context).isEmpty());
        assertEquals(null, remote(rootUrl, "photos").get("synchronize"));
    }

    private static MenuItem rowAction(int id, int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    private static String rowName(ListView rows, int position) {
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.transferTopLabel)).getText().toString();
    }

    @Test
    public void statusScreenMovesUpAndDeletesWaitingItems() throws Exception {
        // off Wi-Fi with Wi-Fi only: the items wait in the queue
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREF_SYNC_SETTINGS_WIFIONLY", true).commit();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        FileTransferQueue.queue(context);
        Thread.sleep(500); // the queue thread gets its handler
        for (String name : new String[] { "a.txt", "b.txt" })
            FileTransferQueue.uploadFileToServer(context, write(new File(tmp.getRoot(), name), name, 0).getPath(), name, rootUrl);
        FileTransferStatusActivity status = Robolectric.buildActivity(FileTransferStatusActivity.class).setup().get();
        ListView rows = status.findViewById(R.id.transferListView);
        assertEquals(2, rows.getAdapter().getCount());

        status.onContextItemSelected(rowAction(Menu.FIRST + 3, 1)); // move up
        assertEquals("b.txt", rowName(rows, 0));
        status.onContextItemSelected(rowAction(Menu.FIRST + 1, 0)); // delete
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("a.txt", rowName(rows, 0));
    }

    @Test
    public void statusScreenCancelsARunningUploadAndRetriesIt() throws Exception {
        File local = write(new File(tmp.getRoot(), "r.txt"), "retried", System.currentTimeMillis());
        FileTransferQueue.queue(context);
        Thread.sleep(500); // the queue thread gets its handler
        FileTransferStatusActivity status = Robolectric.buildActivity(FileTransferStatusActivity.class).setup().get();
        ListView rows = status.findViewById(R.id.transferListView);
        // the user taps Cancel on the row while the upload reports its first progress
        java.util.concurrent.atomic.AtomicBoolean tapped = new java.util.concurrent.atomic.AtomicBoolean();
        FileTransferQueue.setProgressDelegate(context, () -> {
            if (((TransferQueueItem) rows.getAdapter().getItem(0)).canCancel() && tapped.compareAndSet(false, true))
                status.onContextItemSelected(rowAction(Menu.FIRST, 0));
        });
        FileTransferQueue.uploadFileToServer(context, local.getPath(), "r.txt", rootUrl);
        String canceled = context.getString(R.string.sync_upload_canceled);
        SyncStandInSession.waitFor(() -> canceled.equals(rowLabel(rows)));

        status.onContextItemSelected(rowAction(Menu.FIRST + 4, 0)); // retry
        String done = context.getString(R.string.sync_upload_successful);
        SyncStandInSession.waitFor(() -> done.equals(rowLabel(rows)));
        assertEquals(SyncUtils.computeMD5Hash(local).toLowerCase(), remote(rootUrl, "r.txt").get("hash").toLowerCase());
    }

    private static String rowLabel(ListView rows) {
        return rows.getAdapter().getCount() == 1
                ? ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.transferBottomLabel)).getText().toString() : "";
    }
}
