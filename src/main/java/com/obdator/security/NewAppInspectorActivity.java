/*
 * Scans installed packages on a background task and sorts each non-exempt package into four static
 * sets by the permissions it requests: messages, cost, identity and location. It then stores the
 * set contents and the scanned package count through AppPreferences. Two tasks share that scan.
 * The on-screen one, started from the review box, swaps the main panel for a progress view, then
 * opens the review screen or shows a no-problems toast. The other is a headless rescan that the
 * static PrivacyAuditRescan starts only when the installed package count differs from the stored
 * one. Both fill the same static sets, so in-memory results are those of whichever scan ran last.
 */
package com.obdator.security;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdator.security.CustomLayouts.ArrowBox;
import com.obdator.security.CustomLayouts.BreadCrumbs;
import com.obdator.security.CustomLayouts.ButtonBar;
import com.obdator.security.CustomLayouts.StatusBand;

import java.util.HashSet;
import java.util.List;

/**
 * Screen holding the scan entry point and two monitor links. The scan widgets looked up in
 * onCreate must be set before a PrivacyAuditScanTask runs, because its callbacks use them
 * directly.
 */
public class NewAppInspectorActivity extends BaseActivity {

    private RelativeLayout m_privacyAuditMainPanel;
    private LinearLayout   m_privacyAuditScanning;
    private ProgressBar    m_privacyAuditProgressBar;
    private TextView       m_privacyAuditStatusText;
    private TextView       m_privacyAuditScanProgressText;
    /**
     * True from a visible scan's onPreExecute until its onPostExecute. While it is set, refreshUI
     * does nothing, so a resume during a scan keeps the progress view on screen.
     */
    private boolean        privacyAuditInProgress = false;

    /**
     * Category results are static so that both task types fill the same sets, and each
     * doInBackground clears them first. Because they are sets, a package requesting several
     * permissions of one category appears in that category only once.
     */
    private static final HashSet<String> appsCanAccessMessages    = new HashSet<String>();
    private static final HashSet<String> appsCanCostYouMoney      = new HashSet<String>();
    private static final HashSet<String> appsCanReadIdentityInfo  = new HashSet<String>();
    private static final HashSet<String> appsCanTrackYourLocation = new HashSet<String>();
    private static final String PERMISSION_OWNER_DATA             = "android.permission.READ_OWNER_DATA";
    private static final String PERMISSION_USER_CREDENTIALS       = "android.permission.USE_CREDENTIALS";
    private static final String PERMISSION_MOCK_LOCATION          = "android.permission.ACCESS_MOCK_LOCATION";

    /**
    * Rescan the installed packages if their count changed since the last scan
    */
    public static void PrivacyAuditRescan(
        Context               context,
        VoidCallbackInterface cb
    ) {
        // The stored count is the full installed list size written by the last scan, with this app
        // and exempt packages included, so it is directly comparable with curTotal. For example,
        // stored 120 against 121 now starts a rescan. When the counts match, no task runs and cb
        // is never called.
        int oldTotal = AppPreferences.paGetCountScannedPackages(context) ;
        int curTotal = context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS).size();
        if (curTotal != oldTotal) {
            new PrivacyAuditRescanTask(context, cb).execute();
        }
    }

    /**
     * Base scan task. The package list is captured at construction, so a package installed after
     * that is not seen until the next scan.
     */
    private static class PrivacyAuditScanTaskPrim extends SafeAsyncTask <Void, String, Void> {
        private List<PackageInfo> packageList = null;
        private String myself                 = "undefined";
        private Context context               = null;

        /**
         * A null context leaves packageList null, and doInBackground and onPostExecute then return
         * before touching it.
         */
        PrivacyAuditScanTaskPrim(Context context) {
            this.context = context;
            if (context != null) {
                packageList  = context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
            }
        }

        /**
         * Each predicate compares one permission name case-insensitively against its category's
         * names. The four lists share no entries, so any permission matches at most one category.
         */
        private boolean canAccessMessages(String permissionString) {
            return (
                permissionString.equalsIgnoreCase(Manifest.permission.READ_SMS)     ||
                permissionString.equalsIgnoreCase(Manifest.permission.RECEIVE_MMS)  ||
                permissionString.equalsIgnoreCase(Manifest.permission.RECEIVE_SMS)
            );
        }

        private boolean canCostYouMoney(String permissionString) {
            return (
                permissionString.equalsIgnoreCase(Manifest.permission.SEND_SMS)     ||
                permissionString.equalsIgnoreCase(Manifest.permission.CALL_PHONE)
            );
        }

        private boolean canReadIdentityInfo(String permissionString) {
            return (
                permissionString.equalsIgnoreCase(Manifest.permission.GET_ACCOUNTS)   ||
                permissionString.equalsIgnoreCase(PERMISSION_OWNER_DATA)              ||
                permissionString.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)  ||
                permissionString.equalsIgnoreCase(PERMISSION_USER_CREDENTIALS)
            );
        }

        private boolean canTrackYourLocation(String permissionString) {
            return (
                permissionString.equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                permissionString.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)   ||
                permissionString.equalsIgnoreCase(PERMISSION_MOCK_LOCATION)                   ||
                permissionString.equalsIgnoreCase(Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS)
            );
        }

        /**
         * Returns true for packages whose results are suppressed: a null appInfo, anything whose
         * source lies under /system/, the installer package, and any name LicenseManager accepts.
         * A null package name is not suppressed.
         */
        private static boolean whiteListed(
            ApplicationInfo appInfo
        ) {
            if (appInfo == null) {
                return true;
            }

            if (appInfo.sourceDir.startsWith("/system/")) {
                return true;
            }

            String packageName = appInfo.packageName;
            if (packageName == null) {
                return false;
            }

            // Should we suppress the results for installer package?
            if (packageName.equals("com.android.vending")) {
                return true;
            }

            return LicenseManager.isWebrootPackageName(packageName);
        }

        /**
         * Sums the four set sizes, so a package in two categories counts twice. One app asking for
         * SEND_SMS and ACCESS_FINE_LOCATION gives 2. Zero means there is nothing to review.
         */
        protected int totalFound() {
            return (
                appsCanAccessMessages.size()     +
                appsCanCostYouMoney.size()       +
                appsCanReadIdentityInfo.size()   +
                appsCanTrackYourLocation.size()
            );
        }

        /*
        * Sorts every installed package into the permission categories it requests.
        * A failure on one package skips only that package.
        */
        @Override
        protected Void doInBackground(Void... voids) {

            // We are definitely going to update the sharedPref
            // so lets clear the lists in advance.
            appsCanAccessMessages.clear();
            // These are cleared before the null-context check, so a task without a context still
            // empties any earlier results held in memory.
            appsCanCostYouMoney.clear();
            appsCanReadIdentityInfo.clear();
            appsCanTrackYourLocation.clear();

            if (context == null) {
                return null;
            }

            // This app's own package name, used to keep it out of the results and out of progress
            // reporting.
            myself = context.getPackageName();

            // Walks the whole snapshot, exempt packages included; those are not categorized but
            // still report progress.
            for (int i = 0; i < packageList.size(); i++) {

                // TODO: Why are we protecting ourselves against an NPE if we don't do it everywhere?
                try {

                    // An exception on one package abandons the rest of that package, including its
                    // progress update, and the loop moves on to the next.
                    PackageInfo pi = packageList.get(i);

                    //Skip ourselves
                    if (myself.equals(pi.packageName)) {
                        continue;
                    }

                    ApplicationInfo appInfo = pi.applicationInfo;

                    // Skip whitelisted packages - let's not worry about system packages like TTS
                    if (whiteListed(appInfo) == false) {

                        // Details
                        if (pi.requestedPermissions != null) {

                            // Every requested permission is tested against all four categories, so
                            // one package can join several sets. For example, a package with
                            // READ_SMS and CALL_PHONE is added to both the messages and the cost
                            // sets.
                            for (int j = 0; j < pi.requestedPermissions.length; j++) {

                                if (canAccessMessages(pi.requestedPermissions[j]) == true) {
                                    appsCanAccessMessages.add(appInfo.packageName);
                                }

                                if (canCostYouMoney(pi.requestedPermissions[j]) == true) {
                                    appsCanCostYouMoney.add(appInfo.packageName);
                                }

                                if (canReadIdentityInfo(pi.requestedPermissions[j]) == true) {
                                    appsCanReadIdentityInfo.add(appInfo.packageName);
                                }

                                if (canTrackYourLocation(pi.requestedPermissions[j]) == true) {
                                    appsCanTrackYourLocation.add(appInfo.packageName);
                                }
                            }
                        }
                    }
                    // Reached for every package except this app and any that threw, exempt ones
                    // included. Each call drives the on-screen progress counter of the visible
                    // task.
                    publishProgress(appInfo.packageName);
                } catch (Exception e) {}
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (context != null) {
                // Stores the full snapshot size rather than the number of flagged apps, so
                // PrivacyAuditRescan can later compare it with the installed count. Skipped when
                // there is no context.
                AppPreferences.paFlushScanResults(context
                    , packageList.size()
                    , appsCanAccessMessages
                    , appsCanCostYouMoney
                    , appsCanReadIdentityInfo
                    , appsCanTrackYourLocation);
            }
        }
    }

    /**
    * The meat of it all. We actually scan the list of installed packages for the unique package
    * permissions that we are interested in and flush them to persistent storage.
    *
    * In order to clearly demarcate between UI and code, we allow client to respond to scan completion
    * by checking for total issues.
    *
    */

    // TODO: Check if scan complete callback is actually executing on UI thread.
    private class PrivacyAuditScanTask extends PrivacyAuditScanTaskPrim {
        /**
         * Number of packages reported so far; reset in onPreExecute and used as the progress bar
         * position.
         */
        private int appProgress = 0;

        /**
         * Non-static inner class so its callbacks can reach the activity's views, refreshUI and
         * startActivity.
         */
        PrivacyAuditScanTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before any later refreshUI can run, so a resume during the scan leaves the
            // progress view showing.
            privacyAuditInProgress = true;
            appProgress            = 0;

            m_privacyAuditStatusText.setText(R.string.privacy_audit_scanning);
            m_privacyAuditMainPanel.setVisibility(View.GONE);
            m_privacyAuditScanning.setVisibility(View.VISIBLE);
            m_privacyAuditProgressBar.setProgress(appProgress);
            m_privacyAuditScanProgressText.setText("");
            // The bar's maximum comes from a fresh installed-package query, separate from the
            // snapshot the constructor took.
            m_privacyAuditProgressBar.setMax(getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS).size());

            Log.d("WebrootSecurity", "Privacy audit scan starting...");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The base onPostExecute persists the results first, so the review screen started
            // below reads this scan's counts.
            super.onPostExecute(aVoid);

            Log.d("WebrootSecurity", "Privacy audit scan is done");

            // Cleared before refreshUI below, which would otherwise skip restoring the main panel.
            privacyAuditInProgress = false;

            // Any flagged package opens the review screen. With none, a long toast is shown and
            // the main panel is restored.
            if (totalFound() > 0) {
                Log.d("WebrootSecurity", "Privacy audit scan starting details activity...");

                startActivity(
                    new Intent(
                        getApplicationContext()
                            ,NewAppInspectorReviewActivity.class
                    )
                );
            } else {
                Log.d("WebrootSecurity", "Privacy audit scan did not find any problems - refreshing UI...");

                WebrootToast.showLongToast(
                    getApplicationContext()
                        ,R.string.generic_no_problems_detected
                        ,1
                );

                refreshUI();
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // progress[0] is the package name passed to publishProgress, and the bar advances by
            // one for each update.
            m_privacyAuditScanProgressText.setText(progress[0]);
            m_privacyAuditProgressBar.setProgress(++appProgress);
        }
    }

    // ---------------------------
    // Module helper classes.
    // ---------------------------
    interface VoidCallbackInterface { void callBackOnFinish(); }

    /**
     * Headless variant with no UI. After the base class persists the results, it calls cb once and
     * drops the reference, so a later onPostExecute cannot call it again.
     */
    private static class PrivacyAuditRescanTask extends PrivacyAuditScanTaskPrim {

        VoidCallbackInterface cb = null;

        PrivacyAuditRescanTask(Context context, VoidCallbackInterface cb) {
            super(context);
            this.cb = cb;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (this.cb != null) {
                this.cb.callBackOnFinish();
            }
            this.cb = null;
        }
    }

    // ---------------------------
    // UI refresh
    // ---------------------------
    private void refreshUI() {

        // Does nothing while a visible scan runs, so the progress view is not replaced mid-scan.
        if (privacyAuditInProgress == false) {

            m_privacyAuditScanning.setVisibility(View.GONE);
            m_privacyAuditMainPanel.setVisibility(View.VISIBLE);

            // Set the status band data
            StatusBand sb = (StatusBand) findViewById(R.id.ainStatusBand);
            sb.setParameters(R.drawable.statusinfo
                    , R.string.appinspector_title
                    , null);
        }
    }

    // ----------------
    // UI initialization
    // ----------------
    private void setupArrowBoxes() {

        // The review box starts a new visible scan on each click, while the other two boxes only
        // open their activities.
        ArrowBox arrowBox = (ArrowBox) findViewById(R.id.ainReviewAppsBox);
        arrowBox.setParameters(
            R.string.appinspector_review_apps_box_title
            ,R.string.appinspector_review_apps_box_details
            ,new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    (
                        new PrivacyAuditScanTask(getApplicationContext())
                    ).execute();
                }
            });

        arrowBox = (ArrowBox) findViewById(R.id.ainBatteryMonitorBox);
        arrowBox.setParameters(
             R.string.appinspector_battery_monitor_box_title
            ,R.string.appinspector_battery_monitor_box_details
            ,createActivityStartListener(PrivacyAuditBatteryActivity.class)
        );

        arrowBox = (ArrowBox) findViewById(R.id.ainNetworkMonitorBox);
        arrowBox.setParameters(
             R.string.appinspector_network_monitor_box_title
            ,R.string.appinspector_network_monitor_box_details
            ,createActivityStartListener(PrivacyAuditNetworkActivity.class)
        );
    }

    private void setupBreadCrumbs() {
        BreadCrumbs bc = (BreadCrumbs)findViewById(R.id.ainTopBand);
        bc.setParameters(R.string.appinspector_bread_crumb
            ,R.drawable.ic_menu_back
            ,createActivityFinishListener()
        );
    }

    private void setupButtonBar() {
        ButtonBar bb = (ButtonBar)findViewById(R.id.ainMainButtonBar);
        // Slots 1 to 3 get 0 and null; only slot 4 gets the help label and a listener.
        bb.setParameters(
             1
            ,0
            ,null
        );
        bb.setParameters(2
            ,0
            ,null
        );
        bb.setParameters(3
            ,0
            ,null
        );
        bb.setParameters(4
            ,R.string.help
            ,createHowDoesThisWorkAgainListener(
                this
                ,R.string.privacy_audit_how_does_this_work_again_title
                ,R.string.privacy_audit_how_does_this_work_again)
        );
    }

    @Override
    protected void onCreate(
        Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_app_inspector_main);

        setupBreadCrumbs();
        setupButtonBar();
        setupArrowBoxes();

        // Initialized here; the review screen this activity opens reads its battery count from
        // BatteryStats.
        BatteryStats.initialize(getApplicationContext());

        // Looked up after the setup helpers run. The scan task and refreshUI use these fields, and
        // onResume's refreshUI runs only after onCreate has set them.
        m_privacyAuditMainPanel        = (RelativeLayout) findViewById(R.id.ainMainButtons);
        m_privacyAuditScanning         = (LinearLayout) findViewById(R.id.ainMainScanningBox);
        m_privacyAuditStatusText       = (TextView) findViewById(R.id.privacyAuditStatusText);
        m_privacyAuditProgressBar      = (ProgressBar) findViewById(R.id.privacyAuditProgressBar);
        m_privacyAuditScanProgressText = (TextView) findViewById(R.id.privacyAuditScanProgressText);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On return, restores the main panel and status band unless a scan is still running.
        refreshUI();

    }
}
