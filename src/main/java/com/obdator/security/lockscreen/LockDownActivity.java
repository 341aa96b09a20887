package com.obdator.security.lockscreen;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdator.security.R;
import com.obdator.security.authentication.LoginFailurePolicyIntf;
import com.obdator.security.authentication.LoginManager;
import com.obdator.security.authentication.WrLoginActivity;
import com.obdator.security.persistence.LoginPersistenceIntf;
import com.obdator.security.persistence.PersistenceManager;
import com.obdator.security.util.ApplicationUsageIntf;
import com.obdator.security.Log;

import java.util.List;

public class LockDownActivity extends WrLoginActivity
{
	private static final int RESULT_EMRG_DIALER = 2;
	private static final String EMRG_DIAL_COMPONENT = "com.android.phone/.EmergencyDialer";
	private static final String SEMC_EMRG_DIAL_COMPONENT = "com.android.phone/.SemcEmergencyDialer";

	private static LockStateIntf m_lockState = null;
	private static DeviceAdminLockIntf m_deviceAdminLock = null;
	private static PhoneIntf m_phone = null;
	private static LoginFailurePolicyIntf m_loginFailurePolicy = null;
	private static LoginPersistenceIntf m_persistence = null;
	private static ApplicationUsageIntf m_appUsage = null;
	private static Class<? extends Activity> m_mainActivityClass = null;

	private static LockDownActivity m_lockDownActivity = null;

	public volatile boolean m_canLogin;
	private long m_loginEnableTime;

	private boolean obtainingAlternateCredentials = false;

	private int m_masterPasswordFailures;

	public static void close()
	{
		if (m_lockDownActivity != null)
		{
			m_lockDownActivity.finish();
			m_lockDownActivity = null;
		}
	}

	public static void closeLockScreen()
	{
		m_lockState.showOSLock(m_lockDownActivity);
	}

	public static void init(Class<? extends Activity> mainActivityClass, LockStateIntf lockState, DeviceAdminLockIntf deviceAdminLock, ApplicationUsageIntf appUsage, PhoneIntf phone, LoginFailurePolicyIntf loginFailurePolicy)
	{
		m_mainActivityClass = mainActivityClass;
		m_lockState = lockState;
		m_deviceAdminLock = deviceAdminLock;
		m_appUsage = appUsage;
		m_phone = phone;
		m_loginFailurePolicy = loginFailurePolicy;
	}

	private void initLoginState()
	{
		m_masterPasswordFailures = m_persistence.getMasterPasswordLoginFailureCount();
		m_loginEnableTime = m_persistence.getNextAllowedLoginTime();
		if (m_loginEnableTime != 0 && m_loginEnableTime <= System.currentTimeMillis())
		{
			m_loginEnableTime = 0;
			m_persistence.setNextAllowedLoginTime(0);
			m_masterPasswordFailures = 0;
			m_persistence.setMasterPasswordLoginFailureCount(0);
			m_persistence.setNumFailedLoginAttempts(0);
		}
		final boolean loginEnabled = m_loginEnableTime == 0;
		if (loginEnabled)
			((TextView)findViewById(R.id.StatusLine2Text)).setVisibility(View.GONE);

		((Button)findViewById(R.id.Button1)).setEnabled(loginEnabled);
		((Button)findViewById(R.id.Button2)).setEnabled(loginEnabled);
	}

	public static boolean isInitialized()
	{
		return m_lockState != null && m_deviceAdminLock != null && m_appUsage != null &&
				m_phone != null && m_persistence != null && m_loginFailurePolicy != null && PersistenceManager.isInitialized();
	}

	public static void loginSucceeded(final Context context)
	{
		m_lockState.lockDownSatisfied(context);
		m_persistence.setMasterPasswordLoginFailureCount(0);
		m_persistence.setNumFailedLoginAttempts(0);
		m_persistence.setNextAllowedLoginTime(0);
		if (m_lockDownActivity != null)
		{
			m_lockDownActivity.setResult(RESULT_OK);
			m_lockDownActivity.finish();
		}
	}

	private void restartIfNeeded()
	{
		if (!m_deviceAdminLock.isDeviceSecurelyLocked(this) && m_lockState.shouldLockDown(this))
		{
			ActivityManager mngr = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> runningTasks = mngr.getRunningTasks(20);
			for (ActivityManager.RunningTaskInfo task : runningTasks)
			{
				if (task.topActivity.getClassName().equals(getClass().getCanonicalName()))
				{
					mngr.restartPackage(task.topActivity.getPackageName());
					break;
				}
			}
		}
	}

	private void startEmergencyDialer(String intentComponent, int requestCode)
	{
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setAction("com.android.phone.EmergencyDialer.DIAL");
		if (!TextUtils.isEmpty(intentComponent))
			intent.setComponent(ComponentName.unflattenFromString(intentComponent));

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void authenticateWithMasterPasswordLoginSucceeded()
	{
		loginSucceeded(getApplicationContext());
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		switch (event.getKeyCode())
		{
			case KeyEvent.KEYCODE_SOFT_LEFT:
			case KeyEvent.KEYCODE_SOFT_RIGHT:
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_ENDCALL:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_CAMERA:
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
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public LoginFailurePolicyIntf getLoginFailurePolicy()
	{
		return m_loginFailurePolicy;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (handleAuthActivityResult(requestCode, resultCode, data))
			if (resultCode == Activity.RESULT_OK)
				loginSucceeded(getApplicationContext());
	}

	@Override
	protected void handleMasterPasswordLoginFailure()
	{
		m_masterPasswordFailures++;
		m_persistence.setMasterPasswordLoginFailureCount(m_masterPasswordFailures);

		final int failedLoginCountBeforeWipeDevice = m_persistence.getFailedLoginCountBeforeWipeDevice();
		if (failedLoginCountBeforeWipeDevice == 0)
		{
			Toast.makeText(m_lockDownActivity, getString(R.string.login_master_password_wrong), Toast.LENGTH_SHORT).show();
			final int maxMasterPasswordFailures = m_persistence.getMaximumMasterPasswordFailures();
			if (maxMasterPasswordFailures != 0 && m_masterPasswordFailures >= maxMasterPasswordFailures)
			{
				loginLater();
			}
		}
		else
		{
			if (failedLoginCountBeforeWipeDevice - m_masterPasswordFailures > 0)
			{
				final String message = LoginManager.getWipeImpendingMessage(m_lockDownActivity, m_masterPasswordFailures, failedLoginCountBeforeWipeDevice);
				Toast.makeText(m_lockDownActivity, message, Toast.LENGTH_LONG).show();

				TextView textView = (TextView)findViewById(R.id.StatusLine2Text);
				textView.setVisibility(View.VISIBLE);
				textView.setText(message);
			}
			else
				m_deviceAdminLock.wipeDevice(getApplicationContext());
		}
	}

	@Override
	protected void handleNoFailurePolicy()
	{
		loginLater();
	}

	@Override
	protected void loginLater(boolean continueAfterLater)
	{
		loginLater();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_persistence = PersistenceManager.getPersistence();
		if (!isInitialized())
		{
			Log.e("LockDownActivity instantiated before initialized");
			finish();
			return;
		}

		this.setContentView(R.layout.lockdown);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		m_lockState.checkAndResetLockdownFlag(this);
		ScreenShield.getInstance().reveal();

		if (!m_lockState.shouldLockDown(this))
		{
			if (null != m_mainActivityClass)
				startActivity(new Intent(this, m_mainActivityClass));
			finish();
			return;
		}

		getWindow().setBackgroundDrawableResource(R.drawable.bggradient_red);

		//get notified when the preferences change
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(m_preferenceChangeListener);

		//initialize the lock message
		String message = m_lockState.getSmsLockMessage(getApplicationContext());
		if (message != null && message.compareTo("") != 0)
		{
			LinearLayout messageLayout = (LinearLayout)findViewById(R.id.LockMessageLayout);
			if (messageLayout.getVisibility() != View.VISIBLE)
				messageLayout.setVisibility(View.VISIBLE);
			TextView messageText = (TextView)findViewById(R.id.LockMessageText);
			messageText.setText(message);
		}

		final boolean deviceSecurelyLocked = m_deviceAdminLock.isDeviceSecurelyLocked(this);

		ImageView status = (ImageView)findViewById(R.id.StatusImage);
		status.setImageResource(R.drawable.statusred);

		TextView statusText = (TextView)findViewById(R.id.StatusText);
		statusText.setText(R.string.lockdown_status);

		TextView statusLine1Text = (TextView)findViewById(R.id.StatusLine1Text);
		if (deviceSecurelyLocked)
			statusLine1Text.setText(R.string.lockdown_line1_alt);
		else
			statusLine1Text.setText(R.string.lockdown_line1);
		statusLine1Text.setVisibility(View.VISIBLE);

		final String encodedCredentials = m_persistence.getEncodedCredentials();
		final boolean canLoginWithAlternateCredentials = m_deviceAdminLock.deviceSupportsAlternateCredentials() && encodedCredentials != null && encodedCredentials.length() > 0;

		// Enable the unlock button only if we are allowed to unlock
		final boolean unlockButtonEnabled = m_lockState.allowUnlock(this);
		Button button1 = (Button)findViewById(R.id.Button1);
		button1.setText(getString(R.string.lockdown_unlock_button));
		button1.setVisibility(View.VISIBLE);
	
		if (unlockButtonEnabled)
		{
			final boolean haveApplicationCredentials = canLoginWithAlternateCredentials;
			
			button1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					if (!m_lockState.allowUnlock(LockDownActivity.this))
						//if unlock is temporarily denied, don't unlock
						return;
					
					if (!m_appUsage.lockDownEnabled(getApplicationContext()))
	                {
	                    //need to unlock even if the device is still locked securely
	                    loginSucceeded(getApplicationContext());
	                }
	                else if (m_deviceAdminLock.isDeviceSecurelyLocked(getApplicationContext()))
	                    closeLockScreen();
	                else if (haveApplicationCredentials)
					{
						obtainingAlternateCredentials = true;
						relogin();
					}
					else
						authenticateWithMasterPassword(false);
				}
			});
		}
		button1.setEnabled(unlockButtonEnabled);

		if (unlockButtonEnabled && m_persistence.getMasterPasswordAuthenticationIsPrimary() && !deviceSecurelyLocked && canLoginWithAlternateCredentials)
		{
			Button button2 = (Button)findViewById(R.id.Button2);
			button2.setText(getString(R.string.forgot_password));
			button2.setVisibility(View.VISIBLE);
			button2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					if (!m_lockState.allowUnlock(LockDownActivity.this))
						//if unlock is temporarily denied, don't unlock
						return;
					
					if (m_deviceAdminLock.isDeviceSecurelyLocked(getApplicationContext()))
	            	{
	            		obtainingAlternateCredentials = true;
	            		loginSucceeded(getApplicationContext());
	            	}
	            	else
	            		authenticateWithMasterPassword(true);
				}
			});
		}

		Button buttonEmerg = (Button)findViewById(R.id.btnEmergency);
		buttonEmerg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				try
				{
					startEmergencyDialer(EMRG_DIAL_COMPONENT, RESULT_EMRG_DIALER);
				}
				catch (ActivityNotFoundException e)
				{
					try
					{
						startEmergencyDialer(SEMC_EMRG_DIAL_COMPONENT, RESULT_EMRG_DIALER);
					}
					catch (ActivityNotFoundException e2)
					{
						try
						{
							startEmergencyDialer("", RESULT_EMRG_DIALER);
						}
						catch (ActivityNotFoundException ex)
						{
							Toast.makeText(LockDownActivity.this, LockDownActivity.this.getResources().getString(R.string.lockdown_no_emergency_dialer), Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		});
		if (!m_phone.isDeviceTelephonyEnabled(this))
			buttonEmerg.setVisibility(View.GONE);

		m_lockDownActivity = this;
		initLoginState();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (obtainingAlternateCredentials)
			obtainingAlternateCredentials = false;
		else
			restartIfNeeded();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ScreenShield.getInstance().reveal();
		initLoginState();
		if (m_loginEnableTime != 0)
		{
			loginLater();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		restartIfNeeded();
	}

	public boolean updateTime()
	{
		long loginWaitSeconds = (m_loginEnableTime - System.currentTimeMillis()) / 1000;
		if (loginWaitSeconds > 0) {
			String timeRemainingMessage;
			if (loginWaitSeconds > 60) {
				loginWaitSeconds = (loginWaitSeconds + 59) / 60;
				if (loginWaitSeconds == 1)
					timeRemainingMessage = getString(R.string.login_failure_wait_minutes_singular, loginWaitSeconds);
				else
					timeRemainingMessage = getString(R.string.login_failure_wait_minutes_plural, loginWaitSeconds);
			} else {
				if (loginWaitSeconds == 1)
					timeRemainingMessage = getString(R.string.login_failure_wait_seconds_singular, loginWaitSeconds);
				else
					timeRemainingMessage = getString(R.string.login_failure_wait_seconds_plural, loginWaitSeconds);
			}
			final TextView statusText2 = (TextView) findViewById(R.id.StatusLine2Text);
			statusText2.setText(timeRemainingMessage);
			return false;
		} else {
			initLoginState();
			return true;
		}
	}

    @Override
    public void onBackPressed()
    {
    	//intentionally blank
    }
	
	@Override
	protected boolean validateMasterPassword(Context context, String password)
	{
		return m_appUsage.validateMasterPassword(context, password);
	}

	@Override
	protected void wipeDevice()
	{
		if (m_deviceAdminLock != null)
			m_deviceAdminLock.wipeDevice(this);
		else
			super.wipeDevice();
	}
	
	private void loginLater()
	{
		long lockoutPeriodSeconds = m_loginFailurePolicy.getResetInterval(this);
		if (lockoutPeriodSeconds == 0)
			lockoutPeriodSeconds = 60;
		if (m_loginEnableTime == 0)
		{
			// This is the first time we are logging in later, (so set the wait time)
			// In case the app is restarted, we remember the absolute time and don't start
			// the counter over.
			m_loginEnableTime = System.currentTimeMillis() + lockoutPeriodSeconds * 1000;
			m_persistence.setNextAllowedLoginTime(m_loginEnableTime);
		}

		if (m_loginEnableTime < System.currentTimeMillis())
			//the wait time has already passed
			return;

		TextView statusText2 = (TextView) findViewById(R.id.StatusLine2Text);
		statusText2.setVisibility(View.VISIBLE);
		statusText2.setText("");

		initLoginState();

		m_canLogin = false;
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (true)
				{
					try { Thread.sleep(1000); } catch (InterruptedException e) { }
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							m_canLogin = m_lockDownActivity == null || m_lockDownActivity.updateTime();
						}
					});

					if (m_canLogin || !m_lockState.shouldLockDown(getApplicationContext()))
						break;
				}
			}
		});
		thread.start();
	}
	
    /**
     * Updates the lock message when its preference changes
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener m_preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
        public void onSharedPreferenceChanged(SharedPreferences prefs, final String key)
		{
			String message = m_lockState.getSmsLockMessage(getApplicationContext(), key);
			if (message != null)
			{
				LinearLayout messageLayout = (LinearLayout)findViewById(R.id.LockMessageLayout);
				if (message.compareTo("") != 0)
				{
					if (messageLayout.getVisibility() != View.VISIBLE)
						messageLayout.setVisibility(View.VISIBLE);
					TextView messageText = (TextView)findViewById(R.id.LockMessageText);
					messageText.setText(message);
				}
				else
					messageLayout.setVisibility(View.GONE);
			}
		}
    };
}
