package com.obdator.security.workers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdator.security.Log;
import com.obdator.security.MobilePortalAlert;
import com.obdator.security.MobilePortalMessage;
import com.obdator.security.MobilePortalMessageQueue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Holds the one mobile portal message queue of the process and, started by the alarm that
 * {@link WorkerScheduler#scheduleMobilePortalMessageQueueWorker()} sets, retries the messages still in it.
 */
public class BackgroundMobilePortalMessageQueueWorker extends BroadcastReceiver {
	private static final String TAG = "WebrootSecurity";
	static final long QUEUE_TIMEOUT_SECONDS = 60;

	private static final Object m_sync = new Object();
	private static MobilePortalMessageQueue m_queue = null;

	public static boolean checkQueueInitialized(Context context) {
		synchronized (m_sync) {
			if (m_queue == null) {
				m_queue = new MobilePortalMessageQueue(context.getApplicationContext());
			}
			return true;
		}
	}

	private static MobilePortalMessageQueue getQueue(Context context) {
		checkQueueInitialized(context);
		synchronized (m_sync) {
			return m_queue;
		}
	}

	public static void addMessage(Context context, int messageType, JSONObject postData) {
		getQueue(context).processMessage(context, new MobilePortalMessage(context, messageType, postData));
	}

	public static void addAlert(Context context, int messageType, JSONObject postData, MobilePortalAlert alert) {
		MobilePortalMessage msg = new MobilePortalMessage(context, messageType, postData);
		msg.setPortalAlert(alert);
		getQueue(context).processMessage(context, msg);
	}

	public static void removeAlert(Context context, int messageType, JSONObject postData, MobilePortalAlert alert) {
		addAlert(context, messageType, postData, alert);
	}

	public static boolean shouldDeactivateThreatAlert(Context context) {
		return getQueue(context).shouldDeactivateThreatAlert();
	}

	public static void updateMessage(Long msgId, int validated, int processed) {
		MobilePortalMessageQueue queue;
		synchronized (m_sync) {
			queue = m_queue;
		}
		if (queue != null) {
			queue.updateMessage(msgId, validated, processed);
		}
	}

	/** Sends what is waiting in the queue and waits (bounded) until the queue thread has worked through it. */
	static void processQueue(Context context) {
		MobilePortalMessageQueue queue = getQueue(context);
		CountDownLatch latch = new CountDownLatch(1);
		queue.setLatch(latch);
		queue.processMessage(context, null);
		try {
			if (!latch.await(QUEUE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				Log.d(TAG, "Mobile portal queue worker: nothing processed before the timeout");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			queue.setLatch(null);
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		final PendingResult result = goAsync();
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					processQueue(appContext);
				} finally {
					result.finish();
				}
			}
		}, "MobilePortalQueueWorker").start();
	}
}
