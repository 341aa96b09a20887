/*
 * Explains why usage access is needed and sends the user to the system Usage Access settings when
 * they tap next. If the device has no such settings screen, it shows the instructions in a dialog,
 * or in a toast when the dialog cannot be shown. The screen does not finish or move on by itself.
 */
package com.obdator.security;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class ConfiguratorUsageScreen extends BaseActivity
{
	/**
	 * The usage access settings action exists from Android 5.0; the annotation only quiets lint
	 * and adds no runtime check.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configurator_screen);

		ImageView headerIcon = (ImageView) findViewById(R.id.configurator_icon);
		headerIcon.setVisibility(View.GONE);

		TextView tv = (TextView) findViewById(R.id.header_text);
		tv.setText(R.string.configurator_usage_setup_header);

		tv = (TextView) findViewById(R.id.main_text);
		tv.setText(R.string.configurator_usage_setup_msg);

		tv = (TextView) findViewById(R.id.footer_text);
		tv.setText(R.string.configurator_usage_setup_footer);

		Button nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setVisibility(View.VISIBLE);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// The toast is shown before the launch, so it also appears when the launch
					// fails.
					Toast.makeText(ConfiguratorUsageScreen.this, getString(R.string.configurator_usage_toast), Toast.LENGTH_LONG).show();
					// NEW_TASK with CLEAR_TASK starts settings in a fresh task, and
					// EXCLUDE_FROM_RECENTS keeps that task out of the recent apps list.
					Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					// no usage access settings screen on this device: show instructions instead
					AlertDialog.Builder builder = new AlertDialog.Builder(ConfiguratorUsageScreen.this)
							.setMessage(getString(R.string.usage_stats_instructions))
							.setPositiveButton(R.string.ok, null);
					// show() can throw BadTokenException when the activity's window is no longer
					// valid, for example after the activity has gone away.
					try
					{
						builder.show();
					}
					catch (WindowManager.BadTokenException e1)
					{
						// the dialog could not be shown, fall back to a toast
						Toast.makeText(ConfiguratorUsageScreen.this, getString(R.string.usage_stats_instructions), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Frames are resized to the extra-large width only when present in the layout.
		if (IsXLargeDisplay(this))
		{
			View bodyFrame = findViewById(R.id.body_frame);
			if (bodyFrame != null)
			{
				ViewGroup.LayoutParams params = bodyFrame.getLayoutParams();
				params.width = getXLargeWidth(this);
				bodyFrame.setLayoutParams(params);
			}

			View buttonFrame = findViewById(R.id.button_frame);
			if (buttonFrame != null)
			{
				ViewGroup.LayoutParams params = buttonFrame.getLayoutParams();
				params.width = getXLargeWidth(this);
				buttonFrame.setLayoutParams(params);
			}
		}
	}
}
