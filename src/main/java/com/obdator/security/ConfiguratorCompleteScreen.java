package com.obdator.security;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdator.engine.common.LicenseManager2.LicenseType;

/**
 * Final configurator step. Depending on the binary and license type it shows a done screen, offers
 * key activation for Free and Trial licenses, or passes straight on to getConfiguratorOrigin.
 */
public class ConfiguratorCompleteScreen extends KeyActivationActivity
{
	private LicenseType mLicenseType;


	/***********************************************************************************
	 * ACTIVATION CALLBACK
	 **********************************************************************************/

	@Override
	protected void onActivationSuccess()
	{
		// Overrides the KeyActivationActivity callback. After a successful activation it goes to
		// the configurator origin and finishes, so Back does not return here.
		Intent newScr = new Intent(ConfiguratorCompleteScreen.this, getConfiguratorOrigin());
		startActivity(newScr);
		finish();
	}


	/***********************************************************************************
	 * OVERRIDDEN METHODS
	 **********************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configurator_screen);

		// show header icon
		ImageView headerIcon = (ImageView) findViewById(R.id.configurator_icon);
		headerIcon.setImageResource(R.drawable.status_complete);

		// Read once here. showKeycodeLayout picks its texts from this field, so it must be set
		// before that call.
		mLicenseType = LicenseManager.getLicenseType(this);

		// ---------------------------------------------------------------------------------------------------
		// start building the layout, based on the mode we're in

		if (LicenseManager.isNTTConsumerBinary(this))
		{
			// consumer binary: only the done screen is shown, whatever the license type
			showDoneLayout();
		}
		else if (mLicenseType == LicenseType.Free || mLicenseType == LicenseType.Trial)
		{
			// check mLicenseType, free and trial keycode key activation needed
			showKeycodeLayout();
		}
		else
		{
			// the rest are handled as paid versions (which they may not be in user's perception)
			AppPreferences.setBooleanPreference(this, "PREF_CONFIGURATOR_COMPLETE", true);
			// Other license types build no layout: the flag is stored and the screen finishes at
			// once.
			Intent newScr = new Intent(this, getConfiguratorOrigin());
			startActivity(newScr);
			finish();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// On extra-large displays both frames are narrowed to getXLargeWidth again on every
		// resume. The null checks let layouts without these frames pass.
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


	/***********************************************************************************
	 * PRIVATE METHODS
	 **********************************************************************************/

	private void showDoneLayout()
	{
		// set text items
		TextView tv = (TextView) findViewById(R.id.header_text);
		tv.setText(R.string.configurator_complete_header);

		tv = (TextView) findViewById(R.id.main_text);
		// Only the header and footer texts are shown on the done screen.
		tv.setVisibility(View.GONE);

		tv = (TextView) findViewById(R.id.footer_text);
		tv.setText(R.string.configurator_complete_footer);

		// hide key activation button (no activation available)
		Button keyActivationButton = (Button) findViewById(R.id.activate_button);
		keyActivationButton.setVisibility(View.GONE);

		// button at bottom to continue (we only have an okay button)
		Button nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setText(R.string.done);
		nextButton.setVisibility(View.VISIBLE);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent newScr = new Intent(ConfiguratorCompleteScreen.this, getConfiguratorOrigin());
				startActivity(newScr);
				finish();
			}
		});

		// set our preference so we don't show this screen again next time we start
		AppPreferences.setBooleanPreference(this, "PREF_CONFIGURATOR_COMPLETE", true);
	}

	/**
	 * Handles Free and Trial. For any other type the texts keep their layout defaults, but the
	 * buttons and the complete flag are still set.
	 */
	private void showKeycodeLayout()
	{
		// set text items
		if (mLicenseType == LicenseType.Free)
		{
			TextView tv = (TextView) findViewById(R.id.header_text);
			tv.setText(R.string.configurator_key_activate_header);

			tv = (TextView) findViewById(R.id.main_text);
			tv.setVisibility(View.GONE);

			tv = (TextView) findViewById(R.id.footer_text);
			tv.setText(R.string.configurator_key_activate_text);
		}
		else if (mLicenseType == LicenseType.Trial)
		{
			TextView tv = (TextView) findViewById(R.id.header_text);
			tv.setText(R.string.configurator_trial_key_activate_header);

			tv = (TextView) findViewById(R.id.main_text);
			tv.setVisibility(View.GONE);

			// The day count is passed as the first format argument, so the string resource needs a
			// matching placeholder. For example, 7 is inserted into the footer text as "7".
			int daysUntilExpire = LicenseManager.getDaysUntilExpire(this);
			tv = (TextView) findViewById(R.id.footer_text);
			tv.setText(getString(R.string.configurator_trial_key_activate_text, daysUntilExpire));
		}

		// key activation button at the bottom
		Button keyActivationButton = (Button) findViewById(R.id.activate_button);
		keyActivationButton.setText(R.string.configurator_key_activate_btn);
		keyActivationButton.setVisibility(View.VISIBLE);
		keyActivationButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showKeyCodeDialog();
			}
		});

		// button at bottom to skip activation and continue
		Button nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setText(R.string.configurator_key_skip_btn);
		nextButton.setVisibility(View.VISIBLE);
		// Skipping leads to the same destination as a successful activation. The complete flag has
		// already been stored when this layout was built.
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent newScr = new Intent(ConfiguratorCompleteScreen.this, getConfiguratorOrigin());
				startActivity(newScr);
				finish();
			}
		});

		// set our preference so we don't show this screen again next time we start
		AppPreferences.setBooleanPreference(this, "PREF_CONFIGURATOR_COMPLETE", true);
	}
}
