package com.obdator.security;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obdator.security.portalserver.MobilePortalStandIn;
import com.obdator.security.workers.BackgroundMobilePortalMessageQueueWorker;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Shared set-up of the portal tests: the stand-in portal, the stored account state, fresh portal statics. */
final class PortalTestSupport {
	private PortalTestSupport() {
	}

	/** Writes the state of a set-up account (what the test needs behind the licence gate) and points the app at the portal. */
	static MobilePortalStandIn start(Context context) throws Exception {
		// this test's queue is made before the settings below start this test's own setting reports
		reset(context.getApplicationContext());
		MobilePortalStandIn portal = new MobilePortalStandIn();
		JSONObject info = new JSONObject();
		info.put("keycode", "TESTKEYCODE");
		info.put("userName", "user@example.com");
		info.put("passwordHash", "HASH");
		info.put("status", "Paid");
		info.put("expiration", System.currentTimeMillis() + 90L * 24 * 3600 * 1000);
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("PREF_LICENSE_INFO", info.toString())
				.putBoolean("eula.accepted.2", true)
				.putBoolean("PREF_MOBILE_PORTAL_SETUP_COMPLETE", true)
				.putBoolean("PREF_MOBILE_PORTAL_USE_SSL", false)
				.commit();
		MobilePortal.setMobilePortal(context, portal.getHost());
		return portal;
	}

	/** Stops the stand-in once the app has stopped posting to it (background reports of the test still running). */
	static void stop(MobilePortalStandIn portal) throws Exception {
		int posts = -1;
		long end = System.currentTimeMillis() + 5000;
		while (portal.getPosts().size() != posts && System.currentTimeMillis() < end) {
			posts = portal.getPosts().size();
			Thread.sleep(300);
		}
		portal.stop();
		reset(null);
	}

	/**
	 * Quits the queue thread of an earlier test, clears the statics that hold on to its context and, given a context,
	 * makes the queue for it.
	 */
	private static void reset(Context queueContext) throws Exception {
		// a deactivation of an earlier test waits for the alert id the stopped portal never gives: end that wait,
		// then wait (10 s at most) for that portal alert update to finish
		java.util.List<?> alerts = (java.util.List<?>) getStatic(MobilePortalAlerts.class, "m_alerts");
		if (alerts != null) {
			for (Object alert : alerts.toArray()) {
				if (((MobilePortalAlert) alert).getAlertId() == -1) {
					((MobilePortalAlert) alert).setAlertId(0);
				}
			}
		}
		Object updateSync = getStatic(MobilePortalAlerts.class, "m_updateSync");
		Thread waiter = new Thread(() -> {
			synchronized (updateSync) {
			}
		});
		waiter.setDaemon(true);
		waiter.start();
		waiter.join(10000);
		// under the worker's lock: a late thread of an earlier test may make the queue for its own application
		synchronized (getStatic(BackgroundMobilePortalMessageQueueWorker.class, "m_sync")) {
			resetStatics();
			if (queueContext != null) {
				setStatic(BackgroundMobilePortalMessageQueueWorker.class, "m_queue", new MobilePortalMessageQueue(queueContext));
			}
		}
	}

	private static void resetStatics() throws Exception {
		Object thread = getStatic(MobilePortalMessageQueue.class, "m_queueThread");
		if (thread != null) {
			java.lang.reflect.Method getHandler = thread.getClass().getDeclaredMethod("getHandler");
			getHandler.setAccessible(true);
			Handler handler = (Handler) getHandler.invoke(thread);
			if (handler != null) {
				handler.getLooper().quitSafely();
			}
		}
		setStatic(MobilePortalMessageQueue.class, "m_queueThread", null);
		setStatic(MobilePortalMessageQueue.class, "m_handler", null);
		setStatic(MobilePortalMessageQueue.class, "m_processingAlarmSet", false);
		setStatic(BackgroundMobilePortalMessageQueueWorker.class, "m_queue", null);
		setStatic(MobilePortal.class, "m_portalHost", null);
		setStatic(LDPLog.class, "m_log", null);
		setStatic(MobilePortalAlerts.class, "m_alerts", null);
		setStatic(MobilePortalAlerts.class, "m_threatsFound", 0);
		setStatic(MobilePortal.class, "m_validCredentials", true);
		setStatic(LicenseManager.class, "m_instance", null);
	}

	/** Runs the main looper while background threads work, until the condition holds (or 15 s pass). */
	static boolean settleUntil(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return done.getAsBoolean();
	}

	private static Object getStatic(Class<?> clazz, String name) throws Exception {
		Field field = clazz.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void setStatic(Class<?> clazz, String name, Object value) throws Exception {
		Field field = clazz.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
