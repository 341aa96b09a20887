package com.obdator.security.authentication;

import android.content.Context;

/** The caller's answer to what happens after too many failed logins. */
public interface LoginFailurePolicyIntf
{
	enum Policy
	{
		AllowRetryAfterTime,
		LockDevice,
		UseMasterPassword;
	}

	boolean allowAuthenticateWithMasterPassword(Context context);

	boolean allowLockDevice(Context context);

	boolean allowWipeDevice(Context context);

	/** seconds until a failed login may be tried again; 0 for none */
	long getResetInterval(Context context);
}
