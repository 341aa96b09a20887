/*
 * Password screen built on CredentialActivity, used both to choose a new password and to confirm
 * the stored one. setControlState turns the current text and failure count into an instruction
 * line. It enables the continue button only when the entry may be submitted, and while choosing it
 * reports the first unmet strength rule from CredentialsMeasure. When no hardware keyboard is
 * open, onCreate forces the soft keyboard up and cleanup hides it again.
 */
package com.obdator.security.authentication;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obdator.security.R;

public class Password extends CredentialActivity implements TextView.OnEditorActionListener, TextWatcher
{
	/**
	 * True only when onCreate showed the soft keyboard, so cleanup hides only what this screen
	 * opened.
	 */
	private boolean m_madeSoftKeyboardVisible;

	/**
	 * Returns null for a zero requirement, the plural string for values above 1 and the singular
	 * one otherwise; a minimum of 8 formats the plural string with 8.
	 */
	private String
	getRequirement(int singularId, int pluralId, int value)
	{
		String requirement;

		if (value == 0)
			requirement = null;
		else
		{
			int id = (value > 1) ? pluralId : singularId;

			requirement = String.format(getString(id), value);
		}

		return requirement;
	}

	@Override
	protected void
	cleanup()
	{
		if (m_madeSoftKeyboardVisible)
		{
			EditText            editPassword = (EditText)findViewById(R.id.edit_password);
			InputMethodManager  inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

			inputManager.hideSoftInputFromWindow(editPassword.getWindowToken(), 0);
		}
		return;
	}

	@Override
	protected void
	credentialsIncorrect(int numRetries, int maxRetries)
	{
		TextView text = (TextView)findViewById(R.id.password_instructions);

		// The attempt shown is one past the retries already used, so 2 retries with a maximum of 5
		// format 3 and 5.
		text.setText(String.format(getString(R.string.password_not_correct), numRetries + 1, maxRetries));
		return;
	}

	@Override
	protected void
	credentialsMismatch()
	{
		TextView text = (TextView)findViewById(R.id.password_instructions);

		text.setText(R.string.password_mismatch);
		return;
	}

	@Override
	protected void
	onCreate(Bundle savedInstanceState)
	{
		// The button and field ids go to the base class before the layout is set, and initialize()
		// runs after setContentView so the views exist.
		super.onCreate(savedInstanceState, R.id.password_continue, R.id.edit_password);
		setContentView(R.layout.activity_get_password);
		initialize();

                EditText editPassword = (EditText)findViewById(R.id.edit_password);
                editPassword.requestFocus();

		int visibility = getResources().getConfiguration().hardKeyboardHidden;

		// Any state other than an open hardware keyboard, including undefined, counts as needing
		// the soft keyboard.
		m_madeSoftKeyboardVisible = (visibility != Configuration.HARDKEYBOARDHIDDEN_NO);

		if (m_madeSoftKeyboardVisible)
		{
			InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}

		super.onCreate(savedInstanceState);
		return;
	}

	@Override
	protected void
	setControlState(String password, int numberOfAuthenticationFailures)
	{
		Button   button  = (Button)findViewById(R.id.password_continue);
		TextView message = (TextView)findViewById(R.id.password_instructions);
		boolean  enable  = false;
		int      count   = password.length();

		// An empty entry never enables the button; the message only tells the user what to do.
		if (count == 0)
		{
			enable = false;

			if (currentActionIsChooseCredentials())
			{
				message.setText(R.string.password_choose);
			}
			else
			{
				if (numberOfAuthenticationFailures == 0)
				{
					message.setText(R.string.password_confirm);
				}
				else
				{
					// As in credentialsIncorrect, the attempt shown is failures plus one.
					message.setText(getString(R.string.password_confirm_after_failure, numberOfAuthenticationFailures + 1, m_passwordStrengthRequirements.getMaximumFailedPasswordAttempts()));
				}
			}
		}
		else
		{
			if (currentActionIsChooseCredentials())
			{
				boolean            ok = false;
				CredentialsMeasure.PasswordStrengthMeasure passwordStrength = m_passwordStrengthRequirements.getStrengthMeasure(password);
				String             requirement;

				// The checks run in a fixed order and only the first unmet rule is shown, so a
				// short password reports only its length even if it also lacks digits.
				if (!passwordStrength.isSufficientlyLong())
				{
					requirement = getRequirement(R.string.singularPasswordMinimumLength, R.string.pluralPasswordMinimumLength, m_passwordStrengthRequirements.getMinimumLength());
				}
				else if (!passwordStrength.hasEnoughLetters())
				{
					requirement = getRequirement(R.string.singularPasswordMinimumLetters, R.string.pluralPasswordMinimumLetters, m_passwordStrengthRequirements.getMinimumLetters());
				}
				else if (!passwordStrength.hasEnoughLowerCaseLetters())
				{
					requirement = getRequirement(R.string.singularPasswordMinimumLowerCase, R.string.pluralPasswordMinimumLowerCase, m_passwordStrengthRequirements.getMinimumLowerCase());
				}
				else if (!passwordStrength.hasEnoughUpperCaseLetters())
				{
					requirement = getRequirement(R.string.singularPasswordMinimumUpperCase, R.string.pluralPasswordMinimumUpperCase, m_passwordStrengthRequirements.getMinimumUpperCase());
				}
				else if (!passwordStrength.hasEnoughNumeric())
				{
					requirement = getRequirement(R.string.singularPasswordMinimumNumeric, R.string.pluralPasswordMinimumNumeric, m_passwordStrengthRequirements.getMinimumNumeric());
				}
				else if (!passwordStrength.hasEnoughNonLetters())
				{
					requirement = getRequirement(R.string.singularPasswordMinimumNonLetter, R.string.pluralPasswordMinimumNonLetter, m_passwordStrengthRequirements.getMinimumNonLetter());
				}
				else if (!passwordStrength.hasEnoughSymbols())
				{
					requirement = getRequirement(R.string.singularPasswordMinimumSymbols, R.string.pluralPasswordMinimumSymbols, m_passwordStrengthRequirements.getMinimumSymbols());
				}
				else if (!passwordStrength.isSufficientlyStrong())
				{
					requirement = getString(R.string.unknownPasswordRequirement);
				}
				else
				{
					requirement = getString(R.string.password_strength_ok);
					ok          = true;
				}

				message.setText(requirement);
				enable = ok;
			}
			else
			{
				// Confirming checks no strength rules, so any non-empty entry enables the button.
				message.setText(R.string.password_confirm);
				enable = true;
			}
		}

		button.setEnabled(enable);
		// The label depends only on the mode, not on whether the button is enabled.
		button.setText(currentActionIsChooseCredentials() ? R.string.auth_continue : R.string.auth_confirm);

		return;
	}
}
