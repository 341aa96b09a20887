package com.obdator.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import app.device.PermissionChecker;
import app.monitor.AccessibilityChecker;

import com.obdator.engine.common.LicenseManager2;
import com.obdator.engine.scan.ProtectionSettings;
import com.obdator.security.eol.UpgradeHome;

/**
 * Static Configurator methods.
 *
 */
public class Configurator
{
	/**
	 * Checks the configuration state and starts the screen that should follow it.
	 * 
	 * @param activity the activity asking for the check
	 */
	public static void checkConfiguration( Activity activity )
	{
		Context context = activity.getApplicationContext();
		// Branches are ordered: a completed configurator wins over a completed account setup.
		if( AppPreferences.getBooleanPreference( context, "PREF_CONFIGURATOR_COMPLETE" ) )
		{
			// CONFIGURATION COMPLETE, set the master switch on and start the alert activity if it's not already displayed
			ProtectionSettings.setMasterSwitch( context, true );
	
			// If we haven't yet launched the alert activity then launch it
			boolean alertActivityDisplayed = AppPreferences.getBooleanPreference( context, "PREF_ALERT_ACTIVITY_DISPLAYED", false );
			// PREF_ALERT_ACTIVITY_DISPLAYED is read here, never set, so the screen starts on each
			// check until something else sets it.
			if( !alertActivityDisplayed )
			{
				Intent intent = new Intent( activity.getApplicationContext(), UpgradeHome.class );
				// NEW_TASK is needed because the activity is started from the application context,
				// not from an activity.
				intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				context.startActivity( intent );
			}
		}
		else if( LicenseManager.accountSetupComplete( activity ) )
		{
			boolean alertActivityDisplayed = AppPreferences.getBooleanPreference( context, "PREF_ALERT_ACTIVITY_DISPLAYED", false );

			if( !alertActivityDisplayed )
			{
				context.startActivity( new Intent( activity.getApplicationContext(), UpgradeHome.class ).setFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
			}
		}
		else
		{
			if( LicenseManager.accountSetupComplete( activity ) )
			{
				if( !AppPreferences.getBooleanPreference( context, "PREF_SHIELDS_LOST_PHONE" ) )
				{
					if( !AppPreferences.getBooleanPreference( context, "PREF_CONFIGURATOR_STARTED" ) )
					{
						ProtectionSettings.setMasterSwitch( context, true );
						configuratorComplete( context );
						return;
					}

					if( !MobilePortal.accountSetupComplete( context ) )
					{
						resetConfigurator( context );
						LicenseManager.resetAndSaveLicenseInfo( context );
						Intent intent = new Intent( context, ConfiguratorWelcomeScreen.class );
						intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
						context.startActivity( intent );
						activity.finish();
						return;
					}

					Intent intent = new Intent( context, ConfiguratorPortalScreen.class );
					intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					context.startActivity( intent );
					activity.finish();
				}
				else
				{
					boolean lpWasDoneOnPreviousLicense = AppPreferences.getBooleanPreference( activity,
						"PREV_LOST_DEVICE_PWD_PROTECT" ) && DeviceAdminHelper.isDeviceAdminEnabled( activity );
					if( !lpWasDoneOnPreviousLicense
							|| !AppPreferences.getBooleanPreference( context, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED" ) )
					{
						if( AppPreferences.getBooleanPreference( context, "PREF_IN_APP_UPGRADE" ) )
						{
							AppPreferences.setBooleanPreference( context, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED", true );
						}
						else
						{
							// Anti-Theft is NOT configured so let's launch the LDP activity
							Intent ldpInit = new Intent( context, ConfiguratorLdpScreen.class );
							if( !AppPreferences.getBooleanPreference( context, "PREF_CONFIGURATOR_STARTED" ) )
								ldpInit.putExtra( "upgrade", true );
							ldpInit.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
							context.startActivity( ldpInit );
							activity.finish();
						}
					}
				}

				ProtectionSettings.setMasterSwitch( context, true );
			}
			else
			{
				// Account not provisioned yet so launch the Welcome screen
				ProtectionSettings.setMasterSwitch( context, false );

				// Launch the Welcome screen
				Intent intent = new Intent( context, ConfiguratorWelcomeScreen.class );
				// The caller is finished so the back button does not return to it.
				intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				context.startActivity( intent );
				activity.finish();
			}

			// Runs after the screens are started, even when the caller has been finished.
			setInitialShieldStates( context );
		}
	}

	/**
	 * Marks the Configurator as complete.
	 * 
	 * @param context
	 *            the app ctx
	 */
	public static void configuratorComplete( Context context )
	{
		// Completing also clears the started and upgrade flags, so isUpgrade then depends only on
		// the version name.
		AppPreferences.setBooleanPreference( context, "PREF_CONFIGURATOR_COMPLETE", true );
		AppPreferences.setBooleanPreference( context, "PREF_CONFIGURATOR_STARTED", false );
		AppPreferences.setBooleanPreference( context, "PREF_UPGRADE", false );
	}

	/**
	 * Checks whether this is an upgrade, either from the upgrade flag or from
	 * a change of the stored version name.
	 * 
	 * @param context
	 *            the app ctx
	 * @return true if this is an upgrade
	 */
	public static boolean isUpgrade( Context context )
	{
		// A set PREF_UPGRADE flag skips the version comparison entirely.
		boolean rc = AppPreferences.getBooleanPreference( context, "PREF_UPGRADE" );
		
		// If the upgrade flag hasn't already been set just make a quick check of the version numbers
		if( !rc )
		{
			PackageManager pm = context.getPackageManager();
			PackageInfo	   pi = null;
			
			try
			{
				pi = pm.getPackageInfo( context.getPackageName(), 0 );
			}
			catch( PackageManager.NameNotFoundException caught )
			{
				// ignored
			}
			
			String oldVersionName = AppPreferences.getStringPreference( context, "PREF_VERSION_NAME" );
			// If package info cannot be read, the new name is null, which never equals the stored
			// name.
			String newVersionName = ( pi == null ) ? null : pi.versionName;
			// When the stored name is empty, no upgrade is reported and nothing is stored.
			if( !oldVersionName.equalsIgnoreCase( "" ) && !oldVersionName.equalsIgnoreCase( newVersionName ) )
			{
				// The stored name is updated, so the next call reports no upgrade unless the flag
				// is set.
				rc = true;
				
				// Make this comparison once per new version
				AppPreferences.setStringPreference( context, "PREF_VERSION_NAME", newVersionName );
			}
		}

		return rc;
	}
	
	/**
	 * This method resets the state of the Configurator.
	 * 
	 * @param context
	 *            the app ctx
	 */
	public static void resetConfigurator( Context context )
	{
		AppPreferences.setBooleanPreference( context, "PREF_CONFIGURATOR_COMPLETE", false );
		AppPreferences.setBooleanPreference( context, "PREF_CONFIGURATOR_STARTED", false );
	}

	/**
	 * Sets the initial shields states for the Internet Protection features.
	 *
	 * @param context
	 *            the app ctx
	 */
	public static void setInitialShieldStates( Context context )
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( context );
		
		// Defaults are written only when the key is absent, so a choice the user already made is
		// kept.
		if( !sharedPreferences.contains( "PREF_SHIELDS_SECURE_BROWSING" ) )
		{
			ProtectionSettings.setSecureBrowsing( context, true );
			if (PermissionChecker.needsPermissionCheck(context))
			{
				if (LicenseManager.isNTTConsumerBinary(context))
				{
					// Keeps the value just written only if the accessibility service is on;
					// otherwise secure browsing is turned back off.
					if (AccessibilityChecker.isAccessibilityServiceEnabled(context))
						ProtectionSettings.setSecureBrowsing(context, AppPreferences.getBooleanPreference(context, "PREF_SHIELDS_SECURE_BROWSING"));
					else
						ProtectionSettings.setSecureBrowsing(context, false);
				}
			}
		}
		
		LicenseManager2.LicenseType licenseType = LicenseManager.getLicenseType(context);
		boolean isPaid = licenseType == LicenseManager2.LicenseType.Paid ||
		licenseType == LicenseManager2.LicenseType.Complete ||
				licenseType == LicenseManager2.LicenseType.Trial;
		// Paid, Complete and Trial licenses also get both audits on, again only when the user has
		// not set them yet.
		if( isPaid )
		{
			if( !sharedPreferences.contains( "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED" ) )
				ProtectionSettings.setUnknownSourcesAudit( context, true );
			if( !sharedPreferences.contains( "PREF_SETTINGS_AUDIT_USBDBG_ENABLED" ) )
				ProtectionSettings.setUsbDebugAudit( context, true );
		}
	}
	
	public static void setUpgrade( Context context, boolean resetConfig, boolean fromInApp )
	{
		// The upgrade flag is always set; resetting the configurator and marking an in-app upgrade
		// are optional.
		AppPreferences.setBooleanPreference(context, "PREF_UPGRADE", true);
	
		if( resetConfig )
			AppPreferences.setBooleanPreference( context, "PREF_CONFIGURATOR_COMPLETE", false );
	
		if( fromInApp )
			AppPreferences.setBooleanPreference( context, "PREF_IN_APP_UPGRADE", true );
	}
}
