package com.obdator.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.obdator.engine.scan.MalwareFoundAppStore;
import com.obdator.engine.scan.ProtectionStarter;
import com.obdator.engine.scan.Quarantine;

/**
 * Handles package broadcasts. When a package is fully removed, it drops that package from the
 * malware store and clears the ongoing notification if the package is the secure web app. When a
 * package is added, it passes the name to quarantine and to the protection starter.
 */
public class PackageRemovedReceiver extends BroadcastReceiver  {
	@Override
	public void onReceive(Context context, Intent intent) {
        
        if (intent.getAction() != null &&
    			intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
    		Uri data = intent.getData();
    		
    		// Removals that are part of an update (EXTRA_REPLACING) are skipped, so an app that is
    		// being reinstalled keeps its malware entry.
    		if (data != null &&
    				intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) == false) {
    			String pkgName = data.getSchemeSpecificPart();
                // Device risk is re-evaluated only when the removed package was actually in the
                // malware store.
                if (MalwareFoundAppStore.STORE.remove(context, pkgName))
                    AppStateManager.reevaluateDeviceRisk();

                // Removing the secure web app on newer builds clears the ongoing notification and
                // then refreshes it.
                if ((android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) && !TextUtils.isEmpty(pkgName) &&
    					pkgName.equals("com.obdator.secureweb")) {

                    WebrootNotificationManager.clearOngoingNotificationThenRefresh(context);
                }
			}
        }
        else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && intent.getData() != null) {
            // The package name is the data URI's scheme-specific part, and both handlers receive
            // the same name.
            Quarantine.packageAdded(context, intent.getData().getSchemeSpecificPart());
            ProtectionStarter.packageAdded(context, intent.getData().getSchemeSpecificPart());
        }
	}
}
