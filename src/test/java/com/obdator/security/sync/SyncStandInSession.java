package com.obdator.security.sync;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import android.preference.PreferenceManager;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Starts the online storage stand-in for a test, trusts its certificate and points Sync at it. */
final class SyncStandInSession {
    private static javax.net.ssl.SSLSocketFactory s_defaultSockets;

    private SyncStandInSession() {
    }

    static OnlineStorageStandIn start(Context context) throws Exception {
        // the sync singletons outlive a test: start each test from a fresh state
        for (Class<?> c : new Class<?>[] { SyncAccount.class, DeviceDataSource.class, SyncDbHelper.class }) {
            Field f = c.getDeclaredField("m_singleton");
            f.setAccessible(true);
            if (f.get(null) instanceof SyncDbHelper)
                ((SyncDbHelper) f.get(null)).close();
            f.set(null, null);
        }
        context.deleteDatabase("sync.db");
        // the Sync screen keeps the last connection for the process
        Field devices = SyncActivity.class.getDeclaredField("m_enumDevices");
        devices.setAccessible(true);
        devices.set(null, null);
        Field status = SyncActivity.class.getDeclaredField("m_syncStatus");
        status.setAccessible(true);
        status.set(null, status.getType().getEnumConstants()[0]);
        Field queue = FileTransferQueue.class.getDeclaredField("m_transferQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        context.deleteFile("BackupTransferQueue");
        OnlineStorageStandIn server = OnlineStorageStandIn.start();
        s_defaultSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
        DeviceDataSource.Settings.putString(context, "SS_WebService", server.serviceUri());
        return server;
    }

    /** The test's own write of a Complete licence, a finished set-up and the user's sync credentials. */
    static void behindTheGate(Context context) throws Exception {
        Field instance = com.obdator.security.LicenseManager.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        JSONObject info = new JSONObject().put("keycode", "SA11TESTKEYC0DE12345").put("userName", "ann@example.com")
                .put("status", "Complete").put("expiration", System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("PREF_LICENSE_INFO", info.toString())
                .putBoolean("eula.accepted.2", true)
                .putBoolean("PREF_CONFIGURATOR_COMPLETE", true)
                .putString("PREF_SYNC_VOGUE_USER", "ann@example.com")
                .putString("PREF_SYNC_VOGUE_HASH", "5f4dcc3b5aa765d61d8327deb882cf99")
                .putString("PREF_SYNC_VOGUE_KEY", "enc")
                .commit();
    }

    /** Runs the main looper until the condition holds (the sync tasks post to it from their threads). */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static File write(File file, String text, long lastModified) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        file.setLastModified(lastModified);
        return file;
    }

    static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    static void stop(OnlineStorageStandIn server) {
        server.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(s_defaultSockets);
    }

    static SyncAccount signIn(Context context) {
        SyncAccount account = SyncAccount.instance(context);
        assertEquals("OK", account.doAuthenticate("KEY-1234", "ann@example.com", "5f4dcc3b5aa765d61d8327deb882cf99", "enc"));
        account.initStorageLayout();
        return account;
    }
}
