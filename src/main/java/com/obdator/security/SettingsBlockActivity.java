/*
 * Full-screen password gate shown over the lock screen, which blocks most hardware keys and back
 * until the user enters the correct password or cancels to the home screen. The unlock button
 * opens the password prompt, whose result comes back through checkPasswordResult; a wrong password
 * shows a toast and prompts again. A static reference to the live instance lets close() finish it
 * from elsewhere, and onDestroy dismisses a prompt that is still open.
 */
package com.obdator.security;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

@SuppressWarnings("deprecation")
public class SettingsBlockActivity extends WRBaseActivity implements CheckPasswordAsyncTask.CheckPasswordResultDelegate {
	/**
	 * Set at the end of onCreate and cleared by close(); holds only the latest created instance.
	 */
	private static SettingsBlockActivity m_settingsBlockActivity;

	private boolean m_isFactoryReset = false;
	/**
	 * True from the unlock click until a valid password; onDestroy uses it to dismiss a dialog
	 * left open.
	 */
	private boolean m_passwordDialogActive = false;
	
	public static void close() {
		if ( m_settingsBlockActivity != null ) {
			m_settingsBlockActivity.finish();
			m_settingsBlockActivity = null;
		}
	}

	@Override
	public void checkPasswordResult(boolean isPasswordValid) {
		if ( !isPasswordValid ) {
			Toast.makeText(this, getResources().getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
			CheckPasswordAsyncTask.promptForPassword(this, this, null, false, false);
		} else {
			m_passwordDialogActive = false;
			finish();
		}
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes the listed keys, back among them, so they never reach the
        // activity; others go to the default dispatch.
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_MENU  || keyCode == KeyEvent.KEYCODE_NOTIFICATION || keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE  || keyCode == KeyEvent.KEYCODE_MEDIA_STOP ||
                keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS  || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND  || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_SOFT_RIGHT || keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_BACK ||
                keyCode == KeyEvent.KEYCODE_ENDCALL  || keyCode == KeyEvent.KEYCODE_EXPLORER || keyCode == KeyEvent.KEYCODE_ENVELOPE || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_SOFT_LEFT) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setBackgroundDrawableResource(R.drawable.bggradient_gray);

		// When a settings lock-down is pending, the password is cleared as soon as this screen is
		// created.
		if (AppPreferences.getBooleanPreference(this, "PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN")) {
			DeviceAdminHelper.clearPassword(this);
		}

		// These flags let the screen appear above the keyguard and keep the display on while it
		// waits.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //makes sure the screen will never turn off

		//Set the unlock button text
		m_buttons[0].setText(getString(R.string.lockdown_unlock_button));

		m_buttons[0].setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				m_passwordDialogActive = true;
				CheckPasswordAsyncTask.promptForPassword(SettingsBlockActivity.this, SettingsBlockActivity.this, null, true, false);
			}
		});

        m_buttons[1].setVisibility(View.VISIBLE);
        m_buttons[1].setText(getString(R.string.cancel));
        // Cancel leaves without a password: it starts the home screen in a new task and finishes
        // this one.
        m_buttons[1].setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //Go to the home screen
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);

                //Finish the activity
                finish();
            }
        });

		Bundle extras = getIntent().getExtras();
		if ( extras != null ) {
			// A missing extra or bundle keeps the default false, which selects the device admin
			// message instead of the factory reset one.
			m_isFactoryReset = extras.getBoolean("FACTORY_RESET");
		}
		
		//Set the header and body text
		m_statusImage.setImageResource(R.drawable.statusyellow);
		m_statusTitle.setText(R.string.password_required_header);
		if(m_isFactoryReset) {
			m_statusLines[0].setText(R.string.factory_reset_password_required);
		} else {
			m_statusLines[0].setText(R.string.device_admin_password_required);
		}

		((Button) findViewById(R.id.btnEmergency)).setVisibility(View.GONE);
		
		m_settingsBlockActivity = this;
	}
	
	@Override
    protected void onDestroy() {
        if ( m_passwordDialogActive ) {
         CheckPasswordAsyncTask.dismissPasswordDialog();
        }
        super.onDestroy();
    }

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// do nothing.
	}

	@Override
	protected int getLayout() {
		return R.layout.lockdown;
	}

	@Override
	protected int getNumberOfVisibleStatusLines()
	{
		return 1;
	}
	
	@Override
	protected int getNumberOfVisibleButtons()
	{
		// Only one button is counted here; the second one is made visible explicitly in onCreate.
		return 1;
	}
}
