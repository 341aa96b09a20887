/*
 * Derives the device's overall protection state (Green, Yellow or Red) from stored preferences,
 * build options, license level, system settings and the antivirus detections saved by the last
 * scan. It also records the user's choices to ignore individual issues. Each shield has a
 * visibility check, a turned-off or unsafe check built on that visibility check, and
 * ignore/stop-ignoring setters that write the preference the visibility check reads. The per-area
 * issue counters add up in getRemediationIssuesCount, which getAppState combines with the threat
 * count. Threat and PUA counts are static and loaded lazily per application context.
 * reevaluateDeviceRisk and setThreatCount update these counts and broadcast DEVICE_RISK_CHANGED
 * when the recomputed state differs from the one passed to notifyStateChange.
 */
package com.obdator.security;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import app.monitor.AccessibilityChecker;
import com.obdator.engine.scan.MalwareFoundAppStore;
import com.obdator.engine.scan.MalwareFoundFileStore;
import com.obdator.engine.scan.ProtectionSettings;
import com.obdator.security.antivirus.AvDetection;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppStateManager
{
  /**
   * Ordered by severity: Green when nothing is reported, Yellow for any remediation issue, and Red
   * when a non-PUA threat is counted.
   */
  public enum AppState { Green, Yellow, Red }

  /**
   * Broadcast action sent by notifyStateChange, only when the recomputed state differs from the
   * state it was given.
   */
  public static final String DEVICE_RISK_CHANGED = "com.obdator.security.DEVICE_RISK_CHANGED";

  /**
   * Raised at the start of reevaluateDeviceRisk and lowered when that method finishes normally.
   */
  private static AtomicBoolean deviceRiskCheckRunning = new AtomicBoolean (false);

  /**
   * Non-PUA detections from the last load, read through getAntivirusThreatCount so that it is
   * reloaded whenever the application context changes.
   */
  private static int threatCount = 0;

  /**
   * PUA detections, counted apart from threatCount by loadThreatCounts.
   */
  private static int puaThreatCount = 0;

  // the application the counts were loaded for (a new one loads them again)
  private static Context threatCountContext = null;

  private AppStateManager()
  {
  }

  /**
   * Visible only with a paid-or-higher license and while the given ignore preference is false.
   */
  private static boolean checkFlags (Context ctx, String prefName)
  {
    return LicenseManager.isLicensePaidOrGreater (ctx)
           && AppPreferences.getBooleanPreference (ctx, prefName) == false;
  }

  /**
   * Same as checkFlags, without the license requirement.
   */
  private static boolean checkFlagsFree (Context ctx, String prefName)
  {
    return AppPreferences.getBooleanPreference (ctx, prefName) == false;
  }

  /**
   * Like checkFlags, but the feature's build option is passed to the preference lookup together
   * with the ignore key.
   */
  private static boolean checkFlagsOpt (Context ctx, String prefName, boolean ignoredByVendor)
  {
    return LicenseManager.isLicensePaidOrGreater (ctx)
           && !AppPreferences.getBooleanPreference (ctx, prefName, ignoredByVendor);
  }

  /**
   * Check if a high priority issue was found in the Antivirus Scanner.  This
   * doesn't have any relationship to signature status.  For the concept of an
   * out-of-date scan, see @isScanOutOfDate() below.
   */
  static boolean isCriticalState (Context ctx)
  {
    // ctx is not used; the count comes from the shared cache, which is loaded for the application
    // context when needed.
    return getAntivirusThreatCount() > 0;
  }

  static boolean isDevAdminTurnedOff (Context ctx)
  {
    // Reported only while the device administrator shield is visible; in that case a false enabled
    // preference counts as turned off.
    return devAdmin_CheckVisible (ctx) ? !AppPreferences.getBooleanPreference (ctx, "PREF_DEVICE_ADMINISTRATION_ENABLED") : false;
  }

  static boolean isFeatureUnsafe_Unksrc (Context ctx)
  {
    // only reported while the shield itself is not turned off
    return !isShieldTurnedOff_Unksrc (ctx) ? settingsAuditUnksrcFailed (ctx) : false;
  }

  static boolean isFeatureUnsafe_Usbdbg (Context ctx)
  {
    // only reported while the shield itself is not turned off
    return !isShieldTurnedOff_Usbdbg (ctx) ? settingsAuditUsbdbgFailed (ctx) : false;
  }

  static boolean isLockScreenTurnedOff (Context ctx)
  {
    // A visible lock screen shield counts as off when DeviceAdminHelper reports that no lock
    // screen is set up.
    return lockScreen_CheckVisible (ctx) ? !DeviceAdminHelper.isLockScreenSetup (ctx, null) : false;
  }

  static boolean isLdpTurnedOff (Context ctx)
  {
    // Off requires all three: the shield is not ignored, the build does not hide it, and the lost
    // phone shield preference is false.
    return ldp_CheckVisible (ctx) == true && !BuildOptions.getBooleanBuildOption (ctx, "hideFeatureLDP")
           && AppPreferences.getBooleanPreference (ctx, "PREF_SHIELDS_LOST_PHONE") == false;
  }

  static boolean isPwdProtectTurnedOff (Context ctx)
  {
    // Reported when the shield is visible and either the protect preference is false or device
    // admin is disabled; either condition alone is enough.
    return (pwdProtect_CheckVisible (ctx) == true)
           && (AppPreferences.getBooleanPreference (ctx, "PREV_LOST_DEVICE_PWD_PROTECT") == false
               || DeviceAdminHelper.isDeviceAdminEnabled (ctx) == false);
  }


  /**
   * Check if the last scan is older than twice the scheduled scan interval.
   */
  public static boolean isScanOutOfDate (Context ctx)
  {
    boolean state = false;

    // The preference holds a number of hours as a string; parseInt throws NumberFormatException if
    // that string is not numeric.
    int frequency = Integer.parseInt (AppPreferences.getStringPreference (ctx, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY"));

    // Doubled so that a scan counts as late only after two whole intervals have passed.
    frequency *= 2;

    long last = AppPreferences.getLongPreference (ctx, "last_scan");

    // A zero frequency (no schedule) or a zero last time leaves the result false.
    if ((frequency != 0) && (last != 0))
    {
      // For a 24 hour schedule, frequency is 48 and frequencyMS is 172,800,000, so the scan
      // becomes out of date once last is more than two days old.
      int frequencyMS = frequency * 60 * 60 * 1000;
      state = last < new Date().getTime() - frequencyMS;
    }

    return state;
  }

  static boolean isScanScheduleMissing (Context ctx)
  {
    // A stored frequency of "0" means that no scan is scheduled.
    return AppPreferences.getStringPreference (ctx, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY").equals ("0");
  }

  static boolean isSecureBrowsingTurnedOff (Context ctx)
  {
    // An ignored secure browsing install reports no issue at all.
    if (!swbInstall_CheckVisible(ctx))
    {
      return false;
    }

    // On Android 6.0 and later, outside the builds LicenseManager excludes and unless the install
    // was ignored, the issue depends on the separate secure web package.
    if (!AppPreferences.getBooleanPreference (ctx, "PREF_SWB_INSTALL_IGNORED")
        && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
        && !LicenseManager.isTrialBinary (ctx) && !LicenseManager.isNTTConsumerBinary (ctx))
    {
      // XOR with true negates the result, so a missing package counts as an issue.
      return LaunchersActivity.isPackageInstalled (ctx, "com.obdator.secureweb") ^ true;
    }

    // Otherwise the in-app shield preference decides, and false means turned off.
    return AppPreferences.getBooleanPreference (ctx, "PREF_SHIELDS_SECURE_BROWSING") ^ true;
  }

  static boolean isShieldTurnedOff_Unksrc (Context ctx)
  {
    // Off only when the platform lets this setting be controlled, the shield is visible and its
    // audit preference is false.
    return PhoneUtils.isUnkwnSrcControlled() && unksrc_CheckVisible (ctx) == true
           && AppPreferences.getBooleanPreference (ctx, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED") == false;
  }

  static boolean isShieldTurnedOff_Usbdbg (Context ctx)
  {
    return PhoneUtils.isUsbDbgControlled() && usbdbg_CheckVisible (ctx) == true
           && AppPreferences.getBooleanPreference (ctx, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED") == false;
  }

  public static boolean isShieldVisible_Unksrc (Context ctx)
  {
    return unksrc_CheckVisible (ctx);
  }

  public static boolean isShieldVisible_Usbdbg (Context ctx)
  {
    return usbdbg_CheckVisible (ctx);
  }


  /**
   * Reports the permissions as granted unconditionally, without reading ctx.
   */
  static boolean areShiftPermissionsGranted (Context ctx)
  {
    return true;

  }

  private static void devAdmin_setIgnored (Context ctx, boolean setFlag)
  {
    AppPreferences.setBooleanPreference (ctx, "PREF_DEV_ADMIN_IGNORED", setFlag);
  }

  private static boolean devAdmin_CheckVisible (Context ctx)
  {
    // Shown when not ignored, when lost phone or SIM watch is on, when the build does not hide
    // lost device protection, and when device admin is supported; there is no license check.
    return checkFlagsFree (ctx, "PREF_DEV_ADMIN_IGNORED")
           && (AppPreferences.getBooleanPreference (ctx, "PREF_SHIELDS_LOST_PHONE")
               || AppPreferences.getBooleanPreference (ctx, "PREF_LOST_DEVICE_WATCH_SIMCARD"))
           && !BuildOptions.getBooleanBuildOption (ctx, "hideFeatureLDP") && DeviceAdminHelper.supportsDeviceAdmin();
  }

  /**
   * Each category adds at most one, however many detections it holds, so the result runs from 0 to
   * 6; for example, three threats and one PUA give 2.
   */
  static int getAntivirusIssuesCount (Context ctx)
  {
    int count = 0;

    if (getAntivirusThreatCount() > 0)
      count++;

    if (getPUAThreatCount(ctx) > 0)
      count++;

    if (isShieldTurnedOff_Unksrc (ctx))
      count++;

    if (isShieldTurnedOff_Usbdbg (ctx))
      count++;

    if (isFeatureUnsafe_Unksrc (ctx))
      count++;

    if (isFeatureUnsafe_Usbdbg (ctx))
      count++;

    return count;
  }

  static int getAntivirusThreatCount()
  {
    // Compares the contexts by identity; threatCountContext starts null, so the first call always
    // loads the counts.
    if (threatCountContext != WrApplication.getWrAppContext())
      loadThreatCounts (WrApplication.getWrAppContext());
    return threatCount;
  }

  static int getPUAThreatCount (Context ctx)
  {
    // Same lazy reload, keyed on ctx's application context; it shares threatCountContext with
    // getAntivirusThreatCount.
    if (threatCountContext != ctx.getApplicationContext())
      loadThreatCounts (ctx);
    return puaThreatCount;
  }



  public static void setThreatCount (AppState rightAwayState)
  {
    // Only the in-memory counts are zeroed; they stay at zero until loadThreatCounts runs again.
    threatCount = 0;
    puaThreatCount = 0;

    // The broadcast fires only if the state recomputed with zero counts differs from
    // rightAwayState.
    notifyStateChange (rightAwayState);
  }

  public static boolean settingsAuditUnksrcFailed (Context context)
  {
    if (PhoneUtils.isUnkwnSrcControlled() == false)
      return false;

    //
    // If the shield is not visible (unlicensed or ignored), then don't show this failure
    //
    if (unksrc_CheckVisible (context) == false)
      return false;

    try
    {
      // A failure needs both the audit to be enabled and the device to allow unknown sources.
      boolean auditEnabled = AppPreferences.getBooleanPreference (context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED");

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
        // On Android 8.0 and later, the per-app install permission replaces the global setting;
        // the non-short-circuit & evaluates both sides.
        return context.getPackageManager().canRequestPackageInstalls() & auditEnabled;
      }

      // Before Android 8.0 the global setting is read; getInt without a default throws
      // SettingNotFoundException when the setting is absent, which is handled as no failure.
      return auditEnabled & (Settings.Secure.getInt (context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) != 0);
    }
    catch (Settings.SettingNotFoundException e)
    {
      return false;
    }
  }

  public static boolean settingsAuditUsbdbgFailed (Context context)
  {
    if (PhoneUtils.isUsbDbgControlled() == false)
      return false;

    //
    // If the shield is not visible (unlicensed or ignored), then don't show this failure
    //
    if (usbdbg_CheckVisible (context) == false)
      return false;

    // Defaults to 0, so a missing setting is no failure; the audit enabled preference is not
    // consulted here.
    return Settings.Secure.getInt (context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
  }

  /**
   * Set a flag in the backing store so the secure browsing install is ignored.
   */
  public static void setIgnored_swbInstall (Context ctx)
  {
    swbInstall_setIgnored (ctx);
  }

  private static void swbInstall_setIgnored (Context ctx)
  {
    AppPreferences.setBooleanPreference (ctx, "PREF_SWB_INSTALL_IGNORED", true);

  }

  private static boolean swbInstall_CheckVisible (Context ctx)
  {
    return checkFlagsFree (ctx, "PREF_SWB_INSTALL_IGNORED");
  }

  static void setIgnored_Unksrc (Context ctx)
  {
    unksrc_SetIgnored (ctx, true);
  }

  static void setIgnored_Usbdbg (Context ctx)
  {
    usbdbg_SetIgnored (ctx, true);
  }

  /**
   * Set the ignored flag in the backing store; when ignoring, also turn the unksrc shield off.
   */
  private static void unksrc_SetIgnored (Context ctx, boolean setVal)
  {
    // Without a paid-or-higher license nothing is written, so both ignoring and stop-ignoring have
    // no effect.
    if (LicenseManager.isLicensePaidOrGreater (ctx))
    {
      AppPreferences.setBooleanPreference (ctx, "PREF_SETTINGS_AUDIT_UNKSRC_IGNORED", setVal);

      if (setVal)
      {
        // Ignoring also disables the audit; stop-ignoring leaves the audit preference as it is.
        AppPreferences.setBooleanPreference (ctx, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED", false);
      }
    }
  }

  /**
   * Set the ignored flag in the backing store; when ignoring, also turn the usbdbg shield off.
   */
  private static void usbdbg_SetIgnored (Context ctx, boolean setVal)
  {
    if (LicenseManager.isLicensePaidOrGreater (ctx))
    {
      AppPreferences.setBooleanPreference (ctx, "PREF_SETTINGS_AUDIT_USBDBG_IGNORED", setVal);

      if (setVal)
      {
        AppPreferences.setBooleanPreference (ctx, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED", false);
      }
    }
  }

  private static boolean unksrc_CheckVisible (Context context)
  {
    // The vendor build option goes with the ignore key into checkFlagsOpt.
    boolean ignoredByVendor = BuildOptions.getBooleanBuildOption (context, "ignoreFeatureUnksrc");

    return checkFlagsOpt (context, "PREF_SETTINGS_AUDIT_UNKSRC_IGNORED", ignoredByVendor);
  }

  private static boolean usbdbg_CheckVisible (Context context)
  {
    boolean ignoredByVendor = BuildOptions.getBooleanBuildOption (context, "ignoreFeatureUsbdbg");

    return checkFlagsOpt (context, "PREF_SETTINGS_AUDIT_USBDBG_IGNORED", ignoredByVendor);
  }

  static int getLostDeviceProtectionIssuesCount (Context ctx)
  {
    int count = 0;

    if (isLdpTurnedOff (ctx))
      ++count;

    if (isPwdProtectTurnedOff (ctx))
      ++count;

    // lostDeviceProtectionIsMissingPermissions returns false whenever isLdpTurnedOff is true, so
    // at most one of these two adds a count.
    if (lostDeviceProtectionIsMissingPermissions (ctx))
      ++count;

    return count;
  }

  static int getRemediationIssuesCount (Context ctx)
  {
    int count = 0;

    // Sums secure browsing, device admin, lock screen, EULA, security and lost device counts;
    // getAppState only checks whether the total is above zero.
    count += getSecureWebBrowsingIssuesCount (ctx);

    if (isDevAdminTurnedOff (ctx))
      ++count;

    if (isLockScreenTurnedOff (ctx))
      ++count;

    if (eulaNeedReacceptance (ctx))
      ++count;

    count += getSecurityIssuesCount (ctx);
    count += getLostDeviceProtectionIssuesCount (ctx);

    return count;
  }

  public static AppState getAppState (Context ctx)
  {
    // Starts at Green; Yellow is set next and Red last, so the more severe state wins.
    AppState state = AppState.Green;

    if (getRemediationIssuesCount (ctx) > 0 || getAntivirusThreatCount() > 0)
      state = AppState.Yellow;

    // isCriticalState tests the same threat count, so any non-PUA threat ends in Red.
    if (isCriticalState (ctx))
      state = AppState.Red;

    return state;
  }

  static int getSecureWebBrowsingIssuesCount (Context ctx)
  {
    return isSecureBrowsingTurnedOff (ctx) == true ? 1 : 0;
  }

  /**
   * @return The number of antivirus and secure web browsing issues.
   */
  static int getSecurityIssuesCount (Context context)
  {
    int noOfSecurityIssues = getAntivirusIssuesCount (context);
    noOfSecurityIssues += getSecureWebBrowsingIssuesCount (context);
    return noOfSecurityIssues;
  }

  /**
   * Counts the last scan's matches (ignored ones are not among them): PUA apart from the threats.
   */
  private static synchronized void loadThreatCounts (Context ctx)
  {
    int threats = 0;
    int pua = 0;
    // App and file detections are merged into one list, and each is classified once by isPua.
    java.util.List<AvDetection> found = MalwareFoundAppStore.load (ctx);
    found.addAll (MalwareFoundFileStore.load (ctx));
    for (AvDetection d : found)
    {
      if (d.isPua())
        pua++;
      else
        threats++;
    }
    threatCount = threats;
    puaThreatCount = pua;
    // Stores the application context, not ctx, so the getters compare against the same object on
    // every call.
    threatCountContext = ctx.getApplicationContext();
  }

  public static synchronized void reevaluateDeviceRisk()
  {
    deviceRiskCheckRunning.set (true);
    Context ctx = WrApplication.getWrAppContext();
    // Captured before reloading, so notifyStateChange compares the old state against the new one
    // and broadcasts only on a change.
    AppState before = getAppState (ctx);
    // Reloads even when the context is unchanged, which picks up detections stored since the last
    // load.
    loadThreatCounts (ctx);
    notifyStateChange (before);
    deviceRiskCheckRunning.set (false);
  }

  private static void notifyStateChange (final AppState rightAwayState)
  {
    Context ctx = WrApplication.getWrAppContext();
    // The notification is refreshed on every call, whether or not the state changed.
    WebrootNotificationManager.refreshNotification (ctx);
    @SuppressLint("WrongThread") AppState currentAppState = AppStateManager.getAppState (ctx);
    if (rightAwayState != currentAppState)
    {
      Intent intent = new Intent();
      intent.setAction (DEVICE_RISK_CHANGED);
      ctx.sendBroadcast (intent);
    }
  }


  //
  // Application level flags abstraction routines.  They make it possible to have a single place to set/reset flags
  //
  static void stopIgnoring_Unksrc (Context ctx)
  {
    unksrc_SetIgnored (ctx, false);
  }

  static void stopIgnoring_Usbdbg (Context ctx)
  {
    usbdbg_SetIgnored (ctx, false);
  }

  static void verifySecureBrowsingAccessibility (Context context)
  {
    // Applies only to the consumer binary that LicenseManager reports here; every other build
    // returns without changes.
    if (LicenseManager.isNTTConsumerBinary (context))
    {
      // Android 5.1 and lower are left untouched.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
      {
        return;
      }

      // Without the accessibility service, secure browsing is switched off in both the preference
      // and ProtectionSettings so the two agree.
      if (!AccessibilityChecker.isAccessibilityServiceEnabled (context))
      {
        AppPreferences.setBooleanPreference (context, "PREF_SHIELDS_SECURE_BROWSING", false);
        ProtectionSettings.setSecureBrowsing (context, false);
      }
    }

  }

  static void setIgnored_PwdProtect (Context ctx)
  {
    pwdProtect_setIgnored (ctx, true);
  }

  private static void pwdProtect_setIgnored (Context ctx, boolean setVal)
  {
    // Unlicensed calls change nothing.
    if (!LicenseManager.isLicensePaidOrGreater (ctx))
      return;

    AppPreferences.setBooleanPreference (ctx, "PREF_LOST_DEVICE_PWD_PROTECT_IGNORED", setVal);

    if (setVal)
    {
      // Ignoring also clears the protect preference that isPwdProtectTurnedOff reads.
      AppPreferences.setBooleanPreference (ctx, "PREV_LOST_DEVICE_PWD_PROTECT", false);
    }
  }

  private static boolean pwdProtect_CheckVisible (Context ctx)
  {
    return checkFlags (ctx, "PREF_LOST_DEVICE_PWD_PROTECT_IGNORED") && DeviceAdminHelper.supportsDeviceAdmin();
  }

  private static void lockScreen_setIgnored (Context ctx, boolean setVal)
  {
    AppPreferences.setBooleanPreference (ctx, "PREF_LOCK_SCREEN_IGNORED", setVal);
  }

  private static boolean lockScreen_CheckVisible (Context ctx)
  {
    // Same conditions as devAdmin_CheckVisible under the lock screen ignore key, and device admin
    // must also be enabled.
    return checkFlagsFree (ctx, "PREF_LOCK_SCREEN_IGNORED")
           && (AppPreferences.getBooleanPreference (ctx, "PREF_SHIELDS_LOST_PHONE")
               || AppPreferences.getBooleanPreference (ctx, "PREF_LOST_DEVICE_WATCH_SIMCARD"))
           && !BuildOptions.getBooleanBuildOption (ctx, "hideFeatureLDP") && DeviceAdminHelper.supportsDeviceAdmin()
           && DeviceAdminHelper.isDeviceAdminEnabled (ctx);
  }

  private static void ldp_setIgnored (Context ctx)
  {
    // Ignoring lost device protection also switches the lost phone shield preference off.
    AppPreferences.setBooleanPreference (ctx, "PREF_LOST_DEVICE_IGNORED", true);
    AppPreferences.setBooleanPreference (ctx, "PREF_SHIELDS_LOST_PHONE", false);
  }

  private static boolean ldp_CheckVisible (Context ctx)
  {
    return checkFlagsFree (ctx, "PREF_LOST_DEVICE_IGNORED");
  }

  private static void ldpLocationPermission_setIgnored (Context ctx)
  {
    AppPreferences.setBooleanPreference (ctx, "PREF_LOST_DEVICE_PERMISSION_IGNORED", true);
  }

  static boolean lostDeviceProtectionIsMissingPermissions (Context ctx)
  {
    if (isLdpTurnedOff (ctx))
    {
      return false;
    }
    // A stored ignore suppresses the check; before Android 6.0 there are no runtime permissions,
    // so no issue is reported.
    if (AppPreferences.getBooleanPreference (ctx, "PREF_LOST_DEVICE_PERMISSION_IGNORED") == false)
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ctx.checkSelfPermission (Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
      {
        return true;
      }

    }
    return false;
  }

  static void setIgnored_Ldp (Context ctx)
  {
    ldp_setIgnored (ctx);
  }

  static void setIgnored_LdpLocationPermission (Context ctx)
  {
    ldpLocationPermission_setIgnored (ctx);
  }

  static void setIgnored_lockScreen (Context ctx)
  {
    lockScreen_setIgnored (ctx, true);
  }

  static void setIgnored_devAdmin (Context ctx)
  {
    devAdmin_setIgnored (ctx, true);
  }

  static void stopIgnoring_lockScreen (Context ctx)
  {
    lockScreen_setIgnored (ctx, false);
  }

  static void stopIgnoring_devAdmin (Context ctx)
  {
    devAdmin_setIgnored (ctx, false);
  }

  static boolean isActiveProtectionOff (Context ctx)
  {
    // True when either audit shield is visible but its audit preference is disabled.
    return isShieldTurnedOff_Unksrc (ctx) || isShieldTurnedOff_Usbdbg (ctx);
  }

  static boolean eulaNeedReacceptance (Context ctx)
  {
    // Defaults to false; a true value counts as one remediation issue.
    return AppPreferences.getBooleanPreference (ctx, "eula.reaccepted", false);
  }
}
