/*
 * Starts a real scan when its view is created and mirrors the engine's progress on a bar,
 * switching to results on success or to idle on cancellation. Engine callbacks are posted to a
 * main-looper handler so all view and navigation work runs on the UI thread. If completion arrives
 * while paused, a flag defers the move to idle until onResume. A self-reposting runnable can also
 * advance the bar by random steps until it reaches 100 and then opens the results.
 */
package com.obdator.security.antivirus;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.obdator.security.R;

import app.scan.ScanEngine;

import java.util.List;
import java.util.Random;

public class ScanningFragment extends Fragment {

    private boolean shouldGoToIdle = false;
    private static final int PROGRESS_TRICKLE_INTERVAL_MILLIS = 290;

    private ProgressBar progressBar;
    private ProgressBar progressSpinning;
    private ScanFragmentInteraction activityCallback;
    private boolean fakeProgressDisplaying = false;
    private boolean inForeground;
    private boolean scanRunning = false;
    private static final int SHIFT_PROGRESS_DONE = 100;
    /**
     * Seconds; converted to 6000 ms when passed to startScan.
     */
    private static final int MINIMUM_REAL_SCAN_TIME = 6;

    /**
     * Lets callbacks from the scan engine touch views on the main thread.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private Runnable fakeProgressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Random random = new Random();
                // Adds 0 to 3 per tick; at an average of 1.5 per 290 ms, going from 1 to 100 takes
                // about 66 ticks, roughly 19 seconds.
                int progress = progressBar.getProgress() + random.nextInt(4);
                progressBar.setProgress(progress);
            } catch (Exception e) {
                // ignored; the progress check below still runs
            } finally {
                // Runs even if updating the bar throws, so the runnable either finishes or reposts
                // itself.
                if (progressBar.getProgress() >= SHIFT_PROGRESS_DONE) {
                    stopFakeProgressRunnable();
                    activityCallback.goToScanResults();
                } else {
                    progressHandler.postDelayed(this, PROGRESS_TRICKLE_INTERVAL_MILLIS);
                }
            }
        }
    };

    private void startFakeProgressRunnable() {
        fakeProgressDisplaying = true;
        progressHandler.post(fakeProgressRunnable);
    }

    private void stopFakeProgressRunnable() {
        fakeProgressDisplaying = false;
        // Drops any pending repost so the trickle stops at once.
        progressHandler.removeCallbacks(fakeProgressRunnable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityCallback = (ScanFragmentInteraction) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scanning, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.antivirusProgressBar);
        // Starts at 1 rather than 0 so the bar shows some initial progress.
        progressBar.setProgress(1);
        progressSpinning = (ProgressBar) view.findViewById(R.id.resultsLoadingBar);
        inForeground = true;
        System.currentTimeMillis();
        // Returns false when a scan couldn't be started here; the outcome is then shown on the
        // idle page.
        scanRunning = AvScanner.startScan(getActivity(), new ScanEngine.Listener() {
            @Override
            public void onProgress(int progress) {
                progressHandler.post(() -> progressBar.setProgress(progress));
            }

            @Override
            public void onComplete(boolean cancelled, List<AvDetection> appMatches, List<AvDetection> fileMatches) {
                progressHandler.post(() -> scanComplete(cancelled));
            }
        }, MINIMUM_REAL_SCAN_TIME * 1000L, true);
        if (!scanRunning) {
            // a scan is already running (in the background): show its outcome on the idle page
            progressHandler.post(() -> scanComplete(true));
        }
        Button cancelButton = (Button) view.findViewById(R.id.antivirusCancelScanButton);
        // Stops any trickle and asks the engine to cancel the scan.
        cancelButton.setOnClickListener(v -> {
            stopFakeProgressRunnable();
            AvScanner.getEngine(getActivity()).cancel();
        });
        return view;
    }

    private void scanComplete(boolean cancelled) {
        scanRunning = false;
        // When not in the foreground the completion is only recorded, and onResume then goes to
        // idle regardless of the cancelled flag.
        if (!inForeground || activityCallback == null) {
            shouldGoToIdle = true;
        } else if (cancelled) {
            activityCallback.goToIdle();
        } else {
            // Fills the bar before leaving so the last frame shows 100.
            progressBar.setProgress(SHIFT_PROGRESS_DONE);
            activityCallback.goToScanResults();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Makes scanComplete defer navigation while paused.
        inForeground = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        inForeground = true;
        if (shouldGoToIdle) {
            if (activityCallback != null) {
                activityCallback.goToIdle();
            }
        }
    }
}
