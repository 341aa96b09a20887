package com.obdator.security.lockscreen;

import android.content.Context;

public interface PhoneIntf
{
	boolean isDeviceTelephonyEnabled(Context context);
}
