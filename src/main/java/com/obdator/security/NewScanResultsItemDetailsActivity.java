/*
 * Shows one scan detection with two choices. Quarantine runs AvScanner.quarantine on a new thread
 * and finishes the screen on success. On failure it re-enables the button and offers to delete the
 * item without quarantining it. Ignore marks the detection ignored, returns RESULT_IGNORE to the
 * caller and finishes at once.
 */
package com.obdator.security;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obdator.engine.scan.Quarantine;
import com.obdator.security.antivirus.AvScanner;

public class NewScanResultsItemDetailsActivity extends NewMalwareItemDetailsBaseActivity {
    private boolean m_continueWithoutQuarantine;

    /**
     * Of these codes, only RESULT_IGNORE is passed to setResult in this class.
     */
    public static final int RESULT_QUARANTINE = 1;
    public static final int RESULT_IGNORE = 2;
    public static final int RESULT_QUARANTINED_APP_FAILURE = 3;
    public static final int RESULT_QUARANTINED_APP_SUCCESS = 4;

    private void setupLayout()
    {
        m_topButton.setText(getText(R.string.av_results_remove_item));
        m_topButton.setOnClickListener(v -> {
            // Disabled while the quarantine thread runs. quarantineFailure, or a failed
            // deleteWithoutQuarantine, enables it again.
            m_topButton.setEnabled(false);
            new Thread(() -> {
                if (AvScanner.quarantine(this, m_detection))
                    quarantineSuccess();
                else
                    quarantineFailure();
            }).start();
        });

        m_bottomButton.setText(getText(R.string.av_results_ignore_item));
        m_bottomButton.setOnClickListener(v -> {
            // Ignore runs on the UI thread and finishes straight away, with no failure handling.
            AvScanner.ignore(this, m_detection);
            setResult(RESULT_IGNORE);
            finish();
        });

        // Show the category
        TextView category = (TextView) findViewById(R.id.threatDetailCategory);
        category.setVisibility(View.VISIBLE);

        setupBreadCrumbs();
    }

    private void setupBreadCrumbs()
    {
        CustomLayouts.BreadCrumbs crumb = (CustomLayouts.BreadCrumbs) findViewById(R.id.threatDetailTopBand);
        crumb.setParameters(
                R.string.item_details_title,
                R.drawable.ic_menu_back,
                createActivityFinishListener());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final View loadingBar = findViewById(R.id.threatItemLoadingBar);
        final View customBand = findViewById(R.id.threatItemDetailsCustomBand);
        final View scrollView = findViewById(R.id.threatItemDetailsScrollView);

        // Turn on the loading bar and hide the detail views
        loadingBar.setVisibility(View.VISIBLE);
        customBand.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);

        // Turn the loading bar back off and show the detail views
        loadingBar.setVisibility(View.GONE);
        customBand.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.VISIBLE);

        // With no detection the buttons are left unwired, so neither action can run on a null
        // m_detection.
        if (m_detection == null)
            return;
        setupLayout();
    }

    // This will be called from a background thread
    public void quarantineSuccess()
    {
        // Also reached from deleteWithoutQuarantine, so a successful plain delete re-evaluates
        // risk and finishes the screen the same way.
        AppStateManager.reevaluateDeviceRisk();
        runOnUiThread(() -> finish());
    }

    // This will be called from a background thread
    public void quarantineFailure()
    {
        Log.i("QUARANTINE FAILURE");
        runOnUiThread(() -> m_topButton.setEnabled(true));
        // Set on the background thread before the dialog is posted. The dialog's buttons and
        // dismiss listener overwrite it on the UI thread.
        m_continueWithoutQuarantine = true;
        launchQuarantineFailedDialog();
    }

    //This function is called from a background thread so we make sure that it's run on the UI
    //thread using the runOnUiThread method.
    private void launchQuarantineFailedDialog() {

        runOnUiThread(() -> {

            //Check to see if the user wants to continue with the manual delete.
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(getResources().getString(R.string.quarantining_failed_title));

            // Delete starts deleteWithoutQuarantine on a new thread. If that also fails, the
            // button is only re-enabled and no further dialog appears.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.delete), (d, arg1) -> {
                // Update flag and call delete again.
                Log.d("Quarantine failed. User opted to continue removal without quarantine");
                m_continueWithoutQuarantine = true;
                deleteWithoutQuarantine();
            });

            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (d, arg1) -> {
                // Update flag.
                Log.d("Quarantine failed. User opted to cancel quarantine process");
                m_continueWithoutQuarantine = false;
            });

            try {
                // Closing the dialog by any route resets the flag to false, including after one of
                // the buttons is pressed.
                dialog.setOnDismissListener(dialog12 -> {
                    // Update flag
                    m_continueWithoutQuarantine = false;
                });
                // show throws BadTokenException if the activity window is gone, for example after
                // the user navigates away.
                dialog.show();
            }
            catch (WindowManager.BadTokenException e)
            {
                Log.e("MobileGuard", "Unable to display quarantine failure dialog, AlertDialog exception due to user navigating away from the activity", e);
                // Update flag
                m_continueWithoutQuarantine = false;
            }
        });
    }

    private void deleteWithoutQuarantine()
    {
        new Thread(() -> {
            // Success goes through quarantineSuccess; failure only re-enables the button on the UI
            // thread.
            if (Quarantine.deleteWithoutQuarantine(this, m_detection))
                quarantineSuccess();
            else
                runOnUiThread(() -> m_topButton.setEnabled(true));
        }).start();

    }
}
