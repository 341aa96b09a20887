/*
 * Shows the LDP action log as a list, newest entry first, each row with an icon, action name,
 * origin text, date and time. Every resume rebuilds an in-memory cursor from the entries LDPLog
 * stores and binds it to a SimpleCursorAdapter, which is created on the first pass and given the
 * new cursor afterwards. The Clear menu item empties the stored log and rebuilds the list the same
 * way.
 */
package com.obdator.security;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/** 
 * Shows the entries of the LDP action log and lets the user clear it.
 */
public class LDPLogActivity extends BaseActivity {

	/**
	 * Menu.FIRST is the lowest item id, and onOptionsItemSelected uses it to recognise the Clear
	 * entry.
	 */
	private static final int CLEAR = Menu.FIRST;

	private MatrixCursor m_cursor;
	private TextView m_emptyMessage;
	private ListView m_list;
	private SimpleCursorAdapter m_adapter;

	/**
	 * Update the ListView with the latest items in LDP action log 
	 */
	private void refreshList() {
		// The old cursor is released from activity management before a new one replaces it, so
		// only the current cursor follows the activity lifecycle.
		if(m_cursor != null) {
			stopManagingCursor(m_cursor);
		}
		// SimpleCursorAdapter needs an "_id" column; here it holds the entry's log index as a
		// string.
		String[] columns = new String[] {"_id", "image", "name", "phone", "date", "time"};
		m_cursor = new MatrixCursor(columns);
		DateFormat dformat = DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
		DateFormat tformat = android.text.format.DateFormat.getTimeFormat(this);
		// Walking the indices from size-1 down to 0 puts the newest entry on top; with 3 entries,
		// rows come from indices 2, 1 and 0.
		for(int i = LDPLog.size(this) - 1; i >= 0; i--) {
			String phone;
			// The SIM-card-lock marker is shown as a localized label instead of a number; any
			// other value, including an empty one, is placed into the received_from format string.
			if(LDPLog.getPhone(this, i).equalsIgnoreCase(LDPLog.LDP_LOG_ORIGIN_SIM_CARD_LOCK)) {
				phone = getString(R.string.ldp_log_sim_card_lock);
			} else {
				phone = String.format(this.getString(R.string.received_from), LDPLog.getPhone(this, i));
			}
			int type = LDPLog.getType(this, i);
			Date date = new Date(LDPLog.getTime(this, i));
			String d = dformat.format(date);
			String t = tformat.format(date);
			// Only lock, wipe, scream and locate entries produce a row; an entry of any other type
			// is left out of the list.
			switch(type) {
				case LDPLog.LDP_LOG_LOCK: {
					String name = getString(R.string.ldp_log_lock);
					Object[] values = new Object[] {String.valueOf(i), R.drawable.ic_lock, name, phone, d, t};
					m_cursor.addRow(values);
					break;
				}
				case LDPLog.LDP_LOG_WIPE: {
					String name = getString(R.string.ldp_log_wipe);
					Object[] values = new Object[] {String.valueOf(i), R.drawable.ic_wipe, name, phone, d, t};
					m_cursor.addRow(values);
					break;
				}
				case LDPLog.LDP_LOG_SCREAM: {
					String name = getString(R.string.ldp_log_scream);
					Object[] values = new Object[] {String.valueOf(i), R.drawable.ic_scream, name, phone, d, t};
					m_cursor.addRow(values);
					break;
				}
				case LDPLog.LDP_LOG_LOCATE: {
					String name = getString(R.string.ldp_log_locate);
					Object[] values = new Object[] {String.valueOf(i), R.drawable.ic_locate, name, phone, d, t};
					m_cursor.addRow(values);
					break;
				}
			}
		}
		startManagingCursor(m_cursor);
		// After the first pass, changeCursor swaps in the new cursor and the adapter closes the
		// one it replaces.
		if(m_adapter != null) {
			// Update adapter with latest list contents
			m_adapter.changeCursor(m_cursor);
		} else {
			String[] from = new String[] {"image", "name", "phone", "date", "time"};
			int[] to = new int[] {R.id.blockEntryIcon, R.id.blockEntryName, R.id.blockEntryPhone, R.id.blockEntryDate, R.id.blockEntryTime};
			m_adapter = new SimpleCursorAdapter(this, R.layout.block_log_entry, m_cursor, from, to);
		}
		m_list.setAdapter(m_adapter);
		// The empty-state text appears only when the stored log holds no entries at all.
		if(LDPLog.size(this) == 0) {
			m_emptyMessage.setVisibility(View.VISIBLE);
		} else {
			m_emptyMessage.setVisibility(View.GONE);
		}
	}

	/**
	 * Helper function to create and customize the top bread crumbs bar
	 */
	private void setupBreadCrumbs() {
		CustomLayouts.BreadCrumbs bar = (CustomLayouts.BreadCrumbs)findViewById(R.id.threatTopBand);
		bar.setParameters(R.string.ldp_log_topbar_title, R.drawable.ic_menu_back, createActivityFinishListener(), createOverflowMenuClickListener());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.threat_listview_activity);
		m_emptyMessage = (TextView)findViewById(R.id.threatEmptyText);
		m_emptyMessage.setText(R.string.ldp_log_empty);
		m_list = (ListView)findViewById(R.id.threatListView);
		setupBreadCrumbs();
		registerForContextMenu(m_list);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem item = menu.add(0, CLEAR, 0, R.string.ldp_log_clear);
		item.setIcon(R.drawable.ic_menu_clear);
		item.setShortcut('0', 'c');
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
			case CLEAR: {
				// Clear the list
				LDPLog.clear(LDPLogActivity.this);
				// Refreshing right after clearing shows the empty message without waiting for the
				// next resume.
				refreshList();
				return true;
			}
			default:
				return false;
		}
	}
	
	/**
	 * Called whenever the activity is brought to the front
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding on each resume picks up entries added while the activity was in the
		// background.
		refreshList();
	}
}
