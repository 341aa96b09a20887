/*
 * Identity and privacy hub screen linking to lost device protection and to the app inspector. On
 * each resume, refreshUI rebuilds the status band from the lost device protection issue count. It
 * then decides which boxes and badges show, based on a build option, the license type and
 * telephony support. onDeviceRiskChanged reruns only the status part.
 */
package com.obdator.security;

import android.os.Bundle;
import android.view.View;

import com.obdator.security.AppStateManager.AppState;
import com.obdator.security.ButtonWithBadge.CalloutColor;
import com.obdator.security.CustomLayouts.ArrowBox;
import com.obdator.security.CustomLayouts.BreadCrumbs;
import com.obdator.security.CustomLayouts.CalloutBadge;
import com.obdator.security.CustomLayouts.StatusBand;

public class NewIdAndPrivacyActivity extends BaseActivity {

    private void refreshUI() {

        updateStatus();

        // When this build option is on, the lost device protection box is removed from the layout
        // entirely.
        if (BuildOptions.getBooleanBuildOption(this, "hideFeatureLDP")) {
            findViewById(R.id.inpLdpBox).setVisibility(View.GONE);
        }


        // Paid, Complete and Trial all fall through to showing the app inspector box. Any other
        // license type hides both the box and its badge.
        switch (LicenseManager.getLicenseType(this)) {

            case Paid:
                // Fall Through

            case Complete:
                // Fall Through

            case Trial:
                findViewById(R.id.inpAppInspectorBox).setVisibility(View.VISIBLE);
                break;

            default:
                findViewById(R.id.inpAppInspectorBox).setVisibility(View.GONE);
                findViewById(R.id.inpAppInspectorCalloutBadge).setVisibility(View.GONE);
        }

        // Without telephony, the app inspector badge is hidden even on a qualifying license.
        if (!PhoneUtils.isDeviceTelephonyEnabled(this)) {
            findViewById(R.id.inpAppInspectorCalloutBadge).setVisibility(View.GONE);
        }
    }

    private void setupArrowBoxes() {

        ArrowBox arrowBox = (ArrowBox) findViewById(R.id.inpLdpBox);
        arrowBox.setParameters(
             R.string.idnprivacy_ldp_box_title
            ,R.string.idnprivacy_ldp_box_detail
            ,createActivityStartListener(NewLdpActivity.class)
        );

        arrowBox = (ArrowBox) findViewById(R.id.inpAppInspectorBox);
        arrowBox.setParameters(
             R.string.idnprivacy_appinspector_box_title
            ,R.string.idnprivacy_appinspector_box_detail
            ,createActivityStartListener(NewAppInspectorActivity.class)
        );

    }

    private void setupBreadCrumbs() {

        BreadCrumbs bc = (BreadCrumbs) findViewById(R.id.inpTopBand);
        bc.setParameters(
             R.string.idnprivacy_bread_crumb
            ,R.drawable.ic_menu_home
            ,createActivityFinishListener()
        );
    }

    private void updateStatus() {

        // Starts green, and only the lost device protection count changes it here, turning it
        // yellow when issues exist.
        AppState badgeState = AppState.Green;

        CalloutBadge cb = (CalloutBadge) findViewById(R.id.inpLdpCalloutBadge);
        int lostDeviceProtectionIssues = AppStateManager.getLostDeviceProtectionIssuesCount(this);

        // For example, 2 issues show a yellow badge reading 2 and give the warning header with the
        // yellow icon. Zero hides the badge and keeps the ok header and green icon.
        if (lostDeviceProtectionIssues > 0) {
            badgeState = AppState.Yellow;
            cb.setText(lostDeviceProtectionIssues + "");
            cb.setColor(CalloutColor.Yellow);
            cb.setVisibility(View.VISIBLE);
        }
        else {
            cb.setVisibility(View.GONE);
        }

        // This method always hides the call blocking and app inspector badges.
        cb = (CalloutBadge) findViewById(R.id.inpCallBlockingCalloutBadge);
        cb.setVisibility(View.GONE);

        cb = (CalloutBadge) findViewById(R.id.inpAppInspectorCalloutBadge);
        cb.setVisibility(View.GONE);

        int headerStringID = R.string.idnprivacy_status_ok;
        int statusIconID   = R.drawable.statusgreen;

        switch (badgeState) {

            case Yellow:
                headerStringID = R.string.idnprivacy_status_warning;
                statusIconID = R.drawable.statusyellow;
                break;

            case Red:
                headerStringID = R.string.idnprivacy_status_critical;
                statusIconID = R.drawable.statusred;
                break;

            default:
                break;
        }

        StatusBand sb = (StatusBand) findViewById(R.id.inpStatusBand);
        sb.setParameters(statusIconID, R.string.idnprivacy_title, headerStringID);

        updateActivityBackground();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_id_and_privacy_main);

        setupBreadCrumbs();
        setupArrowBoxes();
    }

    @Override
    public void onDeviceRiskChanged() {
        // Risk changes refresh only the badges and status band, not the box visibility that
        // refreshUI decides.
        updateStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUI();
    }
}
