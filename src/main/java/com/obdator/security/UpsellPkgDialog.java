/*
 * Shows a one-time dialog that promotes another app, with a button that opens its store listing.
 * showIfEnabled checks preference flags, a build option naming the package, and whether that
 * package is installed. It then shows the dialog and at once records it as dismissed.
 * upsellEnabled sets the static package name that launchGooglePlay later reads, so the checks must
 * run before any button is tapped.
 */
package com.obdator.security;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class UpsellPkgDialog extends Dialog
{
    /**
     * Second package checked by upsellEnabled.
     */
    public static final String MPC10_PACKAGE_NAME = "com.obdator.mobile.ntt.parentalcontrol";

    /**
     * Once this is true, upsellEnabled returns false and the dialog is never shown again.
     */
    private static final String PREF_UPSELL_DISMISSED = "upsell_dismissed";
    
    /**
     * Static and written by upsellEnabled; launchGooglePlay uses whatever value it last set.
     */
    private static String mUpsellPkgName = "";
    
    /**
     * Only showIfEnabled constructs this dialog, after its checks have set mUpsellPkgName. The
     * container is used only for layout parameters while inflating, because attachToRoot is false.
     */
    private UpsellPkgDialog(final Activity activity, ViewGroup container)
    {
        super(activity);

        // Configure the upsell pkg alert dialog
        final LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = layoutInflater.inflate(R.layout.upsellpkg_dlg, container, false);

        // Always hide "upsell_dismissed"
        final View msgText = dialogLayout.findViewById(R.id.upsell_dismissed);
        msgText.setVisibility(View.GONE);

        setTitle(R.string.upsell_title);

        setContentView(dialogLayout);

        dialogLayout.findViewById(R.id.upsellBtnOk).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // Opens the listing first, then closes the dialog.
                launchGooglePlay(activity); 
                UpsellPkgDialog.this.cancel();
            }
        });
        dialogLayout.findViewById(R.id.upsellBtnCancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                UpsellPkgDialog.this.cancel();
            }
        });
    }
    
    //---------------------------------------------------------------------
    private static void dismissForever(Activity activity)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        final SharedPreferences.Editor e = settings.edit();
        e.putBoolean(PREF_UPSELL_DISMISSED, true);
        e.apply();        
    }
    
    //---------------------------------------------------------------------
    private static boolean isPackageInstalled(Context context, final String packageName)
    {
        // Check to see if the package is installed. 
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            if (null != info) {
                return true;
            }

        } catch (final PackageManager.NameNotFoundException e) {
            return false;
        } 
            
       return false;
    }
    
    //---------------------------------------------------------------------
    private void launchGooglePlay(Activity activity)
    {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + mUpsellPkgName));
        try {            
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + mUpsellPkgName)); 
            activity.startActivity(intent);
        }
    }
    
    //---------------------------------------------------------------------
    public static void showIfEnabled(Activity activity)
    {
        // The flag is saved right after show, so the dialog appears at most once whether the user
        // taps OK, Cancel or neither.
        if (upsellEnabled(activity)) {
            new UpsellPkgDialog(activity, null).show();
            dismissForever(activity);
        }
    }
    
    //---------------------------------------------------------------------
    private static boolean upsellEnabled(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings.getBoolean(PREF_UPSELL_DISMISSED, false)) {
            return false;
        } else if (!settings.getBoolean("PREF_CONFIGURATOR_COMPLETE", false)) {
            return false;
        }
        
        mUpsellPkgName = BuildOptions.getStringBuildOption(context, "upsellPackageName");        
        // A null or empty build option disables the dialog.
        if (null == mUpsellPkgName || mUpsellPkgName.length() <=0) {
            return false;
        }

        final boolean isSourcePkgInst = isPackageInstalled(context, mUpsellPkgName);
        final boolean isMPC10Inst = isPackageInstalled(context, MPC10_PACKAGE_NAME);
        if ((!isSourcePkgInst) /* Absolute upsell */ ||
            (isMPC10Inst && !isSourcePkgInst) /* We have MPC 1.0 and not source package -> upsell */) {                  
            return true;
        } else {
            return false;
        }        
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Make the dialog full-width
        final WindowManager.LayoutParams attribs = new WindowManager.LayoutParams();
        final Window w = getWindow();
        attribs.copyFrom(w.getAttributes());
        // Matching the parent width with content height makes the dialog full-width, since the
        // default dialog window is narrower.
        attribs.width = WindowManager.LayoutParams.MATCH_PARENT;
        attribs.height = WindowManager.LayoutParams.WRAP_CONTENT;
        w.setAttributes(attribs);
    }
    
}
