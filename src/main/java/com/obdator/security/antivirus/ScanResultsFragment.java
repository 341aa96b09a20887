/*
 * Shows the outcome of the last scan: each time the fragment resumes it switches to a loading
 * state, rebuilds the threat rows from AvScanner, refreshes the status band and switches back. It
 * also reloads whenever a DEVICE_RISK_CHANGED broadcast arrives while resumed. The host activity
 * must implement ScanFragmentInteraction, which performs the visual cross-fade and the move to
 * quarantining.
 */
package com.obdator.security.antivirus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

import com.obdator.security.AppStateManager;
import com.obdator.security.CustomLayouts;
import com.obdator.security.NewMalwareItemDetailsBaseActivity;
import com.obdator.security.NewScanResultsItemDetailsActivity;
import com.obdator.security.R;

import java.util.ArrayList;
import java.util.List;

public class ScanResultsFragment extends Fragment {

    private View view;
    ScanFragmentInteraction activityCallback;

    private View mainScrollContent;
    private View mainButton;
    private View progressBar;

    /**
     * Registered in onResume and unregistered in onPause, so reloads only happen while the
     * fragment is resumed.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadScanResults();
        }
    };

    /**
     * Allows Async tasks to flip between loading/loaded visual state
     *
     * @param forward when true, show loading
     */
    private void crossFade(boolean forward) {
        List<View> loadedViews = new ArrayList<>();
        List<View> notLoadedViews = new ArrayList<>();

        loadedViews.add(mainScrollContent);
        loadedViews.add(mainButton);
        notLoadedViews.add(progressBar);

        // The host fades between the two groups: forward=true shows the progress bar, false shows
        // the scroll content and button.
        activityCallback.crossFade(loadedViews, notLoadedViews, forward);
    }

    private void loadScanResults() {
        // Every step below needs the activity for context and views; a broadcast can arrive after
        // the fragment is detached.
        if (getActivity() == null) return;
        refreshLists();
        updateStatusBand();
        setupLayout();
    }

    private void refreshLists() {
        LinearLayout appsBox = (LinearLayout) view.findViewById(R.id.avMainCriticalResultsAppsBox);
        // Every child after the first is removed so repeated reloads don't stack duplicate rows;
        // with 4 children this removes 3 starting at index 1.
        if (appsBox.getChildCount() > 1) {
            appsBox.removeViewsInLayout(1, appsBox.getChildCount() - 1);
        }
        LinearLayout filesBox = (LinearLayout) view.findViewById(R.id.avMainCriticalResultsFilesBox);
        if (filesBox.getChildCount() > 1) {
            filesBox.removeViewsInLayout(1, filesBox.getChildCount() - 1);
        }
        List<AvDetection> threats = AvScanner.getThreats(getActivity());
        int apps = 0;
        for (final AvDetection d : threats) {
            CustomLayouts.ThreatItem row = new CustomLayouts.ThreatItem(getActivity());
            // The detection is captured by the lambda, so each row opens the details screen for
            // its own id.
            row.setParameters(icon(d), d.getDisplayName(), d.getThreatName(), v -> {
                Intent intent = new Intent(getActivity(), NewScanResultsItemDetailsActivity.class);
                intent.putExtra(NewMalwareItemDetailsBaseActivity.EXTRA_DETECTION_ID, d.getId());
                startActivity(intent);
            });
            if (d.isApp()) {
                appsBox.addView(row);
                apps++;
            } else {
                filesBox.addView(row);
            }
        }
        // Apps and files share one list; with 5 threats of which 2 are apps, apps=2 and 5>2, so
        // both boxes show, while no threats hides both boxes and the remove button.
        appsBox.setVisibility(apps > 0 ? View.VISIBLE : View.GONE);
        filesBox.setVisibility(threats.size() > apps ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.avMainRemoveThreatsButton).setVisibility(threats.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private Drawable icon(AvDetection d) {
        // Only app detections get an icon; files, and apps whose package can't be found, get null.
        if (!d.isApp()) return null;
        try {
            return getActivity().getPackageManager().getApplicationIcon(d.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private void setupLayout(){
        // Loading is synchronous, so the view can return to the loaded state right away.
        crossFade(false);
    }

    private void updateStatusBand() {
        CustomLayouts.StatusBand statusBand = (CustomLayouts.StatusBand) view.findViewById(R.id.avMainStatusBand);
        // The list is fetched again here, separately from refreshLists.
        int threats = AvScanner.getThreats(getActivity()).size();
        if (threats > 0) {
            // With threats present the band is red only when the app state is Red, otherwise
            // yellow; no threats gives green.
            statusBand.setParameters(AppStateManager.getAppState(getActivity()) == AppStateManager.AppState.Red ? R.drawable.statusred : R.drawable.statusyellow,
                    R.string.sec_status_critical, getString(R.string.av_status_threats, threats));
        } else {
            statusBand.setParameters(R.drawable.statusgreen, R.string.sec_status_ok, getString(R.string.av_status_clean));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the host doesn't implement ScanFragmentInteraction.
        activityCallback = (ScanFragmentInteraction) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field because later reloads look up the boxes and band through it.
        view = inflater.inflate(R.layout.fragment_scan_results, container, false);
        mainScrollContent = view.findViewById(R.id.newAntivirusMainScrollView);
        mainButton = view.findViewById(R.id.newAntivirusMainButtonHolder);
        progressBar = view.findViewById(R.id.resultsLoadingBar);
        view.findViewById(R.id.avMainRemoveThreatsButton).setOnClickListener(v -> activityCallback.goToQuarantining());
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Paired with the unregister in onPause.
            getActivity().registerReceiver(receiver,
                    new IntentFilter(AppStateManager.DEVICE_RISK_CHANGED));
        }
        progressBar.setVisibility(View.VISIBLE);
        crossFade(true);
        // Loading state is shown first, then the synchronous reload fades it back.
        loadScanResults();
    }
}
