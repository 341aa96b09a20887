package com.obdator.security.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.apache.http.client.methods.HttpDelete;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncAccountSignInTest {
    private Context context;
    private OnlineStorageStandIn server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = SyncStandInSession.start(context);
    }

    @After
    public void tearDown() {
        SyncStandInSession.stop(server);
    }

    @Test
    public void signInRegistersTheDeviceAndSetsUpItsContainer() {
        SyncAccount account = SyncStandInSession.signIn(context);

        assertTrue(account.isAuthenticated());
        List<StorageContainer> containers = account.getStorageContainersList();
        assertEquals(2, containers.size());
        assertEquals(StorageContainer.ContainerType.CLOUDBOX, containers.get(0).getType());
        assertEquals(StorageContainer.ContainerType.MYMOBILE, containers.get(1).getType());
        assertEquals(account.getMyDeviceLabel(), containers.get(1).getName());
        // the media folder for pictures is made under this device's container
        assertTrue(account.getMyDeviceMediaFolderUrl(false).startsWith(account.getMyDeviceContainerId() + ":"));
    }

    @Test
    public void refusedSignInHandsOnTheServiceCode() {
        assertEquals("E339", SyncAccount.instance(context).doAuthenticate("", "ann@example.com", "hash", "enc"));
        assertFalse(SyncAccount.instance(context).isAuthenticated());
    }

    @Test
    public void refusedDeviceSecretIsRenewedAndTheRequestRetried() throws Exception {
        SyncAccount account = SyncStandInSession.signIn(context);
        String before = account.getWebRequestAuthHeader();
        // the service drops this device's link
        HttpDelete unlink = new HttpDelete("https://" + server.serviceUri() + "/LinkedDevices(guid'" + account.getDeviceId() + "')");
        SyncComm.setRequiredHeaders(unlink, account);
        assertEquals(204, SyncComm.executeHttpRequest(unlink).getStatusLine().getStatusCode());

        // 401 -> sign in again -> the same call goes through with the new secret
        assertEquals(2, account.createOnlineStore().getResultsFromJObject(account.createOnlineStore().getStorageContainers()).length());
        assertNotEquals(before, account.getWebRequestAuthHeader());
    }
}
