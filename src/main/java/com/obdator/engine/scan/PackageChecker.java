package com.obdator.engine.scan;

import android.content.Context;

import com.obdator.security.LaunchersActivity;

public class PackageChecker
{
	/** the one body stands in LaunchersActivity */
	public static boolean isPackageInstalled(Context context, String packageName)
	{
		return LaunchersActivity.isPackageInstalled(context, packageName);
	}
}
