/*
 * Runs the quarantine on a worker thread and shows its progress, then the outcome. onCreateView
 * starts AvScanner.quarantineAll at most once per fragment instance, passing the ids from the
 * "detection_list" argument, or null when there are no arguments. Progress values go to the
 * progress bar and the returned flag goes to quarantineComplete. Both callbacks post their view
 * changes to the UI thread and skip them once the fragment has no activity.
 */
package com.obdator.security.antivirus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdator.security.AppStateManager;
import com.obdator.security.R;

public class QuarantiningFragment extends Fragment
{
	/**
	 * Set before the thread starts, so a view recreated on the same instance does not start a
	 * second run.
	 */
	private boolean quarantineInProgress = false;
	private View view;
	private ScanFragmentInteraction activityCallback;

	private void quarantineComplete(Boolean someFailures)
	{
		// Device risk is reevaluated before the activity check, so it still happens when the
		// fragment is detached.
		AppStateManager.reevaluateDeviceRisk();
		if(getActivity() == null) return;
		getActivity().runOnUiThread(() -> {
			view.findViewById(R.id.quarantineProgressContainer).setVisibility(View.GONE);
			view.findViewById(R.id.quarantineMainResultsBox).setVisibility(View.VISIBLE);
			view.findViewById(R.id.newAntivirusMainButtonHolder).setVisibility(View.VISIBLE);

			// Only failures change the text; otherwise the title and details from the layout stay.
			if(someFailures)
			{
				((TextView)view.findViewById(R.id.avMainNormalResultsTitle)).setText(R.string.quarantining_failed_title);
				((TextView)view.findViewById(R.id.avMainNormalResultsDetails)).setText(R.string.quarantine_results_dlg_some_failures);
			}
		});
	}

	private void quarantineProgress(int progress)
	{
		if(getActivity() == null) return;
		getActivity().runOnUiThread(() -> ((ProgressBar)view.findViewById(R.id.quarantineProgressBar)).setProgress(progress));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The host activity must implement ScanFragmentInteraction or this cast throws.
		activityCallback = (ScanFragmentInteraction)getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.fragment_quarantining, container, false);
		((Button)view.findViewById(R.id.avMainResultsButton)).setOnClickListener(v -> activityCallback.goToIdle());
		if(!quarantineInProgress)
		{
			quarantineInProgress = true;
			final android.content.Context context = getActivity().getApplicationContext();
			final java.util.List<String> ids = getArguments() == null ? null : getArguments().getStringArrayList("detection_list");
			new Thread(() -> quarantineComplete(AvScanner.quarantineAll(context, ids, this::quarantineProgress))).start();
		}
		return view;
	}
}
