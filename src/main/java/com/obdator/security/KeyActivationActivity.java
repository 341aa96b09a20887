package com.obdator.security;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.obdator.engine.common.LicenseManager2;
import com.obdator.engine.common.LmExceptions;

/**
 * Base of the screens that activate a licence with a keycode (the 20-character product key).
 */
public abstract class KeyActivationActivity extends BaseActivity
{
	static final int KEYCODE_LENGTH = 20;

	private ProgressDialog m_progressDialog;

	/** Called on the UI thread when the keycode was activated. */
	protected abstract void onActivationSuccess();

	/** Called on the UI thread after an activation attempt, to show the new licence state. */
	protected void onRefreshUI()
	{
	}

	/** Shows the dialog that asks for the keycode and activates it. */
	protected void showKeyCodeDialog()
	{
		final View layout = getLayoutInflater().inflate(R.layout.key_activation_dialog, null);
		final EditText keycodeEdit = (EditText) layout.findViewById(R.id.keycode_edit);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.support_keycode_title);
		builder.setView(layout);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				activateKeycode(keycodeEdit.getText().toString());
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private void activateKeycode(String entered)
	{
		final String keycode = entered.replaceAll("[\\s-]", "").toUpperCase();
		if (keycode.length() != KEYCODE_LENGTH)
		{
			showActivationError(getString(R.string.activation_invalid_keycode));
			return;
		}

		m_progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true, false);

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String errorMessage = null;
				try
				{
					LicenseManager.licenseCheck(KeyActivationActivity.this, keycode);

					if (LicenseManager.getLicenseType(KeyActivationActivity.this) == LicenseManager2.LicenseType.Complete
						&& !LicenseManager.isCompleteBinary(KeyActivationActivity.this)
						&& !BuildOptions.getBooleanBuildOption(KeyActivationActivity.this, "allowActivationWithCompleteKeycodes"))
					{
						errorMessage = getString(R.string.activation_invalid_keycode);
					}
				}
				catch (LmExceptions.WRLicenseManagerException licenseEx)
				{
					errorMessage = getFailureMessage(licenseEx.getFailureType());
				}
				catch (LicenseManager.WRLicenseManagerMarketFailure e)
				{
					errorMessage = getString(R.string.activation_license_check_error);
				}
				catch (LicenseManager.WRLicenseManagerCredentialsInvalid e)
				{
					errorMessage = getString(R.string.password_incorrect);
				}

				final String finalErrorMessage = errorMessage;
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							if (m_progressDialog != null)
								m_progressDialog.dismiss();
						}
						catch (Exception e)
						{
							// ignored
						}
						onRefreshUI();
						if (finalErrorMessage == null)
							onActivationSuccess();
						else
							showActivationError(finalErrorMessage);
					}
				});
			}
		}).start();
	}

	/** The same messages ConfiguratorWelcomeScreen shows for a failed licence check. */
	private String getFailureMessage(LmExceptions.WRLicenseManagerException.FailureType failureType)
	{
		String codeMessage = " [" + failureType + "(" + failureType.getCode() + ")]";
		switch (failureType)
		{
			case NetworkNotConnected:
			case NetworkError:
			case DbNotAvailable:
				return getString(R.string.account_creation_reset_network_failure);
			case InvalidKeycode:
			case InvalidParameters:
			case NoCapabilities:
			case WInvalidKeycode:
				return getString(R.string.activation_invalid_keycode) + codeMessage;
			case ActivationFailed:
			case ActivationFailedOem:
			case ActivationFailedConsumer:
			case ActivationFailedFraud:
				return getString(R.string.activation_too_many_activations) + codeMessage;
			default:
				return getString(R.string.account_creation_license_check_error, codeMessage);
		}
	}

	private void showActivationError(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}
}
