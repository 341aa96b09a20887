/*
 * Shows the antivirus home screen: an overall status band, buttons that fit the current threat
 * count, and bands for each shield and settings check. Labels and click listeners are set once
 * when the view is created. onResume registers for device-risk broadcasts, shows the loading bar
 * and calls refreshUi, which rebuilds everything from the scanner's threat list, the stored
 * last-scan time and the protection settings, then fades the content in; each broadcast repeats
 * that refresh. Screen changes go through the host's ScanFragmentInteraction.
 */
package com.obdator.security.antivirus;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obdator.security.AppStateManager;
import com.obdator.security.ButtonWithBadge;
import com.obdator.security.CustomLayouts;
import com.obdator.security.MobilePortal;
import com.obdator.security.NewIgnoreListViewActivity;
import com.obdator.security.NewQuarantineListViewActivity;
import com.obdator.security.NewRemediationActivity;
import com.obdator.security.R;
import com.obdator.engine.scan.ProtectionSettings;

import java.util.ArrayList;
import java.util.List;

public class ScanIdleFragment extends Fragment
{
	private View view;
	private View mainContent;
	private View progressBar;

	private ScanFragmentInteraction activity;

	/**
	 * Wraps the single content and progress views in lists for the host's crossFade.
	 */
	private void crossFade(boolean progressing)
	{
		List<View> contentViews = new ArrayList<>();
		List<View> progressViews = new ArrayList<>();
		contentViews.add(mainContent);
		progressViews.add(progressBar);
		activity.crossFade(contentViews, progressViews, progressing);
	}

	private void refreshUi() {
		// Runs on resume and on each device-risk broadcast; returns without touching views once
		// detached.
		if(getActivity() == null) return;
		Context ctx = getActivity();
		int threats = AvScanner.getThreats(ctx).size();
		// Zero, the default, means no scan has been recorded; other values are formatted as a date
		// below.
		long lastScan = PreferenceManager.getDefaultSharedPreferences(ctx).getLong("last_scan", 0);

		CustomLayouts.StatusBand statusBand = (CustomLayouts.StatusBand) view.findViewById(R.id.avMainStatusBand);
		// Threats win over scan age: two threats give the red critical band with count 2, even if
		// the last scan is recent. With no threats, a missing scan gives a yellow warning, and a
		// recorded one gives the clean text with a yellow icon when out of date or green
		// otherwise.
		if(threats > 0) {
			statusBand.setParameters(R.drawable.statusred, R.string.sec_status_critical, getString(R.string.av_status_threats, threats));
		} else if(lastScan == 0) {
			statusBand.setParameters(R.drawable.statusyellow, R.string.sec_status_warning, getString(R.string.av_status_not_scanned));
		} else {
			statusBand.setParameters(AppStateManager.isScanOutOfDate(ctx) ? R.drawable.statusyellow : R.drawable.statusgreen, R.string.av_status_clean,
					getString(R.string.av_status_last_scan, DateFormat.getDateFormat(ctx).format(lastScan)));
		}

		// With no threats only Scan shows, plus Fix when the app state is not Green; with any
		// threat, View, Remove and Rescan show instead.
		view.findViewById(R.id.avMainScanButton).setVisibility(threats == 0 ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.avMainViewThreatsButton).setVisibility(threats > 0 ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.avMainRemoveThreatsButton).setVisibility(threats > 0 ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.avMainRescanButton).setVisibility(threats > 0 ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.avMainFixButton).setVisibility(threats == 0 && AppStateManager.getAppState(ctx) != AppStateManager.AppState.Green ? View.VISIBLE : View.GONE);

		// Each shield band is flagged failed in yellow when the setting checked for it reads
		// disabled.
		setFailed(R.id.avInstallShieldBand, !ProtectionSettings.isPackageShieldEnabled(ctx), ButtonWithBadge.CalloutColor.Yellow);
		setFailed(R.id.avFileSystemShieldBand, !ProtectionSettings.isInstallShieldEnabled(ctx), ButtonWithBadge.CalloutColor.Yellow);
		setFailed(R.id.avExecutionShieldBand, !ProtectionSettings.isExecutionShieldEnabled(ctx), ButtonWithBadge.CalloutColor.Yellow);
		// These two bands are hidden outright when AppStateManager says not to show them, yet
		// their failed state is still set.
		view.findViewById(R.id.avMainUnksrcBand).setVisibility(auditUnksrcVisible() ? View.VISIBLE : View.GONE);
		setFailed(R.id.avMainUnksrcBand, AppStateManager.settingsAuditUnksrcFailed(ctx), ButtonWithBadge.CalloutColor.Yellow);
		view.findViewById(R.id.avMainUsbdbgBand).setVisibility(auditUsbdbgVisible() ? View.VISIBLE : View.GONE);
		setFailed(R.id.avMainUsbdbgBand, AppStateManager.settingsAuditUsbdbgFailed(ctx), ButtonWithBadge.CalloutColor.Yellow);

		// Fades the filled content back in and the loading bar out.
		crossFade(false);
	}

	private boolean auditUnksrcVisible()
	{
		return AppStateManager.isShieldVisible_Unksrc(getActivity());
	}

	private boolean auditUsbdbgVisible()
	{
		return AppStateManager.isShieldVisible_Usbdbg(getActivity());
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshUi();
		}
	};

	/**
	 * Only valid for views that are CustomLayouts.AntivirusBand; the cast throws otherwise.
	 */
	private void setFailed(int resId, boolean showFailed, ButtonWithBadge.CalloutColor calloutColor) {
		((CustomLayouts.AntivirusBand) view.findViewById(resId)).setFailed(showFailed, calloutColor);
	}

	/**
	 * Labels are set once per view; the three shield bands start unflagged with no colour until
	 * refreshUi sets their real state. The auto-update band is only labelled here and refreshUi
	 * never updates it.
	 */
	private void setupAvBands() {
		((CustomLayouts.AntivirusBand) view.findViewById(R.id.avInstallShieldBand)).setParameters(getResources().getString(R.string.preferences_install_shield) + ":",
				getResources().getString(R.string.on), getResources().getString(R.string.off));
		setFailed(R.id.avInstallShieldBand, false, null);
		((CustomLayouts.AntivirusBand) view.findViewById(R.id.avFileSystemShieldBand)).setParameters(getResources().getString(R.string.preferences_file_system_shield) + ":",
				getResources().getString(R.string.on), getResources().getString(R.string.off));
		setFailed(R.id.avFileSystemShieldBand, false, null);
		((CustomLayouts.AntivirusBand) view.findViewById(R.id.avExecutionShieldBand)).setParameters(getResources().getString(R.string.preferences_execution_shield) + ":",
				getResources().getString(R.string.on), getResources().getString(R.string.off));
		setFailed(R.id.avExecutionShieldBand, false, null);

		((CustomLayouts.AntivirusBand) view.findViewById(R.id.avMainAutoUpdateBand)).setParameters(R.string.av_auto_update_label, R.string.on, R.string.off);
		((CustomLayouts.AntivirusBand) view.findViewById(R.id.avMainUnksrcBand)).setParameters(R.string.av_unksrc_label, R.string.av_safe, R.string.av_unsafe);
		((CustomLayouts.AntivirusBand) view.findViewById(R.id.avMainUsbdbgBand)).setParameters(R.string.av_usbdbg_label, R.string.av_safe, R.string.av_unsafe);
	}

	private void setupButtonBar() {
		CustomLayouts.ButtonBar mainButtonBar = (CustomLayouts.ButtonBar) view.findViewById(R.id.avMainButtonBar);
		// Slots 1 to 3 of the bar: quarantine list, ignored threats and help.
		mainButtonBar.setParameters(1, R.string.av_btn_quarantine, v -> startActivity(new Intent(getActivity(), NewQuarantineListViewActivity.class)));
		mainButtonBar.setParameters(2, R.string.av_btn_ignored_threats, activity.goToActivityOnClick(NewIgnoreListViewActivity.class));
		mainButtonBar.setParameters(3, R.string.av_btn_help, v -> showHelp());
	}

	private void setupClickListeners() {
		// Scan and Rescan both lead to the scanning screen; Remove goes to quarantining with no
		// detection list argument.
		view.findViewById(R.id.avMainScanButton).setOnClickListener(v -> activity.goToScanning());
		view.findViewById(R.id.avMainRescanButton).setOnClickListener(v -> activity.goToScanning());
		view.findViewById(R.id.avMainRemoveThreatsButton).setOnClickListener(v -> activity.goToQuarantining());
		view.findViewById(R.id.avMainViewThreatsButton).setOnClickListener(v -> activity.goToScanResults());
		view.findViewById(R.id.avMainFixButton).setOnClickListener(activity.goToActivityOnClick(NewRemediationActivity.class));
    }

	private void showHelp()
	{
		// Opens the help page from MobilePortal in a browser, showing a short toast when no app
		// can handle the link.
		if(getActivity() == null) return;
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse(MobilePortal.getHelpLocation(getActivity())));
		try
		{
			startActivity(browserIntent);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(getActivity(), R.string.error_browser_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The host must implement ScanFragmentInteraction; the cast throws otherwise.
		activity = (ScanFragmentInteraction) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.fragment_scan_idle, container, false);
		mainContent = view.findViewById(R.id.newAntivirusMainScrollView);
		progressBar = view.findViewById(R.id.idleLoadingBar);
		setupAvBands();
		setupClickListeners();
		setupButtonBar();
		return view;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// A detached fragment skips unregistering, matching onResume, which registers only when
		// attached.
		if(getActivity() == null) return;
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(getActivity() != null)
		{
			IntentFilter intentFilter = new IntentFilter(AppStateManager.DEVICE_RISK_CHANGED);
			getActivity().registerReceiver(receiver, intentFilter);
		}
		// Made visible first because crossFade changes the visibility of progress views only when
		// their fade ends.
		progressBar.setVisibility(View.VISIBLE);
		crossFade(true);
		refreshUi();
	}
}
