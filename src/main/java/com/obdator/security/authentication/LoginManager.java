/*
 * Runs the credential lifecycle as an activity that sets no layout of its own. It restores the
 * stored credential and failed-attempt count, then does one of three things: sends the user to
 * ProtectionMethodSettings to pick a protection type, launches a pattern, password or PIN screen
 * to check the current credential, or finishes at once. Each child screen reports back through
 * onActivityResult, keyed by the private request codes. That handler saves new credentials,
 * updates the persisted failure count and timestamps, and after a successful check leads on to
 * choosing new credentials when creation was asked for. restore() must run before
 * getRequestedAction() and login(), because both read the fields it fills.
 */
package com.obdator.security.authentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.obdator.security.R;
import com.obdator.security.persistence.LoginPersistenceIntf;
import com.obdator.security.persistence.PersistenceManager;
import com.obdator.security.Log;

import d.a.a.a.a.a.a_2;

public class LoginManager extends Activity
{
	/**
	 * Saved by name through persistence and returned by name from ProtectionMethodSettings, so
	 * renaming a constant breaks parsing; restore() turns an unknown name into None.
	 */
	public enum ProtectionType
	{
		None,
		Pattern,
		PIN,
		Password;
	}

	/**
	 * Read by name from the RequestedActionName extra; a missing or unknown name is inferred from
	 * whether credentials exist.
	 */
	public enum RequestedAction
	{
		CreateCredentials,
		AuthenticateUsingCredentials;
	}

	/**
	 * Request codes for startActivityForResult, which onActivityResult switches on to know which
	 * child screen returned; the ThenCreate variants mark a check of the current credential that
	 * must be followed by choosing new ones.
	 */
	private static final int ChooseCredentials = 0;
	private static final int CreatePattern = 1;
	private static final int CreatePassword = 2;
	private static final int CreatePIN = 3;
	private static final int LoginWithPattern = 4;
	private static final int LoginWithPatternThenCreate = 5;
	private static final int LoginWithPassword = 6;
	private static final int LoginWithPasswordThenCreate = 7;
	private static final int LoginWithPIN = 8;
	private static final int LoginWithPinThenCreate = 9;

	/**
	 * Extra keys read from the caller's intent; ProtectionTypeName is also the key read from the
	 * ChooseCredentials result, and FailedLoginResetIntervalName carries a value in seconds.
	 */
	public static final String WipeOnTooManyLoginFailures = "WipeOnTooManyLoginFailures";
	public static final String EncodedCredentials = "EncodedCredentials";
	public static final String ProtectionTypeName = "ProtectionType";
	public static final String FailedLoginResetIntervalName = "FailedLoginResetInterval";

	public static final String RequestedActionName = "RequestedAction";

	/**
	 * ForceReset sends the user straight to choosing credentials even when some exist;
	 * RequireAuthentication is passed on to ProtectionMethodSettings when set.
	 */
	public static final String ForceReset = "ForceReset";
	public static final String RequireAuthentication = "RequireAuthentication";

	/**
	 * RESULT_FIRST_USER is the first app-defined result code, so callers can tell this apart from
	 * RESULT_OK and RESULT_CANCELED.
	 */
	public static final int RESULT_TOO_MANY_LOGIN_ATTEMPTS = RESULT_FIRST_USER + 0;
	
    /**
     * Built by restore(); supplies the maximum failed attempts, where 0 means no limit in the
     * checks here, plus minimum length and quality.
     */
    private CredentialsMeasure m_passwordStrength;
	private ProtectionType m_currentProtectionMethod = ProtectionType.None;
	private String m_encodedCredentials = null;
	/**
	 * Mirrors the persisted count; each change is written back through
	 * saveFailedLoginAttemptsValue or save so it outlives this activity.
	 */
	private int m_numFailedLoginAttempts = 0;
	
	private RequestedAction
	getRequestedAction()
	{
		Intent                 intent   = getIntent();
		RequestedAction        reqacn   = null;
		String                 reqact   = intent.getStringExtra(RequestedActionName);
		// Depends on restore() having filled m_encodedCredentials; an empty string counts as no
		// credentials.
		boolean                hasCreds = ((m_encodedCredentials != null) && (m_encodedCredentials.length() > 0));

		try
		{
			// valueOf throws NullPointerException when the extra is absent and
			// IllegalArgumentException for an unknown name, so both fall back to the inferred
			// default.
			reqacn = RequestedAction.valueOf(reqact);
		}
		catch (IllegalArgumentException | NullPointerException e)
		{
			Log.w(LoginManager.class.getSimpleName(), "Got unknown requested action=" + reqact);

			reqacn = (hasCreds ? RequestedAction.AuthenticateUsingCredentials : RequestedAction.CreateCredentials);
		}

		return reqacn;
	}

	/**
	 * Builds the warning shown after a failed login in wipe mode, choosing among four strings by
	 * whether the failed and remaining counts are one or more. For example, 1 failure with a
	 * maximum of 3 leaves 2 remaining and selects the singular_plural string formatted with 1 and
	 * 2. Returns null when no attempts remain.
	 */
	public static String
	getWipeImpendingMessage(Context context, int cFailedAttempts, int cMaxFailedAttempts)
	{
		String message = null;

		int remainingAttempts = cMaxFailedAttempts - cFailedAttempts;

		if (remainingAttempts > 0)
		{
			int id;

			if (cFailedAttempts == 1)
			{
				if (remainingAttempts == 1)
					id = R.string.login_failure_wipe_countdown_singular_singular;
				else
					id = R.string.login_failure_wipe_countdown_singular_plural;
			}
			else
			{
				if (remainingAttempts == 1)
					id = R.string.login_failure_wipe_countdown_plural_singular;
				else
					id = R.string.login_failure_wipe_countdown_plural_plural;
			}

			message = context.getString(id, cFailedAttempts, remainingAttempts);
		}

		return message;
	}
	
	/**
	 * Starts the screen that checks the current credential. When the caller asked to create
	 * credentials it uses the ThenCreate request code, so success leads on to
	 * ProtectionMethodSettings. checkPassword carries the caller's wipe-on-failures flag. With no
	 * protection set there is nothing to check, and the caller gets RESULT_CANCELED.
	 */
	private void
	login(RequestedAction reqacn, boolean checkPassword)
	{
		if (m_currentProtectionMethod == ProtectionType.Pattern)
		{
		        Intent                 Login = new Intent(a_2.ACTION_COMPARE_PATTERN, null, this, a_2.class);

			Login.putExtra(a_2.EXTRA_PATTERN, m_encodedCredentials);

			int cFailedAttemptsAllowed;

			// In wipe mode the pattern check allows one try and returns after each failure, so
			// this class can count it and warn. Otherwise it gets the remaining budget: a maximum
			// of 5 with 2 failures recorded allows 3.
			if (checkPassword)
				cFailedAttemptsAllowed = 1;
			else 
				cFailedAttemptsAllowed = m_passwordStrength.getMaximumFailedPasswordAttempts() - m_numFailedLoginAttempts;

			Login.putExtra(a_2.EXTRA_MAX_RETRIES,           cFailedAttemptsAllowed);
			// Stealth mode is read from persistence on each launch and forwarded to the pattern
			// screen.
			boolean stealth = (PersistenceManager.getPersistence().getStealth());
			Login.putExtra(a_2.EXTRA_STEALTH_MODE, stealth);

			startActivityForResult(Login, (reqacn == RequestedAction.CreateCredentials) ? LoginWithPatternThenCreate : LoginWithPattern);				
		}
		else if ((m_currentProtectionMethod == ProtectionType.Password) || (m_currentProtectionMethod == ProtectionType.PIN))
		{
			Intent Login = new Intent(this, (m_currentProtectionMethod == ProtectionType.Password) ? Password.class : Pin.class);

			Login.putExtra(CredentialActivity.AUTH_ACTION, CredentialActivity.AuthAction.ConfirmCredentials.name());
			Login.putExtra(CredentialActivity.ENCODED_CREDENTIALS, m_encodedCredentials);
			// The password and PIN screens receive the current failure count and the wipe flag and
			// handle their retries from there.
			Login.putExtra(CredentialActivity.m_retryCountName, m_numFailedLoginAttempts);
			Login.putExtra(CredentialActivity.FAILED_LOGINS_CAN_WIPE, checkPassword);

			int nextActivity;

			// PIN logins share the password request codes; both are handled alike
			if (reqacn == RequestedAction.CreateCredentials)
				nextActivity = LoginWithPasswordThenCreate;
			else
				nextActivity = LoginWithPassword;

			startActivityForResult(Login, nextActivity);
		}
		else
		{
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Shows a non-cancelable warning with the remaining attempts; pressing OK restarts the check
	 * with checkPassword true, the wipe-mode path that leads here.
	 */
	private void
	notifyUserAboutTooWipePotential(int cFailedAttempts, int cMaxFailedAttempts)
	{
		String             message;
		AlertDialog.Builder dlg = null;

		message = LoginManager.getWipeImpendingMessage(this, cFailedAttempts, cMaxFailedAttempts);

		dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.login_failure);
		dlg.setMessage(message)
		        .setCancelable(false)
        		.setPositiveButton(android.R.string.ok,
		                new DialogInterface.OnClickListener()
        		        {
		                   @Override
		                   public void onClick(DialogInterface di, int id)
        		           {
					RequestedAction reqacn = getRequestedAction();
					login(reqacn, true);
        		           }
        		        }
		        );

		AlertDialog dialog = dlg.create();
		dialog.show();
	}

	/**
	 * Stamps the current time in milliseconds as the last successful authentication.
	 */
	private void
	recordSuccessfulLogin()
	{
		LoginPersistenceIntf persist     = PersistenceManager.getPersistence();
		persist.setLastSuccessfulAuthenticationTime(System.currentTimeMillis());
		return;
	}

	/**
	 * Loads the stored credential and protection type. With no stored credential, the count and
	 * type are forced to 0 and None whatever persistence holds. m_passwordStrength is built in
	 * both cases, so later calls can rely on it.
	 */
	private void
	restore()
	{
		LoginPersistenceIntf   persist   = PersistenceManager.getPersistence();
		String                 encCreds  = persist.getEncodedCredentials();

		if ((m_encodedCredentials = encCreds) == null)
		{
			m_numFailedLoginAttempts = 0;
			m_currentProtectionMethod = ProtectionType.None;
		}
		else
		{
			m_numFailedLoginAttempts = persist.getNumFailedLoginAttempts();

			String pt = persist.getCurrentProtectionMethod();

			try
			{
				m_currentProtectionMethod = ProtectionType.valueOf(pt);
			}
			catch (IllegalArgumentException e)
			{
				m_currentProtectionMethod = ProtectionType.None;
			}
		}
		m_passwordStrength = new CredentialsMeasure(persist);

		return;
	}
	
	/**
	 * Writes all credential state together and stamps a new creation time, including when None is
	 * chosen.
	 */
	private void
	save()
	{
		LoginPersistenceIntf persist = PersistenceManager.getPersistence();

		persist.setNumFailedLoginAttempts(m_numFailedLoginAttempts);
		persist.setEncodedCredentials(m_encodedCredentials);
		persist.setCurrentProtectionMethod(m_currentProtectionMethod.name());
		persist.setCredentialsCreationTime(System.currentTimeMillis());

		return;
	}

	/**
	 * The failure time is stamped only for a nonzero count, so resetting to 0 leaves the last
	 * failure time as it was; onCreate uses that time to expire old failures.
	 */
	private void
	saveFailedLoginAttemptsValue(int numFailedLoginAttempts)
	{
		LoginPersistenceIntf persist = PersistenceManager.getPersistence();

		persist.setNumFailedLoginAttempts(numFailedLoginAttempts);

		if (numFailedLoginAttempts > 0)
			persist.setLastFailedAuthenticationAttemptTime(System.currentTimeMillis());
		
		return;
	}

	@Override
	public void
	onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Result of ProtectionMethodSettings: the chosen type decides which creation screen
			// opens next, while None is saved at once and ends with RESULT_OK.
			case ChooseCredentials:
			{
				if (resultCode == RESULT_OK)
				{
					String         protection  = data.getStringExtra(ProtectionTypeName);
					ProtectionType chosenType;

					try
					{
						chosenType = ProtectionType.valueOf(protection);
					}
					catch (IllegalArgumentException e)
					{
						Log.d("ChooseCredentials got an unexpected protection type of " + protection);
						chosenType = ProtectionType.None;
					}

					// Stays true only when no branch below took over, in which case the caller
					// gets RESULT_CANCELED.
					boolean callback = true;

					if (chosenType == ProtectionType.Pattern)
					{
					        Intent Create = new Intent(a_2.ACTION_CREATE_PATTERN, null, this, a_2.class);
						if (m_passwordStrength != null)
						{
							int maxFailures = m_passwordStrength.getMaximumFailedPasswordAttempts();
							if (maxFailures > 0)
								Create.putExtra(a_2.EXTRA_MAX_RETRIES, maxFailures);
							int minLength = m_passwordStrength.getMinimumLength();
							// The extra is clamped to 1..9, so a minimum length of 12 is sent as 9
							// and 0 as 1.
							if (minLength > 9)
								minLength = 9;
							if (minLength < 1)
								minLength = 1;
							Create.putExtra(a_2.EXTRA_MIN_WIRED_DOTS, minLength);
						}
						startActivityForResult(Create, CreatePattern);
						callback = false;
					}
					else if (chosenType == ProtectionType.PIN)
					{
						Intent Create = new Intent(this, Pin.class);
						Create.putExtra(CredentialActivity.AUTH_ACTION, CredentialActivity.AuthAction.ChooseCredentials.name());
						startActivityForResult(Create, CreatePIN);
						callback = false;
					}
					else if (chosenType == ProtectionType.Password)
					{
						Intent Create = new Intent(this, Password.class);
						Create.putExtra(CredentialActivity.AUTH_ACTION, CredentialActivity.AuthAction.ChooseCredentials.name());
						startActivityForResult(Create, CreatePassword);
						callback = false;
					}
					else if (chosenType == ProtectionType.None)
					{
						m_currentProtectionMethod = chosenType;
						m_numFailedLoginAttempts = 0;
						save();
						setResult(RESULT_OK, new Intent());
						finish();
						callback = false;
					}
					else
					{
						Log.d(LoginManager.class.getSimpleName(), "ChooseCredentials protection type not handled: " + chosenType.toString());
					}

					if (callback)
					{
						setResult(RESULT_CANCELED);
						finish();
					}
				}
				else
				{
					setResult(RESULT_CANCELED);
					finish();
				}
			}
			break;

			case CreatePattern:
				if (resultCode == RESULT_OK)
				{
					// The new pattern replaces any old credential and the failure count starts
					// over before everything is saved together.
					m_encodedCredentials = data.getStringExtra(a_2.EXTRA_PATTERN);
					m_currentProtectionMethod = ProtectionType.Pattern;
					m_numFailedLoginAttempts = 0;
					save();
					setResult(RESULT_OK, new Intent());
					finish();
				}
				else
				{
					setResult(RESULT_CANCELED);
					finish();
				}
			break;

			case CreatePassword:
			case CreatePIN:
				if (resultCode == RESULT_OK)
				{
					m_encodedCredentials = data.getStringExtra(CredentialActivity.ENCODED_CREDENTIALS);
					// PIN and password creation share this branch; the request code is the only
					// thing that tells them apart.
					m_currentProtectionMethod = (requestCode == CreatePIN) ? ProtectionType.PIN : ProtectionType.Password;
					m_numFailedLoginAttempts = 0;
					save();
					setResult(RESULT_OK, new Intent());
					finish();
				}
				else
				{
					setResult(RESULT_CANCELED);
					finish();
				}
			break;

			case LoginWithPattern:
			case LoginWithPatternThenCreate:
			case LoginWithPassword:
			case LoginWithPasswordThenCreate:
			case LoginWithPIN:
			case LoginWithPinThenCreate:
			{
				boolean isPatternAuth = ((requestCode == LoginWithPattern) || (requestCode == LoginWithPatternThenCreate));

				boolean success = (resultCode == RESULT_OK);

				if (success)
				{
					m_numFailedLoginAttempts = 0;
					saveFailedLoginAttemptsValue(0);
					recordSuccessfulLogin();

					// After the current credential is confirmed, choosing new ones goes through
					// ProtectionMethodSettings again, and its result returns to the
					// ChooseCredentials case.
					if ((requestCode == LoginWithPasswordThenCreate) || (requestCode == LoginWithPinThenCreate) || (requestCode == LoginWithPatternThenCreate))
					{
						Intent Create = new Intent(this, ProtectionMethodSettings.class);

						Create.putExtra(ProtectionMethodSettings.EXTRA_MINIMUM_QUALITY, m_passwordStrength.getQuality());
						if (getIntent().getBooleanExtra(RequireAuthentication, false))
							Create.putExtra(RequireAuthentication, true);
						startActivityForResult(Create, ChooseCredentials);
					}
					else
					{
						setResult(RESULT_OK, new Intent());
						finish();
					}
				}
				else
				{
					// The pattern screen reports a failed login as 2, the password and PIN screens as 1
					boolean fail = isPatternAuth ? (resultCode == 2) : (resultCode == RESULT_FIRST_USER);

					// A counted failure. In wipe mode each one adds one; otherwise the child
					// screen has already spent the remaining tries, so the count jumps straight to
					// the maximum.
					if (fail)
					{
						boolean wipeOnTooManyLoginFailures = getIntent().getBooleanExtra(WipeOnTooManyLoginFailures, false);
						
						if (wipeOnTooManyLoginFailures)
						{
							m_numFailedLoginAttempts++;
						}
						else
						{
							m_numFailedLoginAttempts = m_passwordStrength.getMaximumFailedPasswordAttempts();
						}

						saveFailedLoginAttemptsValue(m_numFailedLoginAttempts);

						// Ends with RESULT_TOO_MANY_LOGIN_ATTEMPTS when wipe is off, or when a
						// nonzero maximum is reached, such as a third failure with a maximum of 3;
						// otherwise the user is warned and the dialog restarts the check.
						if (!wipeOnTooManyLoginFailures || ((m_passwordStrength.getMaximumFailedPasswordAttempts() != 0) && (m_numFailedLoginAttempts >= m_passwordStrength.getMaximumFailedPasswordAttempts())))
						{
							setResult(RESULT_TOO_MANY_LOGIN_ATTEMPTS, new Intent());
							finish();
						}
						else if (wipeOnTooManyLoginFailures)
						{
							notifyUserAboutTooWipePotential(m_numFailedLoginAttempts, m_passwordStrength.getMaximumFailedPasswordAttempts());
						}
					}
					else
					{
						// Any other non-OK result, such as backing out, keeps the child's retry
						// count when one is returned, so failures made there still count next
						// time.
						if (data != null)
						{
							if (isPatternAuth)
							{
								m_numFailedLoginAttempts = data.getIntExtra(a_2.EXTRA_RETRY_COUNT, 0);
							}
							else
							{
								m_numFailedLoginAttempts = data.getIntExtra(CredentialActivity.m_retryCountName, 0);
							}
							saveFailedLoginAttemptsValue(m_numFailedLoginAttempts);
						}

						setResult(RESULT_CANCELED);
						finish();
					}
				}
			}
			break;
		}

		return;
	}

	@Override
	protected void
	onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (PersistenceManager.getPersistence() == null)
		{
			Log.e("onCreate called before persistence initialized");
			setResult(RESULT_CANCELED);
			finish();
		}
		else
		{
			Intent intent = getIntent();

			restore();

			RequestedAction reqacn   = getRequestedAction();
			boolean         reset    = intent.getBooleanExtra(ForceReset, false);
			boolean         hasCreds = ((m_encodedCredentials != null) && (m_encodedCredentials.length() > 0));

			// Creation goes straight to choosing when there is no usable credential or ForceReset
			// is set; if a credential exists, creation instead goes through login(), which checks
			// it first.
			if (((reqacn == RequestedAction.CreateCredentials) && (!hasCreds || (m_currentProtectionMethod == ProtectionType.None))) || reset)
			{
				Intent Create = new Intent(this, ProtectionMethodSettings.class);

				Create.putExtra(ProtectionMethodSettings.EXTRA_MINIMUM_QUALITY, m_passwordStrength.getQuality());
				if (getIntent().getBooleanExtra(RequireAuthentication, false))
					Create.putExtra(RequireAuthentication, true);
				startActivityForResult(Create, ChooseCredentials);
			}
			else if (m_currentProtectionMethod == ProtectionType.None)
			{
				setResult(RESULT_OK);
				finish();
			}
			else
			{
				if (m_numFailedLoginAttempts > 0)
				{
					// The interval is in seconds: with 300 and a last failure at time t, any start
					// after t plus 300000 ms clears the count. A zero interval or no recorded
					// failure time leaves the count alone.
					long retryInterval = intent.getLongExtra(FailedLoginResetIntervalName, 0);

					if (retryInterval > 0)
					{
						long lastLoginAttemptTime = PersistenceManager.getPersistence().getLastFailedAuthenticationAttemptTime();
						long now = System.currentTimeMillis();
						
						if (lastLoginAttemptTime > 0 && ((lastLoginAttemptTime + retryInterval * 1000) < now))
						{
							m_numFailedLoginAttempts = 0;
							saveFailedLoginAttemptsValue(0);
						}
					}
				}

				int nMaxFailures = m_passwordStrength.getMaximumFailedPasswordAttempts();

				// A maximum of 0 means no limit; otherwise an exhausted budget is refused before
				// any screen opens.
				if ((nMaxFailures != 0) && (m_numFailedLoginAttempts >= nMaxFailures))
				{
					setResult(RESULT_TOO_MANY_LOGIN_ATTEMPTS);
					finish();
				}
				else
					login(reqacn, intent.getBooleanExtra(WipeOnTooManyLoginFailures, false));
			}
		}

		return;
	}
}
