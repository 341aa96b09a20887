/*
 * Copies one install's data files and preferences to another through an encrypted staging folder
 * on external storage, coordinated by an ordered broadcast. run marks this process as the
 * initiator, broadcasts EXPORT_UPGRADE_DATA with the registered receiver last in line, and blocks
 * on m_monitor until the import finishes. In a process where m_initiated is false, onReceive
 * exports: it encrypts files from that package's data directory into the staging folder. In the
 * initiating process the first delivery is skipped and a later one starts an import thread. That
 * thread decrypts the staged files into this app's data directory, then sets m_imported and
 * notifies the waiting run.
 */
package com.obdator.security;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.NoSuchElementException;

public class UpgradeManager extends BroadcastReceiver {

    /**
     * The same action string is sent by run and received by onReceive; whether a delivery exports
     * or imports depends only on this process's m_initiated.
     */
    public static final String EXPORT_UPGRADE_DATA = "EXPORT_UPGRADE_DATA";	

    private static final String TAG = "WebrootSecurity";
    /**
     * Every Crypto instance here is built from this one key, so a file encrypted by encryptFile
     * can only be read back by decryptFile or decryptPreferenceFile using the same value.
     */
    private static final String KEY = "CRYPTO_KEY_PLACEHOLDER";
    /**
     * The import thread uses this instance context for preferences and Configurator calls, not the
     * context handed to onReceive.
     */
    private Context m_context = null;

    /**
     * Evaluated once at class load; it ends with a slash, so each helper appends a bare file name
     * to it.
     */
    private static final String m_webrootTempPath = Environment.getExternalStorageDirectory().getPath()+"/webroot/temp/";
    /**
     * True only in the process that called run, and reset after an import that found the data
     * directory; it selects import over export in onReceive.
     */
    private static boolean m_initiated = false;
    /**
     * run waits on this monitor and the import thread notifies it.
     */
    private static final Object m_monitor = new Object();
    /**
     * Used as the final result receiver of the ordered broadcast; while it is null, run neither
     * broadcasts nor waits.
     */
    private static UpgradeManager m_upgradeManager = null;
    /**
     * Counts deliveries seen while initiated, so the first one can be skipped.
     */
    private static int m_count = 0;
    /**
     * run's wait loop ends as soon as this is true.
     */
    private static boolean m_imported = false;
    /**
     * Set in doImport before the import thread starts; every import helper builds its destination
     * path from it.
     */
    private static String m_dataDir;

    public UpgradeManager(Context context) {
        this.m_context = context;
    }

    /**
     * Decrypts source into destination, overwriting it, and deletes source only after both streams
     * close cleanly, so a failed file stays in the staging folder. A missing source returns true,
     * since there is nothing to import; an I/O failure returns false.
     */
    private static boolean decryptFile(String source, String destination) {

        final File srcfile = new File(source);
        final File dstfile = new File(destination);
        FileInputStream fis = null;
        FileOutputStream fos = null;

        if (!srcfile.exists()) {
            Log.w(TAG, String.format("Source file, does not exist: %s", srcfile.getAbsolutePath()));
            return true;
        }

        Log.d(TAG, String.format ("Copying %s to %s", srcfile.getAbsolutePath(), dstfile.getAbsolutePath()));
        try {

            // The app's files or shared_prefs directory may not exist yet, and the output stream
            // cannot create it.
            if (!dstfile.getParentFile().exists()) {
                dstfile.getParentFile().mkdirs();
            }

            if (!dstfile.exists()) {
                dstfile.createNewFile();
            }

            fis = new FileInputStream(srcfile);
            // Append is false, so any earlier content of the destination is truncated.
            fos = new FileOutputStream(dstfile, false);
            final Crypto crypto = new Crypto(KEY);
            crypto.decryptStream(fis, fos);
            fis.close();
            fos.close();

        } catch (FileNotFoundException e) {
            Log.e (TAG, "FileNotFoundException copying file", e);
            return false;
        } catch (IOException e) {
            Log.e (TAG, "IOException writing copying file", e);
            return false;
        }

        srcfile.delete();
        return true;

    }

    /**
     * Imports preferences by decrypting them into a map and writing each entry through the default
     * SharedPreferences editor, instead of copying the XML file. If the stream decodes to null, it
     * falls back to a plain decryptFile of the same source into destination, which is used only in
     * that case.
     */
    private static void decryptPreferenceFile(Context context, final String source, final String destination) {

        Log.d(TAG, String.format("Transferring preferences from %s to %s", source, context.getPackageName()));

        final File srcfile = new File (source);
        final Map<String,?> values;

        try
        {
            final FileInputStream fis = new FileInputStream(srcfile);
            final Crypto crypto = new Crypto(KEY);

            // Unchecked cast: entries whose values are not one of the types tested below are
            // skipped.
            values = (Map<String,?>) crypto.decryptStreamToHashMap(fis);

            try {
                fis.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        catch (FileNotFoundException e) {
            Log.w (TAG, String.format("Source file, does not exist: %s", source));
            return;
        }

        if (values == null)
        {
            decryptFile (source, destination); // try the copy the old fashion way
            return;
        }

        // On the fallback path decryptFile deletes the source itself; here it is deleted once the
        // map has been decoded.
        srcfile.delete();

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sp.edit();

        for(Map.Entry<String,?> entry : values.entrySet())
        {
            String action;
            if (entry.getValue() instanceof Boolean)
            {
                action = "Added BOOLEAN entry";
                editor.putBoolean(entry.getKey(), (Boolean)entry.getValue());
            }
            else if (entry.getValue() instanceof Float)
            {
                action = "Added FLOAT entry";
                editor.putFloat(entry.getKey(), (Float)entry.getValue());
            }
            else if (entry.getValue() instanceof Double)
            {
                action = "Added DOUBLE FLOAT entry";
                // SharedPreferences has no double type, so the value is narrowed: 0.1d is stored
                // as 0.1f and loses precision.
                editor.putFloat(entry.getKey(), ((Double)entry.getValue()).floatValue());
            }
            else if (entry.getValue() instanceof Integer)
            {
                action = "Added INTEGER entry";
                editor.putInt(entry.getKey(), (Integer)entry.getValue());
            }
            else if (entry.getValue() instanceof Long)
            {
                action = "Added LONG entry";
                editor.putLong(entry.getKey(), (Long)entry.getValue());
            }
            else if (entry.getValue() instanceof String)
            {
                action = "Added STRING entry";
                editor.putString(entry.getKey(), entry.getValue().toString());
            }
            else
            {
                // Any other type, such as a string set, is logged but not written.
                action = "Skipped UNSUPPORTED type";
            }

            Log.v (TAG, action + ": " + entry.getKey() + ":" + entry.getValue().toString() + ":" + entry.getValue().getClass().getName());
        }

        try
        {
            // commit writes synchronously; if it throws, the exception is logged and the import
            // carries on.
            editor.commit();
        }
        catch (Exception e)
        {
            Log.w (TAG, "commit() caused an exception, which can be safely ignored");
        }
    }

    /**
     * Runs in a non-initiating process and stages ten of that package's files in a fixed order.
     * Each helper's result is ignored, so one missing or failed file does not stop the rest.
     */
    private void doExport(Context context) {

        final File temppath = new File(m_webrootTempPath);
        // encryptFile does not create parent directories, so the staging folder must exist before
        // any export runs.
        if (!temppath.exists()) temppath.mkdirs();

        exportEula(context);
        exportPreferences(context);
        exportBlocklist(context);
        exportUrlIgnoreList(context);
        exportMalwareFoundAppList(context);
        exportMalwareFoundFileList(context);
        exportBlockLog(context);
        exportMalwareIgnoreAppList(context);
        exportMalwareIgnoreFileList(context);
        exportLdpLog(context);

    }

    /**
     * Records this app's data directory, then runs the import on a new thread that is never
     * joined; run learns that it has finished through m_monitor and m_imported.
     */
    private void doImport(Context context) {

        final Runnable importRunner = new Runnable(){

            @Override
            public void run() {

                final File srcDir = new File(m_dataDir);
                // With no data directory the file steps and the staging cleanup are skipped, but
                // the license preference, the upgrade flag and the notify below still happen.
                if (srcDir.exists()) {
                    importEula();
                    importPreferences(m_context);
                    importBlocklist();
                    importUrlIgnoreList();
                    importMalwareFoundAppList();
                    importMalwareFoundFileList();
                    importBlockLog();
                    importMalwareIgnoreAppList();
                    importMalwareIgnoreFileList();
                    importLdpLog();

                    File tempdir = new File(m_webrootTempPath);
                    // Each successful decrypt deletes its staged file first, so the folder is
                    // normally empty by this point. Resetting m_initiated makes later broadcasts
                    // export again.
                    tempdir.delete();
                    m_initiated = false;
                }

                // Runs whether or not any files were imported.
                AppPreferences.removePreference(m_context, "PREF_LICENSE_INFO");

                Configurator.setUpgrade(m_context, true, false);

                // set imported to true
                m_imported = true;

                // notify caller that the import is done
                synchronized (m_monitor) {
                    // m_imported is written before the monitor is released, and run rechecks the
                    // flag in a loop, so run sees it whether this runs before or after run starts
                    // waiting.
                    m_monitor.notify();
                }
            }
        };

        // get the data directory
        m_dataDir = context.getApplicationInfo().dataDir;

        // run the import
        final Thread thread = new Thread (importRunner);
        thread.start();
    }

    /**
     * Mirror of decryptFile for the export side: it encrypts source into destination and returns
     * true when there is no source. It neither creates parent directories nor deletes the source,
     * which stays in the exporting app's own data.
     */
    private static boolean encryptFile(String source, String destination) {

        final File srcfile = new File(source);
        final File dstfile = new File(destination);
        FileInputStream fis = null;
        FileOutputStream fos = null;

        if (!srcfile.exists()) {
            Log.w(TAG, String.format("Source file, does not exist: %s", srcfile.getAbsolutePath()));
            return true;
        }

        Log.d(TAG, String.format ("Copying %s to %s", srcfile.getAbsolutePath(), dstfile.getAbsolutePath()));
        try {

            if (!dstfile.exists()) {
                dstfile.createNewFile();
            }

            fis = new FileInputStream(srcfile);
            fos = new FileOutputStream(dstfile, false);
            Crypto crypto = new Crypto(KEY);
            crypto.encryptStream(fis, fos);
            fis.close();
            fos.close();

        } catch (IOException e) {
            Log.e (TAG, "IOException copying file", e);
            return false;
        }

        return true;

    }

    /**
     * Recursively logs every file path under path. It returns at once unless the canonical path
     * equals path, ignoring case. For example, "/a/b/" stops because its canonical form is "/a/b",
     * and so does a symbolic link. If resolving the canonical path throws, it logs and still lists
     * the directory.
     */
    public static void explorePath(String path) {

        File getDir = new File(path);

        // make sure this directory is not a symbolic link
        try {
            if (getDir.getCanonicalPath().compareToIgnoreCase(path) != 0) {
                return;
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception exploring " + path, e);
        } catch (NoSuchElementException e) {
            Log.e(TAG, "Exception exploring " + path, e);
        }

        File[] files = null;
        try {
            files = getDir.listFiles();
            // listFiles returns null for a non-directory or an I/O error; that, a
            // SecurityException or running out of memory all end this level quietly.
            if (files == null) {
                return;
            }
        } catch (SecurityException e) {
            return;
        } catch(OutOfMemoryError e) {
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                // Child paths are built from an already canonical parent, so only linked
                // subdirectories fail the check on the next level down.
                explorePath(file.getPath());
            } else {
                Log.d(TAG, "File: " + file.getAbsolutePath());
            }
        }
    }

    private static boolean exportBlockLog(Context context) {
        // Each export helper maps one file under /data/data/<lower-cased package>/ to a flat name
        // in the staging folder, and the matching import helper reads that name back.
        return encryptFile(String.format("/data/data/%s/files/BlockLog", getSourcePath(context)), m_webrootTempPath+"BlockLog");
    }

    private static boolean exportBlocklist(Context context) {
        return encryptFile(String.format("/data/data/%s/files/BlockList", getSourcePath(context)), m_webrootTempPath+"BlockList");
    }

    private static boolean exportEula(Context context) {
        return encryptFile(String.format("/data/data/%s/shared_prefs/eula.xml", getSourcePath(context)), m_webrootTempPath+"eula.xml");
    }

    private static boolean exportLdpLog(Context context) {
        return encryptFile(String.format("/data/data/%s/files/LDPLog", getSourcePath(context)), m_webrootTempPath+"LDPLog");
    }

    private static boolean exportMalwareFoundAppList(Context context) {
        return encryptFile(String.format("/data/data/%s/files/last_scan_app_matches", getSourcePath(context)), m_webrootTempPath+"last_scan_app_matches");
    }

    private static boolean exportMalwareFoundFileList(Context context) {
        return encryptFile(String.format("/data/data/%s/files/last_scan_file_matches", getSourcePath(context)), m_webrootTempPath+"last_scan_file_matches");
    }

    private static boolean exportMalwareIgnoreAppList(Context context) {
        return encryptFile(String.format("/data/data/%s/files/AppIgnoreList", getSourcePath(context)), m_webrootTempPath+"AppIgnoreList");
    }

    private static boolean exportMalwareIgnoreFileList(Context context) {
        return encryptFile(String.format("/data/data/%s/files/FileIgnoreList", getSourcePath(context)), m_webrootTempPath+"FileIgnoreList");
    }

    /**
     * The package name fills both placeholders in the source path; the staged name leaves the
     * package out, so the importer can store the preferences under its own package.
     */
    private static boolean exportPreferences(Context context) {
        return encryptFile (String.format("/data/data/%s/shared_prefs/%s_preferences.xml",
                getSourcePath(context), getSourcePath(context)), m_webrootTempPath+"preferences.xml");
    }

    private static boolean exportUrlIgnoreList(Context context) {
        return encryptFile(String.format("/data/data/%s/files/UrlIgnoreList", getSourcePath(context)), m_webrootTempPath+"UrlIgnoreList");
    }

    public static boolean getImported() {
        return m_imported;
    }

    /**
     * Lower-cases the package name for use as the /data/data directory name, e.g. "Com.X" becomes
     * "com.x".
     */
    private static String getSourcePath (Context context) {
        return context.getPackageName().toLowerCase();
    }

    private static boolean importBlockLog() {
        // Import helpers read from the staging folder and write under m_dataDir, so doImport must
        // set it first.
        return decryptFile(m_webrootTempPath+"BlockLog", m_dataDir + "/files/BlockLog");
    }

    private static boolean importBlocklist() {
        return decryptFile(m_webrootTempPath+"BlockList", m_dataDir + "/files/BlockList");
    }

    private static boolean importEula() {
        return decryptFile(m_webrootTempPath+"eula.xml", m_dataDir + "/shared_prefs/eula.xml");
    }

    private static boolean importLdpLog() {
        return decryptFile(m_webrootTempPath+"LDPLog", m_dataDir + "/files/LDPLog");
    }

    private static boolean importMalwareFoundAppList() {
        return decryptFile(m_webrootTempPath+"last_scan_app_matches", m_dataDir + "/files/last_scan_app_matches");
    }

    private static boolean importMalwareFoundFileList() {
        return decryptFile(m_webrootTempPath+"last_scan_file_matches", m_dataDir + "/files/last_scan_file_matches");
    }

    private static boolean importMalwareIgnoreAppList() {
        return decryptFile(m_webrootTempPath+"AppIgnoreList", m_dataDir + "/files/AppIgnoreList");
    }

    private static boolean importMalwareIgnoreFileList() {
        return decryptFile(m_webrootTempPath+"FileIgnoreList", m_dataDir + "/shared_prefs/eula.xml");
    }

    private static void importPreferences(Context context) {
        // Goes through decryptPreferenceFile, which writes into the default preferences; the
        // destination path given here is used only by its raw-copy fallback.
        decryptPreferenceFile(context, m_webrootTempPath+"preferences.xml",
                m_dataDir + "/shared_prefs/" +
                context.getPackageName().toLowerCase() + "_preferences.xml");
    }

    private static boolean importUrlIgnoreList() {
        return decryptFile(m_webrootTempPath+"UrlIgnoreList", m_dataDir + "/files/UrlIgnoreList");
    }

    /**
     * Blocks the calling thread until the import thread reports completion. setUpgradeManager must
     * be called first; otherwise it returns right after setting the flags.
     */
    public static void run(Context context)  {


        // Resetting the count makes the first delivery of this broadcast be skipped again.
        m_count = 0;
        m_initiated = true;
        Log.d (TAG, "UpgradeManager::run sending EXPORT_UPGRADE_DATA broadcast (Sender name: " + context.getPackageName() + ")");
        final Intent intent = new Intent(EXPORT_UPGRADE_DATA);
        if (null != m_upgradeManager) {
            // No receiver permission, a null scheduler so the result receiver runs on the main
            // thread, and RESULT_OK as the initial result code.
            context.sendOrderedBroadcast(intent, null, m_upgradeManager, null, Activity.RESULT_OK, null, null);

            // wait for completion
            synchronized(m_monitor) {
                // The loop covers spurious wakeups; an interrupt ends the wait early, after
                // printing the stack trace.
                try { while (!m_imported) m_monitor.wait (); } catch (InterruptedException e) { e.printStackTrace(); }
            }
        }

        Log.d(TAG, "Done with Settings Import");

    }

    /**
     * Must be called before run, since run broadcasts and waits only when a manager has been set.
     */
    public static void setUpgradeManager (UpgradeManager upgradeManager) {
        m_upgradeManager = upgradeManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d (TAG, "UpgradeManager::onReceive (Receiver name: " + context.getPackageName() + ")");

        // m_initiated is static, so this choice is per process. In the initiating process the
        // first delivery takes count from 0 to 1 without importing, and the next one, at count 1,
        // imports. A process that never called run exports instead.
        if (m_initiated) {

            // always skip the first notification
            if (m_count > 0) {
                Log.d (TAG, "UpgradeManager: Start data import...");
                doImport(context);
            }

            m_count++;

        } else {

            // run the export
            Log.d (TAG, "UpgradeManager: Start data export...");
            doExport(context);
        }
    }
}
