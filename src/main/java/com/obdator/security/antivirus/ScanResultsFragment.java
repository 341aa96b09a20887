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
import android.widget.LinearLayout;

import com.obdator.security.AppStateManager;
import com.obdator.security.CustomLayouts;
import com.obdator.security.R;

import java.util.ArrayList;
import java.util.List;

public class ScanResultsFragment extends Fragment {

    private View view;
    ScanFragmentInteraction activityCallback;

    private View mainScrollContent;
    private View mainButton;
    private View progressBar;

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

        activityCallback.crossFade(loadedViews, notLoadedViews, forward);
    }

    private void loadScanResults() {
        AppStateManager.getAppState(getActivity());
    }

    private void refreshLists() {
        LinearLayout appsBox = (LinearLayout) view.findViewById(R.id.avMainCriticalResultsAppsBox);
        if (appsBox.getChildCount() > 1) {
            appsBox.removeViewsInLayout(1, appsBox.getChildCount() - 1);
        }
        LinearLayout filesBox = (LinearLayout) view.findViewById(R.id.avMainCriticalResultsFilesBox);
        if (filesBox.getChildCount() > 1) {
            filesBox.removeViewsInLayout(1, filesBox.getChildCount() - 1);
        }
    }

    private void setupLayout(){
        crossFade(false);
    }

    private void updateStatusBand() {
        CustomLayouts.StatusBand statusBand = (CustomLayouts.StatusBand) view.findViewById(R.id.avMainStatusBand);
        AppStateManager.getAppState(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityCallback = (ScanFragmentInteraction) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_scan_results, container, false);
        mainScrollContent = view.findViewById(R.id.newAntivirusMainScrollView);
        mainButton = view.findViewById(R.id.newAntivirusMainButtonHolder);
        progressBar = view.findViewById(R.id.resultsLoadingBar);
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
            getActivity().registerReceiver(receiver,
                    new IntentFilter("com.obdator.security.DEVICE_RISK_CHANGED"));
        }
        progressBar.setVisibility(View.VISIBLE);
        crossFade(true);
        loadScanResults();
    }
}
