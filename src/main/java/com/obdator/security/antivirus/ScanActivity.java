/*
 * Hosts the antivirus screens in one container and switches among idle, scanning, results and
 * quarantining fragments, which call back through ScanFragmentInteraction. Each change made
 * through setFragment replaces the container and pushes a back-stack entry named after the
 * fragment class, so goToIdle and onBackPressed can pop back to idle by that name. onCreate shows
 * idle first, then may jump to a screen chosen by the "action" extra. While resumed it listens for
 * device-risk broadcasts to recolour the background.
 */
package com.obdator.security.antivirus;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obdator.security.AppStateManager;
import com.obdator.security.CustomLayouts;
import com.obdator.security.LicenseManager;
import com.obdator.security.MainActivity;
import com.obdator.security.R;

import java.util.List;

public class ScanActivity extends FragmentActivity implements ScanFragmentInteraction
{
	// To allow specific actions to be passed in when launching this activity.
	public static final String ACTION_KEY = "action";
	/**
	 * Codes read from the int extra under ACTION_KEY in onCreate; any other value leaves the idle
	 * screen showing.
	 */
	public static final int ACTION_SCAN = 0;
	public static final int ACTION_QUARANTINE_ALL = 1;
	public static final int ACTION_QUARANTINE_ITEMS = 2;
	public static final int ACTION_VIEW_SCAN_RESULTS = 3;

	private Button breadCrumbTitle;
	private LinearLayout backgroundLayout;
	private int loadingAnimationDuration;

	private final View.OnClickListener finishListener = v -> onBackPressed();

	/**
	 * Key for both the string list extra on the launching intent and the argument bundle that
	 * QuarantiningFragment reads.
	 */
	private static final String DETECTION_LIST = "detection_list";

	private void setFragment(Fragment newFragment)
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.scanFragmentContainer, newFragment);
		// The entry is named by Class.toString, e.g. "class
		// com.obdator.security.antivirus.ScanIdleFragment", which is the name goToIdle and
		// onBackPressed pop back to.
		transaction.addToBackStack(newFragment.getClass().toString());
		transaction.commit();
	}

	private final BroadcastReceiver m_deviceRiskReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateActivityBackground();
		}
	};

	private void updateActivityBackground()
	{
		int resId;

		// Yellow and Red get their own backgrounds; every other state falls back to green.
		switch(AppStateManager.getAppState(this))
		{
		case Yellow:
			resId = R.drawable.appbackground_yellow;
			break;
		case Red:
			resId = R.drawable.appbackground_red;
			break;
		default:
			resId = R.drawable.appbackground_green;
			break;
		}

		backgroundLayout.setBackgroundResource(resId);
	}

	@Override
    public void crossFade(List<View> contentViews, List<View> progressViews, final boolean progressing) {
		// When progressing, content views are hidden at once while their alpha runs from 1 to 0;
		// otherwise they become visible at alpha 0 and fade in.
		for(View v : contentViews) {
			v.setAlpha(progressing ? 1 : 0);
			v.setVisibility(progressing ? View.GONE : View.VISIBLE);
			v.animate()
					.alpha(progressing ? 0 : 1)
					.setDuration(loadingAnimationDuration)
					.setListener(null);
		}
		for(final View v : progressViews) {
			// Progress views change visibility only when their fade ends, so a gone progress view
			// must be made visible by the caller before it can be seen fading in.
			v.animate()
					.alpha(progressing ? 1 : 0)
					.setDuration(loadingAnimationDuration)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							v.setVisibility(progressing ? View.VISIBLE : View.GONE);
						}
					});
		}
    }

	@Override
	public View.OnClickListener goToActivityOnClick(final Class<? extends Activity> activity) {
		return v -> startActivity(new Intent(this, activity));
    }

	@Override
	public void goToIdle()
	{
		breadCrumbTitle.setText(R.string.av_bread_crumb);
		FragmentManager fragmentManager = getSupportFragmentManager();
		// On the first call, from onCreate, the stack is empty, so the idle fragment becomes the
		// bottom entry; later calls pop back to it with flags 0, which keeps the idle entry
		// itself.
		if(fragmentManager.getBackStackEntryCount() >= 1)
		{
			fragmentManager.popBackStack(ScanIdleFragment.class.toString(), 0);
		}
		else
		{
			setFragment(new ScanIdleFragment());
		}
	}

	@Override
	public void goToQuarantining()
	{
		breadCrumbTitle.setText(R.string.av_scan_bread_crumb);
		setFragment(new QuarantiningFragment());
	}

	@Override
	public void goToScanResults()
	{
		breadCrumbTitle.setText(R.string.av_scan_bread_crumb);
		setFragment(new ScanResultsFragment());
	}

	@Override
	public void goToScanning()
	{
		breadCrumbTitle.setText(R.string.av_scan_bread_crumb);
		setFragment(new ScanningFragment());
	}

	@Override
	public void onBackPressed()
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		// From the results screen, back skips any screens in between and returns straight to idle.
		if(fragmentManager.findFragmentById(R.id.scanFragmentContainer) instanceof ScanResultsFragment)
		{
			fragmentManager.popBackStack(ScanIdleFragment.class.toString(), 0);
		}
		else if(fragmentManager.getBackStackEntryCount() == 1)
		{
			finish();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		loadingAnimationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

		setContentView(R.layout.activity_scan);

		CustomLayouts.BreadCrumbs bcLayout = (CustomLayouts.BreadCrumbs) findViewById(R.id.avMainTopBand);
		bcLayout.setParameters(R.string.av_bread_crumb, R.drawable.ic_menu_back, finishListener);
		breadCrumbTitle = (Button) findViewById(R.id.bcTitle);

		backgroundLayout = (LinearLayout) findViewById(R.id.AppLayout);

		// Idle is pushed before any requested action so it sits under that screen and back returns
		// to it.
		goToIdle();

		if (getIntent().getExtras() != null && getIntent().hasExtra(ACTION_KEY))
		{
			switch (getIntent().getExtras().getInt(ACTION_KEY))
			{
				case ACTION_QUARANTINE_ALL:
					goToQuarantining();
					break;
				// Built here because goToQuarantining takes no arguments; the title is set by hand
				// to match the other non-idle screens.
				case ACTION_QUARANTINE_ITEMS:
					breadCrumbTitle.setText(R.string.av_scan_bread_crumb);
					QuarantiningFragment fragment = new QuarantiningFragment();
					Bundle args = new Bundle();
					args.putStringArrayList(DETECTION_LIST, getIntent().getStringArrayListExtra(DETECTION_LIST));
					fragment.setArguments(args);
					setFragment(fragment);
					break;
				case ACTION_SCAN:
					goToScanning();
					break;
				case ACTION_VIEW_SCAN_RESULTS:
					goToScanResults();
					break;
			}
			// Removing the extra stops a later read of this intent from repeating the action.
			getIntent().removeExtra(ACTION_KEY);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(m_deviceRiskReceiver);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// With an expired license the user is sent to a fresh task at MainActivity, and nothing
		// else in this method runs.
		if(LicenseManager.isExpiredShutdown(this))
		{
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			return;
		}

		updateActivityBackground();

		IntentFilter deviceRiskFilter = new IntentFilter(AppStateManager.DEVICE_RISK_CHANGED);
		registerReceiver(m_deviceRiskReceiver, deviceRiskFilter);
	}

}
