package com.obdator.security.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdator.security.R;

import java.text.SimpleDateFormat;

/**
 * Lets the user choose what to do after too many failed logins, among the ways the caller's policy allows
 * (extras NextLoginTime, AuthenticateWithMasterPassword, LockDevice); answers ChosenAction.
 */
public class LoginFailureRemediationChoice extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText(R.string.login_failure);
		layout.addView(title);

		long nextLoginTime = intent.getLongExtra("NextLoginTime", 0);
		if (nextLoginTime > 0)
			addChoice(layout, getString(R.string.login_again_after, SimpleDateFormat.getDateTimeInstance().format(nextLoginTime)), LoginFailurePolicyIntf.Policy.AllowRetryAfterTime);
		if (intent.getBooleanExtra("AuthenticateWithMasterPassword", false))
			addChoice(layout, getString(R.string.enter_master_password_title), LoginFailurePolicyIntf.Policy.UseMasterPassword);
		if (intent.getBooleanExtra("LockDevice", false))
			addChoice(layout, getString(R.string.login_failure_lock_device), LoginFailurePolicyIntf.Policy.LockDevice);
		setContentView(layout);
	}

	private void addChoice(LinearLayout layout, String text, final LoginFailurePolicyIntf.Policy policy)
	{
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setResult(RESULT_OK, new Intent().putExtra("ChosenAction", policy.name()));
				finish();
			}
		});
		layout.addView(button);
	}
}
