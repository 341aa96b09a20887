/*
 * Builds the file shield alert from detection ids passed either as a comma-separated query
 * parameter on a view URI or as a single path extra. Only ids still found among the scanner's
 * current threats are kept. onCreate runs setupAlert, which fills m_detections and picks a single-
 * or multi-detection layout. Both layouts wire the same two handlers: one opens the scan results,
 * and one can ignore every collected detection. Each handler closes the alert. Whenever a launched
 * alert returns, onActivityResult opens another alert for the next remaining id.
 */
package com.obdator.security;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obdator.security.antivirus.AvDetection;
import com.obdator.security.antivirus.AvScanner;
import com.obdator.security.antivirus.ScanActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Activity that shows an alert from the file system shield when a file is detected. Offers a button to
 * view the threats, a button to ignore the alert, and a checkbox.
 */
public class FileSystemShieldAlertActivity
            extends WRBaseActivity {
    /**
     * The value holds the ids; for example "a,b" yields the ids a and b.
     */
    private static final String SHIFT_ACTIVE_DETECTION_REMEDIATION_QUERY_PARAM = "requiresRemediation";

    /**
     * Ids requested by the launching intent. It is null when none were given, and onActivityResult
     * consumes it from the front.
     */
    private ArrayList<String> m_detectionIds;
    /**
     * Requested detections that are still among the scanner's threats; the ignore handler acts on
     * exactly these.
     */
    private final ArrayList<AvDetection> m_detections = new ArrayList<>();

    @Override
    protected int getLayout() {
        return R.layout.file_system_shield_alert;
    }

    @Override
    protected int getNumberOfVisibleStatusLines() {
        return 2;
    }

    @Override
    protected int getNumberOfVisibleButtons() {
        return 2;
    }

    @Override
    protected int getNumberOfVisibleCheckboxes() {
        return 1;
    }

    private final View.OnClickListener viewThreats = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Log.i("WebrootSecurity", "User selected Quarantine option for FS");
            final Intent threatIntent = new Intent(getApplicationContext(), ScanActivity.class);
            threatIntent.putExtra(ScanActivity.ACTION_KEY, ScanActivity.ACTION_VIEW_SCAN_RESULTS);
            // CLEAR_TOP reuses a scan screen already in the task by closing whatever sits above
            // it.
            threatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(threatIntent);
            finish();
        }
    };

    /**
     * Handed to the threat details box in the single-detection layout, where each click flips the
     * details between GONE and VISIBLE and swaps the arrow.
     */
    private final View.OnClickListener showDetails = this::toggleDetails;

    private void toggleDetails(View view) {
        ImageView arrow = (ImageView) findViewById(R.id.exArrow);
        LinearLayout details = (LinearLayout) findViewById(R.id.exDetailsBox);

        if(details.getVisibility() == View.GONE) {
            details.setVisibility(View.VISIBLE);
            arrow.setImageResource(R.drawable.arrow_up);
        } else {
            details.setVisibility(View.GONE);
            arrow.setImageResource(R.drawable.arrow_down);
        }
    }

    private final View.OnClickListener ignore = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.i("WebrootSecurity", "User selected Ignore option for FS");
            // When the box is unchecked, the button only closes the alert. When it is checked,
            // every collected detection is passed to AvScanner.ignore first.
            if(m_checkboxes[0].isChecked()) {
                for(AvDetection d : m_detections) {
                    AvScanner.ignore(getApplicationContext(), d);
                }
            }
            finish();
        }
    };

    private void setupAlert() {
        try {
            // Hide the threat details and show the progress bar
            findViewById(R.id.sharedScrollParent).setVisibility(View.GONE);
            findViewById(R.id.fileShieldProgressBar).setVisibility(View.VISIBLE);

            // Collect the detection ids passed in the view URI, if any
            Intent intent = getIntent();
            // Reset first so that the path-extra fallback below can tell that no URI ids were
            // found.
            m_detectionIds = null;
            if(Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri data = intent.getData();
                if(data != null) {
                    String relativeDetectionIdsString = data.getQueryParameter(SHIFT_ACTIVE_DETECTION_REMEDIATION_QUERY_PARAM);
                    if(relativeDetectionIdsString == null) {
                        // A missing parameter becomes an empty string, which split turns into one
                        // empty id that matches no threat unless a threat has an empty id.
                        relativeDetectionIdsString = "";
                    }
                    m_detectionIds = new ArrayList<>(Arrays.asList(relativeDetectionIdsString.split(",")));
                }
            }

            // Used only when the intent was not a view carrying data; the path value becomes a
            // single id.
            if(m_detectionIds == null && intent.hasExtra("path")) {
                m_detectionIds = new ArrayList<>(Arrays.asList(intent.getStringExtra("path")));
            }

            m_statusImage.setImageResource(R.drawable.statusred);
            getWindow().setBackgroundDrawableResource(R.drawable.bggradient_red);

            // The detections still among the last scan's matches
            AppStateManager.reevaluateDeviceRisk();
            int threatCount = 0;
            if(m_detectionIds != null) {
                for(AvDetection d : AvScanner.getThreats(this)) {
                    // Unrequested threats are skipped. PUA matches are still collected but are not
                    // added to threatCount.
                    if(m_detectionIds.contains(d.getId())) {
                        m_detections.add(d);
                        if(!d.isPua()) threatCount++;
                    }
                }
            }
            // Zero matches also take the multi-detection layout, for example a URI with an empty
            // parameter.
            if(m_detections.size() == 1) {
                setupSingleDetectionLayout();
            } else {
                setupMultiDetectionLayout(threatCount);
            }
        } catch(NullPointerException e) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When one FileSystemShieldAlertActivity is closed, launch the next one for the
        // remaining detections.
        if(m_detectionIds != null && m_detectionIds.size() > 0) {
            // Ids are taken from the front, one per returned result. For example, ["a","b"] starts
            // an alert for a, then on the next result one for b.
            String detectionId = m_detectionIds.remove(0);
            final Intent threatIntent = new Intent(this, FileSystemShieldAlertActivity.class);
            threatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            threatIntent.putExtra("path", detectionId);
            startActivityForResult(threatIntent, requestCode);
        }
    }

    private void setupMultiDetectionLayout(int threatCount) {
        findViewById(R.id.sharedScrollParent).setVisibility(View.VISIBLE);
        findViewById(R.id.fileShieldProgressBar).setVisibility(View.GONE);

        // puaCount is read from AppStateManager rather than counted from m_detections. For
        // example, 2 threats here and a count of 1 give totalDetections 3.
        int puaCount = AppStateManager.getPUAThreatCount(getApplicationContext());
        int totalDetections = threatCount + puaCount;

        // With nothing to report, the red status set in setupAlert is replaced by yellow on a gray
        // background.
        if(totalDetections == 0) {
            m_statusImage.setImageResource(R.drawable.statusyellow);
            getWindow().setBackgroundDrawableResource(R.drawable.bggradient_gray);
        }

        m_statusTitle.setText(R.string.alert_file_shield_status);

        Resources res = getResources();

        // The threat text shows the combined total; with no threats, the other text shows only
        // puaCount.
        if(threatCount > 0) {
            m_statusLines[0].setText(String.format(res.getString(R.string.alert_file_shield_line1_threat),
                        Integer.valueOf(totalDetections)));
        } else {
            m_statusLines[0].setText(String.format(res.getString(R.string.alert_file_shield_line1),
                            Integer.valueOf(puaCount)));
        }

        m_statusLines[1].setVisibility(View.GONE);

        m_buttons[0].setText(R.string.av_view_threats_btn_text);
        m_buttons[0].setVisibility(View.VISIBLE);
        m_buttons[0].setOnClickListener(viewThreats);

        // This layout shows buttons 0 and 2 and hides 1, while the single layout uses 0 and 1.
        m_buttons[1].setVisibility(View.GONE);

        m_buttons[2].setText(R.string.alert_file_shield_button2);
        m_buttons[2].setVisibility(View.VISIBLE);
        m_buttons[2].setOnClickListener(ignore);

        m_checkboxes[0].setText(R.string.alert_file_shield_checkbox1);
        m_checkboxes[0].setChecked(false);
        m_checkboxes[0].setVisibility(View.VISIBLE);
    }

    private void setupSingleDetectionLayout() {
        findViewById(R.id.sharedScrollParent).setVisibility(View.VISIBLE);
        findViewById(R.id.fileShieldProgressBar).setVisibility(View.GONE);
        findViewById(R.id.exThreatDetailsRow).setVisibility(View.VISIBLE);

        CustomLayouts.ThreatDetailsBox d = (CustomLayouts.ThreatDetailsBox) findViewById(R.id.exThreatDetailsBox);
        // Only reached when m_detections holds exactly one entry.
        AvDetection detection = m_detections.get(0);
        d.setParameters(detection.getDisplayName(), detection.getThreatName(),
                detection.convertShiftCategoryToDefinitionCategoryEnum().name(), detection.getFilePaths(), showDetails);

        m_statusTitle.setText(R.string.alert_file_shield_status);

        m_statusLines[1].setVisibility(View.GONE);

        m_buttons[0].setText(R.string.av_view_threats_btn_text);
        m_buttons[0].setVisibility(View.VISIBLE);
        m_buttons[0].setOnClickListener(viewThreats);

        m_buttons[1].setText(R.string.alert_file_shield_button2);
        m_buttons[1].setVisibility(View.VISIBLE);
        m_buttons[1].setOnClickListener(ignore);

        m_checkboxes[0].setText(R.string.alert_file_shield_checkbox1_single);
        m_checkboxes[0].setChecked(false);
        m_checkboxes[0].setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupAlert();
    }

    /**
     * Leaving out super keeps the alert open, so only one of its buttons can close it.
     */
    @Override
    public void onBackPressed() {
        // this activity should not be able to be backed out of
    }
}
