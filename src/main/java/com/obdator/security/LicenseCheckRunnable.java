/*
 * Runs the background license check and device check-in under a partial wake lock, and lets only
 * one run proceed at a time across all instances. A static flag, guarded by a shared lock object,
 * turns away a second run while one is active, and the finally block clears it and releases the
 * wake lock. A successful run records the check time, credential and license-manager errors record
 * a failure time, and a market failure posts a notification.
 */
package com.obdator.security;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.obdator.engine.common.LmExceptions.WRLicenseManagerException;

import java.util.Date;

/**
 * Background license check
 */
public class LicenseCheckRunnable implements Runnable {
	
	private static final String TAG = "WebrootSecurity";
	/**
	 * Static so the guard covers every instance, not just this one.
	 */
	private static boolean m_licenseCheckInProgress = false;
	private static final Object m_licenseCheckInProgressSync = new Object();
	
	/**
	 * Milliseconds; a wake lock acquired with this timeout expires after 30 seconds even if
	 * release is never reached.
	 */
	private static final long WAKELOCK_TIMEOUT = 30000;
	private final Context m_context;
	
	public LicenseCheckRunnable(final Context context) {
		m_context = context;
	}
	
	@Override
	public void run()  {
		
		synchronized (m_licenseCheckInProgressSync) {
			if (m_licenseCheckInProgress) {
				Log.i(TAG, "License check already in progress");
				return;
			}

			m_licenseCheckInProgress = true;
		}

		PowerManager pm = (PowerManager)m_context.getSystemService(Context.POWER_SERVICE);

		if (pm != null) {
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.toString());

			// ensure that the wake lock won't be held for excessive periods of time
			wakeLock.acquire(WAKELOCK_TIMEOUT);

			try {
				try {
					// nothing to check while an order notification is pending
					if (AppPreferences.getBooleanPreference(m_context, "PREF_ORDER_NOTIFICATION_PENDING\u00df")) {
						// This return still runs the finally block, so the flag is cleared and the
						// lock released, but GCM registration is not checked on this path.
						return;
					}
					if (BillingResponseHandler.isWithinGrace(m_context)) {
						Log.d(TAG, "Skipping license check - grace period");
					} else {
						LicenseManager.licenseCheck(m_context);
						Log.i(TAG, "License check complete");
					}
					// Check-in failures are caught here so they do not skip recording the
					// last-check time.
					try {
						MobilePortal.deviceCheckIn(m_context);
						Log.i(TAG, "Device check in complete");
					} catch (Exception ex) {
						Log.e(TAG, "Device check in exception", ex);
					}

					// This is recorded only when no license exception was thrown above; during a
					// grace period it marks a run where only check-in took place.
					AppPreferences.setLongPreference(m_context, "PREF_LICENSE_LAST_LICENSE_CHECK", new Date().getTime());					

				} catch (WRLicenseManagerException ex) {
					Log.w(TAG, "Background license check failed: " + ex.getMessage());
					AppPreferences.setLongPreference(m_context, "PREF_LICENSE_LAST_LICENSE_CHECK_FAILURE", new Date().getTime());

				} catch (LicenseManager.WRLicenseManagerCredentialsInvalid ex) {
					Log.w(TAG, "Background license check failed: " + ex.getMessage());
					AppPreferences.setLongPreference(m_context, "PREF_LICENSE_LAST_LICENSE_CHECK_FAILURE", new Date().getTime());

				} catch (LicenseManager.WRLicenseManagerMarketFailure ex) {
					Log.e(TAG, "Background license check failed: " + ex.getMessage());

					// show notification to the user
					Intent intent = new Intent(m_context, MainActivity.class);
					intent.setAction("ACTION_LICENSE_FAILURE");

					WebrootNotificationManager.setNotification(
							m_context,
							R.drawable.icon_info,
							m_context.getString(R.string.licensing_error_notification_title),
							m_context.getString(R.string.licensing_error_notification_body),
							intent);
				}

				// verify GCM registration
				GcmReceiver.checkRegistration(m_context);

			} finally {
				// The expiry shutdown check runs while the guard is still held, so a new run
				// cannot start before it finishes.
				synchronized (m_licenseCheckInProgressSync) {
					LicenseManager.isExpiredShutdown(m_context);
					m_licenseCheckInProgress = false;
				}

				// always release wake lock
				if (wakeLock.isHeld()) {
					wakeLock.release();
				} else {
					// This is reached when the 30-second timeout has already released the lock;
					// calling release on an unheld lock would throw.
					Log.w(TAG, "doLicenseCheck - Under-locked wakelock.");
				}
			}
		}
	}
}
