/*
 * Reacts to device unlock and shutdown broadcasts to move the lost-device lock-down state forward,
 * kept as boolean and string preferences. On unlock it either ends the "ild" lock-down when the
 * device is secure or locks again when a lockable app is in front, records the current SIM serial,
 * and drops stored command data once "ild" is off. On shutdown it closes the lock-down screen and
 * clears the password when both lock-down flags are set.
 */
package com.obdator.security;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;

public class ScreenReceiver extends BroadcastReceiver {
	/**
	 * Finds the foreground package: below KITKAT_WATCH from the top activity of the single most
	 * recent task, otherwise from the first package of the first running process; returns null
	 * when nothing is found.
	 */
	private static String getActivePackage(Context context) {
		String processName = null;
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
			List< ActivityManager.RunningTaskInfo > l = am.getRunningTasks(1);

			if (!l.isEmpty()) {
				processName = l.get(0).topActivity.getPackageName();
			}
		} else {
			List< ActivityManager.RunningAppProcessInfo > procNameList = am.getRunningAppProcesses();

			if ((procNameList != null) && (procNameList.get(0).pkgList.length > 0)) {
				processName = procNameList.get(0).pkgList[0];
			}
		}
		// we don't want to show our lock screen on our own activities.
		if ((processName != null) && processName.equals(context.getPackageName())) {
			processName = null;
		}

		return processName;

	}

	/**
	 * Null counts as not lockable, and two fixed package names, the phone app among them, are
	 * excluded.
	 */
	private static boolean isLockableApp(String processName) {
		return ((processName != null) && !processName.equals("com.android.phone") && !processName.equals("com.amazon.uhura"));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			if (AppPreferences.getBooleanPreference(context, "ild")) {
				if (DeviceAdminHelper.isDeviceSecure(context, null)) {
					// user has successfully logged into activity- so no longer in lock down for this period of time.
					AppPreferences.setBooleanPreference(context, "ild", false);

					AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_IN_LOCKDOWN", false);
					//it's time for a post - lock down party!
					LockDownActivity.close();
				} else {
					// user has pressed cancel password and we are still in activity.

					// if phone app or uhura then don't do anything, don't put up lock screen.
					if (isLockableApp(getActivePackage(context))) {
						DeviceAdminHelper.lockDevice( context );
					}
				}
			} else {
				// With "ild" off, a pending settings lock-down is ended by clearing the password
				// and resetting both lock-down flags.
				if (AppPreferences.getBooleanPreference(context, "PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN")) {
					DeviceAdminHelper.clearPassword(context);

					AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_IN_LOCKDOWN", false);
					AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN", false);
				}
			}
			if (AppPreferences.getBooleanPreference(context, "PREF_LOST_DEVICE_IN_SIM_LOCKDOWN")) {
				if (DeviceAdminHelper.isDeviceSecure(context, null)) {

					String curSim = PhoneUtils.getCurrentSimSerialNumber(context);
					String storedSims = AppPreferences.getStringPreference(context, "PREF_LOST_DEVICE_SIMCARD_SN");

					//did we capture Sim yet?
					if (!TextUtils.isEmpty(curSim)) {
						// indexOf is a substring test, so a serial already contained in the
						// comma-separated list is not appended again.
						if (storedSims.indexOf(curSim) < 0) {
							storedSims += "," + curSim;
							AppPreferences.setStringPreference(context, "PREF_LOST_DEVICE_SIMCARD_SN", storedSims);
						}
					}

					AppPreferences.setBooleanPreference(context, "PREF_LOST_DEVICE_IN_SIM_LOCKDOWN", false);
					storedSims = AppPreferences.getStringPreference(context, "PREF_LOST_DEVICE_SIMCARD_SN");
					// Drops the "none" entry once a real serial is known; e.g. stored "none" and
					// SIM "ABC" give "none,ABC", and replaceFirst leaves "ABC".
					if (!curSim.equals("none") && storedSims.contains("none")) {
						if (storedSims.contains("none,")) {
							storedSims = storedSims.replaceFirst("none,", "");
						} else if (storedSims.contains(",none")) {
							storedSims = storedSims.replaceFirst(",none", "");
						}
						AppPreferences.setStringPreference(context, "PREF_LOST_DEVICE_SIMCARD_SN", storedSims);
					}
				}
			}
			// the unlock PIN and the device password stay while the lock-down is still on
			if (!AppPreferences.getBooleanPreference(context, "ild") && AppPreferences.preferenceExists(context, "PREF_COMMAND_DATA")) {
				// Removing the preference first means this branch runs at most once per stored
				// command; the password quality is set to unspecified before resetPassword is
				// called.
				AppPreferences.removePreference(context, "PREF_COMMAND_DATA");
				DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
				ComponentName mDeviceAdmin = new ComponentName(context.getApplicationContext(), WrDeviceAdminReceiver.class);
				mDPM.setPasswordQuality(mDeviceAdmin, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
				mDPM.resetPassword("", 0);
			}
		} else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
			LockDownActivity.close();
			// Both flags must be set here, while the lock-down screen above is closed regardless.
			if (AppPreferences.getBooleanPreference(context, "PREF_DEV_ADMIN_IN_LOCKDOWN") && AppPreferences.getBooleanPreference(context, "PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN")) {
				DeviceAdminHelper.clearPassword(context);
				AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_IN_LOCKDOWN", false);
            	AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN", false);
			}
		}
	}
}
