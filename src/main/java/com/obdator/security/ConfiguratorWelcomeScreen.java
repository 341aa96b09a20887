/*
 * Runs the first-run welcome screen. On creation it records that setup has started; a
 * single-install check task then runs, and when it completes the agreement text and button appear.
 * Pressing the button asks for runtime permissions where needed, then looks up a keycode: first by
 * the device phone number, and otherwise once by device ID, with each result arriving in
 * handleKeycodeLookupResponse. Depending on mIsNttBinary, mIsHikari and the keycode found, it
 * either opens account creation or runs a license check on a background thread, which starts setup
 * services or shows an error. On each resume it also offers to uninstall a legacy package and
 * widens frames on extra-large screens.
 */
package com.obdator.security;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdator.engine.common.LmExceptions;
import com.obdator.engine.scan.PackageChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the three callback interfaces so the install-check task, the uninstall task and the
 * keycode lookups can each hand their result back to this activity.
 */
public class ConfiguratorWelcomeScreen extends BaseActivity implements SingleInstallCheckAsyncTask.SingleInstallCheckCompleteDelegate, SingleInstallUninstallAsyncTask.SingleInstallUninstallCompleteDelegate, KeycodeLookupForUserIdentifier.IKeycodeLookupResponseHandler 
{
	/**
	 * Matched in onRequestPermissionsResult to tell this screen's own permission request apart
	 * from any other.
	 */
	private static final int PERMISSIONS_REQUEST_CODE = 1;
	private ProgressDialog mProgressDialog;
	private AlertDialog mLegacyAppDialog;
	private AlertDialog mErrorDialog;
	private SingleInstallCheckAsyncTask	m_singleInstallAsyncTask	= null;
	private String mDevicePhoneNumber = null;
	private int mLongClickCounter = 0;
	/**
	 * Read once in onCreate; when true, lookup results never reach a license check, and license
	 * failures show no dialog.
	 */
	private boolean mIsNttBinary = false;
	/**
	 * Starts true and is cleared by the first empty lookup result. While it is still true, a found
	 * keycode goes straight to account creation without a license check.
	 */
	private boolean mIsHikari = true;
	/**
	 * Set before the device-ID lookup starts, so that lookup runs at most once per activity
	 * instance.
	 */
	private boolean mKeycodeByDeviceIdLookup = false;
	private String mLegacyAppPackage = "";
	
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
		
		setContentView(R.layout.configurator_welcome_screen);
		
		this.mIsNttBinary = LicenseManager.isNTTConsumerBinary(this);
		
		mLegacyAppDialog = new AlertDialog.Builder(this).create();

		// Three long clicks on the banner open the about screen.
		findViewById(R.id.title_banner_layout).setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				// The counter is only reset after the about screen opens, so the three long clicks
				// need not come in quick succession.
				mLongClickCounter++;
				if (mLongClickCounter >= 3 ) {
					Intent intent = new Intent(ConfiguratorWelcomeScreen.this, NewAboutActivity.class);
					startActivity(intent);
					mLongClickCounter = 0;
				}
				return true;
			}
		});

		// Tell the rest of the system the configurator was started.
		AppPreferences.setBooleanPreference(this, "PREF_CONFIGURATOR_STARTED", true);
    }

   @Override
   protected void onDestroy() {
      // Dismissing a dialog that is still showing before the activity is destroyed keeps its
      // window from outliving the activity.
      if ((mErrorDialog != null) && (mErrorDialog.isShowing())) {
         mErrorDialog.dismiss();
         mErrorDialog = null;
      }
      super.onDestroy();
   }

    @Override
    public void onPause()
    {
    	super.onPause();
    	// Dismisses the task's dialog while paused and drops the reference; onPostCreate does not
    	// run again on resume, so the check is not restarted from there.
    	if ( m_singleInstallAsyncTask != null )
    	{
    		m_singleInstallAsyncTask.dismissDialog();
    		m_singleInstallAsyncTask = null;
    	}
    }
    
    @Override
	protected void onPostCreate(Bundle savedInstanceState)	
	{
		super.onPostCreate(savedInstanceState);
		// Starts the install check only when no task is pending; its completion calls
		// SingleInstallCheckComplete on this activity.
		if( m_singleInstallAsyncTask == null )
		{
			m_singleInstallAsyncTask = new SingleInstallCheckAsyncTask(this, Boolean.TRUE, this);
			m_singleInstallAsyncTask.execute();
		}
	}

	@Override 
    public void SingleInstallCheckComplete( String username )
    { 
		final Button button = (Button) findViewById(R.id.agree_button);
		final TextView link = (TextView) findViewById(R.id.eulaLink);

		link.setVisibility(View.VISIBLE);

		button.setVisibility(View.VISIBLE);
		
		final LinearLayout bodyFrame = (LinearLayout) findViewById(R.id.body_frame);
		// Pins the body frame to the top of its FrameLayout parent, so the newly shown agreement
		// and permission texts lay out from the top edge.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.TOP;
		bodyFrame.setLayoutParams(layoutParams);
				
		View icon_and_text = findViewById(R.id.icon_and_text);
		icon_and_text.setVisibility(View.GONE);

		TextView permissionTitle = (TextView) findViewById(R.id.permissionTitle);
		permissionTitle.setVisibility(View.VISIBLE);

		final TextView permissionInfo = (TextView) findViewById(R.id.permissionInfo);
		permissionInfo.setVisibility(View.VISIBLE);

		// Builds one HTML string: the acceptance sentence (formatted with the button label) in
		// white, then the privacy-policy and support links in blue with underlines. Each link's
		// href comes from a string resource.
		String eulaText = "<font color=white>" + String.format(getString(R.string.eula_acceptance), getString(R.string.agree_launch)) + "</font> <font color=#5882FA><u><a href=\"" + getString(R.string.legal_privacy_policy) + "\">" + getString(R.string.eula_acceptance_link_privacy_policy) + "</a></u></font><font color=white>" + getString(R.string.eula_acceptance_policy) + "</font> <font color=#5882FA><u><a href=\"" + getString(R.string.legal_support_link) + "\">" + getString(R.string.eula_acceptance_link_support) + "</a></u></font> " + getString(R.string.eula_acceptance_policy_end);
		Spanned sp = null;
		// The two-argument fromHtml exists from API 24; flag 0 selects legacy parsing, matching
		// the older single-argument form used below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			sp = Html.fromHtml(eulaText, 0);
		} else {
			//noinspection deprecation
			sp = Html.fromHtml(eulaText);
		}
		link.setText(sp);
		// LinkMovementMethod makes the anchor spans respond to taps; without it the links would
		// render but not open.
		link.setMovementMethod(LinkMovementMethod.getInstance());

		String permissionInfoText = "<font color=white>" + getString(R.string.permission_info) + "</font>";
		Spanned sp2 = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			sp2 = Html.fromHtml(permissionInfoText, 0);
		} else {
			//noinspection deprecation
			sp2 = Html.fromHtml(permissionInfoText);
		}
		permissionInfo.setText(sp2);

		button.setOnClickListener(new Button.OnClickListener()
    	{ 
    		@Override
			public void onClick(View view) 
			{ 
       			// From API 23 permissions are granted at runtime, so the lookup waits for
       			// onRequestPermissionsResult. Below that they were granted at install, and the
       			// lookup starts at once.
       			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestRunTimePermissions();
				} else {
					lookUpKeycodeForDevicePhoneNumber();
				}
			}
		});
    }

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
													 int[] grantResults) {
		// The lookup proceeds whatever the grant results are; lookUpKeycodeForDevicePhoneNumber
		// checks READ_PHONE_STATE itself before reading the number.
		if (requestCode == PERMISSIONS_REQUEST_CODE) {
			lookUpKeycodeForDevicePhoneNumber();
		}
	}

	private void lookUpKeycodeForDevicePhoneNumber() {
		// Without a network connection the flow stops here with an error dialog, and the user can
		// press the button again.
		if (!WebRequestHelper.deviceHasNetworkConnection(this)) {
			showErrorDialog(this.getString(R.string.trial_switch_result_network_failure));
			return;
		}

		if (PhoneUtils.isDeviceTelephonyEnabled(this)) {
			// The number is read only before API 23 or when READ_PHONE_STATE is already granted.
			// Otherwise the field keeps its earlier value, which is still validated below.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
					|| this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
					== PackageManager.PERMISSION_GRANTED) {
				mDevicePhoneNumber = PhoneUtils.getDevicePhoneNumber(this);
			}

			// A number the phone utilities judge impossible is discarded, so later code only ever
			// sees a plausible number or null.
			if (!PhoneUtils.isPossibleNumber(this, mDevicePhoneNumber)) {
				mDevicePhoneNumber = null;
			}
		} else {
			mDevicePhoneNumber = null;
		}

		boolean lookingUpKeycodeForDevicePhoneNumber = false;

		// The phone-number lookup runs only with a number and a Japanese locale. It counts as
		// started only if executeKeycodeLookup returns true.
		if (mDevicePhoneNumber != null && isJapaneseLocale()) {
			KeycodeLookupForUserIdentifier keycodeLookup = new KeycodeLookupForUserIdentifier();
			keycodeLookup.setKeycodeLookupResponseHandler(this);

			lookingUpKeycodeForDevicePhoneNumber =
					keycodeLookup.executeKeycodeLookup(getApplicationContext(), mDevicePhoneNumber);
		}

		// A started lookup reports later through handleKeycodeLookupResponse, so only a spinner is
		// shown. Otherwise the empty-keycode path is entered directly with null.
		if (lookingUpKeycodeForDevicePhoneNumber) {
			showSpinner();
		} else {
			handleKeycodeLookupResponse(null);
		}
	}

	private boolean isJapaneseLocale() {
		final String locale = getResources().getConfiguration().locale.toString();
		// Only the prefix of Locale.toString() is checked: "ja_JP" gives true, while "en_JP" gives
		// false.
		return locale.startsWith("jp") || locale.startsWith("ja");
	}

	private void requestRunTimePermissions() {
		int requestCode = PERMISSIONS_REQUEST_CODE;
		String[] permissions = getRequiredPermissions();
		this.requestPermissions(permissions, requestCode);
	}

	private String[] getRequiredPermissions() {
		List<String> permissions = new ArrayList<>();
		// The list holds only the storage permission. READ_PHONE_STATE is not requested here, so
		// the phone number is read only if it was granted elsewhere.
		permissions.addAll(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE));
		return permissions.toArray(new String[0]);
	}
    
	@Override
	public void SingleInstallUninstallComplete(Boolean success)
	{ 
		// On a failed uninstall, the install check is run once more with this activity as
		// delegate; on success the task reference is simply dropped.
		if( !success )
		{			
			m_singleInstallAsyncTask = null;
			// One final check
			m_singleInstallAsyncTask = new SingleInstallCheckAsyncTask(this, Boolean.TRUE, this);
			m_singleInstallAsyncTask.execute();
		}
		else
		{
			m_singleInstallAsyncTask = null;
		}
	}
    
 	@Override
	protected void onResume() 
	{
		super.onResume();
		// Checked on every resume, so the uninstall prompt comes back after returning from the
		// system uninstaller until no legacy package remains.
		if (legacyAppInstalled()) {
			showLegacyUninstallDialog();
		}
		
		// On extra-large screens, the body and button frames get the shared extra-large width
		// instead of their layout widths; either view may be absent, hence the null checks.
		if( isXLarge() )
		{
			final View bodyFrame = findViewById(R.id.body_frame);
			if (bodyFrame != null)
			{
				final ViewGroup.LayoutParams layoutParams = bodyFrame.getLayoutParams();
				layoutParams.width = CommonBaseActivity.getXLargeWidth(this);
				bodyFrame.setLayoutParams(layoutParams);
			}

			final View buttonFrame = findViewById(R.id.button_frame);
			if (buttonFrame != null)
			{
				final ViewGroup.LayoutParams layoutParams = buttonFrame.getLayoutParams();
				layoutParams.width = CommonBaseActivity.getXLargeWidth(this);
				buttonFrame.setLayoutParams(layoutParams);
			}
		}
	}
 	
	private boolean isXLarge(){
		final Configuration config = this.getResources().getConfiguration();
		// Masks out the size bits of screenLayout and compares them with the extra-large size
		// constant, ignoring the other layout flags.
		final boolean xlarge = ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		return xlarge;
	}
	
    private void linkify(TextView textView, int res)
    {
    	// Linkify
		View.OnClickListener browserListener = createBrowserListener(getString(res));
		// Turns the whole TextView into a click target that uses the listener
		// createBrowserListener returns for the resource string res.
		textView.setOnClickListener(browserListener);
    }

	private void showLegacyUninstallDialog() {
		// Reuses the single dialog created in onCreate, so repeated resumes update one dialog
		// rather than stacking new ones.
		mLegacyAppDialog.setTitle(R.string.legacy_app_uninstall_dlg_title);
		mLegacyAppDialog.setMessage(getString(R.string.legacy_app_uninstall_dlg_text));

		mLegacyAppDialog.setButton(
			DialogInterface.BUTTON_POSITIVE,
			getString(R.string.legacy_app_uninstall_dlg_button),
			new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					uninstallLegacyApp();
				}
			}
		);
		// Re-checks the stored package; if it is gone, any dialog still showing is dismissed.
		if (PackageChecker.isPackageInstalled(this, mLegacyAppPackage)) {
			mLegacyAppDialog.show();
		} else {
			mLegacyAppDialog.dismiss();
		}
	}

	private void uninstallLegacyApp() {
		// A "package:" URI with ACTION_DELETE asks the system to show its uninstall prompt for
		// that package.
		Uri uri = Uri.fromParts("package", mLegacyAppPackage, null);
		Intent i = new Intent(Intent.ACTION_DELETE, uri);
		startActivity(i);
	}

	private boolean legacyAppInstalled() {
		// Three package names are tried in a fixed order; the first installed one is stored in
		// mLegacyAppPackage for the dialog and the uninstall intent.
		if (PackageChecker.isPackageInstalled(this, "com.obdator.security.complete")) {
			mLegacyAppPackage = "com.obdator.security.complete";
			return true;
		} else if (PackageChecker.isPackageInstalled(this, "com.obdator.security.full")) {
			mLegacyAppPackage = "com.obdator.security.full";
			return true;
		} else if (PackageChecker.isPackageInstalled(this, "com.obdator.security.amazon")) {
			mLegacyAppPackage = "com.obdator.security.amazon";
			return true;
		}
		return false;
	}

    private void stopSpinner()
	{
		// Dismissing can throw if the dialog's window is already gone, so any exception is
		// swallowed.
		try {
			if ( mProgressDialog != null ) {
				mProgressDialog.dismiss();
			}
		}
		catch ( Exception e ) {
			// ignored
		}
	}
	
	private void showSpinner()
	{
		// Indeterminate and not cancelable, so the user cannot back out of it; it stays until
		// stopSpinner dismisses it.
		mProgressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true, false);
	}

	@Override
	public void handleKeycodeLookupResponse(String keycode) {
		// Always dismisses the spinner first, since every caller that started a lookup showed one.
		this.stopSpinner();

    	// Non-alphanumeric characters are stripped before comparing, so separators such as dashes
    	// or spaces do not stop a match. A match is then treated as no keycode at all.
    	if (!TextUtils.isEmpty(keycode)) {
			//Replace all non-alphanumeric characters with an empty string for string comparison.
			String responseString = keycode.replaceAll("[^A-Za-z0-9]", "");
			if (responseString.equals("INTERNALKEYCODE4SWBR")) {
				keycode = "";
			}
		}

		if (TextUtils.isEmpty(keycode)) {
			// No keycode found by the lookup
			if (mIsHikari) {
				mIsHikari = false;
				// Deviceid lookup for Hikari once
				if (!mKeycodeByDeviceIdLookup) {
					mKeycodeByDeviceIdLookup = true;
					KeycodeLookupForUserIdentifier keycodeLookup = new KeycodeLookupForUserIdentifier();
					keycodeLookup.setKeycodeLookupResponseHandler(this);
					boolean lookingUpKeycode = keycodeLookup.executeKeycodeLookupByDeviceId(getApplicationContext());
					if (lookingUpKeycode) {
						showSpinner();
					}
				} else {
					if (mIsNttBinary) {
						AppPreferences.setBooleanPreference(this, "PREF_CONFIGURATOR_COMPLETE", false);
						startAccountCreationActivity(null);
					}
				}

			} else { // no DeviceId keycode, go through usual flow
				// mIsNttBinary builds go to account creation without a license check. Others check
				// against the stored keycode, or, when none is stored, check without one behind a
				// spinner.
				if (mIsNttBinary) {
					AppPreferences.setBooleanPreference(this, "PREF_CONFIGURATOR_COMPLETE", false);
					startAccountCreationActivity(null);
				} else {
					String internalKeycode = LicenseManager.getKeycode(this);
					if (internalKeycode == null) {
						showSpinner();
						doLicenseCheck(null);
					} else {
						doLicenseCheck(LicenseManager.getKeycode(this));
					}
				}
			}
		} else { // keycodelookup is successful
			// mIsHikari is still true only if the phone-number lookup found this keycode, so that
			// result skips the license check. A keycode found by device ID gets one, unless
			// mIsNttBinary is set.
			if (mIsNttBinary || mIsHikari) {
				// start account creation without a license check
				AppPreferences.setBooleanPreference(this, "PREF_CONFIGURATOR_COMPLETE", false);
				startAccountCreationActivity(keycode);
			} else {
				// call licensecheck now and start setup in "startNextActivity"
				showSpinner();
				doLicenseCheck(keycode);
			}

		}
	}

	private void startNextActivity(){
		// Starts two services rather than an activity: setup-complete always, and a scan only with
		// a network connection. setPackage limits both intents to this app.
		stopSpinner();
		
		if (mIsNttBinary) {
			// NTT builds don't set the initial shield states here
		} else {
			Configurator.setInitialShieldStates(this);
		}

		Intent intent = new Intent("ACTION_ACCOUNT_SETUP_COMPLETE");
		intent.setPackage(getPackageName());
		this.startService(intent);

		if (WebRequestHelper.deviceHasNetworkConnection(this)) {
			Intent startScanIntent = new Intent("ACTION_COMMAND_START_SCAN");
			startScanIntent.setPackage(getPackageName());
			this.startService(startScanIntent);
		}
	}

	private void startAccountCreationActivity(String keycode) {
		stopSpinner();
		// Marks the EULA as accepted before account creation opens. The phone number and keycode
		// extras are added only when non-empty.
		AppPreferences.setBooleanPreference(this, "eula.accepted.2", true);
		Intent newIntent = new Intent(this.getApplicationContext(), AccountCreationActivity.class);
		if(UpgradeManager.getImported()){
			newIntent.putExtra("existing", true);
		}
		if(!TextUtils.isEmpty(mDevicePhoneNumber)) {
			newIntent.putExtra("EXTRAS_DEVICE_PHONE_NUMBER", mDevicePhoneNumber);
		}

		if (!TextUtils.isEmpty(keycode)) {
			newIntent.putExtra("EXTRAS_KEYCODE_FOR_DEVICE_PHONE_NUMBER", keycode);
		}

		startActivity(newIntent);
	}

	private void doLicenseCheck(final String keycode) {
		// The license check runs on a new thread; only the error dialog is moved back to the UI
		// thread through runOnUiThread.
		Runnable runner = new Runnable() {
            @Override
			public void run() {
                try {
					if (TextUtils.isEmpty(keycode)) {
						// Do a license check if necessary.
						LicenseManager.licenseCheck(ConfiguratorWelcomeScreen.this);
					} else {
						LicenseManager.licenseCheck(ConfiguratorWelcomeScreen.this, keycode);
					}

                    // Determine if the user needed to accept the EULA.
                    final int eulaAcceptedStatus = LicenseManager.EulaAccepted(ConfiguratorWelcomeScreen.this, 1);

                    // When EulaAccepted returns 14, PREF_TRY_EULA_LATER is set so the main app
                    // knows to ask again.
                    if (eulaAcceptedStatus == 14)
                    {
                        // Set a flag to notify the main app to ask for EULA acceptance.
                        AppPreferences.setBooleanPreference(ConfiguratorWelcomeScreen.this, "PREF_TRY_EULA_LATER", true);
                    }
                    
                    // License acquired OK
					// Tell the rest of the system the configurator is complete.
					AppPreferences.setBooleanPreference(ConfiguratorWelcomeScreen.this,
							"eula.accepted.2", true);

                    startNextActivity();

                } catch (LmExceptions.WRLicenseManagerException licenseEx) {
                    String errorMessage = "";
                    licenseEx.printStackTrace();
                    
                    LmExceptions.WRLicenseManagerException.FailureType failureType = licenseEx.getFailureType();

                    // Appends the failure type and its code to the message, giving a suffix shaped
                    // like " [InvalidKeycode(code)]".
                    String codeMessage = " [" + failureType + "(" + failureType.getCode() + ")]";

                    switch (failureType)
                    {
                        case NetworkNotConnected:
                        case NetworkError:
                        case DbNotAvailable:
                            errorMessage = getString(R.string.account_creation_reset_network_failure);
                            break;
                        case InvalidKeycode:
                        case InvalidParameters:
                        case NoCapabilities:
                        case WInvalidKeycode:
                            errorMessage = getString(R.string.activation_invalid_keycode);
                            errorMessage += codeMessage;
                            break;
                        // Expired or disabled keycodes continue into setup; errorMessage stays
                        // empty, so no dialog is shown.
                        case WKeycodeExpired:
                        case DisabledKeycode:
                            startNextActivity();
                            break;
                        case ActivationFailed:
                        case ActivationFailedOem:
                        case ActivationFailedConsumer:
                        case ActivationFailedFraud:
                            errorMessage = getString(R.string.activation_too_many_activations);
                            errorMessage += codeMessage;
                            break;
                        default:
                            // Unlisted failure types use a format string that takes codeMessage as
                            // its argument.
                            errorMessage = getString(R.string.account_creation_license_check_error,codeMessage);
                            break;
                    }

					// An empty message means the flow already moved on, so no dialog is needed.
					// mIsNttBinary builds only lose the spinner.
					if (!TextUtils.isEmpty(errorMessage))
					{
						// Dismiss the spinner and show an error, since we are on another thread we must do the following on the UI thread
						final String finalErrorMessage = errorMessage;
						runOnUiThread(new Runnable() {
						    public void run() {
								stopSpinner();
								if (!mIsNttBinary) {
						    		showErrorDialog(finalErrorMessage);
								}
						    }
						});
					}
				} catch (LicenseManager.WRLicenseManagerMarketFailure e) {
					// ignored
				} catch (LicenseManager.WRLicenseManagerCredentialsInvalid e) {
					// ignored
				}
            }
        };

        // The thread is neither kept nor joined; its results reach the screen only through
        // preferences, started services and posted UI work.
        final Thread thread = new Thread(runner);
        thread.start();
    }
	
	/**
	 * Shows error dialog.
	 * @param errorMessage Message to display.
	 */
	private void showErrorDialog(final String errorMessage)
	{
		// A new dialog replaces mErrorDialog on each call; onDestroy dismisses whichever one is
		// stored last.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.error);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(errorMessage);
		builder.setPositiveButton(R.string.ok, null);

		mErrorDialog = builder.create();
		try {
			mErrorDialog.show();
		} catch (WindowManager.BadTokenException e) {
			// ignore, window may no longer be in the hierarchy
		}
	}
}
