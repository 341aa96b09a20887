/*
 * Initialises process-wide state when the application process is created. onCreate stores the
 * application context for static access, starts settings and SIM watchers, and registers a
 * receiver for package installs and removals. It clears leftover notifications on API 26+ and
 * chooses verbose or error-only logging from the debuggable flag. It also switches off lost-device
 * shields when device admin is not enabled, sets up the scan engine and workers, applies
 * grace-period licensing, and starts a background registration thread once setup is complete.
 */
package com.obdator.security;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import app.logging.AndroidLogSink;
import app.logging.NullLogSink;
import app.scan.ScanEngine;
import app.scan.ScanEngineHolder;

import com.obdator.engine.common.SdkLogger;
import com.obdator.engine.scan.AdapiHelper;
import com.obdator.security.workers.WorkerScheduler;

public class WrApplication extends Application {

    /**
     * Set in onCreate, so it is null until the Application has been created.
     */
    private static Context mAppContext;
    public static Context getWrAppContext(){
        return mAppContext;
    }

    /**
     * Delegates to ScanEngineHolder, which onCreate initialises.
     */
    public static ScanEngine getScanEngine(){
        return ScanEngineHolder.getEngine();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAppContext = getApplicationContext();
        MobilePortalSettings.watchSettings(this);
        PhoneUtils.checkSimCard(this);
        IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        packages.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        packages.addDataScheme("package");
        registerReceiver(new PackageRemovedReceiver(), packages);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                try {
                    // A NullPointerException from cancelAll is caught and logged at debug level so
                    // startup continues.
                    manager.cancelAll();
                } catch (NullPointerException e) {
                    Log.d("Cannot cancel all notifications");
                }
            }
        }
        // With FLAG_DEBUGGABLE set, logs go to the Android sink at VERBOSE; otherwise
        // LimitedLogger is used at ERROR.
        boolean isDebug = (0 != (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (isDebug)
        {
            SdkLogger.getInstance().configure(new AndroidLogSink(), null);
            Log.setLoggingLevel(Log.LoggingLevel.VERBOSE);
        }
        else
        {
            SdkLogger.getInstance().configure(new LimitedLogger(), null);
            Log.setLoggingLevel(Log.LoggingLevel.ERROR);
        }

        // Lost-device protections need device admin; turn them off when it is not enabled
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
            && !DeviceAdminHelper.isDeviceAdminEnabled(this))
        {
            // Reached above API 22 when device admin is off; both lost-phone preferences are
            // cleared together.
            AppPreferences.setBooleanPreference(this, "PREF_SHIELDS_LOST_PHONE", false);
            AppPreferences.setBooleanPreference(this, "PREF_LOST_DEVICE_WATCH_SIMCARD", false);
        }
        // END: Device Admin Check

        ScanEngineHolder.initialize(this, new ScanEngine(this));

        WorkerScheduler.dismissActiveWorkers();

        // Within the billing grace period, the licence is treated as paid locally.
        if(BillingResponseHandler.isWithinGrace(this))
        {
            LicenseManager.makePaidVersionLocally(this);
        }

        //No valid license stored yet, don't bother adapi lookup
        if(LicenseManager.accountSetupComplete(this)) {
            // Adapi setup and the token update run off the main thread. The token is sent only
            // when a non-empty registration id is stored.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    AdapiHelper adapiHelper = new AdapiHelper();
                    adapiHelper.setupAdapi(mAppContext, LicenseManager.getKeycode(mAppContext));
                    String s = AppPreferences.getStringPreference(mAppContext, "PREF_GCM_REGISTRATION_ID");
                    if (s != null && s.length() > 0)
                        adapiHelper.updateToken(s);
                }
            }).start();
        }

        DeviceAdminHelper.disableDeviceAdministrator(this);

    }

    /**
     * Overrides only the assert and error methods, forwarding them to android.util.Log; every
     * other level keeps NullLogSink's behaviour.
     */
    private class LimitedLogger extends NullLogSink {

        /**
         * performs a Log.wtf();
         */
        @Override
        public void logAssert(String tag, String message) {
            android.util.Log.wtf(tag, message);
        }

        /**
         * performs a Log.e();
         */
        @Override
        public void logError(String tag, String message) {
            android.util.Log.e(tag, message);
        }

        /**
         * performs a Log.wtf(); with an exception
         */
        @Override
        public void logAssert(String tag, String message, Throwable t) {
            android.util.Log.wtf(tag, message, t);
        }

        /**
         * performs a Log.e(); with an exception
         */
        @Override
        public void logError(String tag, String message, Throwable t) {
            android.util.Log.e(tag, message, t);
        }
    }
}
