package com.obdator.security;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

/**
 * Receives the system's device admin callbacks and keeps the stored admin, lock-screen and
 * lockdown preferences in step with them.
 */
public class WrDeviceAdminReceiver extends DeviceAdminReceiver
{
	private static final String TAG = "WebrootSecurity";

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent)
    {
        // With uninstall password protection on, turning off device admin needs the password
        if (AppPreferences.getBooleanPreference(context, "PREV_LOST_DEVICE_PWD_PROTECT"))
        {
            // With the protection flag off, the settings block is skipped and only the
            // confirmation text is returned.
            DeviceAdminHelper.settingsBlockWithPasswordCheck(context, false);
        }
        // The system shows this text in its confirmation dialog before the admin is removed.
        return context.getString(R.string.device_admin_confirmation);
    }

    @Override
    public void onDisabled(Context context, Intent intent)
    {
    	// Store this setting first (so all other areas of the application reflect the updated state).
    	AppPreferences.setBooleanPreference(context, "PREF_DEVICE_ADMINISTRATION_ENABLED", false);

    	// Update stored state for messaging purposes.
    	AppPreferences.setBooleanPreference(context, "PREF_LOCK_SCREEN_SETUP", false);

    	// Show proper state based on new admin state.
    	WebrootNotificationManager.refreshNotification(context);

    	// Log a message.
    	Log.i(TAG, "Device Administration Disabled");

    	// We turned off admin so also turn off lost features of password lock and sim lockdown.
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
    	{
	    	// Only on API levels above LOLLIPOP_MR1 (22) are the lost-phone and SIM-watch options
	    	// cleared; on older levels they keep their stored values.
	    	AppPreferences.setBooleanPreference(context, "PREF_SHIELDS_LOST_PHONE", false);
	    	AppPreferences.setBooleanPreference(context, "PREF_LOST_DEVICE_WATCH_SIMCARD", false);
    	}
    }

    /**
     * Called when a user has added this app as a device administrator
     * via the Device Administrator UI in Settings.
     */
    @Override
    public void onEnabled(Context context, Intent intent)
    {
    	// Store this setting first (so all other areas of the application reflect the updated state).
    	AppPreferences.setBooleanPreference(context, "PREF_DEVICE_ADMINISTRATION_ENABLED", true);

    	// Update stored state for messaging purposes.
    	AppPreferences.setBooleanPreference(context, "PREF_LOCK_SCREEN_SETUP", DeviceAdminHelper.isLockScreenSetup(context, null));

    	// Show proper state based on new admin state.
    	WebrootNotificationManager.refreshNotification(context);

    	// Log a message.
    	Log.i(TAG, "Device Administration Enabled");
    }

    /**
     * Called when user has reset the password of the device.
     */
    @Override
    public void onPasswordChanged(Context context, Intent intent)
    {
        // Store the new password check.
        AppPreferences.setBooleanPreference(context, "PREF_LOCK_SCREEN_SETUP", DeviceAdminHelper.isLockScreenSetup(context, null));
        WebrootNotificationManager.clearOngoingNotificationThenRefresh(context);
    }

    /**
     * Failed Password Attempt.
     */
    @Override
    public void onPasswordFailed(Context context, Intent intent)
    {
    	// While the settings lockdown flag is set, a failed attempt only reruns the settings block
    	// and skips the "ild" bookkeeping below.
    	if (AppPreferences.getBooleanPreference(context, "PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN"))
    	{
    		DeviceAdminHelper.settingsBlockWithPasswordCheck(context, false);

    		return;
    	}

        // "ild" is set at most once per lockdown, and only while admin is still active. The next
        // successful unlock clears it.
        if ( AppPreferences.getBooleanPreference(context, "PREF_DEV_ADMIN_IN_LOCKDOWN") &&
            !AppPreferences.getBooleanPreference(context, "ild") )
        {
            if ( DeviceAdminHelper.isDeviceAdminEnabled(context) )
            {
                AppPreferences.setBooleanPreference(context, "ild", true);
            }
        }
    }

    /**
     * Successful Password Attempt.
     */
    @Override
    public void onPasswordSucceeded(Context context, Intent intent)
    {
        // A correct unlock ends the lockdown: both flags and the stored SMS text are reset before
        // the SIM and command handling below.
        AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_IN_LOCKDOWN", false);
        AppPreferences.setBooleanPreference(context, "ild", false);
        AppPreferences.setStringPreference(context, "PREF_LOST_DEVICE_SMS_TEXT", "");

        if ( AppPreferences.getBooleanPreference(context, "PREF_LOST_DEVICE_IN_SIM_LOCKDOWN") )
        {
            // The SIM list is only updated when the device is secure. Otherwise the SIM lockdown
            // flag stays set.
            if ( DeviceAdminHelper.isDeviceSecure(context, null) )
            {
                String simSerial = PhoneUtils.getCurrentSimSerialNumber(context);
                String simList = AppPreferences.getStringPreference(context, "PREF_LOST_DEVICE_SIMCARD_SN");

                // The serial is added only if it is non-empty and not already a substring of the
                // comma-separated list. For example, "A1" plus serial "B2" becomes "A1,B2".
                if ( !TextUtils.isEmpty(simSerial) && simList.indexOf(simSerial) < 0 )
                {
                    simList += ("," + simSerial);
                    AppPreferences.setStringPreference(context, "PREF_LOST_DEVICE_SIMCARD_SN", simList);
                }

                // The SIM lockdown is cleared even when no serial was read.
                AppPreferences.setBooleanPreference(context, "PREF_LOST_DEVICE_IN_SIM_LOCKDOWN", false);

                // The list is re-read so the placeholder check below sees the value that was just
                // stored.
                simList = AppPreferences.getStringPreference(context, "PREF_LOST_DEVICE_SIMCARD_SN");
                // Once a real serial is known, one "none" placeholder is dropped. "none," is tried
                // before ",none": "none,B2" and "B2,none" both become "B2". A list holding only
                // "none" is left unchanged.
                if ( !simSerial.equals("none") && simList.contains("none") )
                {
                    // Remove the "none" placeholder from the stored list
                    int index = simList.indexOf("none,");
                    if ( index >= 0 )
                    {
                        simList = simList.replaceFirst("none,", "");
                    }
                    else
                    {
                        index = simList.indexOf(",none");
                        if ( index >= 0 )
                        {
                            simList = simList.replaceFirst(",none", "");
                        }
                    }

                    AppPreferences.setStringPreference(context, "PREF_LOST_DEVICE_SIMCARD_SN", simList);
                }
            }
        }

        // The stored command is removed first, so the password reset below runs once per stored
        // command.
        if ( AppPreferences.preferenceExists(context, "PREF_COMMAND_DATA") )
        {
	        AppPreferences.removePreference(context, "PREF_COMMAND_DATA");

	        DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	        // The component must name this receiver, because the policy calls act on behalf of the
	        // admin it identifies.
	        ComponentName mDPR = new ComponentName(context.getApplicationContext(), WrDeviceAdminReceiver.class);

	        // Drop the password requirement and clear the password
	        mDPM.setPasswordQuality(mDPR, 0);
	        mDPM.resetPassword("", 0);
        }

        // Runs on every successful unlock, whether or not a lockdown was active.
        LockDownActivity.close();
    }
}
