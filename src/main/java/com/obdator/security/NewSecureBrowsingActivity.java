/*
 * Drives the secure-browsing settings screen: a status band with an issue badge, one toggle box
 * for blocking known threats, an install-or-launch button and an optional button bar. Which
 * controls appear depends on three checks: whether any supported browser package is installed,
 * whether the SDK is above LOLLIPOP_MR1, and whether LicenseManager reports the NTT consumer
 * binary. onCreate builds the views once, and onResume calls refreshUI, which re-verifies
 * accessibility, redraws the status and reloads the toggle from preferences. setupToggleBoxes must
 * run before the first refreshUI, because it assigns the toggle field that refreshUI reads.
 */
package com.obdator.security;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import app.monitor.AccessibilityChecker;
import app.device.PermissionChecker;

import com.obdator.engine.scan.PackageChecker;
import com.obdator.engine.scan.ProtectionSettings;
import com.obdator.security.browser.ActivitySecureWebMain;

public class NewSecureBrowsingActivity extends BaseActivity {

    /**
     * Stays null until setupToggleBoxes assigns it; refreshUI and the click listeners dereference
     * it, so it relies on onCreate running before onResume.
     */
    private ToggleButton m_blockKnownThreatsToggleButton = null;

    /**
     * Returns true if at least one of five browser packages is installed. Every check runs even
     * after a match, and since the result is a plain OR, their order does not change it.
     */
    private static boolean isSupportedBrowserInstalled(Context context) {
        boolean supportedBrowserInstalled = false;
        if (PackageChecker.isPackageInstalled(context, "com.android.browser")) {
            supportedBrowserInstalled = true;
        }

        if (PackageChecker.isPackageInstalled(context, "com.google.android.browser")) {
            supportedBrowserInstalled = true;
        }

        if (PackageChecker.isPackageInstalled(context, "com.sec.android.app.sbrowser")) {
            supportedBrowserInstalled = true;
        }

        // The HTC browser counts only below LOLLIPOP_MR1, so on API 22 or later that package alone
        // yields false.
        if (PackageChecker.isPackageInstalled(context, "com.htc.sense.browser") && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1)) {
            supportedBrowserInstalled = true;
        }

        if (PackageChecker.isPackageInstalled(context, "com.android.chrome")) {
            supportedBrowserInstalled = true;
        }

        return supportedBrowserInstalled;
    }

    /**
     * Re-syncs the screen with stored state, so changes made on other screens, such as the
     * accessibility screen, show up when the user returns.
     */
    private void refreshUI() {
        AppStateManager.verifySecureBrowsingAccessibility(getApplicationContext());
        updateStatus();
        // The toggle is reloaded from the stored preference instead of keeping its last on-screen
        // state.
        m_blockKnownThreatsToggleButton.setChecked(AppPreferences.getBooleanPreference(NewSecureBrowsingActivity.this, "PREF_SHIELDS_SECURE_BROWSING"));

        // On newer non-NTT builds the install/launch box is rebuilt on each refresh, so installing
        // the secure web app elsewhere switches the button from install to launch on return.
        if ((android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) && !LicenseManager.isNTTConsumerBinary(this)) {
            CustomLayouts.ToggleBox box = (CustomLayouts.ToggleBox) findViewById(R.id.secbBlockKnownThreatsBox);
            handleSecureWebBrowserInstallOrLaunch(box);
        }

    }

    private void setupBreadCrumbs() {
        CustomLayouts.BreadCrumbs crumbs = (CustomLayouts.BreadCrumbs) findViewById(R.id.secbTopBand);
        crumbs.setParameters(R.string.secureweb_bread_crumb, R.drawable.ic_menu_back, createActivityFinishListener());
    }

    private void setupButtonBar() {
        CustomLayouts.ButtonBar bar = (CustomLayouts.ButtonBar) findViewById(R.id.secbButtonBar);
        // The button bar appears only on API 22 or lower or on the NTT binary; in every other case
        // it is hidden.
        if ((android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) || (LicenseManager.isNTTConsumerBinary(this))) {
            bar.setParameters(1, R.string.secureweb_btn_ignored_websites, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), NewIgnoreListViewActivity.class);
                    intent.putExtra("urlIgnoreList", true);
                    startActivityForResult(intent, 1);
                }
            });

            // Slots 2 and 3 are cleared with a zero text resource and no listener, which leaves
            // only the ignored-websites and help buttons.
            bar.setParameters(2, 0, null);
            bar.setParameters(3, 0, null);
            bar.setParameters(4, R.string.secureweb_btn_help, createHowDoesThisWorkAgainListener(this, R.string.secure_browsing_settings_how_does_this_work_again_title, R.string.secure_browsing_settings_how_does_this_work_again));
        }
        else {
            bar.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses one of four box setups: no supported browser, newer SDK on NTT, newer SDK on other
     * builds, or older SDK.
     */
    private void setupToggleBoxes() {

        CustomLayouts.ToggleBox box = (CustomLayouts.ToggleBox) findViewById(R.id.secbBlockKnownThreatsBox);

        m_blockKnownThreatsToggleButton = (ToggleButton) box.findViewById(R.id.tbToggleButton);

        // Without a supported browser the toggle is hidden, and the box shows the disabled text
        // with a listener that does nothing.
        if (isSupportedBrowserInstalled(this) == false) {
            m_blockKnownThreatsToggleButton.setVisibility(View.GONE);
            box.setParameters(R.string.secureweb_block_threats_box_title, R.string.secureweb_block_threats_box_detail_disabled, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
        else if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (LicenseManager.isNTTConsumerBinary(this)) {
                box.setParameters(R.string.secureweb_block_threats_box_title, R.string.secureweb_block_threats_box_detail, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // When a permission check is needed, the toggle takes effect only if the
                        // accessibility service is already enabled; otherwise the user is sent to
                        // the accessibility screen and setSecureBrowsing is not called.
                        if (PermissionChecker.needsPermissionCheck(getApplicationContext())) {
                            if (AccessibilityChecker.isAccessibilityServiceEnabled(getApplicationContext()))
                            {
                                AppPreferences.setBooleanPreference(NewSecureBrowsingActivity.this, "PREF_SECURE_BROWSING_CHECKED", m_blockKnownThreatsToggleButton.isChecked());
                                ProtectionSettings.setSecureBrowsing(getApplicationContext(), m_blockKnownThreatsToggleButton.isChecked());
                                refreshUI();
                            }
                            else {
                                // This flag is set to true whatever the toggle shows, before the
                                // accessibility screen opens.
                                AppPreferences.setBooleanPreference(NewSecureBrowsingActivity.this, "PREF_SECURE_BROWSING_CHECKED", true);
                                //show secure browsing accessibility screen
                                Intent prefsIntent = new Intent(NewSecureBrowsingActivity.this, ConfiguratorAccessibilityScreen.class);
                                startActivity(prefsIntent);
                            }
                        }
                        else  {
                            // With no permission check needed, the toggle value is applied
                            // directly and the screen is refreshed.
                            ProtectionSettings.setSecureBrowsing(getApplicationContext(), m_blockKnownThreatsToggleButton.isChecked());
                            refreshUI();
                        }
                    }
                });
            }
            else {
                // Newer non-NTT builds have no toggle; the box becomes the entry point for
                // installing or launching the secure web app.
                m_blockKnownThreatsToggleButton.setVisibility(View.GONE);
                handleSecureWebBrowserInstallOrLaunch(box);
            }
        }
        else {
            // On API 22 and lower, a click applies the toggle's current checked state straight
            // away.
            box.setParameters(R.string.secureweb_block_threats_box_title, R.string.secureweb_block_threats_box_detail, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProtectionSettings.setSecureBrowsing(getApplicationContext(), m_blockKnownThreatsToggleButton.isChecked());
                    refreshUI();
                }
            });
        }
    }

    /**
     * The state starts as Green and becomes Yellow only when the secure-web issue count is
     * positive; for example, 3 issues show a yellow badge reading "3" and the warning title.
     */
    private void updateStatus() {

        AppStateManager.AppState state = AppStateManager.AppState.Green;
        CustomLayouts.CalloutBadge badge;
        badge = (CustomLayouts.CalloutBadge) findViewById(R.id.secbBlockKnownThreatsCalloutBadge);

        int issues = AppStateManager.getSecureWebBrowsingIssuesCount(this);
        if (issues > 0) {
            state = AppStateManager.AppState.Yellow;
            badge.setText("" + issues);
            badge.setColor(ButtonWithBadge.CalloutColor.Yellow);
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }

        int title = R.string.secureweb_status_ok;
        int icon = R.drawable.statusgreen;
        switch (state) {
            case Green:
                // On newer non-NTT builds, the Green state shows the secure web app image and
                // description instead of the plain OK status.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (LicenseManager.isNTTConsumerBinary(this) == false) {
                        icon = R.drawable.img_status_securewebapp;
                        title = R.string.secureweb_desc;
                    }
                }
                break;
            case Yellow:
                title = R.string.secureweb_status_warning;
                icon = R.drawable.statusyellow;
                break;
            case Red:
                title = R.string.secureweb_status_critical;
                icon = R.drawable.statusred;
                break;
        }
        CustomLayouts.StatusBand band = (CustomLayouts.StatusBand) findViewById(R.id.secbStatusBand);
        band.setParameters(icon, R.string.secureweb_title, title);

        updateActivityBackground();
    }

    /**
     * Shows the install/launch button. It offers install only when the build is not a trial and
     * the secure web package is missing; trial builds always get launch. Both paths also retitle
     * the box and give it a listener that does nothing.
     */
    public void handleSecureWebBrowserInstallOrLaunch(CustomLayouts.ToggleBox box) {
        Button tb = (Button) findViewById(R.id.install_launch_swbr);
        tb.setVisibility(View.VISIBLE);

        // Declared final so the launch listener below can capture it.
        final String secureWebPackage = "com.obdator.secureweb";
        boolean isTrialBinary = LicenseManager.isTrialBinary(this);
        if ((isTrialBinary == false) && (LaunchersActivity.isPackageInstalled(this, secureWebPackage) == false)) {
            box.setParameters(R.string.secureweb_app_title, R.string.secureweb_browser_info, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            tb.setText(R.string.install_secureweb_browser);

            tb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LaunchersActivity.installSecureWebBrowser(NewSecureBrowsingActivity.this);
                }
            });
        } else {
            box.setParameters(R.string.secureweb_app_title, R.string.secureweb_browser_launch_info, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            tb.setText(R.string.launch_secureweb_browser);

            tb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The trial status is read again at click time, not taken from the value
                    // computed when the button was set up.
                    boolean isTrialBinary = LicenseManager.isTrialBinary(NewSecureBrowsingActivity.this);
                    if (isTrialBinary) {
                        // Trial builds open the in-app secure web activity instead of a separate
                        // package.
                        Intent intent = new Intent(NewSecureBrowsingActivity.this, ActivitySecureWebMain.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        NewSecureBrowsingActivity.this.startActivity(intent);
                    } else {
                        // getLaunchIntentForPackage returns null when the package has no
                        // launchable activity, and in that case the click does nothing.
                        Intent intent = getPackageManager().getLaunchIntentForPackage(secureWebPackage);
                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            NewSecureBrowsingActivity.this.startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    /**
     * Setup order matters: setupToggleBoxes assigns the toggle field that the first refreshUI in
     * onResume reads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_secure_browsing_main);

        setupBreadCrumbs();
        setupToggleBoxes();
        setupButtonBar();
    }

    /**
     * Only the status band and badge are redrawn on a risk change; the toggle and boxes stay as
     * they are until the next resume.
     */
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
