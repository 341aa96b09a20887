package com.obdator.security.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdator.security.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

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
}
