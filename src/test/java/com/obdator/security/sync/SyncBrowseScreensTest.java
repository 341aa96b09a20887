package com.obdator.security.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdator.security.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncBrowseScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private OnlineStorageStandIn server;
    private SyncAccount account;

    @Before
    public void setUp() throws Exception {
        SyncStandInSession.behindTheGate(app);
        server = SyncStandInSession.start(app);
        account = SyncStandInSession.signIn(app);
    }

    @After
    public void tearDown() {
        SyncStandInSession.stop(server);
    }

    @Test
    public void remoteContainerListsItsFolders() throws Exception {
        String cloudbox = account.getCloudboxContainerId() + ":" + account.getCloudboxContainerRootId();
        File local = SyncStandInSession.write(new File(tmp.getRoot(), "docs/a.txt"), "alpha", System.currentTimeMillis());
        assertTrue(DeviceDataSource.uploadFileToCloud(app, local.getPath(), cloudbox, "docs/a.txt", null));

        Intent open = new Intent(app, BrowseDeviceActivity.class).putExtra("root-name", "Anywhere").putExtra("root-url", cloudbox)
                .putExtra("root-lpath", tmp.newFolder("Anywhere").getPath()).putExtra("root-rpath", cloudbox)
                .putExtra("root-iconid", String.valueOf(R.drawable.sync_cont_cloudbox)).putExtra("root-syncable", true);
        BrowseDeviceActivity activity = Robolectric.buildActivity(BrowseDeviceActivity.class, open).setup().get();

        ListView list = activity.findViewById(android.R.id.list);
        SyncStandInSession.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals("docs", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
        assertEquals("Anywhere", ((TextView) activity.findViewById(R.id.device_name)).getText().toString());
    }

    @Test
    public void picturesShowTheirThumbnails() throws Exception {
        File png = new File(tmp.getRoot(), "shot.png");
        ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        String media = account.getMyDeviceMediaFolderUrl(false);
        assertTrue(DeviceDataSource.uploadFileToCloud(app, png.getPath(), media, "shot.png", null));

        Intent open = new Intent(app, BrowsePicturesActivity.class).putExtra("album-url", media).putExtra("album-caption", "Media");
        BrowsePicturesActivity activity = Robolectric.buildActivity(BrowsePicturesActivity.class, open).setup().get();

        ListView list = activity.findViewById(R.id.ListView01);
        SyncStandInSession.waitFor(() -> activity.findViewById(R.id.ListViewEmptyProgBar).getVisibility() == View.GONE);
        ListAdapter pictures = list.getAdapter();
        assertEquals(1, pictures.getCount());
        View row = pictures.getView(0, null, list);
        assertEquals("shot.png", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // the thumbnail came from the storage: no file-type placeholder text
        assertEquals("", ((TextView) row.findViewById(R.id.thumbnail_ext)).getText().toString());
    }

    @Test
    public void remoteFileOpensInAViewer() throws Exception {
        String root = account.getMyDeviceRootFolderUrl(false);
        File local = SyncStandInSession.write(new File(tmp.getRoot(), "note.txt"), "remote words", System.currentTimeMillis());
        assertTrue(DeviceDataSource.uploadFileToCloud(app, local.getPath(), root, "note.txt", null));
        String url = DeviceDataSource.enumRemoteFolderContents(app, root, false, null, true).get("note.txt").get("url");
        BrowseDeviceActivity activity = Robolectric.buildActivity(BrowseDeviceActivity.class,
                new Intent(app, BrowseDeviceActivity.class).putExtra("root-url", root).putExtra("root-rpath", root)).setup().get();

        SingleFileTask.openRemoteFile(activity, url, "note.txt");
        AtomicReference<Intent> viewer = new AtomicReference<>();
        SyncStandInSession.waitFor(() -> {
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
                if (Intent.ACTION_VIEW.equals(started.getAction()))
                    viewer.set(started);
            return viewer.get() != null;
        });
        Intent view = viewer.get();
        assertEquals("text/plain", view.getType());
        // the viewer finds the downloaded copy through the app's file provider
        try (Cursor file = app.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertTrue(file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)).endsWith(".txt")); // the cached copy
            assertEquals("remote words".length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void folderPickerReturnsTheChosenLocalFolder() throws Exception {
        File root = tmp.newFolder("pick");
        new File(root, "Music").mkdirs();
        BrowseFoldersActivity picker = Robolectric.buildActivity(BrowseFoldersActivity.class,
                new Intent(app, BrowseFoldersActivity.class).putExtra("root-url", root.getPath())
                        .putExtra(BrowseFoldersActivity.BROWSE_FOLDER_ROOT, root.getPath())).setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        SyncStandInSession.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        SyncStandInSession.waitFor(() -> list.getAdapter().getCount() == 1 && "..".equals(((Map<?, ?>) list.getAdapter().getItem(0)).get("name")));
        View paste = findButton(picker.findViewById(R.id.browseFoldersButtonBar), app.getString(R.string.sync_menu_btn_paste));
        paste.performClick();
        assertTrue(picker.isFinishing());
        assertEquals(new File(root, "Music").getPath() + "/", shadowOf(picker).getResultIntent().getStringExtra(BrowseFoldersActivity.BROWSE_FOLDER_RESULT));
    }

    @Test
    public void deviceBrowserListsLocalFilesAndFolders() throws Exception {
        File root = tmp.newFolder("device");
        new File(root, "DCIM").mkdirs();
        SyncStandInSession.write(new File(root, "readme.txt"), "hi", System.currentTimeMillis());
        String rpath = account.getMyDeviceContainerId() + ":" + account.getMyDeviceContainerRootId();
        BrowseLocalActivity activity = Robolectric.buildActivity(BrowseLocalActivity.class, new Intent(app, BrowseLocalActivity.class)
                .putExtra("root-name", "This phone").putExtra("root-url", root.getPath()).putExtra("root-lpath", root.getPath())
                .putExtra("root-rpath", rpath)).setup().get();

        ListView list = activity.findViewById(android.R.id.list);
        SyncStandInSession.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        java.util.Set<Object> names = new java.util.HashSet<>();
        for (int i = 0; i < 2; i++)
            names.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("name"));
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("DCIM", "readme.txt")), names);

        // a tapped folder is read in the background, and the list's items change only on the UI thread
        new File(root, "DCIM/Camera").mkdirs();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            int dcim = positionOf(list, "DCIM");
            list.performItemClick(list.getAdapter().getView(dcim, null, list), dcim, 0);
            assertEquals(0, list.getAdapter().getCount());
        } finally {
            org.robolectric.shadows.ShadowPausedAsyncTask.reset();
        }
        SyncStandInSession.waitFor(() -> positionOf(list, "Camera") >= 0);
    }

    @Test
    public void folderIsCopiedUpAndDownloadedBack() throws Exception {
        String root = account.getMyDeviceRootFolderUrl(false);
        File album = tmp.newFolder("album");
        SyncStandInSession.write(new File(album, "a.txt"), "A", System.currentTimeMillis());
        SyncStandInSession.write(new File(album, "sub/b.txt"), "B", System.currentTimeMillis());
        File single = SyncStandInSession.write(new File(tmp.getRoot(), "c.txt"), "C", System.currentTimeMillis());
        SyncFileTransferQueue queue = FileTransferQueue.queue(app);
        Thread.sleep(500); // the queue thread gets its handler
        BrowseDeviceActivity activity = Robolectric.buildActivity(BrowseDeviceActivity.class,
                new Intent(app, BrowseDeviceActivity.class).putExtra("root-url", root).putExtra("root-rpath", root)).setup().get();

        // the folder picker answered: copy the folder and a file to this device's storage
        activity.onActivityResult(BrowseBaseDeviceActivity.PICK_FOLDER_FOR_COPY_REQUEST, Activity.RESULT_OK, new Intent()
                .putExtra("folder-result", root).putExtra("folder-passthru", new String[] { album.getPath(), single.getPath() }));
        SyncStandInSession.waitFor(() -> queue.sizeOfQueue() == 3 && queue.getQueuedItem() == null);
        String albumUrl = DeviceDataSource.enumRemoteFolderContents(app, root, false, null, true).get("album").get("url");

        // ... and the remote folder comes down into a chosen local folder
        File down = tmp.newFolder("down");
        activity.onActivityResult(BrowseBaseDeviceActivity.PICK_FOLDER_FOR_FOLDER_REQUEST, Activity.RESULT_OK, new Intent()
                .putExtra("folder-result", down.getPath() + "/").putExtra("folder-passthru", new String[] { albumUrl, "album" }));
        File b = new File(down, "album/sub/b.txt");
        SyncStandInSession.waitFor(() -> b.exists() && new File(down, "album/a.txt").exists());
        assertEquals("B", SyncStandInSession.read(b));
    }

    @Test
    public void fileMadeAFavoriteShowsUpInMyFavorites() throws Exception {
        String root = account.getMyDeviceRootFolderUrl(false);
        File local = SyncStandInSession.write(new File(tmp.getRoot(), "fav.txt"), "liked", System.currentTimeMillis());
        assertTrue(DeviceDataSource.uploadFileToCloud(app, local.getPath(), root, "fav.txt", null));
        BrowseDeviceActivity browse = Robolectric.buildActivity(BrowseDeviceActivity.class,
                new Intent(app, BrowseDeviceActivity.class).putExtra("root-url", root).putExtra("root-rpath", root)).setup().get();
        ListView list = browse.findViewById(android.R.id.list);
        SyncStandInSession.waitFor(() -> list.getAdapter() != null && positionOf(list, "fav.txt") >= 0);

        browse.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(BrowseBaseDeviceActivity.FILE_SYNC) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(null, positionOf(list, "fav.txt"), 0);
            }
        });
        String favorites = BrowseBaseActivity.getLocalFavoritesFolder();
        SyncStandInSession.waitFor(() -> new File(favorites, "fav.txt").exists());
        assertTrue(DeviceDataSource.getSyncFolders(app).get(0).isFavoritesFolder()); // Sync lists "My favorites"

        // ... which opens the magic browser on the favorites folder, as SyncActivity starts it
        BrowseMagicActivity magic = Robolectric.buildActivity(BrowseMagicActivity.class, new Intent(app, BrowseMagicActivity.class)
                .putExtra("root-name", app.getString(R.string.sync_title_my_favorites)).putExtra("root-iconid", String.valueOf(R.drawable.sync_folder_synced))
                .putExtra("root-url", favorites).putExtra("root-lpath", favorites)).setup().get();
        ListView favs = magic.findViewById(android.R.id.list);
        SyncStandInSession.waitFor(() -> favs.getAdapter() != null && favs.getAdapter().getCount() == 1);
        assertEquals("fav.txt", ((Map<?, ?>) favs.getAdapter().getItem(0)).get("name"));
        assertEquals("ok", ((Map<?, ?>) favs.getAdapter().getItem(0)).get("synchronize"));
    }

    @Test
    public void favoriteDownloadKeepsALocalFileOfTheSameName() throws Exception {
        String root = account.getMyDeviceRootFolderUrl(false);
        File remote = SyncStandInSession.write(new File(tmp.getRoot(), "fav.txt"), "remote", System.currentTimeMillis());
        assertTrue(DeviceDataSource.uploadFileToCloud(app, remote.getPath(), root, "fav.txt", null));
        String url = DeviceDataSource.enumRemoteFolderContents(app, root, false, null, true).get("fav.txt").get("url");
        DeviceDataSource.addToFavorites(app, url, "fav.txt", "fav(1).txt");
        File mine = SyncStandInSession.write(new File(BrowseBaseActivity.getLocalFavoritesFolder(), "fav.txt"), "mine", System.currentTimeMillis());
        SyncFileTransferQueue queue = FileTransferQueue.queue(app);
        Thread.sleep(500); // the queue thread gets its handler

        BrowseBaseDeviceActivity.addFavoritesToSynchronizeQueue(app);
        SyncStandInSession.waitFor(() -> queue.sizeOfQueue() == 1 && queue.getQueuedItem() == null);
        assertEquals("mine", SyncStandInSession.read(mine));
    }

    private static int positionOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("name")))
                return i;
        return -1;
    }

    private static View findButton(View view, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
