/*
 * PIN screen built on CredentialActivity, used to choose or confirm a PIN. On-screen digit and
 * delete buttons feed key events into the PIN field, and the window is kept from using the input
 * method, so the pad is the way to type. onCreate limits the shared strength rules to a PIN before
 * initialize(), and setControlState sets the message and button text for the current mode.
 */
package com.obdator.security.authentication;

import android.os.Bundle;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obdator.security.R;

public class Pin extends CredentialActivity implements TextWatcher, TextView.OnEditorActionListener
{
	/**
	 * Indexed by digit, so entry 7 is KEYCODE_7; the order must stay 0 to 9.
	 */
	private static final int[] digitToKeycodeMap =
	{
		KeyEvent.KEYCODE_0,
		KeyEvent.KEYCODE_1,
		KeyEvent.KEYCODE_2,
		KeyEvent.KEYCODE_3,
		KeyEvent.KEYCODE_4,
		KeyEvent.KEYCODE_5,
		KeyEvent.KEYCODE_6,
		KeyEvent.KEYCODE_7,
		KeyEvent.KEYCODE_8,
		KeyEvent.KEYCODE_9,
	};

	private void
	addDigitToPin(int digit)
	{
		// Digits outside 0..9 are ignored rather than indexing past the table.
		if ((digit >= 0) && (digit < digitToKeycodeMap.length))
		{
			int    keycode = digitToKeycodeMap[digit];
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_MULTIPLE, keycode);

			sendEventToPinPad(event);
		}
		return;
	}

	private void
	sendEventToPinPad(KeyEvent event)
	{
		EditText editPin = (EditText)findViewById(R.id.pin_pad_pin);

		// Dispatching to the field itself makes it edit its text as a key press would.
		editPin.dispatchKeyEvent(event);
	}

	@Override
	protected void
	credentialsIncorrect(int numRetries, int maxRetries)
	{
		TextView text = (TextView)findViewById(R.id.pin_message);

		text.setText(String.format(getString(R.string.pin_not_correct), numRetries + 1, maxRetries));
	}

	@Override
	protected void
	credentialsMismatch()
	{
		TextView text = (TextView)findViewById(R.id.pin_message);

		text.setText(R.string.pin_mismatch);
		return;
	}

	@Override
	protected void
	onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.id.pin_pad_continue, R.id.pin_pad_pin);
		setContentView(R.layout.activity_get_pin);
		// Narrows the shared requirements to a PIN before initialize() runs.
		m_passwordStrengthRequirements.restrictToPin();
		// FLAG_ALT_FOCUSABLE_IM without FLAG_NOT_FOCUSABLE keeps this window from interacting with
		// the input method, leaving the pad buttons as the way to enter digits.
		getWindow().setFlags(LayoutParams.FLAG_ALT_FOCUSABLE_IM, LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		initialize();
		super.onCreate(savedInstanceState);
		return;
	}

	/**
	 * Each pinPad handler takes a View, the signature an onClick handler needs, and adds one fixed
	 * digit.
	 */
	public void
	pinPad0(View view)
	{
		addDigitToPin(0);
		return;
	}

	public void
	pinPad1(View view)
	{
		addDigitToPin(1);
		return;
	}

	public void
	pinPad2(View view)
	{
		addDigitToPin(2);
		return;
	}

	public void
	pinPad3(View view)
	{
		addDigitToPin(3);
		return;
	}

	public void
	pinPad4(View view)
	{
		addDigitToPin(4);
		return;
	}

	public void
	pinPad5(View view)
	{
		addDigitToPin(5);
		return;
	}

	public void
	pinPad6(View view)
	{
		addDigitToPin(6);
		return;
	}

	public void
	pinPad7(View view)
	{
		addDigitToPin(7);
		return;
	}

	public void
	pinPad8(View view)
	{
		addDigitToPin(8);
		return;
	}

	public void
	pinPad9(View view)
	{
		addDigitToPin(9);
		return;
	}

	/**
	 * Sends a delete key to the field, removing a character as the keyboard's delete would.
	 */
	public void
	pinPadDel(View view)
	{
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_DEL);

		sendEventToPinPad(event);
		return;
	}

	@Override
	protected void
	setControlState(String password, int numberOfAuthenticationFailures)
	{
		Button   button  = (Button)findViewById(R.id.pin_pad_continue);
		TextView message = (TextView)findViewById(R.id.pin_message);
		int      count   = password.length();

		// While choosing, the message reports only length; no other strength rule is checked here.
		if (currentActionIsChooseCredentials())
		{
			button.setText(R.string.auth_continue);

			CredentialsMeasure.PasswordStrengthMeasure strength = m_passwordStrengthRequirements.getStrengthMeasure(password);
			boolean sufficientlyLong = strength.isSufficientlyLong();

			if (count == 0)
			{
				message.setText(R.string.pin_choose);
			}
			else if (sufficientlyLong)
			{
				message.setText(R.string.pin_length_ok);
			}
			else
			{
				message.setText(String.format(getString(R.string.pin_instructions), m_passwordStrengthRequirements.getMinimumLength()));
			}
		}
		else
		{
			button.setText(R.string.auth_confirm);

			if (numberOfAuthenticationFailures == 0)
			{
				message.setText(R.string.pin_confirm);
			}
			else
			{
				// The attempt shown is failures plus one, out of the maximum allowed.
				message.setText(getString(R.string.pin_confirm_after_failure, numberOfAuthenticationFailures + 1, m_passwordStrengthRequirements.getMaximumFailedPasswordAttempts()));
			}

			// Confirming enables the button for any non-empty PIN.
			button.setEnabled(password.length() > 0);
		}
		return;
	}
}
