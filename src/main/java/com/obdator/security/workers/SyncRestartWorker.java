package com.obdator.security.workers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdator.security.sync.FileTransferQueue;

/**
 * Restarts the sync file transfer queue when the alarm set by {@link WorkerScheduler} goes off.
 */
public class SyncRestartWorker extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		FileTransferQueue.start(context.getApplicationContext());
	}
}
