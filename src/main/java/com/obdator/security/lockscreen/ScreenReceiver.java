package com.obdator.security.lockscreen;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.List;

public class ScreenReceiver extends BroadcastReceiver
{
	private final LockStateIntf m_lockState;
	private final DeviceAdminLockIntf m_deviceAdminLock;
	
	public ScreenReceiver(LockStateIntf lockState, DeviceAdminLockIntf deviceAdminLock)
	{
		m_lockState = lockState;
		m_deviceAdminLock = deviceAdminLock;
	}
	
    /**
     * Determine the name of the currently active package
     * 
     * @return the currently active package or null
     */
    @SuppressWarnings("deprecation")
    private static String getActivePackage(final Context context)
    {
        String activePackage = null;
        final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
        {
            final List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
            if(!runningTaskInfo.isEmpty())
            {
                final ComponentName topComponent = runningTaskInfo.get(0).topActivity;
                activePackage = topComponent.getPackageName();
            }
        }
        else
        {
            final List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = activityManager.getRunningAppProcesses();
            if(runningAppProcessInfo != null && runningAppProcessInfo.get(0).pkgList.length > 0)
            {
                activePackage = runningAppProcessInfo.get(0).pkgList[0];
            }
        }

        // the 'active' package must not be our own package
        if(activePackage != null && activePackage.equals(context.getPackageName()))
        {
            activePackage = null;
        }

        return activePackage;
    }
    
    /**
     * Determines if the application name supplied is one which we intend to pop up
     * the lock screen for. The phone call application is excluded.
     * 
     * @return true if we want to lock down on this app/activity or false otherwise
     */
    private static boolean isLockableApp(final String applicationName)
    {
        return applicationName != null &&
                !applicationName.equals("com.android.phone") &&
                !applicationName.equals("com.amazon.uhura");
    }

    /**
     * Invoked as a result of a broadcast intent. This occurs on screen unlock and on shutdown.
     * We have to manually determine the currently active activity
     */
	@Override
	public void onReceive(Context context, final Intent intent)
	{
		if(intent.getAction().equals(Intent.ACTION_USER_PRESENT))
		{
			if (!m_lockState.shouldLockDown(context))
				return;

			if (m_deviceAdminLock.deviceCanBeSecurelyLocked(context))
				LockDownActivity.loginSucceeded(context);
			else
			{
				// lock the device only if the active package is a lockable one
				final String applicationName = getActivePackage(context);
				if (this.isLockableApp(applicationName))
					m_deviceAdminLock.lockDevice(context);
			}
		} 
		else if(intent.getAction().equals(Intent.ACTION_SHUTDOWN))
		{
			LockDownActivity.close();
		}
    }
}
