/*
 * Reacts to the app's own package being replaced, re-applying settings that an upgrade must reset
 * or must not lose. onReceive ignores every other action. It reschedules workers, fills in missing
 * engine defaults, disables password protection and starts a background check-in. It then restores
 * lost-device protections, records EULA acceptance and re-evaluates device risk. The notification
 * rebuild comes last so it reflects the preferences written before it.
 */
package com.obdator.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.URLUtil;

import app.device.PermissionChecker;

import com.obdator.engine.scan.ProtectionSettings;
import com.obdator.security.browser.AppPreferencesSecureWeb;
import com.obdator.security.workers.WorkerScheduler;

public class WebrootSecurityUpgradedReceiver extends BroadcastReceiver
{

  /**
   * One build variant simply marks the new EULA accepted. Other builds, when it was not yet
   * accepted, also set PREF_TRY_EULA_LATER so the user is asked to review it, then mark it
   * accepted.
   */
  private void acceptEula(Context context)
  {
    if(LicenseManager.isNTTConsumerBinary(context))
    {
      AppPreferences.setBooleanPreference(context, "eula.accepted.2", true);
    } //END: if
    else
    {
      if(!(AppPreferences.getBooleanPreference(context, "eula.accepted.2", false)))
      {
        // new eula; need to be reviewed. Flag it.
        AppPreferences.setBooleanPreference(context, "PREF_TRY_EULA_LATER", true);
        AppPreferences.setBooleanPreference(context, "eula.accepted.2", true);
      } // END: if
    } // END: else
  } // END: acceptEula()

  /**
   * Acts only when app-ops checks are needed, the lost-phone shield was on, and the build options
   * do not hide the LDP feature. In that case, device-admin and lock-screen state stop being
   * ignored.
   */
  private void checkProtectionsOnUpgrade(Context context)
  {
    /*
     * Make sure Protections are not stopped when LDP was
     * ON and we upgrade
     */
    if(PermissionChecker.needsAppOpsCheck(context) && AppPreferences.getBooleanPreference(context, "PREF_SHIELDS_LOST_PHONE")
      && !BuildOptions.getBooleanBuildOption(context, "hideFeatureLDP"))
    {
      AppStateManager.stopIgnoring_devAdmin(context);
      AppStateManager.stopIgnoring_lockScreen(context);
    } // END: if
  } // END: checkProtectionsOnUpgrade()

  /**
   * Runs the check-in on a new plain thread so onReceive returns at once; a
   * MobilePortalUnexpectedErrorException is swallowed.
   */
  private void deviceCheckin(final Context context)
  {
    Runnable runner = new Runnable()
    {

      @Override
      public void run()
      {
        try
        {
          MobilePortal.deviceCheckIn(context);
        }
        catch (MobilePortal.MobilePortalUnexpectedErrorException e)
        {
          // Consume exception since no action will be taken
        }
      }
    };

    Thread thread = new Thread(runner);
    thread.start();
  } // END: deviceCheckin()

  /**
   * Public and static so other code can apply the same defaults. A default is written only for a
   * key absent from default shared preferences, so choices the user already made survive an
   * upgrade.
   */
  public static void setDefaultEnginePreferences(Context context)
  {
    // Load the default engine preferences...
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    
    final boolean UNKNOWN_SOURCES_DEFAULT = true;
    final boolean USB_AUDIT_DEFAULT = true;
    final boolean REAL_TIME_PROTECTION_ON_DEFAULT = true;

    if (!preferences.contains("PREF_SETTINGS_AUDIT_UNKSRC_ENABLED"))
    {
      ProtectionSettings.setUnknownSourcesAudit(context, UNKNOWN_SOURCES_DEFAULT);
    }
    if (!preferences.contains("PREF_SETTINGS_AUDIT_USBDBG_ENABLED"))
    {
      ProtectionSettings.setUsbDebugAudit(context, USB_AUDIT_DEFAULT);
    }
    if (!preferences.contains("PREF_SHIELDS_SECURE_BROWSING"))
    {
      ProtectionSettings.setSecureBrowsing(context, REAL_TIME_PROTECTION_ON_DEFAULT);
    }
 }

  private void setWebrootDefaultHome(Context context)
  {
    String startPage = AppPreferencesSecureWeb.getStringPreference(context, "PREF_BROWSER_START_PAGE");
    if( startPage!=null && startPage.contains("vendor.example") && !startPage.contains("mobile-app-traffic"))
    {
      // Set the new default home page
      AppPreferencesSecureWeb.setStringPreference(context, "PREF_BROWSER_START_PAGE",
          URLUtil.guessUrl(context.getString(R.string.browser_default_homescreen)));
    }
  } // END: setWebrootDefaultHome()

  private void turnOffPwdProtection(Context context)
  {
    AppPreferences.setBooleanPreference(context, "PREV_LOST_DEVICE_PWD_PROTECT", false);
    AppPreferences.setBooleanPreference(context, "PREF_LOST_DEVICE_PWD_PROTECT_IGNORED", true);
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Both the intent and its action are null-checked; everything below runs once per upgrade of
    // this package.
    if (null != intent && null != intent.getAction() && intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED))
    {
      WorkerScheduler.resetWorkers(context);
      setDefaultEnginePreferences(context);
      turnOffPwdProtection(context);

      deviceCheckin(context);
      checkProtectionsOnUpgrade(context);
      acceptEula(context);
      // Runs after the preference changes above, so the risk is judged on the updated settings.
      AppStateManager.reevaluateDeviceRisk();
      WebrootNotificationManager.clearOngoingNotificationThenRefresh(context);
    } // END: intent is not null and upgraded
  } // END: onReceive()
} // END: WebrootSecurityUpgradedReceiver Class
