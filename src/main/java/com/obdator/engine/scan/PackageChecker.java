package com.obdator.engine.scan;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageChecker
{
	public static boolean isPackageInstalled(Context context, String packageName)
	{
		boolean found = true;

		try {
			if (context.getPackageManager().getPackageInfo(packageName, 0) == null) {
				found = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			found = false;
		}

		return found;
	}
}
