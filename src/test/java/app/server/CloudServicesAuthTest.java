package app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.server.auth.AuthClient;

import com.obdator.security.AccountScreensTestState;
import com.obdator.security.AppPreferences;

import com.obdator.engine.httplib.HttpClientConfig;

import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudServicesAuthTest {
    private CloudStandInServer server;
    private AuthClient auth;

    @Before
    public void setUp() throws Exception {
        server = new CloudStandInServer();
        auth = AuthClient.getInstance();
        auth.setAuthUrl(server.getAuthUrl());
        auth.setKeyCode("SA11-TEST-KEYC-ODE1-2345");
        auth.setMachineId1("mid-1");
        auth.setMachineId2("mid-2");
        auth.setMachineId3("mid-3");
        auth.setOs("android");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void authSessionGetsTokenAndLicenceExpiry() {
        long before = System.currentTimeMillis() - 1000;
        auth.refreshSession();

        assertNotNull(auth.getSessionToken());
        assertTrue(auth.getLicenseExpiryDate().getTime() >= before - 1000);
        assertTrue(auth.getLicenseExpiryDate().getTime() <= System.currentTimeMillis());
    }

    @Test
    public void submitAdRequestPutsThePushTokenBody() throws Exception {
        auth.refreshSession();
        URL unused = new URL(server.getBaseUrl() + "/unused");
        CloudServices.init(CloudServices.createServiceLocations(unused, unused, unused, unused, new URL(server.getDeviceUrl())), new HttpClientConfig());

        CloudServices.getInstance().submitAdRequest(auth, "H4sIAAAAAAAAA0");

        List<String> bodies = server.getPushTokenBodies();
        assertEquals(1, bodies.size());
        assertTrue(bodies.get(0), bodies.get(0).contains("\"requestData\":\"H4sIAAAAAAAAA0\""));
        assertTrue(bodies.get(0).contains("\"machineId\":\"mid-1\""));
    }

    @Test
    public void startSendsTheStoredPushTokenForTheKeycode() throws Exception {
        URL device = new URL(server.getDeviceUrl());
        CloudServices.init(CloudServices.createServiceLocations(device, device, device, device, device), new HttpClientConfig());
        Application app = RuntimeEnvironment.getApplication();
        AccountScreensTestState.store(app, "Paid", 365);
        AppPreferences.setStringPreference(app, "PREF_GCM_REGISTRATION_ID", "gcm-token-1");

        app.onCreate();
        for (long end = System.currentTimeMillis() + 20000; server.getPushTokenBodies().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertTrue(server.getPushTokenBodies().toString(), server.getPushTokenBodies().get(0).contains("gcm-token-1"));
        assertEquals(AccountScreensTestState.KEYCODE, auth.getKeyCode());
    }
}
