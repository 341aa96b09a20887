/*
 * Prompts the user for an account password or a numeric PIN in dialogs and checks it. On the
 * password path, promptForPassword builds an AlertDialog whose OK button starts a
 * CheckPasswordAsyncTask with the typed text. doInBackground verifies the text off the UI thread,
 * and onPostExecute closes the progress dialog, stamps the time of a successful check and hands
 * the result to the delegate. On the PIN path, the entry is compared on the UI thread against the
 * PIN from MobilePortal, and the delegate is called only on a match. The static m_current and
 * m_lastCheck are shared by every prompt and task: the first lets dismissPasswordDialog close the
 * latest dialog, the second feeds hasBeenCheckedRecently.
 */
package com.obdator.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obdator.engine.common.LmExceptions.WRLicenseManagerException;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerLoginFailed;
import com.obdator.engine.common.LicenseManager2;

import java.util.Date;

public class CheckPasswordAsyncTask extends SafeAsyncTask<String, Void, Boolean>
{
	private static final String TAG = "WebrootSecurity";

	public interface CheckPasswordResultDelegate
	{
		void checkPasswordResult(boolean passed);
	}

	private boolean m_showDialog = false;
	private final CheckPasswordResultDelegate m_delegate;
	private final Context m_context;
	private ProgressDialog m_dlg = null;
	/**
	 * Holds the dialog most recently passed to hookupDismissListener; it is cleared when that
	 * dialog dismisses or when dismissPasswordDialog runs.
	 */
	private static AlertDialog m_current = null;
	/**
	 * Epoch milliseconds of the last successful check, and 0 until one succeeds, so before then
	 * the elapsed time is the whole epoch offset.
	 */
	private static long m_lastCheck = 0;

	public static void dismissPasswordDialog()
	{
		// Any exception from dismiss is swallowed, and the reference is cleared either way.
		try
		{
			if (m_current != null)
			{
				m_current.dismiss();
			}
		}
		catch (Exception ignored)
        {
        }
		
		m_current = null;
	}

	/***
	 * Checks if the password has been checked recently (eg within the last
	 * number of minutes specified).
	 * @param minutes
	 * 		number of minutes to search back
	 * @return
	 * 	true if the last check was within the alloted time otherwise false.
	 */
	public static boolean hasBeenCheckedRecently(int minutes)
	{
		long now = new Date().getTime();
		
		// Example: minutes = 5 allows 300000 ms, so a check 240000 ms ago returns true and one
		// 360000 ms ago returns false.
		return (now - m_lastCheck) <= (minutes * 60 * 1000);
	}
	
	private static void hookupDismissListener(AlertDialog dlg)
	{
		m_current = dlg;
		
		m_current.setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface arg0)
			{
				m_current = null;
			}			
		});
	}

	public static void promptForPassword(BaseActivity context, boolean showBrowserForForgotPassword, boolean finishOnCancel)
	{
		promptForPassword(context, showBrowserForForgotPassword, finishOnCancel, 0);
	}
	
	/**
	 * The token travels inside DelegateConverterAndTokenHolder and comes back to the activity with
	 * the result.
	 */
	public static void promptForPassword(BaseActivity context, boolean showBrowserForForgotPassword, boolean finishOnCancel, int token)
	{
		promptForPassword(context, new DelegateConverterAndTokenHolder(context, token), context, showBrowserForForgotPassword, finishOnCancel);
	}
	
	public static void promptForPassword(Context context, CheckPasswordResultDelegate delegate, Activity parentActivity, boolean showBrowserForForgotPassword, boolean finishOnCancel)
	{
		promptForPassword(context, delegate, parentActivity, showBrowserForForgotPassword, finishOnCancel, true);
	}

	/**
	 * Cancelling finishes parentActivity only when finishOnCancel is set and an activity was
	 * given. Any exception while creating or showing the dialog is swallowed, so the caller may
	 * get no prompt and no callback.
	 */
	public static void promptForPassword(final Context context, final CheckPasswordResultDelegate delegate, final Activity parentActivity, boolean showBrowserForForgotPassword, final boolean finishOnCancel, final boolean isCancellable)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		final EditText text = new EditText(context);
		text.setWidth(300);

		text.setHint(R.string.enter_your_password);

		text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		builder.setView(text);
		builder.setTitle(R.string.enter_password_to_continue);
		builder.setCancelable(isCancellable);
		
		final boolean useBrowserForForgotPassword = showBrowserForForgotPassword;
		builder.setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0)
			{
				if (parentActivity != null && finishOnCancel)
				{
					parentActivity.finish();
				}
			}
		});

		builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener()
        {   
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The task is built with showDialog TRUE, so a progress dialog covers
				// verification, and the delegate hears the result from onPostExecute on the UI
				// thread.
				new CheckPasswordAsyncTask(context, Boolean.TRUE, delegate).execute(text.getText().toString());
			}
        });
		
		builder.setNeutralButton(context.getResources().getString(R.string.forgot_password),null);

		try
		{
			AlertDialog dlg = builder.create();
			// getButton returns the buttons only once the dialog has been shown, so the layout
			// changes are made in this listener.
			dlg.setOnShowListener(dialogInterface -> {
				Button ok = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
				Button neutral = dlg.getButton(DialogInterface.BUTTON_NEUTRAL);
				//stretch the ok button across the dialog
				LinearLayout.LayoutParams linearLayoutParams =
						(LinearLayout.LayoutParams) ok.getLayoutParams();
				float originalLayoutWeight = 1;
				linearLayoutParams.weight = originalLayoutWeight;
				linearLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				//post the same layout for neutral button
				LinearLayout.LayoutParams neutralLayoutParam =
						(LinearLayout.LayoutParams) ok.getLayoutParams();
				neutralLayoutParam.weight = originalLayoutWeight;
				neutralLayoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
				ok.setLayoutParams(linearLayoutParams);
				neutral.setLayoutParams(neutralLayoutParam);

			});
			dlg.show();

			//the neutral button's listener is set after show so that clicking it
			//does not dismiss the password dialog.
			Button neutralButton = dlg.getButton(DialogInterface.BUTTON_NEUTRAL);
			neutralButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The browser path finishes the parent activity even when no browser was
					// found. The other path shows an info dialog on top of the still-open prompt.
					if (useBrowserForForgotPassword)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(context.getString(R.string.forgot_password_url)));
						try
						{
							context.startActivity(intent);
						}
						catch (ActivityNotFoundException e1)
						{
							// This is expected on devices that don't have the browser installed
							Toast.makeText(context, R.string.error_browser_not_found, Toast.LENGTH_SHORT).show();
						}
						if (parentActivity != null)
						{
							parentActivity.finish();
						}
					}
					else 
					{

						AlertDialog dlg = new AlertDialog.Builder(context).create();

						// set title
						String sTitle = context.getResources().getString(R.string.lockdown_forgot_password_title);
						dlg.setTitle(sTitle);

						// set dialog message
						String sBody = context.getResources().getString(R.string.lockdown_forgot_password_body);
						dlg.setMessage(sBody);

						String sButton = context.getResources().getString(R.string.ok);
						dlg.setButton(DialogInterface.BUTTON_POSITIVE, sButton, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});

						// From here m_current refers to the info dialog rather than the prompt,
						// and it becomes null when the info dialog dismisses.
						hookupDismissListener(dlg);

						try {
							dlg.show();
						}
						catch (Exception e1) {
							Log.e(TAG, "Exception in show alert dialog ", e1);
						}

					}
				}
			});

			// Clearing these flags lets the dialog take focus and the input method, and the
			// soft-input mode opens the keyboard for the password field at once.
			Window dialogWindow = dlg.getWindow();
			dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			hookupDismissListener(dlg);
		}
		catch (Exception ignored)
        {
        }
	}

	/**
	 * The PIN check needs no background task and never updates m_lastCheck, so it does not count
	 * for hasBeenCheckedRecently.
	 */
	public static void promptForPin(final Context context, final CheckPasswordResultDelegate delegate, final Activity parentActivity, final boolean finishOnCancel)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		final EditText text = new EditText(context);
		text.setWidth(300);
		
		text.setHint(R.string.enter_your_pin);

		text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		builder.setView(text);
		builder.setTitle(R.string.enter_pin_to_continue);
		builder.setCancelable(true);
		
		builder.setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0)
			{
				if (parentActivity != null && finishOnCancel)
				{
					parentActivity.finish();
				}
			}
		});
		
		builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener()
		{   
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String enteredPin = text.getText().toString();
				String pin = MobilePortal.getUnlockPin(context);
				// The comparison ignores case. If no PIN is stored, equalsIgnoreCase(null) returns
				// false, so any entry is rejected.
				if (enteredPin.equalsIgnoreCase(pin)) 
				{
					delegate.checkPasswordResult(true);
				}
				else
				{
					// On a wrong PIN the delegate is not called, and the dialog still closes
					// because it is the builder's positive button.
					Toast.makeText(context, R.string.pin_incorrect, Toast.LENGTH_LONG).show();
				}
			}
		});

		try
		{
			AlertDialog pinDlg = builder.show();
			hookupDismissListener(pinDlg);
		}
		catch (Exception e1)
		{
		}
		
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// Runs on the UI thread before doInBackground. The progress dialog is indeterminate and
		// cannot be cancelled, and if showing it fails m_dlg stays null, which onPostExecute
		// checks.
		if (m_showDialog)
		{
			try
			{
				String cpMesage = m_context.getResources().getString(R.string.verifying_password);
				m_dlg = ProgressDialog.show(m_context, null, cpMesage, true, false);
			}
			catch (Exception ignored)
            {
            	m_dlg = null;
            }
		}
	}

	public CheckPasswordAsyncTask(Context context, Boolean showDialog, CheckPasswordResultDelegate delegate)
	{
        // showDialog is unboxed, so passing null throws NullPointerException.
        m_showDialog = showDialog.booleanValue();
        m_context = context;
        m_delegate = delegate;
	}

	@Override
	protected Boolean doInBackground(String... params)
	{
		// params[0] is the plain password. A second parameter is read only when the first is empty
		// and is treated as a salted hash.
		String password = params[0];
		Boolean retVal = Boolean.FALSE;

		String username = LicenseManager.getAccountUserName(m_context);
		if (username == null || username.length() < 1)
		{
			Log.d(TAG, "Login failed because username is null or empty.");
		}
		else
		{
			String hashedDlgPassword = "";
			if (password == null)
			{
				password = ""; // if this is null, make it empty string just to be safe.
			}
			// Example: execute("", h) verifies with hash h, while execute("pw", h) ignores h and
			// uses "pw".
			if (password.length() == 0 && params.length > 1)
			{
				hashedDlgPassword = params[1];
			}
			
			try
			{
				if (hashedDlgPassword.length() > 0)
				{
					if (LicenseManager.verifyAccountWithSaltedHash(m_context, username, hashedDlgPassword))
					{
						retVal = Boolean.TRUE;
					}
				}
				else
				{
					// Only the plain-password path stores a fresh hash and marks the credentials
					// valid, which gives the cached-hash fallback something to compare against
					// later.
					if (LicenseManager.verifyAccount(m_context, username, password))
					{
						LicenseManager.setPasswordHash(m_context, LicenseManager2.hash(username, password));

						MobilePortal.setValidCredentials(m_context, true);
						retVal = Boolean.TRUE;
					}
				}
			}
			catch (WRLicenseManagerLoginFailed e)
			{
				Log.d(TAG, "Login failed");
			}
			catch (WRLicenseManagerException e)
			{
				// A login failure is caught first and returns false with no fallback. Other
				// license-manager errors fall back to the stored hash, and with hashed input the
				// password is "" at this point.
				Log.d(TAG, "Failure trying to verify password against server.  Using cached version.");
				retVal = LicenseManager.checkPasswordAgainstHashedVersion(m_context, password);
			}
		}
		
		return retVal;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		if (m_showDialog)
		{
			try
			{
				if (m_dlg != null)
				{
					m_dlg.cancel();
				}
			}
			catch (Exception ignored)
            {
            }
		}

		// Only a passing result refreshes m_lastCheck, so a failed attempt leaves an earlier
		// success window in place.
		if (result)
		{
			Date now = new Date();
			m_lastCheck = now.getTime();
		}

		// The delegate is called on every outcome, pass or fail.
		m_delegate.checkPasswordResult(result);
	}
	
	/**
	 * Adapts the one-argument delegate to BaseActivity's two-argument callback and supplies the
	 * stored token. With a null activity the result is dropped.
	 */
	private static class DelegateConverterAndTokenHolder implements CheckPasswordResultDelegate
	{
		private BaseActivity m_activity = null;
		private int m_token = 0;
		
		private DelegateConverterAndTokenHolder(BaseActivity activity, int token)
		{
			m_activity = activity;
			m_token = token;
		}

		@Override
		public void checkPasswordResult(boolean passed) 
		{
			if (m_activity != null)
			{
				m_activity.checkPasswordResult(passed, m_token);
			}
		}
	}
}
