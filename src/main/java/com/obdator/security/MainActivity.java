/*
 * Drives the security app's home screen: a status panel, a four-slot button bar, a
 * license-dependent subscription button and an options menu. onCreate binds the views and handles
 * the launch intent. Each onResume re-lays the subscription button, rechecks device-administration
 * preferences, rebuilds the button bar and subscription button, and calls refreshCurrentStatus,
 * which also creates the billing observer when there is none. Billing-support changes, risk
 * changes and configurator results re-run the same setup methods. Uninstallation starts from an
 * intent action or a menu item, may pass a password check and a confirmation dialog, and ends in
 * uninstall, which turns off device administration before asking the system to remove the package.
 */
package com.obdator.security;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdator.engine.common.LicenseManager2.LicenseType;
import com.obdator.engine.scan.ProtectionSettings;
import com.obdator.security.antivirus.ScanActivity;
import com.obdator.security.sync.SyncActivity;
import com.obdator.security.workers.WorkerScheduler;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MainActivity extends BaseActivity implements BillingPurchaseObserver.BillingCallbacks
{
	/**
	 * m_button1 opens remediation, m_button2 starts a scan and m_button3 installs launchers;
	 * refreshCurrentStatus decides which of them are visible.
	 */
	protected Button m_button1;
	protected Button m_button2;
	private Button m_button3;
	protected TextView m_statusTitle;
	protected TextView m_featuresText;
	protected TextView m_statusSubtitle;
	protected ImageView m_statusImage;
	protected CustomLayouts.ButtonBar m_buttonBar;
	/**
	 * The subscription container: adjustSubscriptionButtonLayout moves it between parents, and
	 * BillingPurchaseObserver is given it as the view to configure.
	 */
	protected LinearLayout m_trialSubscriptionButton;

	private ScrollView m_scroller;
	/**
	 * Intent action read by checkForActions; its only effect is a licensing error dialog.
	 */
	public static final String ACTION_LICENSE_FAILURE = "ACTION_LICENSE_FAILURE";
	/**
	 * Intent action that starts the uninstall flow in checkForActions, whether delivered to
	 * onCreate or to onNewIntent.
	 */
	public static final String ACTION_UNINSTALLATION_REQUEST = "ACTION_UNINSTALLATION_REQUEST";
	private FrameLayout m_rootNotification;

	// shows the result of a license URL lookup on the UI thread
	private final LicenseManager.AfterGetUrlIntf onGetUrl = new LicenseManager.AfterGetUrlIntf()
	{
		@Override
		public void handleRetrievedUrl(final String url)
		{
			// The lookup reports either a URL or one of the sentinel strings "NetworkError" or
			// "Exception", which showDialogAndGoToUrl turns into error dialogs. The hop to the UI
			// thread is needed because that method builds and shows a dialog.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showDialogAndGoToUrl(url);
				}
			});
		}
	};

	/**
	 * refreshCurrentStatus creates this when it is missing and sets it back to null when
	 * configureUpgradeTrialFunctionality returns false, so every user must null-check it. With no
	 * observer, the subscription button falls back to opening NewRegistrationActivity.
	 */
	protected BillingPurchaseObserver m_billingPurchaseObserver = null;
	/**
	 * Stays null until onBillingSupportedChange first reports. setupSubscriptionButton tests for
	 * null before unboxing, so the unknown state counts as unsupported instead of throwing.
	 */
	protected Boolean m_billingSupported = null;	// null = unknown
	
	/**
	 * Menu item ids shared by onCreateOptionsMenu and onOptionsItemSelected; HELP is matched in
	 * the switch and leads to showHelp.
	 */
	private static final int SETTINGS = 1;
	private static final int REGISTER = 2;
	private static final int CHANGE_PASSWORD = 3;
	private static final int HELP = 4;
	private static final int ABOUT = 5;
	private static final int UNINSTALL = 6;

	/**
	 * Static, so it outlives a recreated activity within the same process. uninstall sets it after
	 * turning off device administration, and checkForDeviceAdministration clears it only when all
	 * of its other conditions hold.
	 */
	private static boolean m_abortedUninstall = false;

	// flag for displaying uninstall confirmation
	private boolean m_showUninstallConfirmation = false;

	/**
	 * Set in onCreate from LicenseManager.isNTTConsumerBinary. It hides the Sync slot and, for
	 * trial or expired licenses, selects the activation-style subscription button.
	 */
	private boolean m_isNttBinary = false;

	/**
	 * Logs the four ProtectionSettings shield toggles as ON or OFF on every status refresh.
	 */
	private void LogShieldState()
	{
		Log.i("WebrootSecurity", String.format("Shield state: IS:%s; FS:%s; ES:%s; DS:%s",
				ProtectionSettings.isPackageShieldEnabled(this)
						? "ON"
						: "OFF",
				ProtectionSettings.isInstallShieldEnabled(this)
						? "ON"
						: "OFF",
				ProtectionSettings.isExecutionShieldEnabled(this)
						? "ON"
						: "OFF",
				ProtectionSettings.isFileSystemShieldEnabled(this)
						? "ON"
						: "OFF"));
	}

	/**
	 * If the display is small (<640 pixels high), moves the subscription button to the next line in a fixed layout.  On larger displays, let the subscription button dangle free in a relative layout.
	 */
	private void adjustSubscriptionButtonLayout()
	{
		WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// The height is the current display's height in pixels, so it changes with rotation. A
		// 480x800 screen measures 800 in portrait and gets the relative layout, but 480 in
		// landscape and gets the linear one. That is why onConfigurationChanged calls this as well
		// as onResume.
		int screenHeight = manager.getDefaultDisplay().getHeight();
		
		if (screenHeight < 640)
		{
			((ViewGroup)m_trialSubscriptionButton.getParent()).removeView(m_trialSubscriptionButton);
			LinearLayout mainRegion = (LinearLayout)findViewById(R.id.BodyLinear);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mainRegion.getLayoutParams());				
			if (CommonBaseActivity.IsXLargeDisplay(this))
			{
				lp.width = CommonBaseActivity.getXLargeWidth(this);
			}
			// In the linear body the button sits on its own centered row below the content, with
			// 50-pixel side margins. On extra-large displays its width is capped by
			// getXLargeWidth.
			lp.setMargins(50, 25, 50, 25);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			m_trialSubscriptionButton.setPadding(10, 4, 10, 4);
			mainRegion.addView(m_trialSubscriptionButton, lp);
		}
		else
		{
			((ViewGroup)m_trialSubscriptionButton.getParent()).removeView(m_trialSubscriptionButton);;
			RelativeLayout mainRegion = (RelativeLayout)findViewById(R.id.BodyLayout);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mainRegion.getLayoutParams());				
			// In the relative body the button is pinned to the bottom center, so on tall screens
			// it stays at the bottom edge rather than following the content.
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);			
			lp.setMargins(25, 0, 25, 25);
			if (CommonBaseActivity.IsXLargeDisplay(this))
			{
				lp.width = CommonBaseActivity.getXLargeWidth(this);
			}
			m_trialSubscriptionButton.setGravity(Gravity.CENTER);
			m_trialSubscriptionButton.setPadding(10, 4, 10, 4);
			mainRegion.addView(m_trialSubscriptionButton, lp);
			m_trialSubscriptionButton.setLayoutParams(lp);
		}
	}

	/**
	 * Acts on the intent action; a null intent or an unknown action does nothing. It runs from
	 * onCreate with the launch intent and from onNewIntent, so an intent delivered again to the
	 * running activity is handled the same way.
	 */
	private void checkForActions(Intent intent)
	{
		if(intent != null)
		{
			if(intent.getAction() != null && intent.getAction().equals(ACTION_LICENSE_FAILURE))  // check for the license not working.
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.licensing_error_dialog_body);
				builder.setPositiveButton(R.string.ok, null);
				builder.show();
			}
			else if(intent.getAction() != null && intent.getAction().equals(ACTION_UNINSTALLATION_REQUEST))
			{
				// Marks the app as uninstalling before any dialog appears; within this class only
				// the No button of the confirmation clears it.
				CommonBaseActivity.setUninstalling(true);
				Log.d("WebrootSecurity","Received ACTION_UNINSTALLATION_REQUEST");
				// Without the "existing" extra, the confirmation is shown even on
				// password-protected devices, and the password check then follows Yes. With the
				// extra, a password-protected device with active administration goes straight to
				// the password prompt, and any other device gets the confirmation.
				if(!intent.hasExtra("existing"))
				{
					// prompt for uninstall confirmation
					m_showUninstallConfirmation = true;
					AppPreferences.setBooleanPreference(this, "PREF_UNINSTALL_ATTEMPTED", false);
				}
				else if (AppPreferences.getBooleanPreference(this, "PREV_LOST_DEVICE_PWD_PROTECT") &&
						DeviceAdminHelper.isDeviceAdminEnabled(this))
				{
					// The trailing 0 is the action handed back to checkPasswordResult, which
					// reuses it only when it prompts again.
					CheckPasswordAsyncTask.promptForPassword(this, true, false, 0);
				}
				else
				{
					m_showUninstallConfirmation = true; // the user confirms before the device administrator is turned off
				}
			}
		}
	}

	/**
	 * Reconciles stored lost-device preferences with the live device-administrator state; called
	 * from onResume and onBillingSupportedChange.
	 */
	private void checkForDeviceAdministration()
	{
		boolean premLicense = LicenseManager.isLicensePaidOrGreater(this);
		boolean lostDeviceProtectionPref = AppPreferences.getBooleanPreference(this, "PREF_SHIELDS_LOST_PHONE");
		boolean deviceAdminFreshFlag = AppPreferences.getBooleanPreference(this, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED");
		boolean deviceAdminActiveFlag = DeviceAdminHelper.isDeviceAdminEnabled(this);
		boolean configuratorFinished = AppPreferences.getBooleanPreference(this, "PREF_CONFIGURATOR_COMPLETE");
		
		// Clears the static m_abortedUninstall only when all of these hold: the license is paid or
		// greater, lost-device protection is on, the administrator is neither configured nor
		// active, and the configurator has finished. In every other case the flag stays as
		// uninstall left it.
		if(premLicense && lostDeviceProtectionPref && !deviceAdminFreshFlag && !deviceAdminActiveFlag && configuratorFinished && m_abortedUninstall)
		{
			m_abortedUninstall = false;
		}
		
		// On API levels above 22, when administration is inactive and the configurator has not
		// finished, lost-device protection and SIM watching are switched off in preferences;
		// nothing here turns them back on.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !deviceAdminActiveFlag && !configuratorFinished)
		{
			AppPreferences.setBooleanPreference(this, "PREF_SHIELDS_LOST_PHONE", false); // deactivate Lost Device Protection
			AppPreferences.setBooleanPreference(this, "PREF_LOST_DEVICE_WATCH_SIMCARD", false);            // deactivate SIM card watcher
		}			
	}

	private boolean isExpiredShutdown()
	{
		return LicenseManager.isExpiredShutdown(this);
	}

	/**
	 * Moves the time forward to a whole hour for display. 14:35:10 becomes 15:35:10, then minutes
	 * and seconds are zeroed, giving 15:00. An exact hour also moves forward, so 14:00:00 gives
	 * 15:00.
	 */
	private CharSequence roundUp(Date d)
	{
        Calendar c = new GregorianCalendar();
        c.setTime(d);
        c.add(Calendar.HOUR, 1);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return DateFormat.format("MMM dd, yyyy hh:mm A", c.getTime());
	}

	/**
	 * Fills the four slots left to right; a slot given string 0 and a null listener stays empty.
	 * Every slot is disabled while the license is in expired shutdown. onCreate calls this before
	 * m_isNttBinary is read, so the Sync slot takes the flag's real value from the onResume call.
	 */
	private void setupButtonBar()
	{
		// assign parameters to all buttons, ordered left to right
		m_buttonBar = (CustomLayouts.ButtonBar) findViewById(R.id.mainButtonBar);
		
		m_buttonBar.setParameters(1, R.string.home_btn_security, createActivityStartListener(NewSecurityActivity.class));  // Security!
		m_buttonBar.setEnabled(1, !isExpiredShutdown());
		if(BuildOptions.getBooleanBuildOption(this, "hideFeatureLDP") &&
		   BuildOptions.getBooleanBuildOption(this, "hideFeatureCallSMSBlock"))
		{
			m_buttonBar.setParameters(2, 0, null);  // No ID & Privacy!
		}
		else
		{
			m_buttonBar.setParameters(2, R.string.home_btn_idnprivacy, createActivityStartListener(NewIdAndPrivacyActivity.class));  // ID & Privacy!
		}
		m_buttonBar.setEnabled(2, !isExpiredShutdown());
		
		// Sync appears only for a Complete license, and only when m_isNttBinary is false.
		if(LicenseManager.getLicenseType(this) == LicenseType.Complete && !m_isNttBinary)
		{
			m_buttonBar.setParameters(3, R.string.sync_task_title, createActivityStartListener(SyncActivity.class)); // Sync
		}
		else
		{
			m_buttonBar.setParameters(3, 0, null); // No Sync
		}
		m_buttonBar.setEnabled(3, !isExpiredShutdown());
		
		m_buttonBar.setParameters(4, R.string.help, createHelpListener("")); // Help!
		m_buttonBar.setEnabled(4, !isExpiredShutdown());
	}

	/*
	 * Subscription button is set depending on license status.
	 */
	private void setupSubscriptionButton()
	{
		LicenseType licenseType = LicenseManager.getLicenseType(this);
		int daysUntilExpire = LicenseManager.getDaysUntilExpire(this);
		
		// A Paid or Complete license with 31 days left sets isPaidMonthThirty; with 30 or fewer it
		// sets isTrialExpiring instead. Every Trial license also counts as expiring. Free licenses
		// set none of these flags.
		boolean isPaidMonthThirty =  (licenseType == LicenseType.Paid || licenseType == LicenseType.Complete) && (daysUntilExpire > 30);
		boolean isTrial = (licenseType == LicenseType.Trial);
		boolean isTrialExpiring = ((licenseType == LicenseType.Paid || licenseType == LicenseType.Complete) && daysUntilExpire <= 30) || isTrial;
		boolean isWhenExpired = (licenseType == LicenseType.Expired || licenseType == LicenseType.ExpiredShutdown);
		// True only after onBillingSupportedChange has reported true and LicenseManager allows
		// in-app purchasing.
		boolean isGooglePlaySupportEnabled = m_billingSupported != null && m_billingSupported && LicenseManager.allowAndroidMarketInAppPurchasing(this);
		boolean usePreRegisteredKeycodes = BuildOptions.getBooleanBuildOption(this, "purchaseViaWebrootCart");
		LinearLayout rl = (LinearLayout)findViewById(R.id.SubscriptionButton);
		ImageView sbStatus = (ImageView) findViewById(R.id.SubscriptionButtonGlyph);
		TextView sbTitleText = (TextView) findViewById(R.id.SubscriptionButtonTitle);
		TextView sbStatusText = (TextView) findViewById(R.id.SubscriptionButtonSubtitle);
		
		// reset button to defaults
		sbStatus.setVisibility(View.VISIBLE);
		rl.setVisibility(View.VISIBLE);
		sbTitleText.setVisibility(View.VISIBLE);
		sbStatusText.setTypeface(sbStatusText.getTypeface(), Typeface.NORMAL);
		rl.setBackgroundResource(R.drawable.subscription_button);

		// The branches are tried in order and the first match wins. For example, a Complete
		// license with 10 days left, on a build without the specialJapaneseDisti or m_isNttBinary
		// conditions, lands in the renewal branch below. The same license with 45 days left ends
		// up hidden whichever later branch it reaches.
		if(LicenseManager.specialJapaneseDisti(this) && !isTrial && !isWhenExpired)
		{
			// Remove the subscription button if neither trial nor expired.
			rl.setVisibility(View.GONE);
		}
		else if (m_isNttBinary && (isTrial || isWhenExpired))
		{
			sbStatus.setVisibility(View.GONE);
			
			sbTitleText.setText(R.string.main_subscription_status_expiring);
			sbTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			if (isTrial)
			{
				sbTitleText.setVisibility(View.GONE);
				sbStatusText.setGravity(Gravity.CENTER);
				// The trial string is a format filled with daysUntilExpire, so 5 days puts 5 into
				// the activate-now message. The title is hidden and the text centered so the
				// message stands alone.
				sbStatusText.setText(String.format(getString(R.string.trial_expiration_activate_now), daysUntilExpire));				
			}
			else 
			{
				sbTitleText.setText(R.string.main_subscription_status_expired);	
				sbStatusText.setText(getString(R.string.main_subscription_status_inactive) + "\n" + getString(R.string.main_subscription_status_activate_now_expired));
			}
			rl.setBackgroundResource(R.drawable.expiring_subscription_button);
			// A tap opens registration with ShowKeycodeDialog set, not a purchase flow.
			rl.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent i = new Intent(MainActivity.this, NewRegistrationActivity.class);
					i.putExtra("ShowKeycodeDialog", true);
					startActivity(i);
				}
			});
		}
		else if ((licenseType == LicenseType.Complete || LicenseManager.isDesktopKey(this)) && isTrialExpiring)  // Show when getting close to expiration for renewal 
		{			
			sbStatus.setVisibility(View.GONE);
			
			sbTitleText.setText(R.string.main_subscription_status_expiring);
			sbTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			// The days-remaining and renew-now strings are joined with a newline before
			// formatting, so the single daysUntilExpire argument fills whichever placeholder the
			// joined text holds.
			sbStatusText.setText(String.format(getString(R.string.main_subscription_status_days_remaining) + "\n" + 
					getString(R.string.main_subscription_status_renew_now_expiring), daysUntilExpire));
			rl.setBackgroundResource(R.drawable.expiring_subscription_button);
			
			rl.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Fetches a renewal URL asynchronously; the answer arrives through onGetUrl
					// and ends in showDialogAndGoToUrl. The last argument is false in these
					// branches and true in the pre-registered-keycode branches.
					LicenseManager.renewCompleteLicense(MainActivity.this, onGetUrl, false);
				}
			});
		}
		else if ((licenseType == LicenseType.Complete || LicenseManager.isDesktopKey(this)) && isWhenExpired)  // Show when expired 
		{			
			sbStatus.setVisibility(View.GONE);
	
			sbTitleText.setText(R.string.main_subscription_status_expired);
			sbTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			sbStatusText.setText(R.string.main_subscription_status_renew_now_expired);
			rl.setBackgroundResource(R.drawable.expiring_subscription_button);
			
			rl.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					LicenseManager.renewCompleteLicense(MainActivity.this, onGetUrl,false);

				}
			});
		}
		else if(LicenseManager.isNECConsumerBinary(this) && isTrialExpiring) // consumer binary & expiring state
		{
			sbStatus.setVisibility(View.GONE);
	
			sbTitleText.setText(R.string.main_subscription_status_expiring);
			sbTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			if (licenseType == LicenseType.Trial)
			{
				sbTitleText.setVisibility(View.GONE);
				sbStatusText.setGravity(Gravity.CENTER);
				sbStatusText.setText(String.format(getString(R.string.trial_expiration_buy_now), daysUntilExpire));				
			}
			else 
			{
				sbStatusText.setText(String.format(getString(R.string.main_subscription_status_days_remaining) + "\n" + 
						getString(R.string.main_subscription_status_renew_now_expiring), daysUntilExpire));	
			}
			rl.setBackgroundResource(R.drawable.expiring_subscription_button);
			
			// There is no observer on the first onResume, because setupSubscriptionButton runs
			// before refreshCurrentStatus creates one, and none after its configuration failed. In
			// both cases the button opens the registration screen.
			if(m_billingPurchaseObserver != null)
			{
				m_billingPurchaseObserver.setupUpgradeButton(rl);
			}
			else
			{
				rl.setOnClickListener(createActivityStartListener(NewRegistrationActivity.class));
			}
		}
		else if(LicenseManager.isNECConsumerBinary(this) && isWhenExpired) // consumer binary & expired state
		{
			sbStatus.setVisibility(View.GONE);
	
			sbTitleText.setText(R.string.main_subscription_status_expired);
			sbTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			sbStatusText.setText(R.string.main_subscription_status_renew_now_expired);
			rl.setBackgroundResource(R.drawable.expiring_subscription_button);
			
			if(m_billingPurchaseObserver != null)
			{
				m_billingPurchaseObserver.setupUpgradeButton(rl);
			}
			else
			{
				rl.setOnClickListener(createActivityStartListener(NewRegistrationActivity.class));
			}
		}
		else if (usePreRegisteredKeycodes)
		{								
			if (isTrialExpiring) 
			{
				sbStatus.setVisibility(View.GONE);
				
				sbTitleText.setText(R.string.main_subscription_status_expiring);
				sbTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				sbStatusText.setText(String.format(getString(R.string.main_subscription_status_days_remaining) + "\n" + 
						getString(R.string.main_subscription_status_renew_now_expiring), daysUntilExpire));
				rl.setBackgroundResource(R.drawable.expiring_subscription_button);
				rl.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						LicenseManager.renewCompleteLicense(MainActivity.this, onGetUrl, true);
					}
				});
			} 
		    else if (isWhenExpired) 
		    {
		    	sbStatus.setVisibility(View.GONE);
		
				sbTitleText.setText(R.string.main_subscription_status_expired);
				sbTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				sbStatusText.setText(R.string.main_subscription_status_renew_now_expired);
				rl.setBackgroundResource(R.drawable.expiring_subscription_button);
				
				rl.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						LicenseManager.renewCompleteLicense(MainActivity.this, onGetUrl, true);
					}
				});
			} 
		    else 
		    {
		    	if(licenseType == LicenseType.Free || licenseType == LicenseType.Trial) 
				{		
					sbStatus.setImageResource(R.drawable.icon_good);
					sbTitleText.setVisibility(View.GONE);
					sbStatusText.setTypeface(sbStatusText.getTypeface(), Typeface.BOLD);
					sbStatusText.setText(R.string.upgrade_button_upgrade_caption);					
					rl.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							LicenseManager.renewCompleteLicense(MainActivity.this, onGetUrl, true);
						}
					});
				}
				else if(licenseType == LicenseType.Paid || licenseType == LicenseType.Complete) 
				{	
					rl.setVisibility(View.GONE);
				}
		    }							
		}
		else if (isTrialExpiring) {	
			
			if(isGooglePlaySupportEnabled)
			{	
				sbStatus.setVisibility(View.GONE);
				
				sbTitleText.setText(R.string.main_subscription_status_expiring);
				sbTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				if (licenseType == LicenseType.Trial)
				{
					sbTitleText.setVisibility(View.GONE);
					sbStatusText.setGravity(Gravity.CENTER);
					sbStatusText.setText(String.format(getString(R.string.trial_expiration_buy_now), daysUntilExpire));				
				}
				else 
				{
					sbStatusText.setText(String.format(getString(R.string.main_subscription_status_days_remaining) + "\n" + 
							getString(R.string.main_subscription_status_renew_now_expiring), daysUntilExpire));	
				}
				rl.setBackgroundResource(R.drawable.expiring_subscription_button);
				
				if(m_billingPurchaseObserver != null)
					m_billingPurchaseObserver.setupUpgradeButton(rl);
				else
					rl.setOnClickListener(createActivityStartListener(NewRegistrationActivity.class));
			}
			else
			{			
				// Without billing, the expiring license is shown as active with the small green
				// icon, and a tap opens registration.
				sbStatus.setImageResource(R.drawable.statusgreen_sm);
				sbTitleText.setVisibility(View.GONE);
				sbStatusText.setText(R.string.main_subscription_status_active);
				sbStatusText.setTypeface(sbStatusText.getTypeface(), Typeface.BOLD);
				rl.setOnClickListener(createActivityStartListener(NewRegistrationActivity.class));
			}																							
		} 
		else if (isGooglePlaySupportEnabled) {
			
			if (isWhenExpired) {
				
				sbStatus.setVisibility(View.GONE);
	
				sbTitleText.setText(R.string.main_subscription_status_expired);
				sbTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				sbStatusText.setText(R.string.main_subscription_status_renew_now_expired);
				rl.setBackgroundResource(R.drawable.expiring_subscription_button);
				
				if(m_billingPurchaseObserver != null)
					m_billingPurchaseObserver.setupUpgradeButton(rl);
				else
					rl.setOnClickListener(createActivityStartListener(NewRegistrationActivity.class));
				
			} else if (isPaidMonthThirty) {
				
				rl.setVisibility(View.GONE);

			} else {
				
				sbStatus.setImageResource(R.drawable.icon_good);
				sbTitleText.setVisibility(View.GONE);
				sbStatusText.setTypeface(sbStatusText.getTypeface(), Typeface.BOLD);
				sbStatusText.setText(R.string.upgrade_button_upgrade_caption);
				
				if(m_billingPurchaseObserver == null)
				{
					rl.setOnClickListener(createActivityStartListener(NewRegistrationActivity.class));
				}
				else
				{
					m_billingPurchaseObserver.setupUpgradeButton(rl);
				}
			}
			
		} else {
			
			// Without billing and without pre-registered keycodes, non-expiring licenses get no
			// button at all.
			rl.setVisibility(View.GONE);
		}
	}

	/**
	 * Turns a renewal lookup result into a dialog. Each of the two sentinel strings gives an error
	 * dialog with only OK; anything else is treated as a URL to open once the user continues.
	 */
	private void showDialogAndGoToUrl(final String url) {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		if(url.equalsIgnoreCase("NetworkError"))
		{
			alert.setTitle(R.string.error);
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setMessage(getString(R.string.account_creation_reset_network_failure));
			alert.setPositiveButton(R.string.ok, null);
		}
		else if(url.equalsIgnoreCase("Exception"))
		{
			alert.setTitle(R.string.error);
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setMessage(getString(R.string.activation_license_check_error));
			alert.setPositiveButton(R.string.ok, null);
		}
		else
		{
			alert.setTitle(R.string.sync_menu_btn_info);
			alert.setIcon(android.R.drawable.ic_dialog_info);
	
			// determine next alarm time
			Date now = new Date();
			// The next alarm is today's date at the stored PREF_ALARM hour, minute and second.
			// Passing now's year, month and day fields back unchanged keeps today's date.
			Date next = new Date(now.getYear(), now.getMonth(), now.getDate(),
				AppPreferences.getIntPreference(this, "PREF_ALARM_HOUR"),
				AppPreferences.getIntPreference(this, "PREF_ALARM_MINUTE"),
				AppPreferences.getIntPreference(this, "PREF_ALARM_SECOND"));
			
			// if next update is before current time, then it must be tomorrow.
			// also checks that we don't provide update times that may be too soon (within 1/2 hr)
			if ((next.getTime() <= now.getTime())
					|| ((next.getTime() - now.getTime()) < (1000*60*30)))
			{
				next.setTime(next.getTime() + (1000*60*60*24));
			}
	
			alert.setMessage(String.format(getString(R.string.license_update_message),
				roundUp(next)));
				
			alert.setPositiveButton(R.string.scanning_continue_button_caption,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1) 
					{
						// The view intent is built only when the user taps Continue. If no
						// activity can handle the URL, a toast is shown instead of the exception
						// escaping.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						try
						{
							startActivity(intent);
						}
						catch (ActivityNotFoundException e)
						{
							Toast.makeText(MainActivity.this,
								R.string.error_browser_not_found, Toast.LENGTH_SHORT).show();
						}
					}
				});
		}
	
		// silent fail in cases where activity is not available
		try {
			alert.show();
		} catch (WindowManager.BadTokenException e) {
		}
	}
	
	// Prompt the user for confirmation, then initiate the uninstallation procedure
	private void showUninstallConfirmation()
	{
		Log.v("WebrootSecurity", "Attempted Uninstall from settings.");
		// have to clear this flag previously set so rotation doesn't keep calling this or we get 2 copies of dialog stacked
		AppPreferences.setBooleanPreference(MainActivity.this, "PREF_UNINSTALL_ATTEMPTED", false);
		m_showUninstallConfirmation = false;

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.warning);
		dialog.setMessage(R.string.main_uninstallation_confirmation);
		// Yes leads to the password prompt whenever PREV_LOST_DEVICE_PWD_PROTECT is set, without
		// the device-administration check the menu path makes; otherwise it uninstalls straight
		// away.
		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(AppPreferences.getBooleanPreference(MainActivity.this, "PREV_LOST_DEVICE_PWD_PROTECT"))
				{
					CheckPasswordAsyncTask.promptForPassword(MainActivity.this, true, false, 0);
				}
				else
				{
					uninstall(false);
				}
			}
		});
		dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				CommonBaseActivity.setUninstalling(false); // user cancelled out of uninstall
			}
		});
		
		dialog.show();
		Log.v("WebrootSecurity", "Warning dialog displayed");
	}
	
	/**
	 * skipSettings is always false in this class, so the app management settings also open and
	 * MainActivity is then brought back on top. Device administration is turned off first, because
	 * Android does not uninstall a package that is an active device administrator.
	 */
	private void uninstall(boolean skipSettings)
	{
		if(DeviceAdminHelper.isDeviceAdminEnabled(this))
		{
			DeviceAdminHelper.disableDeviceAdministrator(this);
			AppPreferences.setBooleanPreference(this, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED", false);
			// Records the disabled administrator in the static flag that
			// checkForDeviceAdministration may later clear.
			m_abortedUninstall = true;
		}

		if (!skipSettings)
		{
			// launch app management settings
			Intent in = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			// NO_HISTORY drops the settings screen from the back stack once the user leaves it.
			in.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(in);
	
			// fire activity to come back to this screen
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
		}
		
		// fire the uninstall request
		Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
		intent.setData(Uri.fromParts("package", this.getPackageName(), null));
		// On Lollipop and later, the usage access settings open in a fresh, cleared task kept out
		// of recents, before the uninstall request is sent.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// open the usage access settings
			startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
					Intent.FLAG_ACTIVITY_CLEAR_TASK));
		}
		// onActivityResult does nothing with request code 1 except log it.
		startActivityForResult(intent, 1);  // wait for the activity to return an answer.
	}
	
	@Override
	protected void checkPasswordResult(boolean result, int action)
	{
		if(result)
		{
			uninstall(false);
		}
		else
		{
			Toast.makeText(this, getResources().getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
			CheckPasswordAsyncTask.promptForPassword(this, true, false, action);
		}
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request code 2500, and only while an observer exists, is forwarded; any other code,
		// including the uninstall request's 1, is just logged.
		Log.d(String.format("%d - %d", requestCode, resultCode));
		
		if (requestCode == 2500 && m_billingPurchaseObserver != null)
		{
			Log.i("Handling billing intent.");
			m_billingPurchaseObserver.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onBillingSupportedChange(boolean supported)
	{
		// Acts on the first report and on real changes only, so repeated identical reports do not
		// rebuild the screen. Comparing the Boolean field with the primitive unboxes it, which is
		// why the null test comes first.
		if (m_billingSupported == null || m_billingSupported != supported)
		{
			m_billingSupported = supported;
			
			setupSubscriptionButton();
			checkForDeviceAdministration();
			refreshCurrentStatus();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// A configuration change delivered here can change the screen height, so the subscription
		// button's parent is chosen again.
		super.onConfigurationChanged(newConfig);
		adjustSubscriptionButtonLayout();
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main_new);
        setupButtonBar();
        
        m_statusImage = (ImageView) findViewById(R.id.StatusImage);        
        m_statusTitle = (TextView) findViewById(R.id.TitleText);
        m_statusSubtitle = (TextView) findViewById(R.id.StatusText);
        m_featuresText = (TextView) findViewById(R.id.FeatureText);
        m_button1 = (Button) findViewById(R.id.Button1);
        m_button2 = (Button) findViewById(R.id.Button2);
        m_button3 =  (Button) findViewById(R.id.Button3);
        
        m_button1.setText(R.string.fix_it_button_caption);
        m_button1.setOnClickListener(createActivityStartListener(NewRemediationActivity.class));
        
        m_button2.setText(R.string.main_scan_btn_caption);
        m_button2.setOnClickListener(v -> {
			Intent intent = new Intent(MainActivity.this, ScanActivity.class);
			intent.putExtra(ScanActivity.ACTION_KEY, ScanActivity.ACTION_SCAN);
			startActivity(intent);
		});

        m_button3.setText(R.string.about_more_features_available_label);
        m_button3.setOnClickListener(v -> LaunchersActivity.installLaunchers(MainActivity.this));

        // Looked up before checkForActions and before any refresh, because
        // adjustSubscriptionButtonLayout and the billing observer both use it.
        m_trialSubscriptionButton = (LinearLayout) findViewById(R.id.SubscriptionButton);
        
        // A "simlock" extra sets the SIM watcher preference to the extra's value, but only while
        // device administration is active.
        if(getIntent().hasExtra("simlock") && DeviceAdminHelper.isDeviceAdminEnabled(this))  // re-enable the sim watcher.
				AppPreferences.setBooleanPreference(this, "PREF_LOST_DEVICE_WATCH_SIMCARD", getIntent().getBooleanExtra("simlock", false));
        
        ImageView more = (ImageView)findViewById(R.id.more);
		// The layout may have no overflow icon, so a missing view is skipped.
		if(more != null)
		{
			more.setVisibility(View.VISIBLE);
			more.setOnClickListener(createOverflowMenuClickListener());
		}
		
        m_isNttBinary = LicenseManager.isNTTConsumerBinary(this);
        
        // For an uninstall request this may only set m_showUninstallConfirmation; the confirmation
        // dialog itself is shown by onResume after the views are refreshed. The licensing error
        // dialog, by contrast, appears at once.
        checkForActions(getIntent());
        
        m_scroller = (ScrollView)findViewById(R.id.main_scrollview);
        
       	m_rootNotification = (FrameLayout)findViewById(R.id.notification_frame);
       	// Tapping the notification frame opens RootedBlockActivity.
       	m_rootNotification.setOnClickListener(view -> startActivity(new Intent(MainActivity.this, RootedBlockActivity.class)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {    
    	super.onCreateOptionsMenu(menu);
    	
    	MenuItem menuItem;
    	
    	// new unified settings menu
        menuItem = menu.add(0, SETTINGS, 0, R.string.settings_menu_item);
        menuItem.setIcon(R.drawable.ic_menu_settings);
        menuItem.setShortcut('0', 's');

        // The change-password item appears only when its build option is on and a user account is
        // set up.
        if (BuildOptions.getBooleanBuildOption(this, "useWebrootPortal") && LicenseManager.isUserAccountSetup(this))
        {
	        menuItem = menu.add(0, CHANGE_PASSWORD, 0, R.string.main_change_password_menu_caption);
	        menuItem.setIcon(R.drawable.ic_menu_account_settings);
	        menuItem.setShortcut('1', 'a');
        }
        
        menuItem = menu.add(0, REGISTER, 0, R.string.register_menu_item);
        menuItem.setIcon(R.drawable.ic_menu_register);
        menuItem.setShortcut('2', 'r');

        menuItem = menu.add(0, ABOUT, 0, R.string.about_menu_item);
        menuItem.setIcon(R.drawable.ic_menu_about);
        menuItem.setShortcut('4', 'a');
        
        menuItem = menu.add(0, UNINSTALL, 0, R.string.uninstall);
		menuItem.setIcon(R.drawable.ic_menu_uninstall);
		menuItem.setShortcut('6', 'u');
		
        return true;
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();

		// Lifecycle calls reach the observer only if refreshCurrentStatus kept one.
		if(m_billingPurchaseObserver != null)
			m_billingPurchaseObserver.onDestroy();
    }  
    
	@Override
	public void onDeviceRiskChanged()
	{
		refreshCurrentStatus();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		checkForActions(intent);
	}
	
	@SuppressLint("NewApi")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		// The superclass result is ignored; any id not matched below returns false.
		super.onOptionsItemSelected(item);
		
        switch(item.getItemId()) 
        {
        	case SETTINGS:
        	{
        		Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
        		intent.putExtra(PreferencesActivity.PAGE_TAG, PreferencesActivity.PAGE_GENERAL);
        		startActivity(intent);
        		
        		return true;
        	}
        	case REGISTER:
        	{
        		startActivity(new Intent(getApplicationContext(),
        			NewRegistrationActivity.class));

        		return true;
        	}
        	case HELP:
        	{
        		showHelp();
        		return true;
        	}
        	case ABOUT:
        	{
        		startActivity(new Intent(getApplicationContext(),
        				NewAboutActivity.class));

        		return true;
        	}
        	case CHANGE_PASSWORD:
        	{
        		AccountChangePasswordDlg.showPasswordDialog(this);
        		return true;
        	}
        	case UNINSTALL: 
			{
				// The password prompt is used only when protection is on and an administrator is
				// active. Otherwise uninstall starts directly, with no confirmation dialog on this
				// path.
				if(AppPreferences.getBooleanPreference(getApplicationContext(), "PREV_LOST_DEVICE_PWD_PROTECT") && DeviceAdminHelper.isDeviceAdminEnabled(this))
				{
					CheckPasswordAsyncTask.promptForPassword(this, true, false, 0);
				}
				else
				{
					uninstall(false);
				}
				return true;
			}
        }
        
        return false;
    }

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Ensures workers are in place
		WorkerScheduler.resetWorkers(this);
	}

	@Override
	public void onRefreshUI(boolean configuratorResult)
	{
		// After a successful configurator run, upgrade state is updated and the configuration
		// checked first; both paths then rebuild the subscription button and the status.
		if (configuratorResult)
		{
			Configurator.setUpgrade(this, false, true);
			Configurator.checkConfiguration(this);
		}
		
		setupSubscriptionButton();
		refreshCurrentStatus();
	}

	@Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// lock the device if it was initially locked and Device Administration is not enabled
    	if(!DeviceAdminHelper.isDeviceAdminEnabled(this))
    	{
    		// The "ild" preference is read with a default of false, so a missing value never locks
    		// the device.
    		if (AppPreferences.getBooleanPreference(getApplicationContext(), "ild", false))
    			DeviceAdminHelper.lockDevice(this);
    	}

    	// This whole sequence runs on every resume, so license, billing and risk changes made on
    	// other screens appear when the user returns.
    	adjustSubscriptionButtonLayout();
    	
    	checkForDeviceAdministration();
    	
    	// update your selves
    	setupButtonBar();
    	setupSubscriptionButton();
    	refreshCurrentStatus();

		// The uninstall confirmation and the upsell dialog exclude each other.
		// showUninstallConfirmation clears both triggers, so a later resume does not show the
		// confirmation a second time.
		if (m_showUninstallConfirmation ||
				AppPreferences.getBooleanPreference(this, "PREF_UNINSTALL_ATTEMPTED", false))
		{
			showUninstallConfirmation();
		}
		else
		{
			UpsellPkgDialog.showIfEnabled(this);
		}
    }
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Lifecycle calls reach the observer only if one currently exists.
		if(m_billingPurchaseObserver != null)
			m_billingPurchaseObserver.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		if(m_billingPurchaseObserver != null)
			m_billingPurchaseObserver.onStop();
	}

	/**
	 * Rebuilds the status panel, the badges and the billing observer; called from onResume,
	 * onBillingSupportedChange, onDeviceRiskChanged and onRefreshUI.
	 */
	void refreshCurrentStatus()
	{
		AppStateManager.verifySecureBrowsingAccessibility(getApplicationContext());
		LogShieldState();

		// Expired shutdown overrides the app state: the red warning and protection-disabled text
		// are shown, and all three buttons plus the feature text are hidden.
		if(isExpiredShutdown())
        {
        	m_statusTitle.setText(getResources().getString(R.string.main_status_warning));    	
        	m_statusImage.setImageResource(R.drawable.statusred);
        	m_statusSubtitle.setText(getResources().getString(R.string.main_status_protection_disabled));
        	m_button1.setVisibility(View.GONE);
        	m_button2.setVisibility(View.GONE);
    		m_button3.setVisibility(View.GONE);
        	m_featuresText.setVisibility(View.GONE);
        }
    	else
    	{
			// update the activity background
			updateActivityBackground();
	
			AppStateManager.AppState appState = AppStateManager.getAppState(this); 
			
			// Green offers the scan button; Yellow and Red offer the fix-it button instead.
			switch(appState)
	        {
	        	case Green:
		        	m_statusTitle.setText(getResources().getString(R.string.status_text_ok));
		        	m_statusImage.setImageResource(R.drawable.statusgreen);
		        	m_statusSubtitle.setText(R.string.main_status_normal);
		        	m_button1.setVisibility(View.GONE);
		        	m_button2.setVisibility(View.VISIBLE);
					break;
				case Yellow:
		            m_statusTitle.setText(getResources().getString(R.string.main_status_warning));
				    m_statusImage.setImageResource(R.drawable.statusyellow);
				    m_statusSubtitle.setText(R.string.main_status_items_need_attention);
		            m_button1.setVisibility(View.VISIBLE);
		            m_button2.setVisibility(View.GONE);
		            break;
				case Red:
		            m_statusTitle.setText(getResources().getString(R.string.main_status_warning));
			    	m_statusImage.setImageResource(R.drawable.statusred);
			    	m_statusSubtitle.setText(R.string.main_status_items_need_attention);
		            m_button1.setVisibility(View.VISIBLE);
		            m_button2.setVisibility(View.GONE);
			    	break;
	        }
        	// The more-features button and text follow mustInstallLaunchers, whatever the colour.
        	m_button3.setVisibility(LaunchersActivity.mustInstallLaunchers(this) ? View.VISIBLE : View.GONE);
        	m_featuresText.setVisibility(LaunchersActivity.mustInstallLaunchers(this) ? View.VISIBLE : View.GONE);
    	}
		
		int count = AppStateManager.getSecurityIssuesCount(this);
        // The badge text is the count, or empty when the count is zero, so 3 issues shows "3". The
        // badge is red only when the app state is Red and yellow otherwise, and it is recomputed
        // even during expired shutdown.
        m_buttonBar.setCalloutBadge(1, count > 0 ? String.valueOf(count) : "", (AppStateManager.getAppState(this) == AppStateManager.AppState.Red ? ButtonWithBadge.CalloutColor.Red : ButtonWithBadge.CalloutColor.Yellow ));
        
        count = AppStateManager.getLostDeviceProtectionIssuesCount(this);
        m_buttonBar.setCalloutBadge(2, count > 0 ? String.valueOf(count) : "", ButtonWithBadge.CalloutColor.Yellow);
		// run upgrade workflow
		if(m_billingPurchaseObserver == null)
			m_billingPurchaseObserver = new BillingPurchaseObserver(this, getHandler(), m_trialSubscriptionButton);

		// A false result drops the observer, so the next refresh builds a new one and tries again.
		// Until then, subscription setup falls back to registration.
		if(!m_billingPurchaseObserver.configureUpgradeTrialFunctionality())
			m_billingPurchaseObserver = null;
		
		// Runs at the end of every refresh, after the screen and the observer have been updated.
		WebrootNotificationManager.clearOngoingNotificationThenRefresh(this);
    }
}
