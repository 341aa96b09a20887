/*
 * Base activity that runs login through LoginManager with startActivityForResult and reacts to the
 * outcomes. Subclasses supply the failure policy, master-password validation and the success and
 * failure callbacks. Results come back through handleAuthActivityResult, which recognises only its
 * own request codes. A failed login is routed by how many remediations the policy allows: none
 * leads to a wipe or handleNoFailurePolicy, one is applied directly, and several open
 * LoginFailureRemediationChoice, whose answer returns through the same handler. m_loggingIn and
 * m_obtainingMasterPassword stop duplicate login requests and duplicate password dialogs, while
 * persistence holds failure counts and times.
 */
package com.obdator.security.authentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obdator.security.R;
import com.obdator.security.persistence.LoginPersistenceIntf;
import com.obdator.security.persistence.PersistenceManager;
import com.obdator.security.Log;

import java.text.SimpleDateFormat;

public abstract class WrLoginActivity extends Activity {

	/**
	 * Request codes recognised by handleAuthActivityResult; any other code makes it return false,
	 * leaving the result to the subclass.
	 */
	private static final int _ReqSetup = 1000000;
	private static final int _ReqLogin = 1000001;
	private static final int _ReqLoginRemediation = 1000002;
	private static final int _ReqResetAuthentication = 1000003;

	private boolean m_obtainingMasterPassword = false;
	private boolean m_loggingIn;
	/**
	 * Obtained once at construction and used for failed-attempt counts, the last failure time and
	 * the wipe threshold.
	 */
	private final LoginPersistenceIntf m_persistence;

	public WrLoginActivity() {
		m_persistence = PersistenceManager.getPersistence();
	}

	/**
	 * Cancels the login, setting the canceled activity result.
	 */
	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Counts the remediations the policy offers; for example, allowing the master password with a
	 * reset interval of 300 gives 2, which opens the choice screen.
	 */
	private void handleFailedLogin() {
		final LoginFailurePolicyIntf loginFailurePolicy = getLoginFailurePolicy();
		if (loginFailurePolicy == null) {
			Log.e("User login failed but no login failure policy was provided.");
			handleNoFailurePolicy();
			return;
		}

		int policiesAvailable = 0;
		if (loginFailurePolicy.allowAuthenticateWithMasterPassword(this))
			policiesAvailable++;
		if (loginFailurePolicy.allowLockDevice(this))
			policiesAvailable++;
		if (loginFailurePolicy.getResetInterval(this) > 0)
			policiesAvailable++;

		// With no remediation, a wipe happens only if persistence holds a positive failure count
		// before wipe; with exactly one, the reset interval is checked first, then the master
		// password, then lock.
		if (policiesAvailable == 0) {
			if (m_persistence.getFailedLoginCountBeforeWipeDevice() > 0)
				wipeDevice();
			else
				handleNoFailurePolicy();
		} else if (policiesAvailable == 1) {
			// Don't make the user choose from the remediation menu
			if (loginFailurePolicy.getResetInterval(this) > 0)
				loginLater(false);
			else if (loginFailurePolicy.allowAuthenticateWithMasterPassword(this))
				authenticateWithMasterPassword(false);
			else if (loginFailurePolicy.allowLockDevice(this))
				lockDevice();
		} else {
			Intent intent = new Intent(this, LoginFailureRemediationChoice.class);
			long timeInterval = loginFailurePolicy.getResetInterval(this);
			// NextLoginTime 0 means no wait; otherwise it is the last failure time in milliseconds
			// plus the interval in seconds, e.g. interval 60 adds 60000. A last failure time of 0
			// (none recorded) also yields 0.
			if (timeInterval == 0) {
				intent.putExtra("NextLoginTime", 0);
			} else {
				long lastLoginTime = m_persistence.getLastFailedAuthenticationAttemptTime();
				if (lastLoginTime > 0)
					intent.putExtra("NextLoginTime", lastLoginTime + (timeInterval * 1000));
				else
					intent.putExtra("NextLoginTime", 0);
			}

			intent.putExtra("AuthenticateWithMasterPassword", loginFailurePolicy.allowAuthenticateWithMasterPassword(this));
			intent.putExtra("LockDevice", loginFailurePolicy.allowLockDevice(this));
			startActivityForResult(intent, _ReqLoginRemediation);
		}
	}

	/**
	 * lockNow throws SecurityException without device-admin rights; this is only logged and the
	 * activity carries on unchanged.
	 */
	private void lockDevice() {
		DevicePolicyManager manager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		try {
			manager.lockNow();
		} catch (SecurityException e) {
			Log.d("Failed to lock device", e);
		}
	}

	/**
	 * A missing or unrecognised ChosenAction falls back to AllowRetryAfterTime, which cancels the
	 * login through loginLater(true).
	 */
	private void processRemediationChoice(Intent intent) {
		LoginFailurePolicyIntf.Policy policy = LoginFailurePolicyIntf.Policy.AllowRetryAfterTime;
		String policyStr = intent.getStringExtra("ChosenAction");
		if (policyStr != null) {
			try {
				policy = LoginFailurePolicyIntf.Policy.valueOf(policyStr);
			} catch (IllegalArgumentException e) {
				Log.d("Invalid policy for LoginRemediationAction encountered: " + policyStr);
			}
		}

		if (policy == LoginFailurePolicyIntf.Policy.AllowRetryAfterTime)
			loginLater(true);
		else if (policy == LoginFailurePolicyIntf.Policy.LockDevice)
			lockDevice();
		else if (policy == LoginFailurePolicyIntf.Policy.UseMasterPassword)
			authenticateWithMasterPassword(false);
	}

	/**
	 * m_loggingIn blocks a second launch while one is pending; it is cleared only when the
	 * _ReqLogin result arrives.
	 */
	private void startLogin() {
		if (m_loggingIn)
			return;

		m_loggingIn = true;

		Intent intent = new Intent(this, LoginManager.class);
		intent.putExtra(LoginManager.RequestedActionName, LoginManager.RequestedAction.AuthenticateUsingCredentials.name());
		LoginFailurePolicyIntf policy = getLoginFailurePolicy();
		if (policy != null)
			intent.putExtra(LoginManager.FailedLoginResetIntervalName, policy.getResetInterval(this));
		// The wipe flag is set only when a policy exists, offers no reset interval, master
		// password or lock, and allows wiping.
		boolean wipeOnTooManyLoginFailures = policy != null && policy.getResetInterval(this) == 0 &&
			!policy.allowAuthenticateWithMasterPassword(this) && !policy.allowLockDevice(this) &&
			policy.allowWipeDevice(this);
		intent.putExtra(LoginManager.WipeOnTooManyLoginFailures, wipeOnTooManyLoginFailures);

		startActivityForResult(intent, _ReqLogin);
	}

	/**
	 * Allows the application to authenticate with a master password.
	 * 
	 * @param cancelable Indicates whether the user can cancel the operation
	 */
	protected void authenticateWithMasterPassword(boolean cancelable) {
		// The check-and-set is synchronized so two near-simultaneous calls cannot both open a
		// dialog; the flag is cleared on cancel or after OK.
		synchronized (this) {
			if (m_obtainingMasterPassword) {
				// Ignore duplicate calls
				return;
			}

			m_obtainingMasterPassword = true;
		}

		// Check to see if we have a hard keyboard open. If not, show soft keyboard.
		boolean keyboardOpen = getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
		// True whenever a hardware keyboard is not reported as open, so the soft keyboard is
		// forced on and later hidden.
		final boolean softKeyboardVisible = !keyboardOpen;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setWidth(300);
		input.setHint(R.string.enter_your_password);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		builder.setView(input);

		builder.setTitle(R.string.enter_master_password_title);
		builder.setMessage(R.string.enter_master_password_desc);
		builder.setCancelable(cancelable);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				m_obtainingMasterPassword = false;
			}
		});
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					String password = input.getText().toString();
					// Returning here still runs the finally block, so the keyboard is hidden and
					// the flag is reset even for an empty entry.
					if (password.length() == 0) {
						// Ignore an empty password
						return;
					} else if (validateMasterPassword(WrLoginActivity.this, password)) {
						authenticateWithMasterPasswordLoginSucceeded();
					} else {
						handleMasterPasswordLoginFailure();
					}
				} finally {
					if (softKeyboardVisible) {
						InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.hideSoftInputFromWindow(input.getWindowToken(), 0);
					}

					m_obtainingMasterPassword = false;
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
		// Dialogs holding an EditText are not focusable for the IME by default; clearing these
		// flags lets the soft keyboard attach to the password field.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		if (softKeyboardVisible) {
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	/**
	 * Called when the master password entered by the user was valid.
	 */
	protected abstract void authenticateWithMasterPasswordLoginSucceeded();

	/**
	 * allowCancel adds RequireAuthentication and createNewCredentials adds ForceReset; the result
	 * returns under _ReqSetup, which the handler accepts without checking the result code.
	 */
	protected void chooseCredentials(boolean allowCancel, boolean createNewCredentials) {
		Intent intent = new Intent(this, LoginManager.class);
		intent.putExtra(LoginManager.RequestedActionName, LoginManager.RequestedAction.CreateCredentials.name());
		if (allowCancel)
			intent.putExtra(LoginManager.RequireAuthentication, true);
		if (createNewCredentials)
			intent.putExtra(LoginManager.ForceReset, true);
		startActivityForResult(intent, _ReqSetup);
	}

	protected void clearFailedLoginAttempts() {
		m_persistence.setNumFailedLoginAttempts(0);
	}

	/**
	 * Allows the caller to log in later.
	 * 
	 * @param cancelLogin Indicates whether login should be canceled
	 */
	protected void loginLater(final boolean cancelLogin) {
		if (cancelLogin) {
			cancel();
		} else {
			// Reached with cancelLogin false only from handleFailedLogin after the policy was
			// found non-null; an interval of 300 puts the next attempt 300000 ms after the last
			// failure.
			long nextLoginTime = m_persistence.getLastFailedAuthenticationAttemptTime() + (getLoginFailurePolicy().getResetInterval(this) * 1000);

			String desc = getString(R.string.login_again_after, SimpleDateFormat.getDateTimeInstance().format(Long.valueOf(nextLoginTime)));

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.login_failure);
			builder.setMessage(desc).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					cancel();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * After a master password login succeeds, this will prompt the user for new user credentials.
	 */
	protected void masterPasswordLoginSucceeded() {
		Intent intent = new Intent(this, LoginManager.class);
		intent.putExtra(LoginManager.RequestedActionName, LoginManager.RequestedAction.CreateCredentials.name());
		intent.putExtra(LoginManager.ForceReset, true);
		// The result returns under _ReqResetAuthentication, for which the handler reports true
		// only on RESULT_OK.
		super.startActivityForResult(intent, _ReqResetAuthentication);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Called when the master password entered by the user was not valid.
	 */
	protected abstract void handleMasterPasswordLoginFailure();

	protected boolean handleAuthActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case _ReqSetup:
			// This is a return from the LoginManager
			return true;

		case _ReqLogin: {
			m_loggingIn = false;
			// OK and CANCELED are only logged; RESULT_FIRST_USER is the signal for a failed login
			// that needs remediation.
			if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
				Log.d("Login activity complete with resultCode=" + resultCode);
			} else if (resultCode == Activity.RESULT_FIRST_USER) {
				handleFailedLogin();
			} else {
				Log.d("Authentication login received unknown result code from authentication of " + resultCode);
			}
			return true;
		}

		case _ReqLoginRemediation: {
			if (resultCode == RESULT_OK) {
				// Do something based on what was intended
				processRemediationChoice(data);
			} else {
				String tag = WrLoginActivity.class.getSimpleName();
				Log.d(tag, "Authentication login received unknown result code from authentication of " + resultCode);

				// Any non-OK result from the remediation screen ends this activity as canceled.
				setResult(RESULT_CANCELED);
				finish();
			}
			return true;
		}

		case _ReqResetAuthentication:
			return resultCode == Activity.RESULT_OK;

		default:
			return false;
		}
	}

	/**
	 * Allows the caller to log in again.
	 * 
	 * This will begin the startLogin() process again.
	 */
	protected void relogin() {
		startLogin();
	}

	/**
	 * Allows the application to validate a master password.
	 * 
	 * @param password The password to validate
	 * @return True if the password was valid; false otherwise
	 */
	protected abstract boolean validateMasterPassword(Context context, String password);

	/**
	 * Allows the caller to handle situations where there is no failure policy.
	 * 
	 * By default, this does nothing.
	 */
	protected void handleNoFailurePolicy() {
	}

	/**
	 * Allows the caller to provide a failure policy as needed by the application.
	 */
	public abstract LoginFailurePolicyIntf getLoginFailurePolicy();

	/**
	 * First tries to wipe external storage as well; on SecurityException it retries a plain wipe,
	 * and only a second failure is logged.
	 */
	protected void wipeDevice() {
		DevicePolicyManager manager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		try {
			manager.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
		} catch (SecurityException e) {
			try {
				manager.wipeData(0);
			} catch (SecurityException e2) {
				Log.e("Failed to wipe device", e2);
			}
		}
	}

}
