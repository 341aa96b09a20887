package com.obdator.security.lockscreen;

import android.content.Context;

public interface LockStateIntf
{
	boolean allowUnlock(Context context);
	void lockDownSatisfied(Context context);
	String getSmsLockMessage(Context context);
	String getSmsLockMessage(Context context, String pref);
	void showOSLock(Context context);
	/**
	 * Return true to continue to lock down, false otherwise.
	 */
	boolean continueToLockDown(Context context, String appName);
	
	void checkAndResetLockdownFlag(Context context);
	boolean shouldLockDown(Context context);
}
