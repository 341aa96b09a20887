/*
 * Runs a background check for another installed copy of the security app, then asks the user how
 * to resolve the conflict. doInBackground hands detection to SingleInstallCheckReceiver.run.
 * onPostExecute stores the answer in m_packageToRemove and, if nothing was reported, probes a
 * fixed list of legacy package names. Depending on where the conflict came from, it shows either a
 * selector dialog, where the user removes this app or the other one, or a manual-uninstall dialog.
 * m_packageToRemove is shared state: while it is non-null, dismissing a dialog reopens it, so
 * every action that settles the conflict clears it first.
 */
package com.obdator.security;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdator.engine.scan.PackageChecker;

public class SingleInstallCheckAsyncTask extends SafeAsyncTask<Void, Void, String> {
	public static final String ACTION_MULTIPLE_INSTALLS = "ACTION_MULTIPLE_INSTALLS";
	private static final String TAG = "WebrootSecurity";
	
	/**
	 * When true, a non-cancelable progress dialog is shown while the check runs.
	 */
	private boolean m_showDialog = false;
	private ConfiguratorWelcomeScreen m_context = null;
	private ProgressDialog m_dlg = null;
	private Dialog m_dialog = null;
	private SingleInstallCheckCompleteDelegate m_delegate = null;
	/**
	 * The package the user must deal with; null means no conflict. While it is non-null, the
	 * dismiss listeners rebuild their dialog.
	 */
	private String m_packageToRemove = null;
	/**
	 * Set only when the conflict came from the fixed legacy list. It decides which dialog is shown
	 * and how the uninstall task removes the other app.
	 */
	private boolean m_legacyPackage = false;
	
	/**
	 * Created on the first tap on the other app's row and never replaced, so repeated taps start
	 * at most one uninstall task per check.
	 */
	private SingleInstallUninstallAsyncTask m_singleInstallUninstallAsyncTask = null;

	public interface SingleInstallCheckCompleteDelegate {
		void SingleInstallCheckComplete(String packageName);
	}
	
	public SingleInstallCheckAsyncTask(ConfiguratorWelcomeScreen context, Boolean showDialog, SingleInstallCheckCompleteDelegate delegate)  {
		m_showDialog = showDialog;
		m_context = context;
		m_delegate = delegate;
		m_singleInstallUninstallAsyncTask = null;
	}
	
	/**
	 * Returns true and records the package as a legacy conflict only when it is installed and is
	 * not this app itself. A match on this app's own package name returns false, so the search
	 * goes on to the next name.
	 */
	private boolean checkForApp(String packageName) {
		boolean result = false;
		if (PackageChecker.isPackageInstalled(m_context, packageName)) {
			if (! packageName.equalsIgnoreCase(m_context.getPackageName())) {
				m_packageToRemove = packageName;
				result = true;
				m_legacyPackage = true;
			}
		}
		return result;
	}
	
	/**
	 * Stops at the first installed name in list order, so at most one legacy conflict is recorded.
	 * If none match, m_packageToRemove stays null.
	 */
	private void checkForLegacyApps() {
		if (checkForApp("com.obdator.security")) return;
		if (checkForApp("com.obdator.security.full")) return;
		if (checkForApp("com.obdator.security.full.thirdparty")) return;
		if (checkForApp("com.obdator.security.complete")) return;
		if (checkForApp("com.obdator.security.free")) return;
		if (checkForApp("com.obdator.security.trial30")) return;
		if (checkForApp("com.nec.android.necmobilesecurity.co")) return;
		if (checkForApp("com.nec.android.necmobilesecurity.co.trial30")) return;
		if (checkForApp("com.obdator.security.amazon")) return;
		if (checkForApp("com.obdator.security.pit")) return;
		if (checkForApp("com.obdator.security.branded.nttmobilesecurity")) return;
	}

	/**
	 * Shows the linkText resource underlined and in the view's link color, and makes the whole
	 * view clickable with the listener built for the linkAddress resource.
	 */
	private void linkify(TextView textView, int linkText, int linkAddress)
	{
        final String uri = m_context.getString(linkAddress);
		
		SpannableString spanString = new SpannableString( m_context.getString(linkText)) ;
		spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
		textView.setText(spanString);
		textView.setTextColor(textView.getLinkTextColors());    
		textView.setOnClickListener(createBrowserListener(uri));
	}
	
	/**
	 * Protected, so a subclass can supply a different click handler for the link.
	 */
	protected OnClickListener createBrowserListener(String a_uri) {
		return new BrowserListener(m_context, a_uri);
	}
	
	/**
	 * Removes this app, not the conflicting one. Android will not uninstall an active device
	 * admin, so the admin component is deactivated before the system delete screen starts. The
	 * welcome screen receives the result under request code 1.
	 */
	private void uninstall() {
    	if(DeviceAdminHelper.isDeviceAdminEnabled(m_context)) {
    		ComponentName deviceAdminComponent = new ComponentName(m_context, WrDeviceAdminReceiver.class);
    		DevicePolicyManager dpm = (DevicePolicyManager)m_context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    		dpm.removeActiveAdmin(deviceAdminComponent);
    	}
    	Intent intent = new Intent(Intent.ACTION_DELETE);
    	Uri pkgUri = Uri.fromParts("package", m_context.getPackageName(), null);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(pkgUri);
    	m_context.startActivityForResult(intent, 1);
	}
		
	/**
	 * Clearing m_packageToRemove before the dismiss keeps the dismiss listener from reopening the
	 * manual-uninstall dialog.
	 */
	public void dismissDialog() {
		if (m_dialog != null) {
			m_packageToRemove = null;
			m_dialog.dismiss();
			m_dialog = null;
		}
	}
	
	/**
	 * Shows the conflicting app's icon, label, package and version with instructions for removing
	 * it by hand; the row for this app is hidden. Failed lookups keep the defaults: this app's
	 * icon, an empty label and an empty version.
	 */
	public boolean displayManualUninstallInstructions() {
		String label = "";
		m_dialog = new Dialog(m_context);
		m_dialog.setTitle(R.string.warning);
		m_dialog.setContentView(R.layout.uninstall_selector_dialog);
		// Rebuilds the dialog on every dismissal until dismissDialog clears m_packageToRemove, so
		// the dialog keeps coming back while the conflict remains.
		m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (m_packageToRemove != null) {
					displayManualUninstallInstructions();
				}
			}
		});
		TextView textView = (TextView) m_dialog.findViewById(R.id.instructionText);
		textView.setText(R.string.single_install_manual_uninstall);
		textView = (TextView) m_dialog.findViewById(R.id.incompatAppText);
		textView.setText(R.string.single_install_incompatible_app);		
		textView = (TextView) m_dialog.findViewById(R.id.footerInstructionText);
		textView.setText(R.string.single_install_disable_dev_admin);
		textView = (TextView) m_dialog.findViewById(R.id.footerInstructionLink);
		textView.setVisibility(View.VISIBLE);
		linkify(textView, R.string.single_install_disable_dev_admin_link_text, R.string.single_install_disable_dev_admin_link);
		LinearLayout linearLayout = (LinearLayout) m_dialog.findViewById(R.id.rowThis);
		linearLayout.setVisibility(View.GONE);
		PackageManager pm = m_context.getPackageManager();		
		Drawable icon = pm.getApplicationIcon(m_context.getApplicationInfo());
		ApplicationInfo ai = null;
		String version = "";
		try {
			ai = pm.getApplicationInfo(
					m_packageToRemove, PackageManager.GET_META_DATA);			
			version =  "v" + pm.getPackageInfo(m_packageToRemove, 0).versionName;
		} catch (NameNotFoundException e1) {
			// keep the defaults
		}
		// If the lookup above failed, ai is still null. Any exception here leaves this app's own
		// icon in place.
		try {					
			icon = pm.getApplicationIcon(ai);
		} catch (Exception e) {
			Log.w(TAG, "Unable to retrieve icon2");
		}
		ImageView img = (ImageView) m_dialog.findViewById(R.id.app_icon2);
		img.setImageDrawable(icon);	
		try {
			label = (String) pm.getApplicationLabel(ai);		
		} catch (Exception e) {
			Log.w(TAG, "Unable to retrieve title2");
		}
		TextView title = (TextView)  m_dialog.findViewById(R.id.app_name2);
		title.setText(label);
		TextView packageName = (TextView)  m_dialog.findViewById(R.id.app_package2);
		packageName.setText(m_packageToRemove);
		TextView versionView = (TextView)  m_dialog.findViewById(R.id.app_version2);
		versionView.setText(version);
		m_dialog.show();
		return true;
	}
	
	/**
	 * Shows both apps side by side. Tapping this app's row uninstalls this app; tapping the other
	 * row starts SingleInstallUninstallAsyncTask for the conflicting package. Both handlers clear
	 * m_packageToRemove before dismissing, so the dialog does not reopen.
	 */
	public boolean displayUninstallSelectorDialog() {
		final Dialog dialog = new Dialog(m_context);
		dialog.setTitle(R.string.warning);
		dialog.setContentView(R.layout.uninstall_selector_dialog);		
		// Any dismissal that is not preceded by clearing m_packageToRemove rebuilds the selector
		// dialog.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (m_packageToRemove != null) {
					displayUninstallSelectorDialog();
				}
			}
		});
		PackageManager pm = m_context.getPackageManager();		
		ApplicationInfo ai = m_context.getApplicationInfo();
		String version =  "";
		try {
			version =  "v" + pm.getPackageInfo(m_context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e1) {
			// keep the empty version
		}
		
		ImageView img = (ImageView) dialog.findViewById(R.id.app_icon1);	
		Drawable icon = pm.getApplicationIcon(ai);
		img.setImageDrawable(icon);
		String title = (String) pm.getApplicationLabel(ai);	
		TextView titleView = (TextView)  dialog.findViewById(R.id.app_name1);
		titleView.setText(title);
		TextView packageName = (TextView)  dialog.findViewById(R.id.app_package1);
		packageName.setText(ai.packageName);
		TextView versionView = (TextView)  dialog.findViewById(R.id.app_version1);
		versionView.setText(version);
		
	    LinearLayout ll = (LinearLayout)dialog.findViewById(R.id.rowThis);
	    ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				m_packageToRemove = null;
				uninstall();
				dialog.dismiss();
			}
		});
		
		// version is reused here. If this lookup fails, the other row shows this app's own "v"
		// plus versionName string, and otherAi stays null.
		ApplicationInfo otherAi = null;
		try {
			otherAi = pm.getApplicationInfo(
					m_packageToRemove, PackageManager.GET_META_DATA);			
			version =  "v" + pm.getPackageInfo(m_packageToRemove, 0).versionName;
		} catch (NameNotFoundException e1) {
			// keep the previous values
		}
		try {					
			img = (ImageView) dialog.findViewById(R.id.app_icon2);
			img.setImageDrawable(pm.getApplicationIcon(otherAi));
		} catch (Exception e) {
			Log.w(TAG, "Unable to retrieve icon2");
		}
			
		try {
			title = (String) pm.getApplicationLabel(otherAi);		
			titleView = (TextView)  dialog.findViewById(R.id.app_name2);
			titleView.setText(title);
		} catch (Exception e) {
			Log.w(TAG, "Unable to retrieve title2");
		}
		
		packageName = (TextView)  dialog.findViewById(R.id.app_package2);
		packageName.setText(m_packageToRemove);
		versionView = (TextView)  dialog.findViewById(R.id.app_version2);
		versionView.setText(version);

	    ll = (LinearLayout)dialog.findViewById(R.id.rowThat);
	    ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The welcome screen serves as both the context and the completion delegate. The
				// legacy flag tells the task whether to open the system delete screen directly or
				// to ask the other app by broadcast.
				if (m_singleInstallUninstallAsyncTask == null) {
					m_singleInstallUninstallAsyncTask = 
							new SingleInstallUninstallAsyncTask(m_context, Boolean.TRUE, m_legacyPackage, m_context);
					m_singleInstallUninstallAsyncTask.execute(m_packageToRemove);
				}
				m_packageToRemove = null;
				dialog.dismiss();
			}
		});
		dialog.show();
		return true;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(m_showDialog) {
			try {
				// If the dialog cannot be shown, m_dlg stays null and the check goes on without
				// it.
				m_dlg = ProgressDialog.show(m_context, null,
						m_context.getString(R.string.single_install_progress_checking_incompatibilities), true, false);			
			} catch (Exception e) {
				// I guess we were not able to make our progress dialog.
				m_dlg = null;
			}
		}
	}
		
	@Override
	protected String doInBackground(Void... params) {
		return SingleInstallCheckReceiver.run(m_context);
	}
	
	@Override
	protected void onPostExecute(String packageToRemove) {
		super.onPostExecute(packageToRemove);
		m_packageToRemove = packageToRemove;
		if(m_showDialog) {
			try {
				if (m_dlg != null) {
					m_dlg.cancel();
				}
			} catch (Exception e) {
				// ignore failures while cancelling the dialog
			}
		}
		
		if (m_packageToRemove == null) {
			// Perform legacy app check.
			checkForLegacyApps();
		}
		
		if (m_packageToRemove != null) {
			// Conflicts found by broadcast, and the legacy base package, get the selector dialog;
			// any other legacy package gets manual instructions. For example, a legacy hit on the
			// ".free" variant sets m_legacyPackage true and has a different name, so the manual
			// dialog is shown.
			if ((!m_legacyPackage) || (m_packageToRemove.equalsIgnoreCase("com.obdator.security"))) {
				displayUninstallSelectorDialog();
			} else {
				displayManualUninstallInstructions();
			}
		}
		
		if (m_delegate != null) {
			m_delegate.SingleInstallCheckComplete(packageToRemove);
		}
	}
}
