/*
 * Lists every quarantined detection and lets the user open one or clear the whole quarantine.
 * refreshQuarantineData shows a progress view, reads Quarantine.list on a new thread, wraps each
 * detection in a NewQuarantineListViewItem, and hands the list to showQuarantineData on the UI
 * thread. It runs on each onResume, so the list reflects any restore or delete made in the details
 * screen. Clearing also runs off the UI thread and refreshes the list afterwards.
 */
package com.obdator.security;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdator.engine.scan.Quarantine;
import com.obdator.security.antivirus.AvDetection;

import java.util.ArrayList;
import java.util.List;

public class NewQuarantineListViewActivity extends BaseActivity implements
        IListPreference {
    /**
     * Menu.FIRST is 1, so this menu id is 3.
     */
    private static final int CLEAR_QUARANTINE = Menu.FIRST + 2;

    private TextView m_emptyQrtText;

    /**
     * Clears all items in the quarantine.
     *
     */
    private void clearQuarantine(){
        new Thread(() -> {
            // Returns the number of items that could not be removed. Any count above 0 shows the
            // failure dialog, and the list is refreshed either way, so items that were removed
            // disappear.
            int failures = Quarantine.clear(this);
            runOnUiThread(() -> {
                if (failures > 0)
                    displayFailureDialog();
                refreshQuarantineData();
            });
        }).start();
    }

    private void displayFailureDialog(){
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.WebrootTheme);
        AlertDialog dialog = new AlertDialog.Builder(wrapper).create();

        dialog.setTitle(getResources().getString(R.string.sync_file_delete_failure));
        dialog.setMessage(String.format(getResources().getString(R.string.sync_complete_notification_failure_info), 1));

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), (d, which) -> {});

        // The dialog's buttons exist only once it is shown, so the button is stretched to full
        // width inside the show listener rather than before show.
        dialog.setOnShowListener(dialogInterface -> {
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

            LinearLayout.LayoutParams positiveLP = (LinearLayout.LayoutParams) positive.getLayoutParams();

            positiveLP.weight = 1;
            positiveLP.width = LinearLayout.LayoutParams.MATCH_PARENT;
            positive.setLayoutParams(positiveLP);
        });

        dialog.show();
    }

    /**
     * Shows the progress bar while the quarantine data is refreshed.
     *
     */
    private void refreshQuarantineData()
    {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        // Pairs with the crossFade call with false in showQuarantineData, which runs once the
        // background load finishes.
        crossFade((View) findViewById(R.id.BodyFrame), (View) findViewById(R.id.progressBar), true);
        new Thread(() -> {
            final List<NewQuarantineListViewItem> items = new ArrayList<>();
            // Quarantine.list runs on this worker thread, and the views are touched only after
            // runOnUiThread.
            for (AvDetection d : Quarantine.list(this))
                items.add(new NewQuarantineListViewItem(d));
            runOnUiThread(() -> showQuarantineData(items));
        }).start();
    }

    private void showQuarantineData(List<NewQuarantineListViewItem> items)
    {
        ListView list = (ListView) findViewById(R.id.threatListView);
        // The resource id 0 is never used, because getView is overridden and builds its own
        // ThreatItem row each time.
        list.setAdapter(new ArrayAdapter<NewQuarantineListViewItem>(this, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                NewQuarantineListViewItem item = getItem(position);
                CustomLayouts.ThreatItem row = new CustomLayouts.ThreatItem(getContext());
                // A tap opens the details screen for that row's detection.
                row.setParameters(null, item.getItem().getDisplayName(), item.getItem().getThreatName(), v -> startIgnoreItemDetailsActivity(item));
                return row;
            }
        });
        // An empty quarantine shows the empty-list text instead of leaving a blank list.
        m_emptyQrtText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        crossFade((View) findViewById(R.id.BodyFrame), (View) findViewById(R.id.progressBar), false);
    }

    private void setupBreadCrumbs()
    {
        CustomLayouts.BreadCrumbs crumb = (CustomLayouts.BreadCrumbs) findViewById(R.id.threatTopBand);
        crumb.setParameters(
                R.string.view_quarantine_title,
                R.drawable.ic_menu_back,
                createActivityFinishListener(),
                createOverflowMenuClickListener());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.threat_listview_activity);

        m_emptyQrtText = (TextView) findViewById(R.id.threatEmptyText);
        m_emptyQrtText.setText(R.string.quarantine_list_empty);

        setupBreadCrumbs();
    }


    @Override
    public void startIgnoreItemDetailsActivity(Object item){
        Intent intent = new Intent(this, NewQuarantineItemDetailsActivity.class);
        // Only the detection id is passed. NewQuarantineItemDetailsActivity looks it up again in
        // Quarantine.LIST, so a stale id that no longer matches an item is resolved there.
        intent.putExtra(NewMalwareItemDetailsBaseActivity.EXTRA_DETECTION_ID, ((NewQuarantineListViewItem) item).getItem().getId());
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuItem c;
        c = menu.add(0, CLEAR_QUARANTINE, 0, R.string.clear_quarantine);
        c.setIcon(R.drawable.ic_menu_clear);
        c.setShortcut('2', 'c');

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case CLEAR_QUARANTINE:
                clearQuarantine();
                return true;
        }

        // Returns false for any item other than Clear, even though super has already been called
        // for it.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("Resuming");

        // Refresh the quarantine list.
        refreshQuarantineData();
    }

    @Override
    public void errorOccurred() {
        // After an error the list preferences are detached and the empty text is shown.
        ListPreferenceUtils.detachListPreferences(getFragmentManager());

        m_emptyQrtText.setVisibility(View.VISIBLE);
    }
}
