/*
 * Prompts the user to install a companion secure web browser package and decides when that prompt
 * is due. mustInstallLaunchers decides whether the prompt is due, and installLaunchers opens this
 * screen. The screen's install button sends the user to the store listing and then closes the
 * screen.
 */
package com.obdator.security;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.obdator.engine.common.LicenseManager2;

public class LaunchersActivity extends BaseActivity {

	public static final String PRODUCT_PACKAGENAME_WEB = "com.obdator.secureweb";

	static void installLaunchers(Context context) {
		try {
			Intent intent = new Intent(context, LaunchersActivity.class);

			context.startActivity(intent);
		} catch (Exception e) {
			Log.e("WebrootSecurity", "Could not start activity as instructed", e);
		}
	}

	/**
	 * Returns true only when the browser is already installed; otherwise it opens the store page
	 * and returns false, so the result never says whether installation happened.
	 */
	public static boolean installSecureWebBrowser(Context context) {
		boolean result = false;

		if(!launcherInstalledWeb(context)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id="+PRODUCT_PACKAGENAME_WEB));
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				// When no app handles market: links, the same listing is opened as a web URL; if
				// that also fails, the exception propagates to the caller.
				intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+PRODUCT_PACKAGENAME_WEB));
				context.startActivity(intent);
			}
		} else {
			result = true;
		}
		
		return result;
	}
	
	public static boolean isPackageInstalled(Context context, String packageName) {
	    boolean found = true;

	    try {
			// A missing package normally raises NameNotFoundException; the null check is a second
			// path to false.
			if (context.getPackageManager().getPackageInfo(packageName, 0) == null) {
			    found = false;
			}
	    } catch (PackageManager.NameNotFoundException e) {
	        found = false;
	    }

	    return found;
	}

	private static boolean launcherInstalledWeb(Context context) {
		return isPackageInstalled(context, PRODUCT_PACKAGENAME_WEB);
	}


	/**
	 * Either binary check rules out the prompt; otherwise it is due when the license is Complete
	 * or password management is available, and the browser is not yet installed.
	 */
	static boolean mustInstallLaunchers(Context context) {
		if (LicenseManager.isNTTConsumerBinary(context)) {
			return false;
		}
		if (LicenseManager.isTrialBinary(context)) {
			return false;
		}
		return (LicenseManager.getLicenseType(context) == LicenseManager2.LicenseType.Complete || LicenseManager.passwdMgmtAvailable(context))
                && !launcherInstalledWeb(context)
                ;
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		setContentView(R.layout.launchers);
		
		
		View button = findViewById(R.id.installButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				installSecureWebBrowser(LaunchersActivity.this);
				// The screen closes right after the store page is requested.
				finish();
			}
		});
		
		button = findViewById(R.id.cancelButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}	
}
