package com.obdator.engine.httplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpClientRequestTest {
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

    @Test
    public void getAndPostSendHeadersAndBodyAndReturnTheAnswer() throws Exception {
        server.enqueue(new MockResponse().setBody("got"));
        server.enqueue(new MockResponse().setBody("{\"ok\":1}"));
        HttpClient client = new HttpClient();

        assertEquals("got", client.get(server.url("/a").toString(), Collections.singletonMap("X-Key", "v1")).getResponseBody());
        assertEquals("{\"ok\":1}", client.post(server.url("/b").toString(),
                Collections.singletonMap("Content-Type", "application/json; charset=UTF-8"), "{\"q\":2}").getBody());

        RecordedRequest get = server.takeRequest();
        assertEquals("GET", get.getMethod());
        assertEquals("v1", get.getHeader("X-Key"));
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        assertEquals("{\"q\":2}", post.getBody().readUtf8());
        assertEquals("application/json; charset=UTF-8", post.getHeader("Content-Type"));
    }

    @Test
    public void non2xxThrowsHttpResponseException() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(503).setBody("down"));
        try {
            new HttpClient().post(server.url("/").toString(), null, "x");
            fail();
        } catch (HttpClient.HttpResponseException e) {
            assertEquals(503, e.getStatusCode());
            assertEquals("down", e.getBody());
        }
    }

    @Test(expected = HttpClient.HttpIoException.class)
    public void readTimeoutThrowsHttpIoException() throws Exception {
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(1, TimeUnit.SECONDS));
        new HttpClient(1000, 200).get(server.url("/").toString(), null);
    }
}
