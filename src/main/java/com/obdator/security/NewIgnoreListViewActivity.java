package com.obdator.security;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.browsing.IgnoreList;

import com.obdator.security.antivirus.AvDetection;
import com.obdator.security.antivirus.AvScanner;

import java.util.ArrayList;
import java.util.List;

/**
 * The ignored threats (apps and files), or the ignored websites when the extra "urlIgnoreList" is set.
 */
public class NewIgnoreListViewActivity extends BaseActivity implements IListPreference {
    private static final int CLEAR_IGNORE_LIST = Menu.FIRST + 1;

    private boolean m_urlList;
    private TextView m_emptyText;
    private ListView m_list;

    private void refreshList() {
        List<Object> items = new ArrayList<>();
        if (m_urlList) {
            for (int i = 0; i < IgnoreList.size(this); i++) {
                items.add(new IgnoreListViewItemUrl(IgnoreList.get(this, i)));
            }
        } else {
            for (AvDetection d : AvScanner.getIgnored(this)) {
                items.add(d.isApp() ? new IgnoreListViewItemApp(d) : new IgnoreListViewItemFile(d));
            }
        }

        m_list.setAdapter(new ArrayAdapter<Object>(this, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final Object item = getItem(position);
                CustomLayouts.ThreatItem row = new CustomLayouts.ThreatItem(getContext());
                if (item instanceof IgnoreListViewItemUrl) {
                    row.setParameters(null, ((IgnoreListViewItemUrl) item).getItem().getUrl(), null, v -> startIgnoreItemDetailsActivity(item));
                } else {
                    AvDetection d = item instanceof IgnoreListViewItemApp ? ((IgnoreListViewItemApp) item).getItem() : ((IgnoreListViewItemFile) item).getItem();
                    row.setParameters(icon(d), d.getDisplayName(), d.getThreatName(), v -> startIgnoreItemDetailsActivity(item));
                }
                return row;
            }
        });
        m_emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private Drawable icon(AvDetection d) {
        if (!d.isApp()) {
            return null;
        }
        try {
            return getPackageManager().getApplicationIcon(d.getPackageName());
        } catch (Exception e) {
            return null;
        }
    }

    private void setupBreadCrumbs() {
        CustomLayouts.BreadCrumbs crumb = (CustomLayouts.BreadCrumbs) findViewById(R.id.threatTopBand);
        crumb.setParameters(
                m_urlList ? R.string.secureweb_btn_ignored_websites : R.string.av_btn_ignored_threats,
                R.drawable.ic_menu_back,
                createActivityFinishListener(),
                createOverflowMenuClickListener());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.threat_listview_activity);
        m_urlList = getIntent().getBooleanExtra("urlIgnoreList", false);
        m_emptyText = (TextView) findViewById(R.id.threatEmptyText);
        m_emptyText.setText(R.string.ignore_list_empty);
        m_list = (ListView) findViewById(R.id.threatListView);

        setupBreadCrumbs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
    }

    /** Apps and files open their details (Stop ignoring there); a website stops being ignored at once. */
    @Override
    public void startIgnoreItemDetailsActivity(Object item) {
        if (item instanceof IgnoreListViewItemUrl) {
            IgnoreList.remove(this, ((IgnoreListViewItemUrl) item).getItem().getUrl());
            refreshList();
            return;
        }
        AvDetection d = item instanceof IgnoreListViewItemApp ? ((IgnoreListViewItemApp) item).getItem() : ((IgnoreListViewItemFile) item).getItem();
        Intent intent = new Intent(this, NewIgnoreAppDetailsActivity.class);
        intent.putExtra(NewMalwareItemDetailsBaseActivity.EXTRA_DETECTION_ID, d.getId());
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem c = menu.add(0, CLEAR_IGNORE_LIST, 0, R.string.clear_ignore_list);
        c.setIcon(R.drawable.ic_menu_clear);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == CLEAR_IGNORE_LIST) {
            if (m_urlList) {
                IgnoreList.clear(this);
            } else {
                for (AvDetection d : AvScanner.getIgnored(this)) {
                    AvScanner.stopIgnoring(this, d);
                }
            }
            refreshList();
            return true;
        }
        return false;
    }

    @Override
    public void errorOccurred() {
        ListPreferenceUtils.detachListPreferences(getFragmentManager());
        m_emptyText.setVisibility(View.VISIBLE);
    }
}
