/*
 * Removes a conflicting package in the background and reports whether it disappeared. For a legacy
 * package it opens the system delete screen directly. Otherwise it broadcasts ACTION_REMOVE_SELF,
 * and the other app's SingleInstallCheckReceiver starts that app's own removal. doInBackground
 * then polls the package state until the package is gone or the time limit passes. onPostExecute
 * closes the optional progress dialog and passes the outcome to the delegate.
 */
package com.obdator.security;

import java.util.List;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.obdator.engine.scan.PackageChecker;

public class SingleInstallUninstallAsyncTask extends SafeAsyncTask<String, Void, Boolean> {
	private static final String TAG = "WebrootSecurity";
	
	private boolean m_showDialog = false;
	private Context m_context = null;
	private ProgressDialog m_dlg = null;
	private SingleInstallUninstallCompleteDelegate m_delegate = null;
	private String m_packageToRemove = null;
	private boolean m_legacyPackage = false;
		
	public interface SingleInstallUninstallCompleteDelegate {
		void SingleInstallUninstallComplete(Boolean result);
	}
	
	public SingleInstallUninstallAsyncTask(Context context, Boolean showDialog, Boolean legacyApp, SingleInstallUninstallCompleteDelegate delegate)  {
		m_showDialog = showDialog;
		m_context = context;
		m_delegate = delegate;
		m_legacyPackage = legacyApp;
	}
	
	/**
	 * The intent is sent explicitly to each resolved receiver outside this app, with its component
	 * overwritten for each one. Nothing is sent if the package is already gone.
	 */
	private static void requestUninstall(Context context, String packageToRemove) {
		// Ask the other app to uninstall itself via broadcast.
		if (PackageChecker.isPackageInstalled(context, packageToRemove)) {
			Intent myBroadcastIntent = new Intent(SingleInstallCheckReceiver.ACTION_REMOVE_SELF);
			myBroadcastIntent.putExtra("package", packageToRemove);
			PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> list = packageManager.queryBroadcastReceivers(myBroadcastIntent, 0);
			for(ResolveInfo resolveInfo : list) {
				if (resolveInfo.activityInfo.applicationInfo.packageName.equals(context.getPackageName())) continue;
				myBroadcastIntent.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
						resolveInfo.activityInfo.name));
				context.sendBroadcast(myBroadcastIntent);
			}
		} 
	}

	private static void uninstallLegacy(Context context, String packageToRemove) {
		if (PackageChecker.isPackageInstalled(context, packageToRemove)) {
	    	Intent intent = new Intent(Intent.ACTION_DELETE);
			intent.setData(Uri.fromParts("package", packageToRemove, null));
			context.startActivity(intent);
		}
	}
					    
	@Override
    protected void onPreExecute() {
		super.onPreExecute();
		if(m_showDialog) {
			try {
			m_dlg = ProgressDialog.show(m_context, null,
					m_context.getString(R.string.appinspector_network_monitor_dlg_wait), true, false);			
			} catch (Exception e) {
				// I guess we were not able to make our progress dialog.
				m_dlg = null;
			}
		}
	}
		
	@Override
	protected Boolean doInBackground(String... params) {
		Boolean result = false;
		int attempts = 0;
		if (params.length > 0) {
			m_packageToRemove = params[0];
			if (m_packageToRemove != null) {
				if(m_legacyPackage) {
					uninstallLegacy(m_context, m_packageToRemove);
				} else {
					requestUninstall(m_context, m_packageToRemove);
				}
			}
		}
		// Polls every 500 ms, and the 50th failed check returns false, so the wait lasts about 25
		// seconds. A package that is already absent skips the loop and yields true at once.
		while(PackageChecker.isPackageInstalled(m_context, m_packageToRemove)) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(++attempts == 50) { 
				Log.d(TAG, "Package not uninstalled.");
				return result;
			}
		}
		result = true;
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if(m_showDialog) {
			try {
				if (m_dlg != null) {
					m_dlg.cancel();
				}
			} catch (Exception e) {
				// ignore failures while cancelling the dialog
			}
		}
		// result is false on timeout and true once the package is no longer installed.
		if (m_delegate != null) {
			m_delegate.SingleInstallUninstallComplete(result);
		}
	}
}
