package com.obdator.security.util;

import android.content.Context;

/** What the lock screen asks of the application that hands it in: is lock-down on, and is this its master password. */
public interface ApplicationUsageIntf
{
	boolean lockDownEnabled(Context context);
	boolean validateMasterPassword(Context context, String password);
}
