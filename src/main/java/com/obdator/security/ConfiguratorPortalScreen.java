/*
 * Shows the lost-device protection intro and, when the user continues, turns on the lost-phone
 * shield preference and hands off to the next setup step. Where device admin is supported it goes
 * to ConfiguratorLdpScreen, passing the simlock flag on; otherwise it applies the same upgrade,
 * completed or complete-screen choice that ConfiguratorLdpScreen makes itself. Every path finishes
 * this activity.
 */
package com.obdator.security;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ConfiguratorPortalScreen extends BaseActivity
{
	/**
	 * Set only when the launching intent carries a simlock extra; the extra's value is ignored.
	 */
	private boolean mSimlock = false;

	/***********************************************************************************
	 * OVERRIDDENFROM BASE ACTIVITY
	 **********************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configurator_screen);

		ImageView headerIcon = (ImageView) findViewById(R.id.configurator_icon);
		headerIcon.setVisibility(View.GONE);

		TextView tv = (TextView) findViewById(R.id.header_text);
		tv.setText(R.string.configurator_ldp_header);

		tv = (TextView) findViewById(R.id.main_text);
		tv.setText(R.string.configurator_ldp_text);

		tv = (TextView) findViewById(R.id.footer_text);
		tv.setText(R.string.configurator_ldp_footer);
		
		if(getIntent().hasExtra("simlock"))
			mSimlock = true;

		Button nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setVisibility(View.VISIBLE);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Stored before branching, so the shield is on whichever screen follows.
				AppPreferences.setBooleanPreference(ConfiguratorPortalScreen.this, "PREF_SHIELDS_LOST_PHONE", true);
				
				if (DeviceAdminHelper.supportsDeviceAdmin())
				{
					Intent newScr = new Intent(ConfiguratorPortalScreen.this, ConfiguratorLdpScreen.class);
					if(mSimlock)
						newScr.putExtra("simlock", true);
					
					startActivity(newScr);
					finish();
				}
				else
				{
					// device admin not supported: skip the LDP screen
					if(Configurator.isUpgrade(ConfiguratorPortalScreen.this))
					{
						// An upgrade completes configuration at once and goes straight to
						// MainActivity; the simlock flag is not passed on any of these three
						// paths.
						Configurator.configuratorComplete(ConfiguratorPortalScreen.this);
						Intent nextActivity = new Intent(ConfiguratorPortalScreen.this, MainActivity.class);
						startActivity(nextActivity);
						finish();
					}
					else if(AppPreferences.getBooleanPreference(ConfiguratorPortalScreen.this, "PREF_CONFIGURATOR_COMPLETE"))
					{
						// Configuration was already completed earlier, so the complete screen is
						// skipped.
						Intent nextActivity = new Intent(ConfiguratorPortalScreen.this, MainActivity.class);
						startActivity(nextActivity);
						finish();
					}
					else
					{
						// First run without device admin support ends on the complete screen.
						Intent newScr = new Intent(ConfiguratorPortalScreen.this, ConfiguratorCompleteScreen.class);
						startActivity(newScr);
						finish();
					}
				}
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Same frame resizing as the other configurator screens: only on extra-large displays and
		// only for frames present in the layout.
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
