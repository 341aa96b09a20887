package com.obdator.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

public class PackageRemovedReceiver extends BroadcastReceiver  {
	@Override
	public void onReceive(Context context, Intent intent) {
        
        if (intent.getAction() != null &&
    			intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
    		Uri data = intent.getData();
    		
    		if (data != null &&
    				intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) == false) {
    			String pkgName = data.getSchemeSpecificPart();

                if ((android.os.Build.VERSION.SDK_INT > 22) && !TextUtils.isEmpty(pkgName) &&
    					pkgName.equals("com.obdator.secureweb")) {

                    WebrootNotificationManager.clearOngoingNotificationThenRefresh(context);
                }
			}
        }
	}
}
