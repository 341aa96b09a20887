package com.obdator.security;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obdator.engine.common.LmExceptions;

/**
 * Creates the user's account (e-mail and password) at the licence side and the mobile portal, or signs in to
 * an existing one ("existing", EXTRAS_LOGIN_AFTER_REGISTER_KEYCODE).
 */
public class AccountCreationActivity extends BaseActivity
{
	private boolean m_existing;
	private String m_devicePhoneNumber;
	private String m_keycode;
	private String m_callerActivity;
	private ProgressDialog m_progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_creation);

		Intent intent = getIntent();
		m_existing = intent.getBooleanExtra("existing", false) || intent.getBooleanExtra("EXTRAS_LOGIN_AFTER_REGISTER_KEYCODE", false);
		m_devicePhoneNumber = intent.getStringExtra("EXTRAS_DEVICE_PHONE_NUMBER");
		m_keycode = intent.getStringExtra("EXTRAS_KEYCODE_FOR_DEVICE_PHONE_NUMBER");
		m_callerActivity = intent.getStringExtra("caller-activity");

		if (m_existing)
		{
			findViewById(R.id.account_password_confirm).setVisibility(View.GONE);
			String userName = LicenseManager.getAccountUserName(this);
			if (!TextUtils.isEmpty(userName))
				((EditText) findViewById(R.id.account_email)).setText(userName);
		}

		TextView eulaText = (TextView) findViewById(R.id.account_eula_text);
		if (BuildOptions.getBooleanBuildOption(this, "hideEULA"))
		{
			eulaText.setVisibility(View.GONE);
		}
		else
		{
			eulaText.setOnClickListener(createBrowserListener(getString(R.string.eula_link_target)));
		}

		Button createButton = (Button) findViewById(R.id.account_create_button);
		createButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submit();
			}
		});
	}

	private void submit()
	{
		final String email = ((EditText) findViewById(R.id.account_email)).getText().toString().trim();
		final String password = ((EditText) findViewById(R.id.account_password)).getText().toString();
		String confirm = ((EditText) findViewById(R.id.account_password_confirm)).getText().toString();

		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
		{
			showError(getString(R.string.account_login_unexpected_error));
			return;
		}
		if (!m_existing)
		{
			if (!LicenseManager.validatePasswordComplexity(password))
			{
				showError(getString(R.string.error_password_strength_msg));
				return;
			}
			if (!password.equals(confirm))
			{
				showError(getString(R.string.password_mismatch));
				return;
			}
		}

		m_progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true, false);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final String error = createOrSignIn(email, password);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							m_progressDialog.dismiss();
						}
						catch (Exception e)
						{
							// ignored
						}
						if (error == null)
							onAccountReady();
						else
							showError(error);
					}
				});
			}
		}).start();
	}

	/** Runs on a worker thread; returns the error to show, or null on success. */
	private String createOrSignIn(String email, String password)
	{
		try
		{
			if (!TextUtils.isEmpty(m_keycode))
				LicenseManager.licenseCheck(this, m_keycode);

			// the phone number is the account's second name for sign-in by SMS
			if (!TextUtils.isEmpty(m_devicePhoneNumber) && !BuildOptions.getBooleanBuildOption(this, "doNotUseSms"))
				LicenseManager.setSecondaryAuth(this, m_devicePhoneNumber);

			if (m_existing)
			{
				if (!LicenseManager.verifyAccount(this, email, password))
					return getString(R.string.password_not_correct);
			}
			else if (!LicenseManager.createAccount(this, email, password, false, null))
			{
				return getString(R.string.account_login_unexpected_error);
			}

			if (!m_existing && BuildOptions.getBooleanBuildOption(this, "useWebrootPortal"))
				MobilePortal.createAccount(this, email, password);

			return null;
		}
		catch (LmExceptions.WRLicenseManagerException e)
		{
			return getString(R.string.account_creation_license_check_error, " [" + e.getFailureType() + "(" + e.getFailureType().getCode() + ")]");
		}
		catch (MobilePortal.MobilePortalException e)
		{
			return getString(R.string.account_login_unexpected_error);
		}
		catch (Exception e)
		{
			Log.e("Account creation failed", e);
			return getString(R.string.account_login_unexpected_error);
		}
	}

	private void onAccountReady()
	{
		setResult(RESULT_OK);
		if ("SyncActivity".equals(m_callerActivity))
		{
			startActivity(new Intent(this, com.obdator.security.sync.SyncActivity.class));
		}
		else
		{
			startActivity(new Intent(this, MainActivity.class));
		}
		finish();
	}

	private void showError(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}
}
