/*
 * Contract for locking a device, checking whether it is or can be securely locked, and wiping it.
 */
package com.obdator.security.lockscreen;

import android.content.Context;

public interface DeviceAdminLockIntf {

	void lockDevice(Context context);
	boolean isDeviceSecurelyLocked(Context context);
	boolean deviceSupportsAlternateCredentials();
	boolean deviceCanBeSecurelyLocked(Context context);
	
	void wipeDevice(Context context);
}
