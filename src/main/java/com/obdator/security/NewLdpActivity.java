package com.obdator.security;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import com.obdator.security.CustomLayouts.ArrowBox;
import com.obdator.security.CustomLayouts.BreadCrumbs;
import com.obdator.security.CustomLayouts.StatusBand;
import com.obdator.security.CustomLayouts.ToggleBox;

/**
 * The Lost Device Protection page of the ID &amp; Privacy hub: its status, the protection switch (or the
 * configurator when device administration is not set up yet), its settings page and the command log.
 */
public class NewLdpActivity extends BaseActivity {

	private ToggleButton m_ldpToggleButton = null;

	private void refreshUI() {
		ToggleBox box = (ToggleBox) findViewById(R.id.ldpProtectionBox);
		if (DeviceAdminHelper.isDeviceAdminEnabled(this)) {
			m_ldpToggleButton.setVisibility(View.VISIBLE);
			m_ldpToggleButton.setChecked(AppPreferences.getBooleanPreference(this, "PREF_SHIELDS_LOST_PHONE"));
			box.setParameters(R.string.ldp_protection_box_title, R.string.ldp_protection_box_detail, createToggleListener());
			box.setOnClickListener(null);
		} else {
			m_ldpToggleButton.setVisibility(View.GONE);
			box.setParameters(R.string.ldp_protection_box_title, R.string.ldp_protection_box_detail_setup, null);
			box.setOnClickListener(createConfiguratorListener());
		}
		updateStatus();
	}

	private View.OnClickListener createToggleListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppPreferences.setBooleanPreference(NewLdpActivity.this, "PREF_SHIELDS_LOST_PHONE", m_ldpToggleButton.isChecked());
				MobilePortalSettings.Update(getApplicationContext(), "PREF_SHIELDS_LOST_PHONE");
				AppStateManager.reevaluateDeviceRisk();
				refreshUI();
			}
		};
	}

	private View.OnClickListener createConfiguratorListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewLdpActivity.this, ConfiguratorLdpScreen.class);
				intent.putExtra("upgrade", true);
				intent.putExtra("ldp", true);
				startActivity(intent);
			}
		};
	}

	private void setupBoxes() {
		ToggleBox box = (ToggleBox) findViewById(R.id.ldpProtectionBox);
		m_ldpToggleButton = (ToggleButton) box.findViewById(R.id.tbToggleButton);

		ArrowBox arrowBox = (ArrowBox) findViewById(R.id.ldpSettingsBox);
		arrowBox.setParameters(R.string.ldp_settings_box_title, R.string.ldp_settings_box_detail, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewLdpActivity.this, PreferencesActivity.class);
				intent.putExtra(PreferencesActivity.PAGE_TAG, PreferencesActivity.PAGE_LDP);
				startActivity(intent);
			}
		});

		arrowBox = (ArrowBox) findViewById(R.id.ldpLogBox);
		arrowBox.setParameters(R.string.ldp_log_box_title, R.string.ldp_log_box_detail,
				createActivityStartListener(LDPLogActivity.class));
	}

	private void setupBreadCrumbs() {
		BreadCrumbs bc = (BreadCrumbs) findViewById(R.id.ldpTopBand);
		bc.setParameters(R.string.ldp_bread_crumb, R.drawable.ic_menu_back, createActivityFinishListener());
	}

	private void updateStatus() {
		boolean issues = AppStateManager.getLostDeviceProtectionIssuesCount(this) > 0;
		StatusBand sb = (StatusBand) findViewById(R.id.ldpStatusBand);
		sb.setParameters(issues ? R.drawable.statusyellow : R.drawable.statusgreen, R.string.ldp_title,
				issues ? R.string.ldp_status_warning : R.string.ldp_status_ok);
		updateActivityBackground();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_ldp_main);

		setupBreadCrumbs();
		setupBoxes();
	}

	@Override
	public void onDeviceRiskChanged() {
		updateStatus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshUI();
	}
}
