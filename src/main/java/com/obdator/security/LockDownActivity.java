/*
 * Shows a full-screen red lockdown screen over the keyguard while the "ild" preference is set, and
 * lets the user leave it only by unlocking. onCreate first may clear a stale "ild" flag, sends the
 * user to MainActivity if the flag is off, then fills the status line and wires the unlock,
 * forgot-password and emergency buttons. The unlock button hands off to CheckPasswordAsyncTask,
 * which reports back through checkPasswordResult; a correct answer clears the lockdown
 * preferences, updates the SIM list and finishes. A shared-preference listener redraws the lock
 * message and re-locks the device on new command data, and onPause and onStop restart the front
 * task's package while lockdown holds on an unsecured device.
 */
package com.obdator.security;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdator.security.antivirus.BackgroundActionService;

import java.util.List;

/**
 * Implements the password-result delegate so the prompt dialogs can call back into this screen;
 * the m_buttons and m_statusLines arrays it fills are sized through getLayout and the
 * visible-count overrides.
 */
public class LockDownActivity extends WRBaseActivity implements CheckPasswordAsyncTask.CheckPasswordResultDelegate {
    /**
     * startEmergencyDialer always sets this action, and pairs it with one of the flattened names
     * below only before Android P.
     */
    private static final String ACTION_EMRG_DIAL = "com.android.phone.EmergencyDialer.DIAL";
    private static final String EMRG_DIAL_COMPONENT = "com.android.phone/.EmergencyDialer";
    private static final String AMZ_EMRG_DIAL_COMPONENT = "com.amazon.uhura/.EmergencyDialerActivity";
    private static final String SEMC_EMRG_DIAL_COMPONENT = "com.android.phone/.SemcEmergencyDialer";
    private static final int RESULT_EMRG_DIALER = 2;
    /**
     * Holds the last instance that got past the "ild" check in onCreate; close() finishes it from
     * static code.
     */
    private static LockDownActivity m_lockDownActivity = null;

    @Override
    public void checkPasswordResult(boolean bCorrect) {
        if (!bCorrect) {
            Toast.makeText(this, getResources().getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
            CheckPasswordAsyncTask.promptForPassword(this, this, null, false, false);
        } else {
            m_passwordDialogActive = false;
            if (AppPreferences.getBooleanPreference(this,
                    "PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN")) {
                DeviceAdminHelper.clearPassword(this);
            }

            // turn off the immediate lockdown
            AppPreferences.setBooleanPreference(getApplicationContext(), "ild", false);
            AppPreferences.setStringPreference(getApplicationContext(), "PREF_LOST_DEVICE_SMS_TEXT", "");
            AppPreferences.setBooleanPreference(getApplicationContext(),"PREF_DEV_ADMIN_IN_LOCKDOWN", false);
            if(AppPreferences.preferenceExists(getApplicationContext(), "PREF_COMMAND_DATA")) {
                AppPreferences.removePreference(getApplicationContext(), "PREF_COMMAND_DATA");
            }

            // In SIM lockdown, the current SIM serial is added to the comma-separated list in
            // PREF_LOST_DEVICE_SIMCARD_SN, so "A1" with card "B2" becomes "A1,B2".
            if (AppPreferences.getBooleanPreference(this, "PREF_LOST_DEVICE_IN_SIM_LOCKDOWN")) {
                String newSimSerialNumber = PhoneUtils.getCurrentSimSerialNumber(getApplicationContext());
                String currentSimCardList = AppPreferences.getStringPreference(getApplicationContext(), "PREF_LOST_DEVICE_SIMCARD_SN");

                // Appends only when the serial is non-empty and indexOf returns 0 or -1; a serial
                // found at index 1 or later is not added again.
                if (!TextUtils.isEmpty(newSimSerialNumber) && currentSimCardList.indexOf(newSimSerialNumber) <= 0) {
                    currentSimCardList = currentSimCardList + "," + newSimSerialNumber;
                    AppPreferences.setStringPreference(this, "PREF_LOST_DEVICE_SIMCARD_SN", currentSimCardList);
                }

                AppPreferences.setBooleanPreference(this, "PREF_LOST_DEVICE_IN_SIM_LOCKDOWN", false);

                // Reread after the write so the cleanup sees the stored list. With a real card
                // present, the first "none," or ",none" is cut: "none,A1" and "A1,none" both
                // become "A1".
                currentSimCardList = AppPreferences.getStringPreference(getApplicationContext(), "PREF_LOST_DEVICE_SIMCARD_SN");
                if (!newSimSerialNumber.equals("none") && currentSimCardList.contains("none")) {
                    if (currentSimCardList.contains("none,")) {
                        currentSimCardList = currentSimCardList.replaceFirst("none,", "");
                    } else if (currentSimCardList.contains(",none")) {
                        currentSimCardList = currentSimCardList.replaceFirst(",none", "");
                    }

                    AppPreferences.setStringPreference(this, "PREF_LOST_DEVICE_SIMCARD_SN", currentSimCardList);
                }
            }
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch(event.getKeyCode()){
            case KeyEvent.KEYCODE_SOFT_LEFT:
            case KeyEvent.KEYCODE_SOFT_RIGHT:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_EXPLORER:
            case KeyEvent.KEYCODE_ENVELOPE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_NOTIFICATION:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return true;
                default: break;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected int getLayout() { return R.layout.lockdown; }

    @Override
    protected int getNumberOfVisibleButtons() {
        return AppPreferences.getBooleanPreference(this, "PREF_DEV_ADMIN_TEMP_PASSWORD") ? 2 : 1;
    }
    @Override
    protected int getNumberOfVisibleStatusLines() {
        return AppPreferences.getBooleanPreference(this, "PREF_DEV_ADMIN_TEMP_PASSWORD") ? 2 : 1;
    }

    /**
     * Clears "ild" only when "rw" is false, account setup is incomplete and "ild" is set. onCreate
     * calls this before reading "ild", so a cleared flag sends the user straight to MainActivity.
     */
    private void checkAndResetLockdownFlag(){

        if(!AppPreferences.getBooleanPreference(this, "rw")){
            if(!LicenseManager.accountSetupComplete(this)){
                if(AppPreferences.getBooleanPreference(this, "ild")) {
                    //we have left the status that brought us into lockdown
                    //and setting up anew, so we reset the flag.
                    AppPreferences.setBooleanPreference(this, "ild", false);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags are added before any early return, so they apply to the window on every
        // path.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        //set window to full screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        checkAndResetLockdownFlag();
        //check the ILD flag to see if we really need to be here.
        if(!(AppPreferences.getBooleanPreference(this, "ild", false))) {
            // With "ild" off the main screen opens and this one finishes, skipping the listener
            // registration and m_lockDownActivity.
            Intent restart = new Intent(this, com.obdator.security.MainActivity.class);
            this.startActivity(restart);
            finish();
            return;
        }

        getWindow().setBackgroundDrawableResource(R.drawable.bggradient_red);
        // Registered so lock-message and command-data changes update the screen while it is open.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(m_preferenceChangeListener);

        String lockMessage = AppPreferences.getStringPreference(getApplicationContext(), "PREF_LOST_DEVICE_SMS_TEXT", "");
        if(lockMessage.compareTo("") != 0){
            LinearLayout layout = (LinearLayout)findViewById(R.id.LockMessageLayout);
            if(layout.getVisibility() != View.VISIBLE){
                layout.setVisibility(View.VISIBLE);
            }
            ((TextView)findViewById(R.id.LockMessageText)).setText(lockMessage);
        }

        m_statusImage.setImageResource(R.drawable.statusred);
        m_statusTitle.setText(R.string.lockdown_status);

        // A non-blank unlock PIN picks the PIN line whether or not the device is secure; with no
        // PIN the line differs for a secured device (lockdown_line1_alt) and an unsecured one
        // (lockdown_line1). The listener below repeats this choice.
        boolean isPinBlank = TextUtils.isEmpty(MobilePortal.getUnlockPin(this));

        if(DeviceAdminHelper.isDeviceSecure(this)){
            if(!isPinBlank){
                m_statusLines[0].setText(R.string.lockdown_line_pin);
            }else{
                m_statusLines[0].setText(R.string.lockdown_line1_alt);
            }
        }
        else{
            if(!isPinBlank){
                m_statusLines[0].setText(R.string.lockdown_line_pin);
            }else{
                m_statusLines[0].setText(R.string.lockdown_line1);
            }
        }
        m_buttons[0].setText(getString(R.string.lockdown_unlock_button));

        boolean tempPasswordEnabled = AppPreferences.getBooleanPreference(this, "PREF_DEV_ADMIN_TEMP_PASSWORD");
        // final so that Pin check can access
        final boolean finalIsPinBlank = isPinBlank;
        // Checked in order: an expired-shutdown license or a device reported secure clears "ild"
        // and finishes with no prompt; otherwise a blank PIN opens the password prompt and a set
        // PIN opens the PIN prompt, both answering through checkPasswordResult.
        m_buttons[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Set before prompting so onDestroy can dismiss a dialog that is still open.
                m_passwordDialogActive = true;
                if(LicenseManager.isExpiredShutdown(LockDownActivity.this)){
                    AppPreferences.setBooleanPreference(getApplicationContext(), "ild", false);
                    finish();
                } else if (DeviceAdminHelper.isDeviceSecure(LockDownActivity.this, null)) {
                    m_passwordDialogActive = false;
                    AppPreferences.setBooleanPreference(getApplicationContext(), "ild", false);
                    finish();
                } else if (finalIsPinBlank) {
                        CheckPasswordAsyncTask.promptForPassword(LockDownActivity.this, LockDownActivity.this, null, false, false);
                } else {
                        CheckPasswordAsyncTask.promptForPin(LockDownActivity.this, LockDownActivity.this, null, false);
                }
            }
        });

        //use the no-persistent password in the lockdown activity
        if(tempPasswordEnabled){
            m_statusLines[1].setText(R.string.lockdown_line2);
            m_buttons[1].setText(getString(R.string.forgot_password));
            m_buttons[1].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog alertDialog = new AlertDialog.Builder(LockDownActivity.this).create();
                    alertDialog.setTitle(getResources().getString(R.string.lockdown_forgot_password_title));
                    alertDialog.setMessage(getResources().getString(R.string.lockdown_forgot_password_body));
                    // The handler is empty; pressing the button only dismisses the dialog.
                    alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                }
            });
        }

        // phone dialer button
        Button emergency = (Button) this.findViewById(R.id.btnEmergency);
        // Falls back on each ActivityNotFoundException: AMZ_EMRG_DIAL_COMPONENT when
        // getKindleFireGen() returns 4, else EMRG_DIAL_COMPONENT; then SEMC_EMRG_DIAL_COMPONENT;
        // then no component; then a toast. On P and later every attempt sends the same implicit
        // intent.
        emergency.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (PhoneUtils.getKindleFireGen()==4) {
                        startEmergencyDialer(AMZ_EMRG_DIAL_COMPONENT, RESULT_EMRG_DIALER);
                    } else {
                        startEmergencyDialer(EMRG_DIAL_COMPONENT, RESULT_EMRG_DIALER);
                    }
                } catch(ActivityNotFoundException e) {
                    try {
                        startEmergencyDialer(SEMC_EMRG_DIAL_COMPONENT, RESULT_EMRG_DIALER);
                    } catch(ActivityNotFoundException e1) {
                        try {
                            startEmergencyDialer("", RESULT_EMRG_DIALER);
                        } catch (ActivityNotFoundException e2) {
                            Toast.makeText(LockDownActivity.this, LockDownActivity.this.getResources().getString(R.string.lockdown_no_emergency_dialer), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        // hide the button if telephony is not active
        if (!PhoneUtils.isDeviceTelephonyEnabled(this)) {
            emergency.setVisibility(View.GONE);
        }

        // Set last, so close() sees only an instance that finished setup.
        m_lockDownActivity = this;
    }

    @Override
    protected void onDestroy() {
        if(m_passwordDialogActive){
            CheckPasswordAsyncTask.dismissPasswordDialog();
        }
        super.onDestroy();
    }

    /**
     * The ACTION_DIAL given to the constructor is replaced by ACTION_EMRG_DIAL. A component is set
     * only for a non-empty name before P. NEW_TASK with EXCLUDE_FROM_RECENTS opens the dialer in
     * its own task with no recents entry; resultCode is passed as the request code.
     */
    private void startEmergencyDialer(String flattenedComponentName, int resultCode) {
        Intent emerg_intent = new Intent(Intent.ACTION_DIAL);
        emerg_intent.setAction(ACTION_EMRG_DIAL);
        if (!TextUtils.isEmpty(flattenedComponentName) && ( Build.VERSION.SDK_INT < Build.VERSION_CODES.P )) {
            emerg_intent.setComponent(ComponentName.unflattenFromString(flattenedComponentName));
        }
        emerg_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivityForResult(emerg_intent, resultCode);
    }

    @Override
    public void onBackPressed() {
        //nothing to do
    }

    @Override
    protected  void onPause(){
        super.onPause();
        //if the device is not secured and lockdown is active, restart the top package
        if(!DeviceAdminHelper.isDeviceSecure(this) && AppPreferences.getBooleanPreference(this, "ild")) {
            // getRunningTasks(1) returns at most the front task, whose top package is restarted;
            // an empty list skips the restart. onStop repeats this same check.
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);

            if (!taskInfo.isEmpty()) {
                ComponentName topActivity = taskInfo.get(0).topActivity;
                am.restartPackage(topActivity.getPackageName());
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Sends ACTION_CLOSE_OVERLAY to BackgroundActionService on every resume, limited to this
        // package by setPackage.
        Intent intent = new Intent(BackgroundActionService.ACTION_CLOSE_OVERLAY);
        intent.setPackage(this.getPackageName());
        startService(intent);
    }

    @Override
    protected void onStop(){
        super.onStop();
        //if the device is not secured and lockdown is active, restart the top package
        if(!DeviceAdminHelper.isDeviceSecure(this) && AppPreferences.getBooleanPreference(this, "ild")) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);

            if (!taskInfo.isEmpty()) {
                ComponentName topActivity = taskInfo.get(0).topActivity;
                am.restartPackage(topActivity.getPackageName());
            }
        }
    }


    /**
     * True while an unlock prompt may be open; onDestroy reads it and a correct password resets
     * it.
     */
    private boolean m_passwordDialogActive = false;

    /**
     * Finishes the tracked instance, if any, and drops the reference so a second call does
     * nothing.
     */
    static public void close(){
        if(m_lockDownActivity != null){
            m_lockDownActivity.finish();
            m_lockDownActivity = null;
        }
    }

    /**
     * Kept in a field because SharedPreferences holds listeners only weakly; an unreferenced
     * listener could be collected.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener m_preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // update the lockdown activity with the lock message
            if(key.compareToIgnoreCase("PREF_LOST_DEVICE_SMS_TEXT") == 0){
                // Unlike onCreate, an empty message here sets the panel to GONE, so clearing the
                // text removes it.
                String lockMessage = AppPreferences.getStringPreference(getApplicationContext(), "PREF_LOST_DEVICE_SMS_TEXT", "");
                LinearLayout layout = (LinearLayout)findViewById(R.id.LockMessageLayout);
                if(lockMessage.compareTo("") != 0){
                    if(layout.getVisibility() != View.VISIBLE){
                        layout.setVisibility(View.VISIBLE);
                    }
                    ((TextView)findViewById(R.id.LockMessageText)).setText(lockMessage);
                }else{
                    layout.setVisibility(View.GONE);
                }
            }

            // New non-empty command data while "ild" is set redraws the first status line by the
            // onCreate rules and locks the device through DeviceAdminHelper; otherwise nothing
            // happens.
            if(key.compareToIgnoreCase("PREF_COMMAND_DATA") == 0) {
                String commandJSON = AppPreferences.getStringPreference(getApplicationContext(), "PREF_COMMAND_DATA", "");
                if (!TextUtils.isEmpty(commandJSON)) {
                    if(AppPreferences.getBooleanPreference(getApplicationContext(), "ild", false)) {
                        boolean isPinBlank = TextUtils.isEmpty(MobilePortal.getUnlockPin(LockDownActivity.this));
                        if(DeviceAdminHelper.isDeviceSecure(LockDownActivity.this)){
                            if(!isPinBlank){
                                m_statusLines[0].setText(R.string.lockdown_line_pin);
                            }else{
                                m_statusLines[0].setText(R.string.lockdown_line1_alt);
                            }
                        }
                        else{
                            if (!isPinBlank) {
                                m_statusLines[0].setText(R.string.lockdown_line_pin);
                            } else {
                                m_statusLines[0].setText(R.string.lockdown_line1);
                            }
                        }
                        DeviceAdminHelper.lockDevice(getApplicationContext());
                    }
                }
            }
        }
    };


}
