package com.obdator.security.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** An https download goes through WrDownloadManager's own thread into Download (a loopback TLS server). */
@RunWith(RobolectricTestRunner.class)
@Config(application = WrApplication.class)
public class SecureWebHttpsDownloadTest {

    @Test
    public void httpsDownloadIsSavedIntoDownload() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // a self-signed certificate for 127.0.0.1 (base64: test resources are filtered as text)
        try (InputStream in = getClass().getResourceAsStream("loopback-tls.p12.b64")) {
            keys.load(new java.io.ByteArrayInputStream(java.util.Base64.getMimeDecoder().decode(in.readAllBytes())), "loopback".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "loopback".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        MockWebServer server = new MockWebServer();
        server.useHttps(tls.getSocketFactory(), false);
        server.enqueue(new MockResponse().setBody("secure report"));
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            Application app = RuntimeEnvironment.getApplication();
            AppPreferencesSecureWeb.setBooleanPreference(app, "PREF_EULA_ACCEPTED", true);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ActivitySecureWebMain main = Robolectric.buildActivity(ActivitySecureWebMain.class,
                    new Intent(app, ActivitySecureWebMain.class)).setup().get();
            String url = "https://127.0.0.1:" + server.getPort() + "/files/report.txt";
            new WrDownloadManager(main, main.getHandler()).onDownloadStart(url, "agent",
                    "attachment; filename=report.txt", "text/plain", 13);

            File saved = new File(Environment.getExternalStorageDirectory(), "Download/report.txt");
            for (int i = 0; i < 250 && !(saved.exists() && saved.length() == 13); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            assertTrue(saved.exists());
            assertEquals("secure report", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
            assertEquals("/files/report.txt", server.takeRequest().getPath());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
            server.shutdown();
        }
    }
}
