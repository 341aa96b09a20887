/*
 * Shows one page of a single preference hierarchy, chosen by an int Intent extra under PAGE_TAG,
 * and wires up the listeners for shields, scan scheduling, sync PIN and support actions. onCreate
 * loads the XML, looks up each sub-screen by key into fields and then calls gotoPreferenceScreen
 * with a password check. onResume and onActivityResult call it again without one. The password
 * prompt reports back through checkPasswordResult. The log action runs CollectLogTask, which reads
 * the system log off the UI thread and then hands the text to a share chooser.
 */
package com.obdator.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.device.PermissionChecker;

import com.obdator.engine.common.LicenseManager2;
import com.obdator.security.antivirus.BackgroundActionService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PreferencesActivity extends PreferenceActivity implements CheckPasswordAsyncTask.CheckPasswordResultDelegate
{
	/**
	 * Intent extra key read by gotoPreferenceScreen; its value should be one of the PAGE_
	 * constants below.
	 */
	public static final String PAGE_TAG = "page";

	/**
	 * Page ids for the PAGE_TAG extra; any other value makes gotoPreferenceScreen finish the
	 * activity.
	 */
	public static final int PAGE_ANTIVIRUS_SHIELDS = 0;
	public static final int PAGE_ANTIVIRUS_SCHEDULING = 1;
	public static final int PAGE_GENERAL = 2;
	public static final int PAGE_CALL_BLOCKING = 3;
	public static final int PAGE_LDP = 4;
	public static final int PAGE_SUPPORT_OPTIONS = 5;
	public static final int PAGE_SYNC_SETTINGS = 6;

	private CheckBoxPreference m_ongoingNotificationPreference;
	/**
	 * Execution shield check box, taken in onCreate from whichever shields screen matches the
	 * license level at that moment.
	 */
	private CheckBoxPreference m_xShieldPreference;
	private ListPreference m_scanFrequency;
	/**
	 * Sub-screens are filled in onCreate by key lookup, and each is later shown alone with
	 * setPreferenceScreen.
	 */
	private PreferenceScreen m_antivirusShieldsPreferenceScreen;
	private PreferenceScreen m_antivirusShieldsPreferenceExtendedScreen;
	private PreferenceScreen m_antivirusSchedulingPreferenceScreen;
	private PreferenceScreen m_generalPreferenceScreen;
	private PreferenceScreen m_callBlockingPreferenceScreen;
	private PreferenceScreen m_ldpPreferenceScreen;
	private PreferenceScreen m_supportOptionsScreen;
	private PreferenceScreen m_syncSettingsScreen;


	/**
	 * Runs on the usual async task path: onPreExecute shows a cancelable spinner, doInBackground
	 * dumps the system log, and onPostExecute trims the text and opens a share chooser.
	 */
	private class CollectLogTask extends SafeAsyncTask<Void, Void, StringBuilder>
	{
		private static final String WEBROOT_SUPPORT_SUBJECT = "Application logcat logs";
		
		private static final int MAX_LOG_MESSAGE_LENGTH = 85000;		// Maximum number of log characters sent in the e-mail.
		
		private final Activity mContext;

		/**
		 * Appended after every log line, because readLine strips the line endings.
		 */
		private final String LINE_SEPARATOR = System.getProperty("line.separator");

		private ProgressDialog mProgressDialog;
		
		
		CollectLogTask(Activity context)
		{
			mContext = context;
		}
		

		private void dismissProgressDialog()
		{
			// Dismisses only while the dialog is still showing and the activity is not finishing;
			// clearing the reference makes later calls do nothing.
			if ((mProgressDialog != null) && mProgressDialog.isShowing() && !PreferencesActivity.this.isFinishing())
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
		
		private void showErrorDialog(String msg)
		{
			new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.app_name)).setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
		}
		
		private void showProgressDialog(String msg)
		{
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage(msg);
			mProgressDialog.setCancelable(true);
			// Cancelling the spinner with back or an outside touch asks the task to stop through
			// cancelIfRunning.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					cancelIfRunning();
				}} );

			mProgressDialog.show();
		}

		@Override protected void onPreExecute()
		{
			showProgressDialog(PreferencesActivity.this.getString(R.string.preferences_acquiring_log));
		}
		
		@Override protected StringBuilder doInBackground(Void... args)
		{
			// Always returns this builder. If an IOException happens, it returns whatever was read
			// before the failure, which may be empty.
			final StringBuilder strBuilder = new StringBuilder();
			
			try
			{
				final ArrayList<String> commandLine = new ArrayList<String>();
				commandLine.add("logcat");
				// The -d flag makes logcat dump the current buffer and exit, so the read loop
				// below reaches end of stream.
				commandLine.add("-d");

				final Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
				
				// Reads the process's stdout through an 8192-character buffer.
				final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 8192);
				String line;
				while ((line = bufferedReader.readLine()) != null)
				{
					strBuilder.append(line);
					strBuilder.append(LINE_SEPARATOR);
				}
			}
			catch (IOException e)
			{
				Log.e("CollectLogTask.doInBackground failed", e);
			}
			
			return strBuilder;
		}

		@Override protected void onPostExecute(final StringBuilder strBuilder)
		{
			if (strBuilder == null)
			{
				dismissProgressDialog();
				
				showErrorDialog("Failed to get the log from the system.");
			}
			else
			{
				// Keeps only the newest MAX_LOG_MESSAGE_LENGTH characters. For example, a
				// 100000-character log gives index 15000, so the first 15000 characters are
				// deleted. A 50000-character log gives max(-35000, 0) = 0, and nothing is deleted.
				final int log_line_index = Math.max(strBuilder.length() - MAX_LOG_MESSAGE_LENGTH, 0);
				if (log_line_index > 0)
				{
					strBuilder.delete(0, log_line_index);
				}

				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, WEBROOT_SUPPORT_SUBJECT);
				sendIntent.putExtra(Intent.EXTRA_TEXT, strBuilder.toString());

				// If starting the chooser throws, a short error toast is shown instead; the
				// spinner is dismissed after either outcome.
				try
				{
					mContext.startActivity(Intent.createChooser(sendIntent, getString(R.string.preferences_send_logs_chooser)));
				}
				catch (Exception e)
				{
					Toast.makeText(mContext, R.string.preferences_send_logs_error, Toast.LENGTH_SHORT).show();
				}

				dismissProgressDialog();
			}
		}}
	
	
	/**
	 * Returns at once for one binary type. Otherwise it runs the EULA check on a new thread that
	 * nobody waits for, so callers go on before it finishes and only the stored preferences show
	 * the outcome.
	 */
	private void checkEula(final Context context)
	{
		// There's no need to respect the EULA for NTT consumer binary.
		if (LicenseManager.isNTTConsumerBinary(context))
		{
			return;
		}

		Runnable eulaCheckRunnable = new Runnable()
		{
			public void run()
			{
				// If the last license check attempt was aborted or failed, try accepting the EULA again.
				if (AppPreferences.getBooleanPreference(context, "PREF_TRY_EULA_LATER"))
				{
					// Retry path: a status of 0 or -1 clears the retry flag. Any other status
					// leaves it set, so the next run tries again.
					int licenseCheckAbortedStatusCode = LicenseManager.EulaAccepted(context, 1);
	
					if ((licenseCheckAbortedStatusCode == 0) || (licenseCheckAbortedStatusCode == -1))
					{
						AppPreferences.setBooleanPreference(context, "PREF_TRY_EULA_LATER", false);
					}
				}
				else
				{
					// Status 0 stores eula.reaccepted as true only when a EULA URL is set; an
					// empty URL stores false. Status -1 stores false, and any other status leaves
					// the flag as it was.
					int status = LicenseManager.EulaAccepted(context, 0);
					if (status == 0)		// we accepted it
					{
						if (!TextUtils.isEmpty(LicenseManager.getEulaUrl()))
						{
							AppPreferences.setBooleanPreference(context, "eula.reaccepted", true);
						}
						else
						{
							AppPreferences.setBooleanPreference(context, "eula.reaccepted", false);
						}
					}
					else if (status == -1) // didn't accept
					{
						AppPreferences.setBooleanPreference(context, "eula.reaccepted", false);
					}
				}
			}
		};

		new Thread(eulaCheckRunnable).start();
	}


	private void collectAndEmailLogs()
	{
		final CollectLogTask task = new CollectLogTask(this);
		task.execute();
	}


	/**
	 * Finds the Execution Shield preference on the shields screen matching the license level.
	 *
	 * @return Preference
	 */
	private Preference findXShieldPreference(boolean isPremium)
	{
		if (isPremium)
		{
			return (Preference) m_antivirusShieldsPreferenceExtendedScreen.findPreference("PREF_SHIELDS_EXECUTION");
		}
		else
		{
			return (Preference) m_antivirusShieldsPreferenceScreen.findPreference("PREF_SHIELDS_EXECUTION");
		}
	}


	private void gotoPreferenceScreen(boolean checkPassword)
	{
		// With no extras at all the activity closes. With extras but no PAGE_TAG nothing happens,
		// and the full root hierarchy stays on screen.
		if (getIntent().getExtras() == null)
		{
			finish();
		}
		else
		{
			if (getIntent().hasExtra(PAGE_TAG))
			{
				final int preferenceItemToLoad = getIntent().getExtras().getInt(PAGE_TAG);

				switch(preferenceItemToLoad)
				{
					case PAGE_ANTIVIRUS_SHIELDS:
						// Uses the same license test as onCreate, so the page shown matches the
						// screen that m_xShieldPreference came from.
						if (LicenseManager.isLicensePaidOrGreater(getApplicationContext()))
						{
							setPreferenceScreen(m_antivirusShieldsPreferenceExtendedScreen);
						}
						else
						{
							setPreferenceScreen(m_antivirusShieldsPreferenceScreen);
						}
						setTitle(R.string.app_name);
						setupBreadCrumbs(R.string.preferences_shields_title);
						break;
					
					case PAGE_ANTIVIRUS_SCHEDULING:
						setPreferenceScreen(m_antivirusSchedulingPreferenceScreen);
						setTitle(R.string.app_name);
						setupBreadCrumbs(R.string.preferences_scheduling_title);
						break;
					
					case PAGE_GENERAL:
						setPreferenceScreen(m_generalPreferenceScreen);
						setTitle(R.string.app_name);
						setupBreadCrumbs(R.string.preferences_screen_general);
						break;
	
					case PAGE_CALL_BLOCKING:
						setPreferenceScreen(m_callBlockingPreferenceScreen);
						setTitle(R.string.app_name);
						setupBreadCrumbs(R.string.preferences_screen_title_call_blocking);
						break;
					
					case PAGE_LDP:
						// Only onCreate passes true, so the first display asks for the password
						// and the answer arrives in checkPasswordResult. Calls with false show the
						// page directly.
						if (checkPassword)
						{
							CheckPasswordAsyncTask.promptForPassword(this, this, this, true, true);
						}
						else
						{
							showLDPPage();
						}
						
						break;
						
					case PAGE_SUPPORT_OPTIONS:
						setPreferenceScreen(m_supportOptionsScreen);
						setTitle(R.string.app_name);
						setupBreadCrumbs(R.string.preferences_screen_title_support_options);
						break;
						
					case PAGE_SYNC_SETTINGS:
						setPreferenceScreen(m_syncSettingsScreen);
						// Unlike the other pages, this one uses the sync task title instead of the
						// app name.
						setTitle(R.string.sync_task_title);
						setupBreadCrumbs(R.string.preferences_screen_title_sync_settings);
						break;
						
					default:
						this.finish();
						break;
				}
			}
		}
	}

	/**
	 * Must be given the same isPremium that findXShieldPreference used, or the removal targets the
	 * other screen and does nothing.
	 */
	private void removeXShieldPreference(boolean isPremium)
	{
		if (isPremium)
		{
			m_antivirusShieldsPreferenceExtendedScreen.removePreference(m_xShieldPreference);
		}
		else
		{
			m_antivirusShieldsPreferenceScreen.removePreference(m_xShieldPreference);
		}
	}

	private void setupBreadCrumbs(int stringResId)
	{
		// Needs a BreadCrumbs view with id topBand in list_layout; its back arrow closes the
		// activity.
		final CustomLayouts.BreadCrumbs breadCrumb = (CustomLayouts.BreadCrumbs)findViewById(R.id.topBand);
		breadCrumb.setParameters(stringResId, R.drawable.ic_menu_back, new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finish();
			}
		} );

	}

	private void showLDPPage()
	{
		setPreferenceScreen(m_ldpPreferenceScreen);
		setTitle(R.string.app_name);
		setupBreadCrumbs(R.string.preferences_screen_title_ldp);
	}
	
	
	@Override
	public void checkPasswordResult(boolean isPassed)
	{
		// A wrong password shows a toast and prompts again, so the prompt repeats until it passes.
		if (isPassed == false)
		{
			Toast.makeText(this, getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
			CheckPasswordAsyncTask.promptForPassword(this, this, this, true, true);
		}
		else if (getIntent().getIntExtra(PAGE_TAG, -1) == PAGE_LDP)
		{
			showLDPPage();
		}
		else
		{
			startActivity(new Intent(this, AccountCreationActivity.class));
			finish();
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Re-applies the requested page without a password after returning from an activity this
		// one started.
		gotoPreferenceScreen(false);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Anchor the floating window before the activity is created.
		CommonBaseActivity.anchorFloatingWindow(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);
		
		// Loads the whole hierarchy once; the key lookups below depend on it.
		addPreferencesFromResource(R.xml.preferences);
		
		// Clears the changing-account flag that the change-account click sets; onResume clears it
		// as well.
		AppPreferences.setBooleanPreference(this, "PREF_CHANGING_ACCOUNT", false);

		m_antivirusShieldsPreferenceScreen = (PreferenceScreen) findPreference("PREF_SCREEN_ANTIVIRUS_SHIELD_SETTINGS");
		m_antivirusShieldsPreferenceExtendedScreen = (PreferenceScreen) findPreference("PREF_SCREEN_ANTIVIRUS_SHIELD_SETTINGS_EXTENDED");
		m_antivirusSchedulingPreferenceScreen = (PreferenceScreen) findPreference("PREF_SCREEN_ANTIVIRUS_SCHEDULING_SETTINGS");
		m_generalPreferenceScreen = (PreferenceScreen) findPreference("PREF_SCREEN_GENERAL");
		m_callBlockingPreferenceScreen = (PreferenceScreen) findPreference("PREF_SCREEN_CALL_BLOCKING_SETTINGS");
		m_ldpPreferenceScreen = (PreferenceScreen) findPreference("PREF_SCREEN_LDP_SETTINGS");
		m_supportOptionsScreen = (PreferenceScreen) findPreference("PREF_SCREEN_SUPPORT_OPTIONS");
		m_syncSettingsScreen = (PreferenceScreen) findPreference("PREF_SCREEN_SYNC_SETTINGS");

		m_ongoingNotificationPreference = (CheckBoxPreference)findPreference("PREF_ONGOING_NOTIFICATION");
		// On Android 8.0 and later, the ongoing-notification option is taken off the general
		// screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			m_generalPreferenceScreen.removePreference(m_ongoingNotificationPreference);
		}

		m_scanFrequency = (ListPreference) findPreference("PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY");
		// Updates the summary from the value being chosen before it is stored; returning true lets
		// the change be saved.
		m_scanFrequency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				updateScanFrequencySummary(newValue.toString());		// Set the summary text
				return true;
			}
		});

		findPreference("PREF_SHIELDS_FILE_SYSTEM").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				final Intent startBackgroundServiceIntent = new Intent(PreferencesActivity.this, BackgroundActionService.class);
				// Limits the service Intent to this package. Only enabling the shield starts the
				// service; disabling starts nothing here.
				startBackgroundServiceIntent.setPackage(getPackageName());
				
				if ((Boolean)newValue)
				{
					startService(startBackgroundServiceIntent);
				}

				return true;
			}
		} );

		// License level is read once, so the later find and remove calls both act on the same
		// screen.
		final boolean isPremium = LicenseManager.isLicensePaidOrGreater(getApplicationContext());
		m_xShieldPreference = (CheckBoxPreference) findXShieldPreference(isPremium);

		// In one build flavor the execution shield is removed. In the others, a click listener
		// keeps PREF_ANTIVIRUS_SHIELDS_EXECUTION_CHECKED in step with the box.
		if (!AppPreferences.checkAmazonBuildFlavor())
		{
			m_xShieldPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// A CheckBoxPreference toggles itself before the click listener runs, so
					// isChecked here is the new state.
					if (PermissionChecker.needsAppOpsCheck(PreferencesActivity.this)){
						if (m_xShieldPreference.isChecked()){
							AppPreferences.setBooleanPreference(PreferencesActivity.this, "PREF_ANTIVIRUS_SHIELDS_EXECUTION_CHECKED", true);
							if (!PermissionChecker.hasUsageStatsPermission(PreferencesActivity.this)){
								// Without usage stats permission the shield stays off until the user grants it.
								m_xShieldPreference.setChecked(false);
								// Opens the screen where the user can grant usage access; onResume
								// rechecks the permission when the user comes back.
								final Intent usageIntent = new Intent(PreferencesActivity.this, ConfiguratorUsageScreen.class);
								PreferencesActivity.this.startActivity(usageIntent);
							}
						} else{
							AppPreferences.setBooleanPreference(PreferencesActivity.this, "PREF_ANTIVIRUS_SHIELDS_EXECUTION_CHECKED", false);
						}
					}
					else {
						// Where no app-ops check is needed, the flag is set true whatever state
						// the box is in.
						AppPreferences.setBooleanPreference(PreferencesActivity.this, "PREF_ANTIVIRUS_SHIELDS_EXECUTION_CHECKED", true);
					}
					return true;
				}
			} );
		}
		else
		{
			removeXShieldPreference(isPremium);
		}

		// The unknown-sources audit box exists only below Android 8.0, where it starts from
		// AppStateManager's visibility state; from 8.0 it is removed from the extended shields
		// screen.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			final CheckBoxPreference xUnksrcPreference = (CheckBoxPreference) findPreference("PREF_SETTINGS_AUDIT_UNKSRC_ENABLED");
			xUnksrcPreference.setChecked(AppStateManager.isShieldVisible_Unksrc(getApplicationContext()));	// Check to see if we should show the Audit Guidance for the unknown sources shield
			xUnksrcPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if ((Boolean) newValue) {
						AppStateManager.stopIgnoring_Unksrc(getApplicationContext());    // If we are turning on the shield, then we stop ignoring the alert
					}

					return true;
				}
			});
		} else {
			m_antivirusShieldsPreferenceExtendedScreen.removePreference(findPreference("PREF_SETTINGS_AUDIT_UNKSRC_ENABLED"));
		}


		// Same pattern for USB debugging: the box starts from AppStateManager, and turning it on
		// stops ignoring that alert.
		final CheckBoxPreference xUsbdbgPreference = (CheckBoxPreference) findPreference("PREF_SETTINGS_AUDIT_USBDBG_ENABLED");
		xUsbdbgPreference.setChecked(AppStateManager.isShieldVisible_Usbdbg(getApplicationContext()));						// Check to see if we should show the Audit Guidance for the usb debugging
		xUsbdbgPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				if ((Boolean)newValue) {
					AppStateManager.stopIgnoring_Usbdbg(getApplicationContext());	// If we are turning on the shield, then we stop ignoring the alert
				}

				return true;
			}
		} );

		final CheckBoxPreference xUsePinPreference = (CheckBoxPreference) findPreference("PREF_SYNC_SETTINGS_USEPIN");
		final String tmpHashedPinCode = AppPreferences.getStringPreference(this, "PREF_SYNC_SETTINGS_PCODEH");
		final Preference xPassword = findPreference("PREF_SYNC_SETTINGS_PCODE");
		// With no stored PIN hash, the use-PIN box starts unchecked and the PIN entry is hidden
		// until the box is turned on.
		if (tmpHashedPinCode.length() < 1) {
			xUsePinPreference.setChecked(false);
			m_syncSettingsScreen.removePreference(xPassword);
		}

		xUsePinPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				if ((Boolean)newValue)
				{
					// Posted to run after this listener returns and the check box has taken its
					// new value. It re-adds the PIN entry if it was removed, then opens it through
					// onItemClick using its order as the position.
					new Handler().post(new Runnable() {
						@Override
						public void run()
						{
						    // Re-add the pin code preference if it was removed, then open it programmatically.
						    try {
                                if (m_syncSettingsScreen.findPreference("PREF_SYNC_SETTINGS_PCODE") == null)
                                    m_syncSettingsScreen.addPreference(xPassword);
								m_syncSettingsScreen.onItemClick(null, null, xPassword.getOrder(), 0);
							} catch (Exception e) {
						        // Ignored so the activity stays open
                            }

						}
					});
				}
				else
				{
					// Turning PIN use off deletes the stored hash and hides the PIN entry if it is
					// showing.
					AppPreferences.removePreference(PreferencesActivity.this, "PREF_SYNC_SETTINGS_PCODEH");
					if (m_syncSettingsScreen.findPreference("PREF_SYNC_SETTINGS_PCODE") != null) {
						m_syncSettingsScreen.removePreference(xPassword);
					}
				}

				return true;
			}
		} );

		findPreference("PREF_SUPPORT_OPTIONS").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Opens a new instance of this activity on the support options page instead of
				// switching screens in place.
				final Intent optionsPageIntent = new Intent(PreferencesActivity.this.getApplicationContext(), PreferencesActivity.class);
				optionsPageIntent.putExtra(PreferencesActivity.PAGE_TAG, PAGE_SUPPORT_OPTIONS);
				PreferencesActivity.this.startActivity(optionsPageIntent);

				return true;
			}
		} );

		findPreference("PREF_SUPPORT_COLLECT_AND_MAIL_LOGS").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				try
				{
					collectAndEmailLogs();
				}
				catch (Exception e)
				{
					Log.e("Error returned from license check: " + e.getMessage(), e);
				}
				
				return true;
			}
		} );
		
		findPreference("PREF_SUPPORT_FORCE_LICENSE_CHECK").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Without a network connection only a failure toast is shown. Otherwise the
				// background EULA check starts, the license check service is started with the
				// ACTION_LICENSE_CHECK action in this package, and the success toast appears at
				// once, before any result comes back.
				if (WebRequestHelper.deviceHasNetworkConnection(PreferencesActivity.this))
				{
					checkEula(getApplicationContext());

					final Intent licenseCheckIntent = new Intent("ACTION_LICENSE_CHECK");
					licenseCheckIntent.setPackage(getPackageName());
					startService(licenseCheckIntent);
					Toast.makeText(PreferencesActivity.this, R.string.success, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(PreferencesActivity.this, R.string.trial_switch_result_network_failure, Toast.LENGTH_SHORT).show();
				}
					
				return true;
			}
		} );

		final Preference changeAccountPreference = findPreference("PREF_SUPPORT_CHANGE_ACCOUNT");
		// Offered only when the binary-type check is false and a user account is set up; otherwise
		// the item is removed from the support options screen.
		if (!LicenseManager.isNTTConsumerBinary(this) && LicenseManager.isUserAccountSetup(this)) {
			changeAccountPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						// Save a temporary changing account flag...
						AppPreferences.setBooleanPreference(PreferencesActivity.this, "PREF_CHANGING_ACCOUNT", true);

						CheckPasswordAsyncTask.promptForPassword(PreferencesActivity.this, PreferencesActivity.this, null, true, false, true);

						return true;
					}
				} );
		} else {
			m_supportOptionsScreen.removePreference(changeAccountPreference);
		}
		
		// Scan Frequency Preference Settings
		updateScanFrequencySummary(m_scanFrequency.getValue());						// Set the summary text based upon a fresh launch of the preferences screen

		// true so that the LDP page asks for the password on first display.
		gotoPreferenceScreen(true);
	}

	@Override
	protected void onResume()
	{
		// Runs on every resume, so the requested page is set again each time.
		gotoPreferenceScreen(false);
		AppPreferences.setBooleanPreference(this, "PREF_CHANGING_ACCOUNT", false);

		// Keep the Execution Shield check box in step with the usage stats permission
		if (!AppPreferences.checkAmazonBuildFlavor() && PermissionChecker.needsAppOpsCheck(this)){
			// With usage access granted, the box goes back to the stored shield value. Without it
			// the box is forced off, and the checked flag follows in both cases.
			if (PermissionChecker.hasUsageStatsPermission(this)){
				m_xShieldPreference.setChecked(AppPreferences.getBooleanPreference(this, "PREF_SHIELDS_EXECUTION"));
				AppPreferences.setBooleanPreference(this, "PREF_ANTIVIRUS_SHIELDS_EXECUTION_CHECKED", true);
			} else {
				m_xShieldPreference.setChecked(false);
				AppPreferences.setBooleanPreference(this, "PREF_ANTIVIRUS_SHIELDS_EXECUTION_CHECKED", false);
			}
		}

		super.onResume();

		// Runs after super.onResume, once the page from gotoPreferenceScreen has set its title.
		refreshActivityTitle();

		if (CommonBaseActivity.IsXLargeDisplay(this))
		{
			// On extra-large displays the body frame width is replaced with CommonBaseActivity's
			// width.
			final ViewGroup.LayoutParams w = this.findViewById(R.id.BodyFrame).getLayoutParams();
			w.width = CommonBaseActivity.getXLargeWidth(this);
			this.findViewById(R.id.BodyFrame).setLayoutParams(w);
		}
	}

	/**
	 * Set the correct activity title based upon the current license rights of the product.
	 */
	protected void refreshActivityTitle()
	{
		// Only rewrites a title that is currently one of these five generic strings; any other
		// title, set by a page, is left alone.
		if (getTitle().equals(getString(R.string.app_name)) ||
			getTitle().equals(getString(R.string.app_icon_title)) ||
			getTitle().equals(getString(R.string.activity_title_trial)) ||
			getTitle().equals(getString(R.string.activity_title_premium)) ||
			getTitle().equals(getString(R.string.activity_title_complete)))
		{
			// Trial, Complete and Paid each get their own title; any other license type falls back
			// to the app name.
			LicenseManager2.LicenseType t = LicenseManager.getLicenseType(this);

			if (t == LicenseManager2.LicenseType.Trial)
			{
				setTitle(R.string.activity_title_trial);
			}
			else if (t == LicenseManager2.LicenseType.Complete)
			{
				setTitle(R.string.activity_title_complete);
			}
			else if (t == LicenseManager2.LicenseType.Paid)
			{
				setTitle(R.string.activity_title_premium);
			}
			else
			{
				setTitle(R.string.app_name);
			}
		}
	}

	/**
	 * Update the summary text for the scan frequency value based on the new selection.
	 *
	 * @param newValue	The string 'index' of the new scan frequency.
	 */
	protected void updateScanFrequencySummary(String newValue)
	{
		// newValue must be one of the list's values. findIndexOfValue returns -1 otherwise, and
		// indexing entries with it throws.
		CharSequence entries[] = m_scanFrequency.getEntries();						// Fetch the list of entries from the preference, used to set the summary appropriately

		int newIndex = m_scanFrequency.findIndexOfValue(newValue);					// Find the index of the provided value
		// The chosen entry text is lowercased before it goes into the format string; for example,
		// an entry "Daily" becomes "daily".
		String setDesc = entries[newIndex].toString().toLowerCase();				// Convert the CharSequence to a string to be printed above, setting lower case to generalize
		m_scanFrequency.setSummary(String.format(getResources().getString(R.string.preferences_scan_frequency_description), setDesc));
	}
}
