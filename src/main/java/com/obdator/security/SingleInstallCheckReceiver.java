/*
 * Finds another installed app that answers the same ordered broadcast, and handles that app's
 * requests for this one to uninstall itself. run sends SECURITY_ALREADY_INSTALLED explicitly to
 * each receiver outside this app, with a shared static receiver as the result receiver, then waits
 * on m_monitor. The other app's onReceive writes its own package name into the result data. Back
 * here, the result receiver copies that name into m_otherPackage and calls setDone, which wakes
 * run. The static fields carry state between run and the callbacks, and run resets them each time
 * it starts.
 */
package com.obdator.security;

import java.util.List;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

public class SingleInstallCheckReceiver extends BroadcastReceiver {
	public static final String ACTION_REMOVE_SELF = "ACTION_REMOVE_SELF";
	private static final String SECURITY_ALREADY_INSTALLED = "SECURITY_ALREADY_INSTALLED";
	private static final String TAG = "WebrootSecurity";
	
	private static final Object m_monitor = new Object();
	private static SingleInstallCheckReceiver m_installationReceiver;
	private static int m_visits; 
	private final int CANCEL_AFTER_NUMBER_OF_VISITS = 1;
	private static boolean m_done;
	private static String m_otherPackage;
	
    public synchronized static boolean getDone() {
		return m_done;
	}

	public static String run(Context context) {
    	if ( m_installationReceiver == null ) {
    		m_installationReceiver = new SingleInstallCheckReceiver();
    	}    	
    	// Resets state left by an earlier run so its answer cannot carry into this one.
    	m_visits = 0; 
    	m_done = false;  
    	m_otherPackage = null;
    	
    	Intent myBroadcastIntent = new Intent(SECURITY_ALREADY_INSTALLED);
    	myBroadcastIntent.putExtra("originator", context.getPackageName());
    	myBroadcastIntent.putExtra("visits", 0);    	
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryBroadcastReceivers(myBroadcastIntent, 0);
		int sent = 0;
		for(ResolveInfo resolveInfo : list) {
			//Don't need to check our own app.
			if (resolveInfo.activityInfo.applicationInfo.packageName.equals(context.getPackageName())) continue;
			myBroadcastIntent.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
					resolveInfo.activityInfo.name));
			context.sendOrderedBroadcast(myBroadcastIntent, null, m_installationReceiver, null, Activity.RESULT_OK, null, null);	
			sent++;
		}
    	
		// wait for the answers, when another app was asked
		try {
			synchronized(m_monitor) {
				// With no receivers contacted, nothing would call setDone, so the wait is skipped.
				// Otherwise the wait ends on notify or after 10000 ms, whichever comes first.
				if (sent > 0) m_monitor.wait(10000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, "Done with Single Install Scan");

		// Null when no app answered within the wait.
		return m_otherPackage;
    }
	
	/**
	 * Also drops the static receiver, so the next run creates a fresh one.
	 */
	private static synchronized void setDone() {
		m_done = true;
    	m_visits = 0; 
    	m_installationReceiver = null;	
		synchronized(m_monitor) {
            m_monitor.notify();
		}
	}

	/**
	 * Once account setup is complete, removal goes through MainActivity's uninstallation request;
	 * otherwise the system delete screen opens for the package. NEW_TASK is needed because the
	 * caller passes the application context, not an activity.
	 */
	private static void uninstall(Context context, String packageToRemove) {
		if (LicenseManager.accountSetupComplete(context)) {
			Intent myIntent = new Intent(context, MainActivity.class);
			myIntent.setAction("ACTION_UNINSTALLATION_REQUEST");
			myIntent.putExtra ("existing", true);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
			context.startActivity(myIntent);		
		} else {
	    	Intent intent = new Intent(Intent.ACTION_DELETE);
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	    	
			intent.setData(Uri.fromParts("package", packageToRemove, null));
			context.startActivity(intent);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "SingleInstallCheckReceiver onReceive!!");
	    if (intent != null) {
	    	if((intent.getAction() != null) && intent.getAction().equalsIgnoreCase(SECURITY_ALREADY_INSTALLED)) {
	    		String result = getResultData();
	    		String originator = intent.getExtras().getString("originator");
	    		Log.d(TAG, "result data: " + result);
	    		Log.d(TAG, "originator: " + originator);
	    		if (result != null) {
	    			Log.d(TAG, "Incompatible App Found: " + result);
					m_otherPackage = result;
					setDone();
	    		} else {
	    			if ((originator != null) && originator.equalsIgnoreCase(context.getPackageName())) {
	    				// A null result on this app's own broadcast ends the wait on the second
	    				// such visit: on the first, m_visits goes from 0 to 1 without finishing;
	    				// on the next, 1 >= 1, so setDone runs.
	    				if (m_visits++ >= CANCEL_AFTER_NUMBER_OF_VISITS) {
	    					setDone();
	    				}
					} else {	    		
						// Acting as the answering app, it writes its own package name as the
						// result, which the originator's result receiver reads as the conflicting
						// package.
						setResultData(context.getPackageName());					
					}
				}
	    	} else if((intent.getAction() != null) && intent.getAction().equalsIgnoreCase(ACTION_REMOVE_SELF)) {
	    		Bundle bundle = intent.getExtras();
	    		String packageToRemove = bundle.getString("package");
	    		// Acts only when the request names this app, so a request for another package is
	    		// ignored.
	    		if ((packageToRemove != null) && packageToRemove.equalsIgnoreCase(context.getPackageName())) {
	    			uninstall(context.getApplicationContext(), context.getPackageName());
	    		}
	    	}
	    }
	}
}
