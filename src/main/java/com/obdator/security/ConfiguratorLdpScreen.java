/*
 * Walks the user through turning on device administration for lost-device protection, then routes
 * to the next setup screen. The next button marks the v2 admin setup as done and, from Android 6.0
 * on, first asks for runtime permissions; the permission result and then the device admin request
 * result each continue the chain. startNextScreen picks MainActivity or ConfiguratorCompleteScreen
 * from the upgrade flag and the stored completion preference, and forwards the simlock flag read
 * from the launching intent.
 */
package com.obdator.security;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdator.engine.common.LicenseManager2.LicenseType;

public class ConfiguratorLdpScreen extends BaseActivity
{	
	/**
	 * Request code matched in onActivityResult to tell the device admin prompt apart from other
	 * results.
	 */
	private final static int REQUEST_CODE_ENABLE_ADMIN = 1;
	private static final int LDP_PERMISSIONS_REQUEST_CODE = 455;

	/**
	 * Both flags are set only from the launching intent's extras in onCreate; the presence of the
	 * extra counts, not its value.
	 */
	private boolean m_upgrade = false;
	private boolean m_simlock = false;


	/***********************************************************************************
	 * PRIVATE METHODS
	 **********************************************************************************/

	private void startNextScreen()
	{
		// device admin is enabled but the v2 setup was not done: disable it
		if(DeviceAdminHelper.isDeviceAdminEnabled(this) && !AppPreferences.getBooleanPreference(ConfiguratorLdpScreen.this, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED"))
		{
			DeviceAdminHelper.disableDeviceAdministrator(this);
		}

		Intent nextActivity;

		// An upgrade, signalled either by Configurator or by the upgrade extra, finishes
		// configuration here and skips the complete screen.
		if (Configurator.isUpgrade(ConfiguratorLdpScreen.this) || m_upgrade)
		{
			Configurator.configuratorComplete(this);
			nextActivity = new Intent(ConfiguratorLdpScreen.this, MainActivity.class);
		}
		else if (AppPreferences.getBooleanPreference(this, "PREF_CONFIGURATOR_COMPLETE"))
		{
			nextActivity = new Intent(ConfiguratorLdpScreen.this, MainActivity.class);
		}
		else
		{
			nextActivity = new Intent(ConfiguratorLdpScreen.this, ConfiguratorCompleteScreen.class);
		}

		// The extra is added whichever screen comes next.
		if (m_simlock)
			nextActivity.putExtra("simlock", true);

		// The caller finishes this activity; startNextScreen does not.
		startActivity(nextActivity);
	}

	public void enableDeviceAdministrator()
	{
		ComponentName dpeadminreceiver = new ComponentName(this, WrDeviceAdminReceiver.class);
		Intent inte = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		// REORDER_TO_FRONT brings an existing instance of the admin screen forward instead of
		// stacking a new one.
		inte.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		inte.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, dpeadminreceiver);
		inte.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.ldp_device_admin_additional_info));
		startActivityForResult(inte, REQUEST_CODE_ENABLE_ADMIN);
	}

	/***********************************************************************************
	 * LIFECYCLE METHODS
	 **********************************************************************************/

	@Override
	protected void onActivityResult (int requestCode, int resultCode,Intent data)
	{
		if (requestCode == REQUEST_CODE_ENABLE_ADMIN)
		{
			// The screen moves on whatever the user chose; only an accepted admin request with
			// simlock set turns on SIM card watching.
			if(resultCode == Activity.RESULT_OK){
				if(m_simlock){
					AppPreferences.setBooleanPreference(this, "PREF_LOST_DEVICE_WATCH_SIMCARD", true);
				}
			}
			startNextScreen();
			finish();
		} 
	}

	@Override
	public void onBackPressed()
	{	
		// Outside the consumer binary, back returns to MainActivity and clears the activities
		// above it; super still runs afterwards in both cases.
		if (!LicenseManager.isNTTConsumerBinary(this)) 
		{
			Intent newScr = new Intent(this, MainActivity.class);
			newScr.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(newScr);

			finish();
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configurator_screen);

		ImageView headerIcon = (ImageView) findViewById(R.id.configurator_icon);
		headerIcon.setVisibility(View.GONE);

		m_upgrade = getIntent().hasExtra("upgrade");
		getIntent().hasExtra("ldp");
		m_simlock = getIntent().hasExtra("simlock");

		// Header
		TextView tv = (TextView) findViewById(R.id.header_text);
		tv.setText(R.string.configurator_paid_header);

		// Body
		tv = (TextView) findViewById(R.id.main_text);
		// show ldp message text
		LicenseType licType = LicenseManager.getLicenseType(this);
		// Paid, Complete and Trial licenses share the paid text; every other type gets the free
		// text.
		if(licType == LicenseType.Paid || licType == LicenseType.Complete || licType == LicenseType.Trial)
			tv.setText(R.string.configurator_paid_text);
		else
			tv.setText(R.string.configurator_free_text);


		// Footer
		tv = (TextView) findViewById(R.id.footer_text);
		tv.setText(R.string.configurator_paid_footer);

		Button nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setVisibility(View.VISIBLE);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// mark the v2 device admin setup as done, so startNextScreen keeps device admin enabled
				AppPreferences.setBooleanPreference(ConfiguratorLdpScreen.this, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED", true);

				// Below Android 6.0 permissions are granted at install, so the admin prompt opens
				// directly.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

					enableDeviceAdministrator();
				}
				else {
					// Android 6.0 and later: request the runtime permissions first, the result continues the setup
					String[] permissions = {Manifest.permission.WRITE_CALENDAR, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_CONTACTS};
					ConfiguratorLdpScreen.this.requestPermissions(permissions, LDP_PERMISSIONS_REQUEST_CODE);
				}
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The admin prompt opens whatever the grant results are, so denying permissions does not
		// stop setup.
		if (requestCode == LDP_PERMISSIONS_REQUEST_CODE) {

			enableDeviceAdministrator();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// On extra-large displays the body and button frames are set to the width from
		// getXLargeWidth; each frame is changed only if the layout has it.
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
