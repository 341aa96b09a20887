package com.obdator.engine.httplib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdator.engine.httplib.m.PinRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.push.api.PushTokenApi;
import com.obdator.generated.ar20.models.PushToken;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServiceClientCallTest {
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String base() {
        return server.url("/v1").toString();
    }

    @Test
    public void userAgentGoesOnEveryCall() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        ServiceClient client = new ServiceClient(base(), new HttpClientConfig("SecurityApp/5.0", 10000, 10000, 10000, null));

        client.execute(client.buildCall("/a", "GET", null, null, null, null, null, new String[0], null));
        client.newCall(new Request.Builder().url(base() + "/b").build()).execute().close();

        assertEquals("SecurityApp/5.0", server.takeRequest().getHeader("User-Agent"));
        assertEquals("SecurityApp/5.0", server.takeRequest().getHeader("User-Agent"));
    }

    @Test
    public void publicKeyPinsHeaderIsLearnedForAKnownHost() throws Exception {
        server.enqueue(new MockResponse().addHeader("Public-Key-Pins", "AAAApinOfDevice="));
        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new PinningInterceptor("ar20-prod-device.service.example")).build();

        client.newCall(new Request.Builder().url(base()).build()).execute().close();

        assertTrue(java.util.Arrays.asList(PinRegistry.INSTANCE.findPinSet("ar20-prod-device.service.example").getPins())
                .contains("sha256/AAAApinOfDevice="));
    }

    @Test
    public void pushTokenPutReportsUploadAndDownloadProgress() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"stored\":true}"));
        ServiceClient client = new ServiceClient(base());
        final List<Long> uploaded = new ArrayList<Long>();
        final List<Long> downloaded = new ArrayList<Long>();
        PushToken body = new PushToken();
        body.setToken("push-123");

        Call call = new PushTokenApi(client).buildPushTokenRequest("tok", "m1", "m2", "m3", body, "3", "host", "android",
                new ProgressResponseBody.ProgressListener() {
                    public void update(long bytesRead, long contentLength, boolean done) {
                        if (done) downloaded.add(bytesRead);
                    }
                },
                new ProgressRequestBody.ProgressListener() {
                    public void onProgress(long bytesWritten, long contentLength, boolean done) {
                        if (done) uploaded.add(bytesWritten);
                    }
                });
        assertEquals("{\"stored\":true}", call.execute().body().string());

        assertArrayEquals(new Object[]{(long) "{\"token\":\"push-123\"}".length()}, uploaded.toArray());
        assertArrayEquals(new Object[]{(long) "{\"stored\":true}".length()}, downloaded.toArray());
        assertEquals("/v1/PushToken?", server.takeRequest().getPath().substring(0, 14));
    }

    @Test
    public void non2xxThrowsHttpStatusExceptionWithTheCode() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(401));
        ApiClient client = new ServiceClient(base());
        try {
            client.execute(client.buildCall("/PushToken", "PUT", null, null, null, new HashMap<String, String>(), null, new String[0], null));
            fail();
        } catch (HttpStatusException e) {
            assertEquals(401, e.getStatusCode());
        }
    }
}
