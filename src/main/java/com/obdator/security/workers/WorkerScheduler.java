package com.obdator.security.workers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.obdator.security.Log;
import com.obdator.security.WrApplication;

/**
 * Schedules the background work of the app with the framework's AlarmManager:
 * the retry of the mobile portal message queue and the restart of the sync transfer queue.
 */
public class WorkerScheduler {
	private static final String TAG = "WebrootSecurity";

	static final long MOBILE_PORTAL_RETRY_DELAY = 60 * 1000L;
	static final long QUICK_SYNC_RESTART_DELAY = 30 * 1000L;
	static final long SYNC_RESTART_DELAY = 15 * 60 * 1000L;

	private WorkerScheduler() {
	}

	private static PendingIntent workerIntent(Context context, Class<?> worker) {
		Intent intent = new Intent(context, worker);
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private static void schedule(Context context, Class<?> worker, long delay) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am == null) {
			return;
		}
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, workerIntent(context, worker));
		Log.d(TAG, "Scheduled " + worker.getSimpleName() + " in " + delay + " ms");
	}

	private static void cancel(Context context, Class<?> worker) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am != null) {
			am.cancel(workerIntent(context, worker));
		}
	}

	/** Drops the pending work and puts the queue worker back in place, so anything left in the portal queue goes out. */
	public static void resetWorkers(Context context) {
		cancel(context, BackgroundMobilePortalMessageQueueWorker.class);
		cancel(context, SyncRestartWorker.class);
		schedule(context, BackgroundMobilePortalMessageQueueWorker.class, MOBILE_PORTAL_RETRY_DELAY);
	}

	public static void dismissActiveWorkers() {
		Context context = WrApplication.getWrAppContext();
		cancel(context, BackgroundMobilePortalMessageQueueWorker.class);
		cancel(context, SyncRestartWorker.class);
	}

	public static void scheduleMobilePortalMessageQueueWorker() {
		schedule(WrApplication.getWrAppContext(), BackgroundMobilePortalMessageQueueWorker.class, MOBILE_PORTAL_RETRY_DELAY);
	}

	public static void quickSyncRestartWorker() {
		schedule(WrApplication.getWrAppContext(), SyncRestartWorker.class, QUICK_SYNC_RESTART_DELAY);
	}

	public static void scheduleSyncRestartWorker() {
		schedule(WrApplication.getWrAppContext(), SyncRestartWorker.class, SYNC_RESTART_DELAY);
	}
}
