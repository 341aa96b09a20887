/*
 * Builds a support screen of buttons that reset or override stored settings: scan results, license
 * data, the license server, the device ID, the mobile portal address, portal HTTPS and device
 * admin state. onCreate loads the layout, attaches one click listener per button and sets the
 * HTTPS button label from MobilePortal.getUseSSL(). Several buttons open an AlertDialog whose text
 * field is pre-filled with the current value, and the OK handler writes the edited text back. The
 * HTTPS button and the environment picker both go through toggleMobilePortalSSL, which shares the
 * m_toggleHttps button and the static m_useSSL flag.
 */
package com.obdator.security;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obdator.engine.common.LicenseManager2.LicenseType;
import com.obdator.engine.scan.MalwareFoundAppStore;
import com.obdator.engine.scan.MalwareFoundFileStore;

/**
 * Every change made here is written straight to preferences or the helper classes, so it takes
 * effect without any confirmation beyond the dialog's OK button.
 */
public class SupportActivity extends BaseActivity {

	/**
	 * Static, so it is shared by all instances of this activity; it caches the SSL state last read
	 * back from MobilePortal and decides what the next HTTPS-button press requests.
	 */
	private static boolean m_useSSL = false;
	/**
	 * Assigned in onCreate and later read by the environment picker, so that picker depends on
	 * onCreate having already run.
	 */
	private Button m_toggleHttps;

	/**
	 * Used both by the reset button and by the LP dialog when its input is rejected, so both paths
	 * show the same toast.
	 */
	private void resetLPServer() {
		// Remove our custom LP server setting
		AppPreferences.removePreference(SupportActivity.this, "PREF_LP_SVR");
		Toast.makeText(SupportActivity.this,
				R.string.support_lp_server_reset,
				Toast.LENGTH_LONG).show();
	}

	private void setupBreadCrumbs() {
		CustomLayouts.BreadCrumbs bc = (CustomLayouts.BreadCrumbs) findViewById(R.id.topBand);
		bc.setParameters(R.string.support_title, R.drawable.ic_menu_back,
				createActivityFinishListener());
	}

	/**
	 * Only reachable when the license type is Complete, because onCreate attaches the listener
	 * only in that case.
	 */
	private void showLPServerDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);

		// Setup the dialog
		input.setWidth(300);
		input.setHint(getString(R.string.support_lp_server_hint));
		input.setInputType(InputType.TYPE_CLASS_TEXT);

		// Insert the existing LP Server value, or the default one
		String lpServer = AppPreferences.getStringPreference(SupportActivity.this,
				"PREF_LP_SVR");
		// An empty stored value means no custom server is set, so the field shows the placeholder
		// URL instead of staying blank.
		if (lpServer.length() > 0) {
			input.setText(lpServer);
		} else {
			input.setText("https://<default host>/");
		}
		builder.setView(input);
		builder.setTitle(getString(R.string.support_lp_server_title));
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String serverName = input.getText().toString();
				if (serverName.length() > 0 && !serverName.equals("https://<default host>/") && serverName.startsWith("http")) {
					// We're good. Save the server name off
					AppPreferences.setStringPreference(SupportActivity.this,
							"PREF_LP_SVR", serverName);
					Toast.makeText(SupportActivity.this,
							getString(R.string.support_lp_server_toast),
							Toast.LENGTH_LONG).show();
				} else {
					// Remove our custom LP server setting
					resetLPServer();
				}
			}
		});
		builder.setNeutralButton(getString(R.string.cancel), null);
		builder.show();
	}

	/**
	 * Unlike the LP dialog, this one does not check the text at all, so an empty or malformed
	 * entry is passed on unchanged.
	 */
	private void showLicenseServerDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);

		// Setup the dialog
		input.setWidth(300);
		input.setHint(getString(R.string.support_license_server_hint));
		input.setInputType(InputType.TYPE_CLASS_TEXT);

		// Insert the existing server value (if any)
		input.setText(LicenseManager.getLicenseServer(SupportActivity.this));
		builder.setView(input);
		builder.setTitle(getString(R.string.support_license_server_title));
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String serverName = input.getText().toString();   // User input values
				// Whatever the user typed, empty text included, is handed to
				// LicenseManager.setLicenseServer as is.
				LicenseManager.setLicenseServer(SupportActivity.this, serverName);
				Toast.makeText(SupportActivity.this,
						getString(R.string.support_license_server_toast),
						Toast.LENGTH_LONG).show();
			}
		});
		builder.setNeutralButton(getString(R.string.cancel), null);
		builder.show();
	}

	/**
	 * Lets the user enter the mobile portal environment to talk to.
	 */
	private void showMobilePortalDialog() {
		// Follows the same pattern as the license server dialog, but reads and writes through the
		// application context instead of the activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);

		// Setup the dialog
		input.setWidth(300);
		input.setHint(getString(R.string.support_mobile_portal_hint));
		input.setInputType(InputType.TYPE_CLASS_TEXT);

		// Insert the existing server value (if any)
		input.setText(MobilePortal.getMobilePortal(this.getApplicationContext()));
		builder.setView(input);
		builder.setTitle(getString(R.string.support_mobile_portal_title));
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String name = input.getText().toString();   // User input values
				// As with the license server, the entry is saved without any check.
				MobilePortal.setMobilePortal(SupportActivity.this.getApplicationContext(), name);
				Toast.makeText(SupportActivity.this,
						getString(R.string.support_mobile_portal_toast),
						Toast.LENGTH_LONG).show();
			}
		});
		builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.show();
	}

	/**
	 * Lets the user pick one of the configured portal environments; the first two use
	 * plain HTTP, the others HTTPS.
	 */
	private void showToggleEnvironmentDialog() {

		// The order of this resource array matters, because the click handler turns the chosen
		// index into an SSL setting.
		final String[] environs = getResources().getStringArray(R.array.environments);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(environs, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position
				// of the selected item
				// TODO: Do not hardcode the field indexes, make dynamic
				Toast.makeText(SupportActivity.this, environs[which] + " was selected", Toast.LENGTH_SHORT).show();
				MobilePortal.setMobilePortal(SupportActivity.this.getApplicationContext(), environs[which]);
				// Indices 0 and 1 turn SSL off and any higher index turns it on. For example,
				// picking the third entry (which == 2) calls toggleMobilePortalSSL with true,
				// which also updates the HTTPS button label.
				if (which < 2) {
					toggleMobilePortalSSL(m_toggleHttps, false);
				} else {
					toggleMobilePortalSSL(m_toggleHttps, true);
				}
			}
		});
		builder.show();
	}

	/**
	 * The field starts with the current ID so the user can edit it; the separate reset button in
	 * onCreate generates a fresh ID instead.
	 */
	private void showUniqueDeviceIDDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);

		// Setup the dialog
		input.setWidth(300);
		input.setHint(getString(R.string.support_device_id_hint));
		input.setInputType(InputType.TYPE_CLASS_TEXT);

		// Insert the existing Device ID value (if we have one)
		input.setText(LicenseManager.getUniqueDeviceId(this));
		builder.setView(input);
		builder.setTitle(getString(R.string.support_device_id_title));
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String newDeviceId = input.getText().toString();   // User input values
				// The text is stored as the device ID without any check, so an empty entry is
				// saved as well.
				LicenseManager.setUniqueDeviceID(SupportActivity.this, newDeviceId);
				Toast.makeText(SupportActivity.this,
						getString(R.string.support_device_id_toast),
						Toast.LENGTH_LONG).show();
			}
		});
		builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.show();
	}

	/**
	 * Requests the SSL state and then reads it back, so m_useSSL and the label follow what
	 * MobilePortal reports, not just what was requested. If either call throws, the exception is
	 * caught, and both the label and m_useSSL keep their earlier values.
	 */
	private void toggleMobilePortalSSL(Button button, boolean useSSL) {
		try {
			MobilePortal.setUseSSL(this, useSSL);
			m_useSSL = MobilePortal.getUseSSL();
			// The label names the action the next press will take: with SSL on it shows the "https
			// off" text, and with SSL off the "https on" text.
			if (m_useSSL) {
				button.setText(getString(R.string.support_toggle_portal_https_off));
			} else {
				button.setText(getString(R.string.support_toggle_portal_https_on));
			}
		} catch (Exception ignore) {

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support);
		setupBreadCrumbs();

		// Reset last scan button
		findViewById(R.id.supportResetLastScan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both malware result stores are cleared first, then the last-scan time and the
				// app and file threat counts are set to zero, so no earlier scan result is left
				// behind.
				MalwareFoundAppStore.clear(SupportActivity.this);
				MalwareFoundFileStore.clear(SupportActivity.this);
				AppPreferences.setLongPreference(getApplicationContext(),
						"last_scan", 0L);
				AppPreferences.setIntPreference(getApplicationContext(),
						"CURRENT_APP_THREAT_COUNT", 0);
				AppPreferences.setIntPreference(getApplicationContext(),
						"CURRENT_FILE_THREAT_COUNT", 0);

				Toast.makeText(SupportActivity.this,
						R.string.support_last_scan_cleared,
						Toast.LENGTH_LONG).show();
			}
		});

		// Reset license info button
		findViewById(R.id.supportResetLicenseInfo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LicenseManager.resetLicenseInfo(SupportActivity.this);
				Toast.makeText(SupportActivity.this,
						R.string.support_license_info_reset,
						Toast.LENGTH_LONG).show();
			}
		});

		// Set new license server button
		findViewById(R.id.supportSetLicenseServerHost).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showLicenseServerDialog();
			}
		});


		// Reset license server through LP Server button
		if (LicenseType.Complete == LicenseManager.getLicenseType(this)) {
			findViewById(R.id.supportResetLPServer).setVisibility(View.VISIBLE);
			findViewById(R.id.supportSetLPServer).setVisibility(View.VISIBLE);

			findViewById(R.id.supportResetLPServer).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					resetLPServer();
				}
			});

			// Set new LP Server button
			findViewById(R.id.supportSetLPServer).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showLPServerDialog();
				}
			});
		} else {
			findViewById(R.id.supportResetLPServer).setVisibility(View.GONE);
			findViewById(R.id.supportSetLPServer).setVisibility(View.GONE);
		}

		// Force license check button (only builds the intent, nothing is started)
		findViewById(R.id.supportForceLicenseCheck).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent("ACTION_LICENSE_CHECK");
				i.setPackage(getPackageName());
			}
		});
		
		// Set mobile portal button
		findViewById(R.id.supportSetMobilePortal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMobilePortalDialog();
			}
		});

		// Remove all alerts from the mobile portal
		findViewById(R.id.supportRemoveAllAlerts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Any exception from removing the alerts is caught here, so the button gives
					// no feedback either way.
					MobilePortal.removeAllAlerts(getApplicationContext());
				} catch (Exception ignore) {

				}
			}
		});

		// Reset Device ID button
		findViewById(R.id.supportResetDeviceID).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Generate a new unique device ID
				LicenseManager.generateNewUniqueDeviceID(SupportActivity.this);
				Toast.makeText(SupportActivity.this,
						R.string.support_device_id_reset,
						Toast.LENGTH_LONG).show();
			}
		});

		// Set new Device ID button
		findViewById(R.id.supportSetDeviceID).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showUniqueDeviceIDDialog();
			}
		});

		// Toggle Device Admin button
		findViewById(R.id.supportToggleDeviceAdmin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reads the current admin state on every click, so each press flips it based on
				// the live value rather than a cached one.
				if (DeviceAdminHelper.isDeviceAdminEnabled(getApplicationContext())) {
					DeviceAdminHelper.disableDeviceAdministrator(SupportActivity.this);
				} else {
					DeviceAdminHelper.enableDeviceAdministrator(SupportActivity.this);
				}
			}
		});

		// Toggle portal HTTPS button
		m_toggleHttps = (Button) findViewById(R.id.supportTogglePortalHTTPS);
		// Sets the label from the stored state before any click, so the first press asks for the
		// opposite of what is already active.
		m_useSSL = MobilePortal.getUseSSL();
		if (m_useSSL) {
			m_toggleHttps.setText(getString(R.string.support_toggle_portal_https_off));
		} else {
			m_toggleHttps.setText(getString(R.string.support_toggle_portal_https_on));
		}
		m_toggleHttps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passes the negation of the cached flag. For example, if m_useSSL is false, the
				// press requests true, and on success the label changes to the "https off" text.
				toggleMobilePortalSSL(m_toggleHttps, !m_useSSL);
			}
		});

		// Switch portal environment
		findViewById(R.id.supportToggleEnvironment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The chosen environment also sets SSL through the index rule in
				// showToggleEnvironmentDialog, so it can change the HTTPS button label as well.
				showToggleEnvironmentDialog();
			}
		});

	}
}
