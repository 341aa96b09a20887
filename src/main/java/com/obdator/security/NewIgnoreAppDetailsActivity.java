/*
 * Detail screen for an ignored detection that offers one action: stop ignoring it through
 * AvScanner and close. It reuses the base detail layout, hiding the bottom button and repurposing
 * the top one.
 */
package com.obdator.security;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obdator.security.CustomLayouts.BreadCrumbs;
import com.obdator.security.antivirus.AvScanner;

public class NewIgnoreAppDetailsActivity extends NewMalwareItemDetailsBaseActivity {

    private void setupBreadCrumbs() {

        BreadCrumbs bc = (BreadCrumbs) findViewById(R.id.threatDetailTopBand);
        bc.setParameters(
             R.string.item_details_title
            ,R.drawable.ic_menu_back
            ,createActivityFinishListener()
        );
    }

    private void setupLayout() {

        m_bottomButton.setVisibility(View.GONE);

        m_topButton.setText(getText(R.string.stop_ignoring_item));
        // Hands this activity and the base class's detection to AvScanner, then closes the screen.
        m_topButton.setOnClickListener(v -> {
            AvScanner.stopIgnoring(this, m_detection);
            finish();
        });

        setupBreadCrumbs();
    }

    /**
     * Closes whenever a started activity returns, whatever the request or result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a detection, setupLayout is skipped, so the top button gets no listener and the
        // bottom one stays visible.
        if (m_detection == null)
            return;
        setupLayout();
    }
}
