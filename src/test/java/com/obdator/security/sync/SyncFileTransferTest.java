package com.obdator.security.sync;

import static com.obdator.security.sync.SyncStandInSession.read;
import static com.obdator.security.sync.SyncStandInSession.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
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
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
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
        File local = write(new File(tmp.getRoot(), "docs/a.txt"), "alpha", System.currentTimeMillis());
        assertTrue(DeviceDataSource.uploadFileToCloud(context, local.getPath(), rootUrl, "docs/a.txt", null));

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

        long t0 = System.currentTimeMillis();
        FileTransferStatusActivity status = Robolectric.buildActivity(FileTransferStatusActivity.class).setup().get();
        String folder = new File(tmp.getRoot(), "down").getPath();
        FileTransferQueue.downloadFileFromServer(context, url, folder, "d.txt");
        ListView rows = status.findViewById(R.id.transferListView);
        new Thread(() -> { try { for (int k = 0; k < 4; k++) { Thread.sleep(2000); for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { if (e.getKey().getName().contains("TransferQueue")) { System.out.println("T" + k + " " + e.getKey().getName()); for (int q = 0; q < Math.min(14, e.getValue().length); q++) System.out.println("   " + e.getValue()[q]); } } } } catch (Exception x) {} }).start();
        String done = context.getString(R.string.sync_download_successful);
        SyncStandInSession.waitFor(() -> rows.getAdapter().getCount() == 1 && done.equals(
                ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.transferBottomLabel)).getText().toString()));
        System.out.println("SDONE " + (System.currentTimeMillis() - t0));
        assertEquals("to fetch", read(new File(folder, "d.txt")));
    }
}
