package com.obdator.security.antivirus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.obdator.engine.scan.ProtectionStarter;
import com.obdator.security.GcmReceiver;
import com.obdator.security.LicenseCheckRunnable;
import com.obdator.security.Log;
import com.obdator.security.MobilePortal;
import com.obdator.security.MobilePortalSettings;
import com.obdator.security.lockscreen.ScreenShield;
import com.obdator.security.workers.WorkerScheduler;

/**
 * Runs the app's background actions, sent with startService and the app's package:
 * ACTION_COMMAND_POLL, ACTION_COMMAND_START_SCAN, ACTION_ACCOUNT_SETUP_COMPLETE, ACTION_LICENSE_CHECK,
 * ACTION_CLOSE_OVERLAY; without an action it starts the file system shield.
 */
public class BackgroundActionService extends Service {
	private static final String TAG = "WebrootSecurity";

	public static final String ACTION_COMMAND_POLL = "ACTION_COMMAND_POLL";
	public static final String ACTION_COMMAND_START_SCAN = "ACTION_COMMAND_START_SCAN";
	public static final String ACTION_ACCOUNT_SETUP_COMPLETE = "ACTION_ACCOUNT_SETUP_COMPLETE";
	public static final String ACTION_LICENSE_CHECK = "ACTION_LICENSE_CHECK";
	public static final String ACTION_CLOSE_OVERLAY = "ACTION_CLOSE_OVERLAY";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final Context context = getApplicationContext();
		String action = intent != null ? intent.getAction() : null;
		Log.d(TAG, "BackgroundActionService: " + action);
		if (action == null) {
			ProtectionStarter.startIfEnabled(context);
		} else if (action.equals(ACTION_COMMAND_POLL)) {
			MobilePortal.retrieveCommandQueue(context);
		} else if (action.equals(ACTION_COMMAND_START_SCAN)) {
			startScan();
		} else if (action.equals(ACTION_ACCOUNT_SETUP_COMPLETE)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						MobilePortal.deviceCheckIn(context);
					} catch (MobilePortal.MobilePortalUnexpectedErrorException e) {
						Log.e(TAG, "deviceCheckIn failed", e);
					}
					MobilePortalSettings.initializeSettings(context);
					GcmReceiver.checkRegistration(context);
					WorkerScheduler.resetWorkers(context);
				}
			}, "AccountSetupComplete").start();
		} else if (action.equals(ACTION_LICENSE_CHECK)) {
			new Thread(new LicenseCheckRunnable(context), "LicenseCheck").start();
		} else if (action.equals(ACTION_CLOSE_OVERLAY)) {
			ScreenShield.getInstance().reveal();
		}
		return START_NOT_STICKY;
	}

	private void startScan() {
		if (!AvScanner.startBackgroundScan(getApplicationContext())) {
			Log.d(TAG, "Background scan: a scan is already running");
		}
	}
}
