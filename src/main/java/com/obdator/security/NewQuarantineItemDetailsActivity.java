/*
 * Shows one quarantined detection and lets the user restore it or delete it for good. Each action
 * disables its button, runs the Quarantine call on a new thread, and hands the result back to the
 * UI thread, where the button is re-enabled, a failure dialog is shown, or the activity finishes.
 * Restoring an app first checks the install-from-unknown-sources setting; if it is off, the user
 * is sent to system settings and onActivityResult resumes the restore on return.
 * m_unknownSourcesDisabled carries that detour forward, so a successful restore then asks the user
 * to turn the setting back off.
 */
package com.obdator.security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.obdator.engine.scan.Quarantine;
import com.obdator.security.antivirus.AvDetection;

public class NewQuarantineItemDetailsActivity extends NewMalwareItemDetailsBaseActivity {

    /**
     * Set to true whenever the user is sent to Application Settings from either prompt. The
     * restoreComplete runnable reads it to choose between prompting to lock the setting down again
     * and simply finishing.
     */
    boolean m_unknownSourcesDisabled = false;

    private void setupLayout()
    {
        m_topButton.setText(getText(R.string.quarantine_restore_item));
        m_bottomButton.setText(getText(R.string.quarantine_delete_item));
        m_topButton.setOnClickListener(v -> {
            // Only app detections need the unknown-sources check. When the check returns false, no
            // restore starts here; it is resumed from onActivityResult with request code 2 once
            // the user comes back from settings.
            if (!m_detection.isApp() || checkUnknownSourcesSetting())
                restore();
        });
        m_bottomButton.setOnClickListener(v -> deleteFromQuarantine());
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
    protected AvDetection find(String id)
    {
        // Looks the id up in the quarantine list, so this screen only resolves items that are
        // currently quarantined.
        return Quarantine.LIST.find(this, id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no detection the buttons get no text or listeners, so neither restore nor delete
        // can run against a null m_detection.
        if (m_detection == null)
            return;
        setupLayout();
    }

    private void restore()
    {
        // Disabling the button first stops a second tap from starting a parallel restore while the
        // thread runs. The button is enabled again by the restoreComplete runnable or by
        // failureRunnable.
        m_topButton.setEnabled(false);
        new Thread(() -> {
            if (Quarantine.restore(this, m_detection))
                restoreComplete();
            else
                restoreFailure(getString(R.string.restoring_failed_title));
        }).start();
    }

    final Object m_signal = new Object();

    // This will be called from a background thread
    public void restoreComplete()
    {
        // The device risk is re-evaluated on the background thread; only the view work is posted
        // through the handler to the restoreComplete runnable.
        AppStateManager.reevaluateDeviceRisk();
        getHandler().post(restoreComplete);
    }

    // This will be called from a background thread
    String m_failureMessage;
    String m_failureTitle;
    public void restoreFailure(String failureMessage)
    {
        // Both fields are written before the post, so failureRunnable reads the values set by this
        // call.
        m_failureMessage = failureMessage;
        m_failureTitle = getResources().getString(R.string.restoring_failed_title);
        getHandler().post(failureRunnable);
    }

    private void deleteFromQuarantine()
    {
        m_bottomButton.setEnabled(false);
        new Thread(() -> {
            // On success deleteComplete runs on the UI thread and finishes the activity. On
            // failure deleteFailure posts failureRunnable, which re-enables the bottom button.
            if (Quarantine.delete(this, m_detection))
                runOnUiThread(this::deleteComplete);
            else
                deleteFailure(getString(R.string.sync_file_delete_failure));
        }).start();
    }

    // This will be called from a background thread
    public void deleteComplete()
    {
        m_bottomButton.setEnabled(true);
        finish();
    }

    // This will be called from a background thread
    public void deleteFailure(String failureMessage)
    {
        m_failureMessage = failureMessage;
        // Uses the same title string as the failure message passed in by deleteFromQuarantine.
        m_failureTitle = getResources().getString(R.string.sync_file_delete_failure);
        getHandler().post(failureRunnable);
    }

    private final Runnable failureRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-enable the buttons that were disabled while the operation was running.
            m_topButton.setEnabled(true);
            // Both buttons are enabled because the same runnable serves restore and delete
            // failures, and each of those disabled a different button.
            m_bottomButton.setEnabled(true);

            // Display a dialog about the failure
            AlertDialog dialog = new AlertDialog.Builder(NewQuarantineItemDetailsActivity.this).create();
            dialog.setTitle(m_failureTitle);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, NewQuarantineItemDetailsActivity.this.getString(R.string.ok),
                    (DialogInterface.OnClickListener) (dialog1, which) -> {
                        // Dismissing with OK wakes any thread waiting on m_signal; notify requires
                        // holding the monitor, hence the synchronized block.
                        synchronized(m_signal)
                        {
                            m_signal.notify();
                        }
                    });
            dialog.show();
        }
    };

    private final Runnable restoreComplete = () -> {
        m_topButton.setEnabled(true);

        // True only if the user went through Application Settings from the pre-restore prompt, so
        // only then is the user asked to undo that change.
        if(m_unknownSourcesDisabled)
        {
            promptToLockDownUnknownSourcesSetting();
        }
        else
        {
            finish();
        }
    };

    /**
     * Verifies if the "Unknown Sources" security setting is enabled on this device.  If the setting
     * is not enabled, the user is prompted to go to the device's Application Settings screen to
     * enable the option.
     *
     * Runs on UI thread
     */
    private boolean checkUnknownSourcesSetting()
    {
        // Starts as true so that a missing setting, or a value other than 0, lets the restore go
        // ahead at once.
        boolean unknownSourcesEnabled = true;

        // If Unknown Sources not enabled, prompt the user to enable it.
        int installNonMarketApps = 0;
        try
        {
            installNonMarketApps = Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);
        }
        catch (Settings.SettingNotFoundException e)
        {
            e.printStackTrace();
            // If the setting cannot be read, it is treated as enabled and the restore proceeds
            // without any prompt.
            return unknownSourcesEnabled;
        }

        // Warn the user about restoring non-market apps before continuing
        if (installNonMarketApps == 0)
        {
            // On AT&T devices the user is only told that the restore cannot continue
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // With no telephony service the carrier check is skipped and the general settings
            // prompt is shown instead.
            if(tm != null)
            {
                // For a matching operator name the dialog only offers Cancel, which finishes the
                // activity. Setting unknownSourcesEnabled to false also keeps the general prompt
                // below from showing as well.
                if(tm.getNetworkOperatorName().equalsIgnoreCase("AT&T"))
                {
                    Log.d("MobileGuard", "Installing from Unknown Sources not enabled on AT&T device");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.restoring_att_disallows_nonmarket_app_install_title);
                    builder.setMessage(R.string.restoring_att_disallows_nonmarket_app_install_message);
                    builder.setNegativeButton(R.string.cancel, (dialog, which) -> finish());

                    AlertDialog alert = builder.create();
                    alert.show();
                    unknownSourcesEnabled = false;
                }
            }

            // Reached when the setting is 0 and the carrier dialog was not shown, e.g. getInt
            // returned 0 and the operator name did not match.
            if(unknownSourcesEnabled)
            {
                Log.d("MobileGuard", "Installing from Unknown Sources not enabled.  User being prompted to enable setting.");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.restoring_nonmarket_app_installation_disabled_title);
                builder.setMessage(R.string.restoring_nonmarket_app_installation_disabled_message);
                builder.setPositiveButton(R.string.settings, (dialog, which) ->
                {
                    Log.d("MobileGuard", "Going to Application Settings screen");
                    // The flag must be set before leaving so that a later successful restore
                    // triggers promptToLockDownUnknownSourcesSetting.
                    m_unknownSourcesDisabled = true;

                    Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                    // Request code 2 tells onActivityResult to check the setting again and restart
                    // the restore.
                    startActivityForResult(intent, 2);
                });
                builder.setNegativeButton(R.string.cancel, (dialog, which) ->
                {
                    Log.d("MobileGuard", "User cancelled restore");
                    finish();
                });

                AlertDialog alert = builder.create();
                alert.show();

                // Returning false stops the caller from restoring now; the restore is resumed only
                // from onActivityResult.
                unknownSourcesEnabled = false;
            }
        }

        return(unknownSourcesEnabled);
    }


    /**
     * Asks user to reset the Unknown Sources security setting after restoring an item from quarantine.
     *
     * Runs on UI thread
     */
    private void promptToLockDownUnknownSourcesSetting()
    {
        Log.d("MobileGuard", "Restore successful, user prompted to reset Unknown Sources settings");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.restoring_success_title);
        builder.setMessage(R.string.restoring_success_message);
        builder.setPositiveButton(R.string.settings, (dialog, which) ->
        {
            Log.d("MobileGuard", "Going to Application Settings screen");
            m_unknownSourcesDisabled = true;

            Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
            // Request code 3 makes onActivityResult finish this screen when the user returns from
            // settings.
            startActivityForResult(intent, 3);
        });
        builder.setNegativeButton(R.string.not_now, (dialog, which) ->
        {
            Log.d("MobileGuard", "User declined to reset Unknown Sources setting");
            finish();
        });

        // show can throw if the user has already left the activity; the exception is logged
        // instead of crashing the restore path.
        try
        {
            AlertDialog alert = builder.create();
            alert.show();
        }
        catch(Exception e)
        {
            Log.e("MobileGuard", "promptToLockDownUnknownSourcesSetting failed, AlertDialog exception due to user navigating away from activity", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 2 and 3 match the startActivityForResult calls in this class; any other
        // code is ignored apart from the super call.
        switch(requestCode)
        {
            case 1:
                synchronized(m_signal)
                {
                    m_signal.notify();
                }
                break;

            // Back from enabling Unknown Sources before a restore
            case 2:
                // If the setting is still off, checkUnknownSourcesSetting shows its prompt again,
                // so the user can go round the loop until it is enabled or they cancel.
                if(checkUnknownSourcesSetting())
                {
                    Log.d("MobileGuard", "Unknown Sources now enabled");
                    restore();
                }
                else
                {
                    Log.d("MobileGuard", "Unknown Sources NOT enabled");
                }
                break;

            // Back from resetting Unknown Sources after a restore
            case 3:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // finish is called before super, so the activity closes even if the base class back
        // handling does something else.
        finish();
        super.onBackPressed();
    }
}
