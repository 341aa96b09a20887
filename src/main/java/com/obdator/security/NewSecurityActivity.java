/*
 * Drives the security hub screen, which has one arrow box leading to the antivirus scan and one
 * leading to the secure-browsing screen, under a status band. refreshUI runs on each resume and on
 * each device-risk change. It sets both callout badges and merges the overall app state with the
 * secure-browsing issue count to choose the band's icon and title.
 */
package com.obdator.security;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obdator.security.antivirus.ScanActivity;

public class NewSecurityActivity extends BaseActivity {

    private void refreshUI() {
        AppStateManager.verifySecureBrowsingAccessibility(getApplicationContext());
        AppStateManager.AppState state = AppStateManager.getAppState(this);
        CustomLayouts.CalloutBadge badge = (CustomLayouts.CalloutBadge) findViewById(R.id.secAvProtectionCalloutBadge);
        
        int issues = AppStateManager.getAntivirusIssuesCount(this);
        // The antivirus badge is red when threats exist and yellow otherwise; for example, 2
        // issues and 0 threats give a yellow badge reading "2".
        int threatCount = AppStateManager.getAntivirusThreatCount();            
        // if we have issues then we add a callout badge to the antivirus arrow box, red when there are threats
        if (issues > 0) {
            if (threatCount > 0) {
                badge.setColor(ButtonWithBadge.CalloutColor.Red);               
            } else {
                badge.setColor(ButtonWithBadge.CalloutColor.Yellow);
            }
            badge.setText("" + issues);
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
        
             
        // The badge variable and issue count are reused for the secure-browsing box.
        badge = (CustomLayouts.CalloutBadge) findViewById(R.id.secSecureBrowsingCalloutBadge);
        issues = AppStateManager.getSecureWebBrowsingIssuesCount(this);
        if (issues > 0) {
            // Secure-browsing issues can raise Green to Yellow but never lower Red, so the band
            // shows the worse of the two.
            if (state == AppStateManager.AppState.Green) {
                state = AppStateManager.AppState.Yellow;
            }
            badge.setText("" + issues);
            badge.setColor(ButtonWithBadge.CalloutColor.Yellow);
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }

        int icon = R.drawable.statusgreen;
        int title = R.string.sec_status_ok;
        switch (state) {
        case Green:                   
            break;
        case Yellow:
            icon = R.drawable.statusyellow;
            title = R.string.sec_status_warning;
            break;
        case Red:
            icon = R.drawable.statusred;
            title = R.string.sec_status_critical;
            break;
        }
       
        CustomLayouts.StatusBand band = (CustomLayouts.StatusBand) findViewById(R.id.secStatusBand);
        band.setParameters(icon, R.string.sec_title, title);
               
        updateActivityBackground();
    }
    
    private void setupArrowBoxes() {
        // Every click on the antivirus box starts a new ScanActivity.
        View.OnClickListener listener = view -> startActivity(new Intent(NewSecurityActivity.this, ScanActivity.class));
        CustomLayouts.ArrowBox box = (CustomLayouts.ArrowBox) findViewById(R.id.secAvProtectionBox);
        box.setParameters(R.string.sec_antivirus_box_title, R.string.sec_antivirus_box_detail, listener);

        box = (CustomLayouts.ArrowBox) findViewById(R.id.secSecureBrowsingBox);
        box.setParameters(R.string.sec_secureweb_box_title, R.string.sec_secureweb_box_detail, createActivityStartListener(NewSecureBrowsingActivity.class));
    }
    
    private void setupBreadCrumbs() {
        CustomLayouts.BreadCrumbs crumbs = (CustomLayouts.BreadCrumbs) findViewById(R.id.secTopBand);
        crumbs.setParameters(R.string.sec_bread_crumb, R.drawable.ic_menu_home, createActivityFinishListener());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_security_main);

        setupBreadCrumbs();
        setupArrowBoxes();
    }

    @Override
    public void onDeviceRiskChanged() {
        refreshUI();
    }
    
    /**
     * Adds nothing beyond the base class pause handling.
     */
    @Override
    protected void onPause() {       
        super.onPause();      
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUI();
    }
}
