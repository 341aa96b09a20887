/*
 * Shows a preference screen of lock methods (none, pattern, PIN, password) and hands the one
 * picked back to the launching activity. onCreate reads the minimum quality and the
 * require-authentication flag from the intent, and onPostCreate builds the screen from them. That
 * order matters because setupSimplePreferencesScreen relies on both fields. An option is enabled
 * only when the minimum quality does not exceed its DevicePolicyManager quality level. Clicking an
 * enabled option returns RESULT_OK with the type's name and closes the activity.
 */
package com.obdator.security.authentication;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.Window;

import com.obdator.security.R;

public class ProtectionMethodSettings extends PreferenceActivity {
	private boolean m_requireAuthentication;
	/**
	 * Compared against DevicePolicyManager password quality constants; it is 0 when the caller
	 * passes no extra.
	 */
	private int m_minQuality;
	
	public static final String EXTRA_MINIMUM_QUALITY = "MinimumQuality";
	public static final String EXTRA_REQUIRE_AUTHENTICATION = "RequireAuthentication";

	/**
	 * The type travels as its enum name under LoginManager.ProtectionTypeName, so the receiver
	 * must parse it with the same enum.
	 */
	private void finish(LoginManager.ProtectionType type) {
		Intent intent = new Intent();
		intent.putExtra(LoginManager.ProtectionTypeName, type.toString());

		// This gets passed back to whatever Activity called us using startActivityForResult.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void setupSimplePreferencesScreen() {
		addPreferencesFromResource(R.xml.choose_protection_method);
		PreferenceCategory fakeHeader = (PreferenceCategory) findPreference("choose_protection_method");

		PreferenceScreen unlockSetNone = (PreferenceScreen) findPreference(getString(R.string.unlock_set_none_key));
		// When authentication is required, the "none" entry is removed from the category entirely
		// rather than just disabled.
		if (m_requireAuthentication) {
			fakeHeader.removePreference(unlockSetNone);
		} else {
			// Only a minimum quality of 0 or less allows "none"; for example, a value of
			// PASSWORD_QUALITY_SOMETHING disables it and shows the disabled summary.
			if (m_minQuality <= 0) {
				unlockSetNone.setEnabled(true);
				unlockSetNone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						finish(LoginManager.ProtectionType.None);
						return true;
					}
				});
			} else {
				unlockSetNone.setEnabled(false);
				unlockSetNone.setSummary(R.string.unlock_set_unlock_disabled_summary);
			}
		}

		PreferenceScreen unlockSetPattern = (PreferenceScreen) findPreference(getString(R.string.unlock_set_pattern_key));
		// A caller asking for PASSWORD_QUALITY_NUMERIC exceeds PASSWORD_QUALITY_SOMETHING, so
		// pattern is disabled while PIN stays available.
		if (m_minQuality <= DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
			unlockSetPattern.setEnabled(true);
			unlockSetPattern.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					finish(LoginManager.ProtectionType.Pattern);
					return true;
				}
			});
		} else {
			unlockSetPattern.setEnabled(false);
			unlockSetPattern.setSummary(R.string.unlock_set_unlock_disabled_summary);
		}

		PreferenceScreen unlockSetPin = (PreferenceScreen) findPreference(getString(R.string.unlock_set_pin_key));
		if (m_minQuality <= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
			unlockSetPin.setEnabled(true);
			unlockSetPin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					finish(LoginManager.ProtectionType.PIN);
					return true;
				}
			});
		} else {
			unlockSetPin.setEnabled(false);
			unlockSetPin.setSummary(R.string.unlock_set_unlock_disabled_summary);
		}

		PreferenceScreen unlockSetPassword = (PreferenceScreen) findPreference(getString(R.string.unlock_set_password_key));
		// Password is enabled whatever the minimum quality, so at least this option can always be
		// picked.
		unlockSetPassword.setEnabled(true);
		unlockSetPassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				finish(LoginManager.ProtectionType.Password);
				return true;
			}
		});
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this precedes
		// super.onCreate and the later preference inflation.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Read the options passed by the caller
		Intent intent = getIntent();
		m_minQuality = intent.getIntExtra(EXTRA_MINIMUM_QUALITY, 0);
		m_requireAuthentication = intent.getBooleanExtra(EXTRA_REQUIRE_AUTHENTICATION, false);
	}

	/**
	 * Builds the preference screen once the activity has been created.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setupSimplePreferencesScreen();
	}
}
