/*
 * Wraps the platform device-administration API around one admin receiver, WrDeviceAdminReceiver.
 * It starts the enable flow, checks that the admin is active and declares five required policies,
 * clears, sets or probes the device password, locks the device and wipes data. Several operations
 * first call isDeviceAdminUpgraded, which disables an admin that lacks any policy. A
 * SecurityException from the policy manager generally leads to disabling the admin. AppPreferences
 * flags record a temporary password and lockdown states.
 */
package com.obdator.security;

import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

@SuppressWarnings("deprecation")
public class DeviceAdminHelper
{
	/**
	 * Shared log tag, also used by DefaultExceptionHandler.
	 */
	public static final String TAG = "WebrootSecurity";
	/**
	 * The first quality tried by the password probe in isLockScreenSetup; if setting it throws,
	 * the probe retries with PASSWORD_QUALITY_SOMETHING.
	 */
	private static final int PASSWORD_QUALITY_BIOMETRIC_WEAK = 32768;
	
	public static boolean canDeviceBeSecurelyLocked()
	{
	    // Devices from the two manufacturers checked here always report false, whatever their
	    // admin support.
	    if (Build.MANUFACTURER.equalsIgnoreCase("nec") || Build.MANUFACTURER.equalsIgnoreCase("casio"))
	    {
            return false;
	    }
	    
	    return supportsDeviceAdmin();
	}
	
	public static void clearPassword(Context context)
	{
	    try
	    {
	        // Acts only when the admin is active and the temporary-password flag is set. The flag
	        // is cleared before resetPassword runs, so it stays false even if that call throws.
	        if (isDeviceAdminEnabled(context))
	        {
	            //Check to see if a temp password was never removed
	            if (AppPreferences.getBooleanPreference(context, "PREF_DEV_ADMIN_TEMP_PASSWORD"))
	            {
	                //remove the temp password
	                AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_TEMP_PASSWORD", false);
                    DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    // An empty password with flags 0 removes the device password.
                    dpm.resetPassword("", 0);
	            }
	        }
	    }
	    catch (SecurityException e)
	    {
	        Log.e("SecurityException!", e);
	        // Any SecurityException disables the admin instead of propagating.
	        disableDeviceAdministrator(context);
	    }
	}

	public static void disableDeviceAdministrator(Context context)
	{
		if (isDeviceAdminEnabled(context))
		{
		    try
		    {
				DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
				ComponentName admin = new ComponentName(context.getApplicationContext(), WrDeviceAdminReceiver.class);
				dpm.removeActiveAdmin(admin);
			}
		    catch(SecurityException e)
		    {
		      Log.e("Error disabling Device Administrator", e);
		    }
		}
	}
	
	public static void enableDeviceAdministrator(Context activityContext)
	{
		ComponentName dpr = new ComponentName(activityContext, WrDeviceAdminReceiver.class);
		Intent enableIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		// No NEW_TASK flag is set, so this must be started from an Activity context.
		enableIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		enableIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,dpr);
		enableIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activityContext.getString(R.string.ldp_device_admin_additional_info));
		activityContext.startActivity(enableIntent);
	}
	
	public static boolean isDeviceAdminEnabled(Context context)
	{
		ComponentName dpr = new ComponentName(context,WrDeviceAdminReceiver.class);
		DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		return dpm.isAdminActive(dpr);
	}
	
	//If Device Administrator is enabled, check that it has all the required policies;
	//otherwise disable it
	public static boolean isDeviceAdminUpgraded(Context context)
	{
	    // With no active admin this returns true, since there is nothing to upgrade.
	    if(isDeviceAdminEnabled(context))
	    {
	        boolean upgraded = true;
            boolean caught = false;
    	    
	        try
    		{
    			PackageManager pm = context.getPackageManager();
    			ResolveInfo ri = new ResolveInfo();
    			// Builds DeviceAdminInfo from the receiver's meta-data, which declares its
    			// policies.
    			ri.activityInfo = pm.getReceiverInfo(new ComponentName(context, WrDeviceAdminReceiver.class),  PackageManager.GET_META_DATA);
    			DeviceAdminInfo dai = new DeviceAdminInfo(context, ri);

    			upgraded = dai.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK) &&
    					   dai.usesPolicy(DeviceAdminInfo.USES_POLICY_WATCH_LOGIN) &&
    					   dai.usesPolicy(DeviceAdminInfo.USES_POLICY_LIMIT_PASSWORD) &&
    					   dai.usesPolicy(DeviceAdminInfo.USES_POLICY_RESET_PASSWORD) &&
    					   dai.usesPolicy(DeviceAdminInfo.USES_POLICY_WIPE_DATA);
    		}
    		catch(Exception e)
    		{
    		    caught = true;
    		}
    		
    		// A failure while reading that info counts as a missing policy: the admin is removed
    		// and false is returned.
    		if (caught || !upgraded)
    		{
    		    disableDeviceAdministrator(context);
    		    return false;
    		}
    		
    		return upgraded;
	    }
		else
		{
		    return true;
		}
	}
	
	public static boolean isDeviceSecure(Context context)
	{
		return isDeviceSecure(context, null);
	}

	public static boolean isDeviceSecure(Context context, DevicePolicyManager dpm)
	{
		// A null dpm is looked up later inside isLockScreenSetup.
		return canDeviceBeSecurelyLocked() && isLockScreenSetup(context, dpm);
	}

	public static boolean isLockScreenSetup(Context context, DevicePolicyManager dpm)
    {
	    try
	    {
	        // isDeviceAdminUpgraded may disable an outdated admin as a side effect. Running it
	        // first means the enabled check then returns false for that admin.
	        if (!isDeviceAdminUpgraded(context) || !isDeviceAdminEnabled(context))
            {
                return false;
            }
            
            boolean setup = false;
            try
            {
                if (dpm == null)
                {
                    dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                }
                
                setup = ((KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
            }
            catch (Exception ex)
            {
                Log.e(TAG, ex.getMessage());
            }
            
            // A secure keyguard alone counts as set up and skips the policy probe.
            if (setup)
            {
                return setup;
            }
            
            ComponentName admin = new ComponentName(context.getApplicationContext(), WrDeviceAdminReceiver.class);
            
            try
            {
                // Temporarily requires a minimum quality, asks whether the current password meets
                // it, then resets to UNSPECIFIED so the requirement does not stay in force.
                dpm.setPasswordQuality(admin, PASSWORD_QUALITY_BIOMETRIC_WEAK);
                setup = dpm.isActivePasswordSufficient();
                dpm.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            }
            catch (Exception e)
            {
                try
                {
                    dpm.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
                    setup = dpm.isActivePasswordSufficient();
                    dpm.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                }
                catch (SecurityException ex)
                {
                    Log.e("SecurityException!", ex);
                    // A failure of the retry leaves setup false and removes the admin.
                    disableDeviceAdministrator(context);
                }
            }
            
            return setup;
        }
	    catch(SecurityException e)
	    {
	      Log.e("SecurityException!", e);
          disableDeviceAdministrator(context);
          return false;
	    }
	}
	
	//First and second generation Kindle Fire devices don't support device admin
	public static boolean supportsDeviceAdmin()
	{
	    if (PhoneUtils.isAmazonDevice())
        {
            int kindleVersion = PhoneUtils.getKindleFireGen();
            // Any other generation, and any device not matched above, counts as supported.
            if (kindleVersion == 1 || kindleVersion == 2)
            {
                return false;
            }
            
        }
        return true;
	}
	
	//Lock the device with the unlock PIN if supported, then show the lock down screen
	public static void lockDevice(Context context)
    {
	    if (isDeviceAdminUpgraded(context))
		{
		    try
	        {
	            if (isDeviceAdminEnabled(context) && canDeviceBeSecurelyLocked())
	            {
	                // The lockdown flag is stored before any policy call, so it stays true even if
	                // a later call throws.
	                String pw = MobilePortal.getUnlockPin(context);
	                ComponentName admin = new ComponentName(context.getApplicationContext(), WrDeviceAdminReceiver.class);
	                DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	                AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_IN_LOCKDOWN", true);
	                
	                //set the unlock PIN as the device password
	                if (pw.length() > 3)
	                {
	                    // Only a PIN longer than three characters becomes the numeric password; a
	                    // shorter one locks with the existing password.
	                    dpm.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
	                    dpm.resetPassword(pw, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
	                }

	                dpm.lockNow();
	            }
	        }
	        catch (SecurityException e)
	        {
	            Log.e("SecurityException!", e);
	            disableDeviceAdministrator(context);
	        }
		}
	    
	    //Show the lock down screen
        Intent i = new Intent(context, LockDownActivity.class);
        // The lockdown screen is always started, even when the admin is outdated or locking
        // failed. NEW_TASK lets this work from a non-Activity context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
	
	public static void settingsBlockWithPasswordCheck(Context context, boolean factoryReset)
    {
        // The flag is set before the activity starts. The FACTORY_RESET extra is added only when
        // the argument is true.
        AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN", true);
        Intent i = new Intent(context, SettingsBlockActivity.class);
        if (factoryReset)
        {
            i.putExtra("FACTORY_RESET", true);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
	
	public static void wipe(Context context)
	{
	    try
        {
	        if (isDeviceAdminUpgraded(context) && isDeviceAdminEnabled(context))
            {
                DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                // Wipes user data with no extra flags, and only after both admin checks pass.
                dpm.wipeData(0);
            }
        }
        catch (SecurityException e)
        {
            Log.e("SecurityException!", e);
            disableDeviceAdministrator(context);
        }
	}
}
