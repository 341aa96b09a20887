/*
 * Shows the results of the last permission scan: the four category counts stored through
 * AppPreferences, plus the number of apps above the battery threshold from BatteryStats. refreshUI
 * runs on every resume, so the counts update after a new scan or after coming back from a detail
 * screen. Each count turns red above zero, and its arrow button shows only in that case. Each
 * button opens PrivacyAuditSubitemsActivity with an extra naming its category.
 */
package com.obdator.security;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdator.security.CustomLayouts.BreadCrumbs;
import com.obdator.security.CustomLayouts.ButtonBar;
import com.obdator.security.CustomLayouts.StatusBand;

public class NewAppInspectorReviewActivity extends BaseActivity {

    /**
     * Looked up in onCreate, which runs before onResume calls refreshUI, and refreshUI uses all
     * five.
     */
    private Button m_buttonForMessages;
    private Button m_buttonForMoney;
    private Button m_buttonForIdentity;
    private Button m_buttonForLocation;
    private Button m_buttonForBattery;

    /**
     * Writes count into the given view, red above zero and black at zero. For example, 3 shows a
     * red 3.
     */
    private void refreshCount(
        int countViewId
        ,int count
    ) {
        TextView tv = (TextView)findViewById(countViewId);
        tv.setText(String.valueOf(count));
        tv.setTextColor(
            (count > 0)
                ?  Color.RED
                :  Color.BLACK
        );
    }

    private void refreshUI() {
        int countAppsCanAccessMessages      = AppPreferences.paGetCountAppsCanAccessMessages(this);
        int countAppsCanCostYouMoney        = AppPreferences.paGetCountAppsCanCostYouMoney(this);
        int countAppsCanReadIdentityInfo    = AppPreferences.paGetCountAppsCanReadIdentityInfo(this);
        int countAppsCanTrackYourLocation   = AppPreferences.paGetCountAppsCanTrackYourLocation(this);
        // Unlike the other four, this count is not read from preferences. It is the current size
        // of BatteryStats' list of apps above its threshold.
        int countBatteryAppsAboveThreshold  = BatteryStats.getStats_SippersAboveThreshold().size();

        refreshCount(R.id.canAccessMessagesCount,     countAppsCanAccessMessages);
        refreshCount(R.id.canCostYouMoneyCount,       countAppsCanCostYouMoney);
        refreshCount(R.id.canReadIdentityInfoCount,   countAppsCanReadIdentityInfo);
        refreshCount(R.id.canTrackYourLocationCount,  countAppsCanTrackYourLocation);
        refreshCount(R.id.batteryInfoCount,           countBatteryAppsAboveThreshold);

        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when a
        // category has no apps.
        m_buttonForMessages.setVisibility(
            (countAppsCanAccessMessages > 0)
                ?  View.VISIBLE
                :  View.INVISIBLE
        );

        m_buttonForMoney.setVisibility(
            (countAppsCanCostYouMoney > 0)
                ?  View.VISIBLE
                :  View.INVISIBLE
        );

        m_buttonForIdentity.setVisibility(
            (countAppsCanReadIdentityInfo > 0)
                ?  View.VISIBLE
                :  View.INVISIBLE
        );

        m_buttonForLocation.setVisibility(
            (countAppsCanTrackYourLocation > 0)
                ?  View.VISIBLE
                :  View.INVISIBLE
        );

        m_buttonForBattery.setVisibility(
            (countBatteryAppsAboveThreshold > 0)
                ?  View.VISIBLE
                :  View.INVISIBLE
        );
    }

    private void setupBreadCrumbs() {
        BreadCrumbs bc = (BreadCrumbs)findViewById(R.id.ainReviewTopBand);
        bc.setParameters(
            R.string.appinspector_review_title
            ,R.drawable.ic_menu_back
            ,createActivityFinishListener()
        );
    }

    private void setupButtonBar() {
        ButtonBar bb = (ButtonBar)findViewById(R.id.ainReviewButtonBar);
        // Slots 1 to 3 get 0 and null; slot 4 carries this screen's help entry.
        bb.setParameters(
            1
            ,0
            ,null
        );
        bb.setParameters(2
            ,0
            ,null
        );
        bb.setParameters(3
            ,0
            ,null
        );
        bb.setParameters(4
            ,R.string.help
            ,createHowDoesThisWorkAgainListener(
                this
                ,R.string.privacy_audit_reviewapps_help_title
                ,R.string.privacy_audit_reviewapps_help_text)
        );
    }

    private void setupStatusBar() {
         StatusBand sb = (StatusBand) findViewById(R.id.ainStatusBand);
         sb.setParameters(R.drawable.statusinfo
            ,R.string.appinspector_review_status_title
            ,R.string.appinspector_review_status_description);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_app_inspector_review);

        setupBreadCrumbs();
        setupButtonBar();
        setupStatusBar();

        m_buttonForMessages = (Button) findViewById(R.id.canAccessMessagesDetailsArrow);
        m_buttonForMoney    = (Button) findViewById(R.id.canCostYouMoneyDetailsArrow);
        m_buttonForIdentity = (Button) findViewById(R.id.canReadIdentityInfoDetailsArrow);
        m_buttonForLocation = (Button) findViewById(R.id.canTrackYourLocationDetailsArrow);
        m_buttonForBattery  = (Button) findViewById(R.id.batteryInfoDetailsArrow);

        // All five arrows open the same PrivacyAuditSubitemsActivity. Only the value put under the
        // subitem-type key differs between them.
        m_buttonForMessages.setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), PrivacyAuditSubitemsActivity.class);
                    intent.putExtra(
                        "PREF_SETTINGS_AUDIT_SUBITEM_TYPE", "PREF_SETTINGS_AUDIT_KEEP_MESSAGES");
                    startActivity(intent);
                }
            }
        );


        m_buttonForMoney.setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), PrivacyAuditSubitemsActivity.class);
                    intent.putExtra(
                        "PREF_SETTINGS_AUDIT_SUBITEM_TYPE", "PREF_SETTINGS_AUDIT_KEEP_MONEY");
                    startActivity(intent);
                }
            }
        );


        m_buttonForIdentity.setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), PrivacyAuditSubitemsActivity.class);
                    intent.putExtra(
                        "PREF_SETTINGS_AUDIT_SUBITEM_TYPE", "PREF_SETTINGS_AUDIT_KEEP_IDENTITY");
                    startActivity(intent);
                }
            }
        );


        m_buttonForLocation.setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), PrivacyAuditSubitemsActivity.class);
                    intent.putExtra(
                        "PREF_SETTINGS_AUDIT_SUBITEM_TYPE", "PREF_SETTINGS_AUDIT_KEEP_LOCATION");
                    startActivity(intent);
                }
            }
        );


        m_buttonForBattery.setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), PrivacyAuditSubitemsActivity.class);
                    intent.putExtra(
                        "PREF_SETTINGS_AUDIT_SUBITEM_TYPE", "PREF_SETTINGS_AUDIT_KEEP_BATTERY");
                    startActivity(intent);
                }
            }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads every count each time the screen returns to the foreground.
        refreshUI();
    }
}
