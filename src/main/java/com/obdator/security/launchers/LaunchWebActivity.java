/*
 * Acts as a launcher that opens a web activity inside another installed package, or offers to
 * uninstall itself when neither target package exists. onCreate checks the primary package first,
 * then the alternate one, and starts the same activity class name inside whichever is found first.
 * The static onPackageRemoved path handles a package-removal intent: it ignores replacements and
 * asks to delete this app only when both target packages are gone. Every install check relies on
 * getPackageInfo throwing NameNotFoundException for an absent package.
 */
package com.obdator.security.launchers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.obdator.security.R;

public class LaunchWebActivity extends Activity {

	private static final String TAG = "WebrootSecurityLauncher";

	private static final String PRODUCT_PACKAGE_NAME = "com.obdator.security";

	private static final String NTT_PACKAGE_NAME = "com.obdator.security.branded.nttmobilesecurity";

	private static final int MY_DIALOG = 2341;

	private boolean completeProductInstalled() {
		try {
			final PackageManager pm = getPackageManager();
			final PackageInfo packageInfo = pm.getPackageInfo(PRODUCT_PACKAGE_NAME,
					0);
			return packageInfo != null;
		} catch (final PackageManager.NameNotFoundException e) {
			// If the package or application id are invalid, this exception is
			// thrown
			return false;
		}
	}
	
	private boolean nttProductInstalled() {
		try {
			final PackageManager pm = getPackageManager();
			final PackageInfo packageInfo = pm.getPackageInfo(NTT_PACKAGE_NAME,
					0);
			return packageInfo != null;
		} catch (final PackageManager.NameNotFoundException e) {
			// If the package or application id are invalid, this exception is
			// thrown
			return false;
		}
	}

	/**
	 * Static form of the install check that works with any Context, so onPackageRemoved can use it
	 * without an activity instance.
	 */
	private static boolean isPackageInstalled(final Context context, final String packageName) {
		try {
			final PackageManager pm = context.getPackageManager();
			final PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			return packageInfo != null;
		} catch (final PackageManager.NameNotFoundException e) {
			// If the package or application id are invalid, this exception is
			// thrown
			return false;
		}
	}

	/**
	 * Targets an explicit component in the primary package; a failed start, such as the class not
	 * existing there, is logged and swallowed rather than crashing the launcher.
	 */
	private void launchActivity(final String activityName) {
		final Intent intent = new Intent();
		intent.setClassName(PRODUCT_PACKAGE_NAME, activityName);
		try {
			startActivity(intent);
		} catch (final Exception e) {
			Log.e(TAG, "Exception launching " + activityName + ": ", e);
		}
	}
	
	/**
	 * Same as launchActivity, but resolves the class inside the alternate package.
	 */
	private void nttLaunchActivity(final String activityName) {
		final Intent intent = new Intent();
		intent.setClassName(NTT_PACKAGE_NAME, activityName);
		try {
			startActivity(intent);
		} catch (final Exception e) {
			Log.e(TAG, "Exception launching " + activityName + ": ", e);
		}
	}

	static void onPackageRemoved(final Context context, final Intent intent) {
		// The DATA element in the intent will tell the package being uninstalled
		final Uri data = intent.getData();

		Log.d(TAG, "Action: " + intent.getAction());
		if (data != null) {
			Log.d(TAG, "The DATA: " + data);
			Log.d(TAG, "Package: " + data.getSchemeSpecificPart());
		}
		// EXTRA_REPLACING is true when the removal is part of an update, so the launcher keeps
		// itself in that case.
		final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		Log.d(TAG, "Replacing=" + replacing);

		if (replacing)
			return;

		// if the 'complete' product is installed then do not uninstall this
		// launcher
		if (isPackageInstalled(context, PRODUCT_PACKAGE_NAME)) {
			return;
		}
		
		
		if (isPackageInstalled(context, NTT_PACKAGE_NAME)) {
			return;
		}

		// Reached only when the removal is not a replacement and neither target package remains
		// installed.
		uninstallSelf(context);
	}

	/**
	 * Opens the system uninstall screen for this app's own package; NEW_TASK is set because the
	 * context may not be an activity, as in onPackageRemoved.
	 */
	private static void uninstallSelf(final Context context) {
        final Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        }
        catch(final Exception e) {
            Log.e(TAG, "Exception uninstalling launcher: ", e);
        }
	}

    protected Dialog createCustomDialog(final int id) {
        final Dialog dialog;
        // Only MY_DIALOG yields a dialog; any other id returns null.
        if (id == MY_DIALOG) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(android.R.string.dialog_alert_title)
                    .setMessage(R.string.complete_app_missing)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int whichButton) {
                                    // Passes the application context because the activity finishes
                                    // right after starting the deletion screen.
                                    uninstallSelf(getApplicationContext());
                                    finish();
                                }
                            });
            dialog = builder.create();
        }
        else {
            dialog = null;
        }
        return dialog;
    }
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (completeProductInstalled()) {
			launchActivity("com.obdator.security.browser.ActivitySecureWebMain");
			// Finishes this activity after handing off to the primary package.
			this.finish();
		} else if(nttProductInstalled()){
			nttLaunchActivity("com.obdator.security.browser.ActivitySecureWebMain");
		} else {
            //present an error saying that the other app is needed and offer to uninstall this launcher
            //present the dialog to explain the problem
            final Dialog dialog = createCustomDialog(MY_DIALOG);
            // createCustomDialog returns non-null here because MY_DIALOG is the id passed.
            dialog.show();
        }
	}
}
