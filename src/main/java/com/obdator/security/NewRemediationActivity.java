/*
 * Shows a remediation screen that lists each protection problem as a band, hides the bands whose
 * problem is absent, and sends taps to the matching fix or ignore action. onCreate builds one
 * ActionBand per BandType constant, and each band binds itself to a layout view in its
 * constructor. refreshUI then re-evaluates every band's visibility and the status band at the top;
 * it runs on resume, after most actions and after device-risk callbacks. Fixes that need a
 * password first store the tapped band in m_currentBand and call checkPasswordResult, which
 * dispatches on that field. Runtime permission fixes compare rationale flags read before the
 * request with those read in the result callback, and settings screens opened for a result share
 * one request code so that returning clears the ongoing notification.
 */
package com.obdator.security;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import app.device.PermissionChecker;
import app.monitor.AccessibilityChecker;

import com.obdator.engine.scan.ProtectionSettings;
import com.obdator.security.antivirus.ScanActivity;

import java.util.ArrayList;
import java.util.List;

public class NewRemediationActivity extends BaseActivity
{
	/**
	 * Request codes passed to requestPermissions; onRequestPermissionsResult switches on them to
	 * tell the location request from the storage request, so the two values must stay distinct.
	 */
	private static final int LOCATION_PERMISSIONS_REQUEST = 1;
	private static final int STORAGE_PERMISSIONS_REQUEST = 2;

	/**
	 * Whether the system would show a rationale for fine location, read just before the request
	 * (before) and again in the result callback (after); both being false after a denial means the
	 * dialog will no longer appear, so the app details screen is opened instead.
	 */
	private boolean beforeLdpPermissionRationale, afterLdpPermissionRationale;
	/**
	 * Same before/after rationale pair, for the external storage write permission used by the
	 * ShiftPermissionsOff band.
	 */
	private boolean beforeStoragePermissionRationale, afterStoragePermissionRationale;
	
	/**
	 * Request code for every settings screen started here with startActivityForResult;
	 * onActivityResult clears the ongoing notification only for this code.
	 */
	private final int requestCode_REFRESH_NOTIFICATIONS = 123;

	/**
	 * Runs the license call that records EULA acceptance behind a modal progress dialog, then
	 * refreshes the notification and the bands on success. It is started from the Agree button of
	 * showEulaPrompt.
	 */
	private class eulaTask extends SafeAsyncTask<Void, Void, Boolean>
	{
		final Activity m_activity;
		ProgressDialog m_dialog = null;

		eulaTask(Activity activity)
		{
			m_activity = activity;
		}

		protected void onPreExecute()
		{
			// Indeterminate dialog kept in m_dialog so onPostExecute can dismiss it; the null
			// check there covers the case where this method never assigned it.
			m_dialog = ProgressDialog.show(m_activity, "", getString(R.string.please_wait), true);
		}

		protected Boolean doInBackground(Void... params)
		{
			try
			{
				// A status of 0 or -1 clears the eula.reaccepted preference, and any other status
				// leaves it untouched. Either way the task reports success; only an exception
				// yields false.
				int status = LicenseManager.EulaAccepted(m_activity, 1);
				if (status == 0 || status == -1)
					AppPreferences.setBooleanPreference(m_activity, "eula.reaccepted", false);
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}

		protected void onPostExecute(Boolean success)
		{
			// Dismiss can throw if the dialog's window is already gone, so the failure is only
			// logged and the result handling below still runs.
			try
			{
				if (null != m_dialog)
					m_dialog.dismiss();
			}
			catch (Exception e)
			{
				Log.e("WebrootSecurity", "Exception dismissing a progress dialog: " + e.getClass().getName());
			}

			// Skipped when the activity is finishing, so no UI work touches a closing screen; a
			// false result leaves the screen unchanged.
			if (isFinishing() == false && success)
			{
				WebrootNotificationManager.clearOngoingNotificationThenRefresh(m_activity);
				refreshUI();
			}
		}
	}

	/**
	 * Binds one BandType to its RemediationBox view. The constructor sets the icon, title,
	 * description and listeners, onClick performs the fix, and setVisibility shows or hides the
	 * view from current app state. This object is always passed as the first listener, while the
	 * optional second listener triggers an ignore action.
	 */
	private class ActionBand implements View.OnClickListener
	{
		private final Context m_context;
		private final BandType m_bandType;

		public ActionBand(Context context, BandType type)
		{
			m_context = context;
			m_bandType = type;
			// init resolves its view with findViewById, so a band must be created after
			// setContentView has inflated the layout that holds every band id.
			init();
		}

		private void init()
		{
			// Stays null for bands that offer no ignore action; only some cases below assign it,
			// and null is passed through as is.
			View.OnClickListener listener = null;
			int bandItemId;
			// The red small icon is the default; every case except CriticalState and
			// ShiftPermissionsOff replaces it with the yellow one.
			int iconId = R.drawable.statusred_sm;
			int titleId;
			int descId;
			switch (m_bandType)
			{
				case CriticalState:
					bandItemId = R.id.bandCriticalState;
					titleId = R.string.remediation_critical_state_title;
					descId = R.string.remediation_critical_state_desc;
					break;
				case ShiftPermissionsOff:
					bandItemId = R.id.bandShiftPermissionsOff;
					titleId = R.string.remediation_permission_required;
					descId = R.string.webroot_notification_default_description;
					break;
				case ScanOutOfDate:
					bandItemId = R.id.bandScanOutOfDate;
					iconId = R.drawable.statusyellow_sm;
					titleId = R.string.remediation_scan_out_of_date_title;
					descId = R.string.remediation_scan_out_of_date_desc;
					break;
				case ScanScheduleMissing:
					bandItemId = R.id.bandScanScheduleMissing;
					iconId = R.drawable.statusyellow_sm;
					titleId = R.string.remediation_scan_schedule_missing_title;
					descId = R.string.remediation_scan_schedule_missing_desc;
					break;
				case ShieldTurnedOff_Install:
					bandItemId = R.id.bandShieldTurnedOff_Install;
					iconId = R.drawable.statusyellow_sm;
					titleId = R.string.remediation_shield_turned_off_install_title;
					descId = R.string.remediation_shield_turned_off_install_desc;
					break;
				case ShieldTurnedOff_FileSystem:
					bandItemId = R.id.bandShieldTurnedOff_FileSystem;
					iconId = R.drawable.statusyellow_sm;
					titleId = R.string.remediation_shield_turned_off_filesystem_title;
					descId = R.string.remediation_shield_turned_off_filesystem_desc;
					break;
				case ShieldTurnedOff_Execution:
					bandItemId = R.id.bandShieldTurnedOff_Execution;
					iconId = R.drawable.statusyellow_sm;
					titleId = R.string.remediation_shield_turned_off_execution_title;
					descId = R.string.remediation_shield_turned_off_execution_desc;
					break;
				case ShieldTurnedOff_Dialer:
					bandItemId = R.id.bandShieldTurnedOff_Dialer;
					iconId = R.drawable.statusyellow_sm;
					titleId = R.string.remediation_shield_turned_off_dialer_title;
					descId = R.string.remediation_shield_turned_off_dialer_desc;
					break;
				case ShieldTurnedOff_Unksrc:
					bandItemId = R.id.bandShieldTurnedOff_Unksrc;
					iconId = R.drawable.statusyellow_sm;
					titleId = R.string.remediation_shield_turned_off_unksrc_title;
					descId = R.string.remediation_shield_turned_off_unksrc_desc;
					// The shield-off and feature-unsafe variants for unknown sources both route
					// the secondary action to ignoreUnksrc, and the Usbdbg pair likewise shares
					// ignoreUsbdbg.
					listener = new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							NewRemediationActivity.this.ignoreUnksrc();
						}
						
					};
					break;
				case ShieldTurnedOff_Usbdbg:
					bandItemId = R.id.bandShieldTurnedOff_Usbdbg;
					iconId = R.drawable.statusyellow_sm;
					titleId = R.string.remediation_shield_turned_off_usbdbg_title;
					descId = R.string.remediation_shield_turned_off_usbdbg_desc;
					listener = new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							NewRemediationActivity.this.ignoreUsbdbg();
						}
						
					};
					break;
				case FeatureUnsafe_Unksrc:
					bandItemId = R.id.bandFeatureUnsafe_Unksrc;
					iconId = R.drawable.statusyellow_sm;
					titleId = R.string.remediation_feature_unsafe_unksrc_title;
					descId = R.string.remediation_feature_unsafe_unksrc_desc;
					listener = new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							NewRemediationActivity.this.ignoreUnksrc();
						}
						
					};
					break;
				case FeatureUnsafe_Usbdbg:
					bandItemId = R.id.bandFeatureUnsafe_Usbdbg;
					iconId = R.drawable.statusyellow_sm;
					titleId = R.string.remediation_feature_unsafe_usbdbg_title;
					descId = R.string.remediation_feature_unsafe_usbdbg_desc;
					listener = new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							NewRemediationActivity.this.ignoreUsbdbg();
						}
						
					};
					break;
				case SecureBrowsingTurnedOff:
					bandItemId = R.id.bandSecureBrowsingTurnedOff;
					iconId = R.drawable.statusyellow_sm;
					titleId = R.string.remediation_secure_browsing_turned_off_title;
					// Above API 22, a binary for which LicenseManager's consumer-binary check is
					// false gets the browser info text and an ignore action; if the check is true,
					// or on an older platform, the band gets the plain description and no
					// secondary listener. For example, on API 23 with the check false, descId is
					// secureweb_browser_info.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
					{
						if (!LicenseManager.isNTTConsumerBinary(m_context))
						{
							descId = R.string.secureweb_browser_info;
							listener = new View.OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									NewRemediationActivity.this.ignoreSecureWebBrowserInstall();
								}
								
							};
						}
						else
						{
							descId = R.string.remediation_secure_browsing_turned_off_desc;
						}
					}
					else
					{
						descId = R.string.remediation_secure_browsing_turned_off_desc;
					}
					break;
				case LdpTurnedOff:
					bandItemId = R.id.bandLdpTurnedOff;
					iconId = R.drawable.statusyellow_sm;
					titleId = R.string.remediation_ldp_turned_off_title;
					descId = R.string.remediation_ldp_turned_off_desc;
					listener = new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							// Records the tapped band in the field that checkPasswordResult
							// dispatches on; the ignore call made next does not read it.
							getOuterActivity().m_currentBand = m_bandType;
							NewRemediationActivity.this.ignoreLdpProtect();
						}
						
					};
					break;
				case LdpLocationPermissionOff:
					bandItemId = R.id.bandLdpLocationPermissionOff;
					iconId = R.drawable.statusyellow_sm;
					titleId = R.string.remediation_ldp_location_permission_turned_off_title;
					descId = R.string.remediation_ldp_location_permission_turned_off_desc;
					listener = new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							getOuterActivity().m_currentBand = m_bandType;
							NewRemediationActivity.this.ignoreLdpLocationPermission();
						}
						
					};
					break;
				case PwdProtectTurnedOff:
					bandItemId = R.id.bandPwdProtectTurnedOff;
					iconId = R.drawable.statusyellow_sm;
					titleId = R.string.remediation_pwd_protect_turned_off_title;
					descId = R.string.remediation_pwd_protect_turned_off_desc;
					listener = new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							getOuterActivity().m_currentBand = m_bandType;
							NewRemediationActivity.this.ignorePwdProtect();
						}
					};
					break;
				case PUAState:
					bandItemId = R.id.bandPUAState;
					iconId = R.drawable.statusyellow_sm;
					titleId = R.string.remediation_pua_state_title;
					descId = R.string.remediation_pua_state_desc;
					break;

				case DevAdminTurnedOff:
					bandItemId = R.id.bandDevAdminTurnedOff;
					iconId = R.drawable.statusyellow_sm;
					titleId = R.string.remediation_dev_admin_turned_off_title;
					descId = R.string.remediation_dev_admin_turned_off_desc;
					// The device-admin ignore action is offered only when no app-ops check is
					// needed; otherwise the band has only its main tap.
					if(!PermissionChecker.needsAppOpsCheck(NewRemediationActivity.this)) {
						listener = new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								getOuterActivity().m_currentBand = m_bandType;
								NewRemediationActivity.this.ignoreDevAdmin();
							}
	
						};
					}
					break;
				case LockScreenTurnedOff:
					bandItemId = R.id.bandLockScreenTurnedOff;
					iconId = R.drawable.statusyellow_sm;
					titleId = R.string.remediation_lock_screen_turned_off_title;
					descId = R.string.remediation_lock_screen_turned_off_desc;
					listener = new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							getOuterActivity().m_currentBand = m_bandType;
							NewRemediationActivity.this.ignoreLockScreen();
						}
						
					};
					break;
				// The EULA band reuses the EULA label as its title with a blank description;
				// tapping it opens showEulaPrompt.
				case EulaReacceptanceNeed:
					bandItemId = R.id.bandEulaReacceptanceNeed;
					iconId = R.drawable.statusyellow_sm;
					titleId = R.string.about_eula_label;
					descId = R.string.blank;
					break;
				default:
					// Reached only by a BandType constant that has no case here. Because
					// setupActionBands creates a band for every constant during onCreate, adding a
					// constant without a case makes the screen fail while opening.
					throw new RuntimeException("Bad band specs!!!");
			}

			((CustomLayouts.RemediationBox)findViewById(bandItemId)).setParameters(iconId, titleId, descId, this, listener);
		}

		/**
		 * Handles a tap on the band body with the band's fix action, then always calls refreshUI,
		 * even when the action only started another screen or a permission request whose outcome
		 * arrives later.
		 */
		@Override
		public void onClick(View view)
		{
			switch (m_bandType)
			{
				case CriticalState:
					try
					{
						startActivity(new Intent(m_context, ScanActivity.class));
					}
					catch (Exception e)
					{
						Log.e("WebrootSecurity", "Could not start activity as instructed", e);
					}
					break;
				case ShiftPermissionsOff:
					fixShiftPermissions();
					break;
				case ScanOutOfDate:
					try
					{
						// Without a network connection the scan is not started. Instead, an info
						// dialog built around a white-text TextView explains the problem, and a
						// BadTokenException from show is swallowed so that a window that is
						// already gone cannot crash the tap.
						if(WebRequestHelper.deviceHasNetworkConnection(NewRemediationActivity.this))
						{
							Intent intent = new Intent(m_context, ScanActivity.class);
							intent.putExtra(ScanActivity.ACTION_KEY, ScanActivity.ACTION_SCAN);
							startActivity(intent);
						}
						else
						{
							AlertDialog.Builder dialog = new AlertDialog.Builder(NewRemediationActivity.this);
							dialog.setTitle(getResources().getString(R.string.info));
							dialog.setIcon(android.R.drawable.ic_dialog_info);
							TextView messageView = new TextView(NewRemediationActivity.this);
							messageView.setTextColor(Color.WHITE);
							messageView.setTextSize(18.0f);
							messageView.setPadding(40, 0, 0, 20);
							messageView.setText(R.string.scan_no_network);
							dialog.setView(messageView);
							dialog.setPositiveButton(R.string.ok, null);
							try
							{
								dialog.show();
							}
							catch (WindowManager.BadTokenException ignore)
							{}
						}
					}
					catch (Exception e)
					{
						Log.e("WebrootSecurity", "Could not start activity as instructed", e);
					}
					break;
				case ScanScheduleMissing:
					// Only removes the stored schedule-frequency preference and starts no scan;
					// the refreshUI call below re-evaluates whether the band still shows.
					AppPreferences.removePreference(m_context, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY");
					break;
				case ShieldTurnedOff_Execution:
					// Only platforms that need the app-ops check take any action here; elsewhere
					// the tap just refreshes the UI.
					if(PermissionChecker.needsAppOpsCheck(m_context))
					{
						checkUsageAndEnableXShield(m_context);
					}
					break;
				case ShieldTurnedOff_Unksrc:
					AppPreferences.setBooleanPreference(m_context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED", true);
					break;
				case ShieldTurnedOff_Usbdbg:
					AppPreferences.setBooleanPreference(m_context, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED", true);
					break;
				case FeatureUnsafe_Unksrc:
					fixUnksrc();
					break;
				case FeatureUnsafe_Usbdbg:
					fixUsbdbg();
					break;
				case SecureBrowsingTurnedOff:
					// Above API 22, a binary for which the consumer-binary check is true goes
					// through the accessibility check first, while any other binary opens
					// NewSecureBrowsingActivity and sets the shield preference immediately. On API
					// 22 or lower, only the preference is set.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && LicenseManager.isNTTConsumerBinary(m_context))
					{
						checkAccessibilityAndEnableSWB(m_context);
					}
					else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
					{
						startActivity(new Intent(m_context, NewSecureBrowsingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						AppPreferences.setBooleanPreference(m_context, "PREF_SHIELDS_SECURE_BROWSING", true);
					}
					else
					{
						AppPreferences.setBooleanPreference(m_context, "PREF_SHIELDS_SECURE_BROWSING", true);
					}
					break;
				case LdpTurnedOff:
					// Password-gated fixes store the band first because checkPasswordResult
					// decides what to enable from m_currentBand. It is called directly with true,
					// so its success branch runs.
					m_currentBand = m_bandType;
					checkPasswordResult(true);
					break;
				case LdpLocationPermissionOff:
					m_currentBand = m_bandType;
					fixLdpPermission();
					break;
				case PwdProtectTurnedOff:
					m_currentBand = m_bandType;
					checkPasswordResult(true);
					break;
				case PUAState:
					try
					{
						Intent intent = new Intent(NewRemediationActivity.this.getApplicationContext(), ScanActivity.class);
						startActivity(intent);
					}
					catch (Exception e)
					{
						Log.e("WebrootSecurity", "Could not start activity as instructed", e);
					}
					break;
				// Same password path; for DevAdminTurnedOff the configurator is launched with
				// protection on.
				case DevAdminTurnedOff:
					m_currentBand = m_bandType;
					checkPasswordResult(true);
					break;
				case LockScreenTurnedOff:
					NewRemediationActivity.this.fixLockScreen();
					break;
				case EulaReacceptanceNeed:
					NewRemediationActivity.this.showEulaPrompt();
					break;
			}
			refreshUI();
		}

		/**
		 * Shows the band's view only while its condition holds and otherwise sets it to GONE, so
		 * it takes no space. Every case reads live state, and calling this repeatedly is how the
		 * screen stays current.
		 */
		public void setVisibility()
		{
			int bandItemId;
			boolean bandIsApplicable = true;
			switch (m_bandType)
			{
				case CriticalState:
					bandItemId = R.id.bandCriticalState;
					bandIsApplicable = AppStateManager.isCriticalState(m_context);
					break;
				case ShiftPermissionsOff:
					bandItemId = R.id.bandShiftPermissionsOff;
					bandIsApplicable = !AppStateManager.areShiftPermissionsGranted(m_context);
					break;
				case ScanOutOfDate:
					bandItemId = R.id.bandScanOutOfDate;
					bandIsApplicable = AppStateManager.isScanOutOfDate(m_context);
					break;
				case ScanScheduleMissing:
					bandItemId = R.id.bandScanScheduleMissing;
					bandIsApplicable = AppStateManager.isScanScheduleMissing(m_context);
					break;
				case ShieldTurnedOff_Install:
					bandItemId = R.id.bandShieldTurnedOff_Install;
					bandIsApplicable = !ProtectionSettings.isPackageShieldEnabled(m_context);
					break;
				case ShieldTurnedOff_FileSystem:
					bandItemId = R.id.bandShieldTurnedOff_FileSystem;
					bandIsApplicable = !ProtectionSettings.isInstallShieldEnabled(m_context);
					break;
				case ShieldTurnedOff_Execution:
					bandItemId = R.id.bandShieldTurnedOff_Execution;
					// handleExecShield can also write a preference, so this visibility check is
					// not read-only.
					bandIsApplicable = handleExecShield(m_context); 
					break;
				case ShieldTurnedOff_Dialer:
					bandItemId = R.id.bandShieldTurnedOff_Dialer;
					bandIsApplicable = !ProtectionSettings.isFileSystemShieldEnabled(m_context);
					break;
				case ShieldTurnedOff_Unksrc:
					bandItemId = R.id.bandShieldTurnedOff_Unksrc;
					bandIsApplicable = AppStateManager.isShieldTurnedOff_Unksrc(m_context);
					break;
				case ShieldTurnedOff_Usbdbg:
					bandItemId = R.id.bandShieldTurnedOff_Usbdbg;
					bandIsApplicable = AppStateManager.isShieldTurnedOff_Usbdbg(m_context);
					break;
				case FeatureUnsafe_Unksrc:
					bandItemId = R.id.bandFeatureUnsafe_Unksrc;
					bandIsApplicable = AppStateManager.isFeatureUnsafe_Unksrc(m_context);
					break;
				case FeatureUnsafe_Usbdbg:
					bandItemId = R.id.bandFeatureUnsafe_Usbdbg;
					bandIsApplicable = AppStateManager.isFeatureUnsafe_Usbdbg(m_context);
					break;
				case SecureBrowsingTurnedOff:
					bandItemId = R.id.bandSecureBrowsingTurnedOff;
					bandIsApplicable = AppStateManager.isSecureBrowsingTurnedOff(m_context);
					break;
				case LdpTurnedOff:
					bandItemId = R.id.bandLdpTurnedOff;
					bandIsApplicable = AppStateManager.isLdpTurnedOff(m_context);
					break;
				case LdpLocationPermissionOff:
					bandItemId = R.id.bandLdpLocationPermissionOff;
					bandIsApplicable = AppStateManager.lostDeviceProtectionIsMissingPermissions(m_context);
					break;
				case PwdProtectTurnedOff:
					bandItemId = R.id.bandPwdProtectTurnedOff;
					bandIsApplicable = AppStateManager.isPwdProtectTurnedOff(m_context);
					break;
				case PUAState:
					bandItemId = R.id.bandPUAState;
					// Shows only with at least one PUA threat and no critical state, so it never
					// appears alongside the CriticalState band; for example, a count of 2 while in
					// the critical state hides it.
					bandIsApplicable = (AppStateManager.getPUAThreatCount(m_context) > 0) && !AppStateManager.isCriticalState(m_context);
					break;
				case DevAdminTurnedOff:
					bandItemId = R.id.bandDevAdminTurnedOff;
					bandIsApplicable = AppStateManager.isDevAdminTurnedOff(m_context);
					break;
				case LockScreenTurnedOff:
					bandItemId = R.id.bandLockScreenTurnedOff;
					bandIsApplicable = AppStateManager.isLockScreenTurnedOff(m_context);
					break;
				case EulaReacceptanceNeed:
					bandItemId = R.id.bandEulaReacceptanceNeed;
					bandIsApplicable = AppStateManager.eulaNeedReacceptance(m_context);
					break;

				// A constant without a case leaves its view untouched here, whereas init throws
				// for the same situation.
				default:
					// Unknown band.
					return;
			}

			findViewById(bandItemId).setVisibility(bandIsApplicable ? View.VISIBLE : View.GONE);
		}
		
		/**
		 * Gives the anonymous listeners created in init a typed reference to the enclosing
		 * activity, used to write m_currentBand.
		 */
		final NewRemediationActivity getOuterActivity()
		{
			return NewRemediationActivity.this;
		}
	}

	/**
	 * Declaration order sets the order in which bands are created and refreshed; each constant
	 * needs a matching case and view id in both init and setVisibility.
	 */
	public enum BandType
	{
		CriticalState,
		ShiftPermissionsOff,
		PUAState,
		ScanOutOfDate,
		ScanScheduleMissing,
		ShieldTurnedOff_Install,
		ShieldTurnedOff_FileSystem,
		ShieldTurnedOff_Execution,
		ShieldTurnedOff_Dialer,
		ShieldTurnedOff_Unksrc,
		ShieldTurnedOff_Usbdbg,
		FeatureUnsafe_Unksrc,
		FeatureUnsafe_Usbdbg,
		SecureBrowsingTurnedOff,
		LdpTurnedOff,
		LdpLocationPermissionOff,
		PwdProtectTurnedOff,
		DevAdminTurnedOff,
		LockScreenTurnedOff,
		EulaReacceptanceNeed
	}

	/**
	 * One band per BandType, filled once in onCreate and walked by refreshUI.
	 */
	private final List<ActionBand> actionBands = new ArrayList<ActionBand>();

	/**
	 * Band whose password-gated action is pending; null until a band stores itself, and read only
	 * by checkPasswordResult.
	 */
	private BandType m_currentBand = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_remediation);

		// Bands are bound here but not yet shown or hidden; their visibility is first evaluated by
		// the refreshUI call in onResume.
		setupActionBands();

	}

	private void setupActionBands()
	{
		for (BandType type : BandType.values())
			actionBands.add(new ActionBand(this, type));
	}

	/**
	 * Secure-browsing accessibility is verified first, so the secure-browsing band check reads any
	 * state that call updates; the status band is updated last, after all the bands.
	 */
	private void refreshUI()
	{
		AppStateManager.verifySecureBrowsingAccessibility(getApplicationContext());
		for (ActionBand band : actionBands)
			band.setVisibility();
		updateStatusBand();
	}

	private void updateStatusBand()
	{
		// Green gives the status band a finish button and listener. Yellow and Red pass 0 and
		// null, so no action button is configured, and any other state falls back to green visuals
		// without a button.
		AppStateManager.AppState appState = AppStateManager.getAppState(this);
		int statusIconId;
		int statusTextId = R.string.status_text_ok;
		int descriptionTextId;
		int actionButtonTextId = 0;
		View.OnClickListener listener = null;
		switch (appState)
		{
			case Green:
				listener = createActivityFinishListener();
				statusIconId = R.drawable.statusgreen;
				descriptionTextId = R.string.remediation_status_ok;
				actionButtonTextId = R.string.finish;
				break;
			case Yellow:
				statusIconId = R.drawable.statusyellow;
				statusTextId = R.string.status_text_warning;
				descriptionTextId = R.string.remediation_status_warning;
				break;
			case Red:
				statusIconId = R.drawable.statusred;
				statusTextId = R.string.status_text_critical;
				descriptionTextId = R.string.remediation_status_critical;
				break;
			default:
				statusIconId = R.drawable.statusgreen;
				descriptionTextId = R.string.remediation_status_ok;
				break;
		}
		((CustomLayouts.StatusBand)findViewById(R.id.remediationStatusBand)).setParameters(statusIconId, statusTextId, descriptionTextId, actionButtonTextId, listener);

		updateActivityBackground();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// PREV_LOST_DEVICE_PWD_PROTECT is set when password protection was chosen in
		// checkPasswordResult. Returning without device admin enabled on a paid-or-greater binary
		// clears the flag and shows a toast. Because the flag is cleared first, the message
		// appears only once per attempt.
		if(AppPreferences.getBooleanPreference(this, "PREV_LOST_DEVICE_PWD_PROTECT") &&
				!DeviceAdminHelper.isDeviceAdminEnabled(this) && LicenseManager.isPaidOrGreaterBinary(this)) {
			AppPreferences.setBooleanPreference(this, "PREV_LOST_DEVICE_PWD_PROTECT", false);
			Toast.makeText(getApplicationContext(), getString(R.string.password_protection_requires_dev_admin), Toast.LENGTH_SHORT).show();
		}
		
		// Visibility is recomputed on every resume, which also picks up changes made in the
		// settings screens opened from here.
		refreshUI();
	}
	
	/**
	 * If the accessibility service is already on, secure browsing is enabled in both
	 * ProtectionSettings and the preferences. Otherwise two "checked" preferences are set and the
	 * accessibility configurator opens, and nothing is enabled here.
	 */
	private void checkAccessibilityAndEnableSWB(Context context)
	{
		if(AccessibilityChecker.isAccessibilityServiceEnabled(context))
		{
			ProtectionSettings.setSecureBrowsing(getApplicationContext(), true);
			AppPreferences.setBooleanPreference(context, "PREF_SHIELDS_SECURE_BROWSING", true);
		}
		else
		{
			AppPreferences.setBooleanPreference(context, "PREF_SECURE_BROWSING_CHECKED", true);
			AppPreferences.setBooleanPreference(getApplicationContext(), "PREF_ANTIVIRUS_SHIELDS_EXECUTION_CHECKED", true);
			startActivity(new Intent(context, ConfiguratorAccessibilityScreen.class));
		}
	}
	
	/**
	 * Returns whether the execution-shield band should show. When the build-flavor check in
	 * AppPreferences is true, the execution preference is forced on and the band is always hidden;
	 * otherwise the band shows while the execution shield is disabled.
	 */
	private boolean handleExecShield(Context context) 
	{
		if (AppPreferences.checkAmazonBuildFlavor())
		{
			AppPreferences.setBooleanPreference(getApplicationContext(), "PREF_SHIELDS_EXECUTION", true);
			return false;
		}
		else
		{
			return !ProtectionSettings.isExecutionShieldEnabled(context);
		}
	}

	/**
	 * With usage-stats permission already granted, the execution shield preference is turned on
	 * directly. Otherwise a "checked" preference is set and the usage configurator opens, leaving
	 * the shield off for now.
	 */
	private void checkUsageAndEnableXShield(Context context)
	{
		if (PermissionChecker.hasUsageStatsPermission(context))
		{
			AppPreferences.setBooleanPreference(getApplicationContext(), "PREF_SHIELDS_EXECUTION", true);
		}
		else
		{
			AppPreferences.setBooleanPreference(getApplicationContext(), "PREF_ANTIVIRUS_SHIELDS_EXECUTION_CHECKED", true);
			startActivity(new Intent(context, ConfiguratorUsageScreen.class));
		}
	}
	
	/**
	 * Opens the settings screen that holds the unknown-sources option, chosen by the generation
	 * value from PhoneUtils: 3, 2 and 4 each have their own target, and any other value opens the
	 * security settings. The screen is launched for a result with the shared code, so returning
	 * clears the ongoing notification.
	 */
	private void fixUnksrc()
	{
		try
		{
			if (PhoneUtils.getKindleFireGen() == 3)
			{
				startActivityForResult(new Intent(Settings.ACTION_APPLICATION_SETTINGS), requestCode_REFRESH_NOTIFICATIONS);
			}
			else if (PhoneUtils.getKindleFireGen() == 2)
			{
				startActivityForResult(new Intent("com.android.settings.OTTER_DEVICE_INFO"), requestCode_REFRESH_NOTIFICATIONS);
			}
			else if (PhoneUtils.getKindleFireGen() == 4)
			{
				Intent intentSecurity = new Intent();
				intentSecurity.setComponent(new ComponentName("com.android.settings", "com.android.settings.ApplicationsSettings"));
				startActivityForResult(intentSecurity, requestCode_REFRESH_NOTIFICATIONS);
			}
			else
			{
				startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS), requestCode_REFRESH_NOTIFICATIONS);
			}
		}
		catch (Exception e)
		{
			// A launch failure is only logged; the toasts below are shown either way.
			Log.e("WebrootSecurity", "Error redirecting to UnknownSources option");
		}

		Context context = getApplicationContext();
		WebrootToast.makeText(context, R.string.settings_audit_unksrc_toast, Toast.LENGTH_LONG).show();
		WebrootToast.makeText(context, R.string.settings_audit_unksrc_toast, Toast.LENGTH_LONG).show();
		WebrootToast.makeText(context, R.string.settings_audit_unksrc_toast, Toast.LENGTH_LONG).show();
	}

	/**
	 * Opens the developer settings that hold USB debugging. When the first PhoneUtils check is
	 * false, the standard development-settings action is used. Otherwise the target is chosen by
	 * generation value 3, 2 or 4, and any other generation opens nothing but still shows the
	 * toasts.
	 */
	private void fixUsbdbg()
	{
		try
		{
			if(!PhoneUtils.isAmazonDevice())
			{
				startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), requestCode_REFRESH_NOTIFICATIONS);
			}
			else if(PhoneUtils.getKindleFireGen() == 3)
			{
				startActivityForResult(new Intent("com.android.settings.DEVICE_SETTINGS"), requestCode_REFRESH_NOTIFICATIONS);
			}
			else if (PhoneUtils.getKindleFireGen() == 2)
			{
				startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), requestCode_REFRESH_NOTIFICATIONS);
			}
			else if (PhoneUtils.getKindleFireGen() == 4)
			{
				Intent intentDeveloper = new Intent();
				intentDeveloper.setComponent(new ComponentName("com.android.settings", "com.android.settings.DevelopmentSettings"));
				startActivityForResult(intentDeveloper, requestCode_REFRESH_NOTIFICATIONS);
			}
		}
		catch (Exception e)
		{
			Log.e("WebrootSecurity", "Error redirecting to USB Debugging option " +  e);
		}
		
		Context context = getApplicationContext();
		WebrootToast.makeText(context, R.string.settings_audit_usbdbg_toast, Toast.LENGTH_LONG).show();
		WebrootToast.makeText(context, R.string.settings_audit_usbdbg_toast, Toast.LENGTH_LONG).show();
		WebrootToast.makeText(context, R.string.settings_audit_usbdbg_toast, Toast.LENGTH_LONG).show();
	}

	/**
	 * Reads the rationale flag before asking, for comparison in onRequestPermissionsResult. If the
	 * permission is already held, nothing is requested and the bands are only refreshed.
	 */
	private void fixLdpPermission()
	{
		beforeLdpPermissionRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);

		if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSIONS_REQUEST);
		}
		else
		{
			refreshUI();
		}
	}

	/**
	 * Fallback for when the permission dialog can no longer be shown: opens this app's details
	 * screen from a package URI. NO_HISTORY drops that screen once the user leaves it, and
	 * EXCLUDE_FROM_RECENTS keeps it out of the recents list.
	 */
	private void fixLdpPermissionByActivity()
	{
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:" + getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		startActivity(intent);
		Context context = getApplicationContext();
		WebrootToast.makeText(context, R.string.remediation_ldp_location_permission_turned_off_title, Toast.LENGTH_LONG).show();
		WebrootToast.makeText(context, R.string.remediation_ldp_location_permission_turned_off_title, Toast.LENGTH_LONG).show();
		WebrootToast.makeText(context, R.string.remediation_ldp_location_permission_turned_off_title, Toast.LENGTH_LONG).show();
	}

	/**
	 * Storage counterpart of fixLdpPermission for the ShiftPermissionsOff band, with its own
	 * request code and rationale fields.
	 */
	private void fixShiftPermissions()
	{
		beforeStoragePermissionRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSIONS_REQUEST);
		}
		else
		{
			refreshUI();
		}
	}

	/**
	 * Storage counterpart of fixLdpPermissionByActivity; only the toast text differs.
	 */
	private void fixShiftPermissionsByActivity()
	{
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:" + getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		startActivity(intent);
		Context context = getApplicationContext();
		WebrootToast.makeText(context, R.string.remediation_storage_permissions_notification, Toast.LENGTH_LONG).show();
		WebrootToast.makeText(context, R.string.remediation_storage_permissions_notification, Toast.LENGTH_LONG).show();
		WebrootToast.makeText(context, R.string.remediation_storage_permissions_notification, Toast.LENGTH_LONG).show();
	}

	/**
	 * Opens the system screen for setting a new lock-screen password through its action string,
	 * for a result so that returning clears the notification; the toasts are shown even if the
	 * launch failed.
	 */
	private void fixLockScreen() {
		try
		{
			startActivityForResult(new Intent("android.app.action.SET_NEW_PASSWORD"), requestCode_REFRESH_NOTIFICATIONS);
		}
		catch (Exception e)
		{
			Log.e("WebrootSecurity", "Error redirecting to UnknownSources option");
		}
		
		Context context = getApplicationContext();
		WebrootToast.makeText(context, R.string.settings_lock_screen_toast, Toast.LENGTH_LONG).show();
		WebrootToast.makeText(context, R.string.settings_lock_screen_toast, Toast.LENGTH_LONG).show();
		WebrootToast.makeText(context, R.string.settings_lock_screen_toast, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Each ignore method marks its issue as ignored in AppStateManager, clears and refreshes the
	 * ongoing notification, then refreshes the bands; the ignored state is set first so that both
	 * refreshes read it.
	 */
	private void ignoreUnksrc()
	{
		AppStateManager.setIgnored_Unksrc(getApplicationContext());
		WebrootNotificationManager.clearOngoingNotificationThenRefresh(this);
		refreshUI();
	}

	private void ignoreUsbdbg()
	{
		AppStateManager.setIgnored_Usbdbg(getApplicationContext());
		WebrootNotificationManager.clearOngoingNotificationThenRefresh(this);
		refreshUI();
	}

	private void ignoreSecureWebBrowserInstall()
	{
		AppStateManager.setIgnored_swbInstall(this);
		WebrootNotificationManager.clearOngoingNotificationThenRefresh(this);
		refreshUI();
	}

	private void ignoreLdpProtect()
	{
		AppStateManager.setIgnored_Ldp(getApplicationContext());
		WebrootNotificationManager.clearOngoingNotificationThenRefresh(this);
		refreshUI();
	}
	
	private void ignoreLdpLocationPermission() {
		AppStateManager.setIgnored_LdpLocationPermission(getApplicationContext());
		WebrootNotificationManager.clearOngoingNotificationThenRefresh(this);
		refreshUI();
	}

	private void ignorePwdProtect()
	{
		AppStateManager.setIgnored_PwdProtect(getApplicationContext());
		WebrootNotificationManager.clearOngoingNotificationThenRefresh(this);
		refreshUI();
	}

	private void ignoreDevAdmin()
	{
		AppStateManager.setIgnored_devAdmin(getApplicationContext());
		WebrootNotificationManager.clearOngoingNotificationThenRefresh(this);
		refreshUI();
	}

	/**
	 * When an app-ops check is needed, ignoring the lock screen first asks for confirmation,
	 * because declining also switches off lost-device features. Otherwise the issue is ignored
	 * straight away, like the other ignore methods.
	 */
	private void ignoreLockScreen()
	{
		if (PermissionChecker.needsAppOpsCheck(this))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.ignore_lock_screen_warning);
			builder.setNegativeButton(R.string.nolockscreen, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Declining also turns off the lost-phone shield and SIM-watch preferences.
					// checkPasswordResult undoes this ignore with stopIgnoring_lockScreen, under
					// the same app-ops condition, when lost device protection is turned back on.
					AppStateManager.setIgnored_lockScreen(getApplicationContext());
					WebrootNotificationManager.clearOngoingNotificationThenRefresh(NewRemediationActivity.this);
					AppPreferences.setBooleanPreference(NewRemediationActivity.this, "PREF_SHIELDS_LOST_PHONE", false);
					AppPreferences.setBooleanPreference(NewRemediationActivity.this, "PREF_LOST_DEVICE_WATCH_SIMCARD", false);
					WebrootNotificationManager.clearOngoingNotificationThenRefresh(NewRemediationActivity.this);
					refreshUI();
				}
			});
			// The goback button has no listener, so it only closes the dialog.
			builder.setPositiveButton(R.string.goback, null);
			try
			{
				builder.show();
			}
			catch (WindowManager.BadTokenException ignored)
			{}
		}
		else
		{
			AppStateManager.setIgnored_lockScreen(getApplicationContext());
			WebrootNotificationManager.clearOngoingNotificationThenRefresh(this);
			refreshUI();
		}
	}

	@Override
	public void checkPasswordResult(boolean success)
	{
		super.checkPasswordResult(success);
		// An incomplete account setup sends the user to account creation and closes this screen,
		// whatever the password result was.
		if(!MobilePortal.accountSetupComplete(this))
		{
			startActivity(new Intent(this, AccountCreationActivity.class));
			finish();
		}
		else if (success)
		{
			// Dispatch on the stored band. LdpTurnedOff and DevAdminTurnedOff launch the
			// configurator with protection on; PwdProtectTurnedOff launches it with protection off
			// and sets PREV_LOST_DEVICE_PWD_PROTECT for the check in onResume. Any other band
			// enables nothing.
			if (m_currentBand == BandType.LdpTurnedOff)
			{
				enableDevAdminAndLaunchLdpConfigurator(true);
				AppPreferences.setBooleanPreference(this, "PREF_SHIELDS_LOST_PHONE", true);
				if (PermissionChecker.needsAppOpsCheck(this)) {
					AppStateManager.stopIgnoring_lockScreen(this);
				}
			}
			else if (m_currentBand == BandType.PwdProtectTurnedOff)
			{
				enableDevAdminAndLaunchLdpConfigurator(false);
				AppPreferences.setBooleanPreference(this, "PREV_LOST_DEVICE_PWD_PROTECT", true);
			}
			else if (m_currentBand == BandType.DevAdminTurnedOff)
			{
				enableDevAdminAndLaunchLdpConfigurator(true);
			}
			// enableDevAdminAndLaunchLdpConfigurator may already have finished the activity; in
			// that case the notification and UI refresh are skipped.
			if(!isFinishing())
			{
				WebrootNotificationManager.clearOngoingNotificationThenRefresh(this);
				refreshUI();
			}
		}
		else
		{
			// A wrong password shows a toast and prompts again through CheckPasswordAsyncTask, so
			// this method runs again with the new result.
			Toast.makeText(this, this.getResources().getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
			CheckPasswordAsyncTask.promptForPassword(this, this, this, true, false);
		}
	}

	private void enableDevAdminAndLaunchLdpConfigurator(boolean protectionOn)
	{
		// A device admin that is enabled without the V2-configured flag is disabled first, so the
		// check below can send the user through the configurator again. When the admin is enabled
		// and already configured, nothing happens here and the caller refreshes the screen.
		if(DeviceAdminHelper.isDeviceAdminEnabled(this) && !AppPreferences.getBooleanPreference(this, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED"))
			DeviceAdminHelper.disableDeviceAdministrator(this);
		
		if (!DeviceAdminHelper.isDeviceAdminEnabled(this))
		{
			Intent intent = new Intent(this, ConfiguratorLdpScreen.class);
			intent.putExtra("upgrade", true);
			// upgrade is always sent; ldp is added only when protection is to be turned on. This
			// activity then finishes.
			if (protectionOn)
				intent.putExtra("ldp", true);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Builds a dialog whose message embeds the link label as underlined, coloured HTML; a tap
	 * anywhere on the text opens the EULA target through createBrowserListener. Only the Agree
	 * button is set, and it runs eulaTask; closing the dialog any other way changes nothing.
	 */
	private void showEulaPrompt()
	{
		final Activity activity = this;
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		TextView messageView = new TextView(activity);
		messageView.setTextColor(Color.WHITE);
		messageView.setTextSize(18.0f);
		messageView.setPadding(40, 0, 0, 20);
		String message = getString(R.string.remediation_eula_reacceptance_begin)
				+ " <font color=#5882FA><u>" + getString(R.string.eula_link_label) + "</u></font> "
				+ getString(R.string.remediation_eula_reacceptance_part);
		messageView.setText(Html.fromHtml(message));
		messageView.setOnClickListener(createBrowserListener(getString(R.string.eula_link_target)));
		dialog.setTitle(R.string.attention);
		dialog.setView(messageView);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				new eulaTask(activity).execute();
			}
		});
		try
		{
			dialog.show();
		}
		catch (WindowManager.BadTokenException ignored)
		{}
	}

	/**
	 * Refreshes the bands whenever device risk changes, so they follow state changes made
	 * elsewhere while this screen is open.
	 */
	@Override
	public void onDeviceRiskChanged()
	{
		refreshUI();
	}
	
	/**
	 * Only returns from the screens launched with the shared request code clear the ongoing
	 * notification; the bands themselves are refreshed by onResume.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == requestCode_REFRESH_NOTIFICATIONS)
		{
			WebrootNotificationManager.clearOngoingNotificationThenRefresh(this);
		}
	}

	/**
	 * With no remediation issues left, any key press, not only back, finishes the screen and is
	 * consumed; while issues remain, keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (AppStateManager.getRemediationIssuesCount(this) > 0)
		{
			return super.onKeyDown(keyCode, event);
		}
		else
		{
			finish();
			return true;
		}
	}

	/**
	 * After a denial, both rationale flags being false means the system will no longer show the
	 * dialog, so the app details screen opens. For example, a first request denied without that
	 * choice gives before false and after true, so nothing opens. An empty result array means the
	 * request was cancelled, and nothing happens.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case LOCATION_PERMISSIONS_REQUEST: {
				afterLdpPermissionRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					WebrootNotificationManager.clearOngoingNotificationThenRefresh(this);
					refreshUI();
				} else {
					if (grantResults.length > 0 && !beforeLdpPermissionRationale && !afterLdpPermissionRationale)
					{
						fixLdpPermissionByActivity();
					}
				}
				break;
			}
			case STORAGE_PERMISSIONS_REQUEST: {
				afterStoragePermissionRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					WebrootNotificationManager.clearOngoingNotificationThenRefresh(this);
					refreshUI();
					// A storage grant additionally asks AppStateManager to re-evaluate device
					// risk, after the refresh above.
					AppStateManager.reevaluateDeviceRisk();
				} else {
					if (grantResults.length > 0 && !beforeStoragePermissionRationale && !afterStoragePermissionRationale)
					{
						fixShiftPermissionsByActivity();
					}
				}
				break;
			}
		}
	}
}
