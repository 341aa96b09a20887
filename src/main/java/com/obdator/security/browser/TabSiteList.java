package com.obdator.security.browser;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Collections;

/** What the bookmark and history screens share: sort menu and the context menu of a site. */
public abstract class TabSiteList extends TabBaseSite
{
	protected ArrayList<Site> sorted(ArrayList<Site> sites)
	{
		ArrayList<Site> copy = new ArrayList<Site>(sites);
		Collections.sort(copy);
		return copy;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, OPTION_ID_SORT_TITLE, 0, R.string.browser_sort_title);
		menu.add(0, OPTION_ID_SORT_VISITS, 0, R.string.browser_sort_visits);
		menu.add(0, OPTION_ID_SORT_DATE, 0, R.string.browser_sort_date);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case OPTION_ID_SORT_TITLE:
			case OPTION_ID_SORT_VISITS:
			case OPTION_ID_SORT_DATE:
				SiteManager.setSortMode(item.getItemId());
				enumerateUrls();
				checkForEmpty();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, CONTEXT_ID_OPEN, 0, R.string.browser_open_new_tab);
		menu.add(0, CONTEXT_ID_DELETE, 0, R.string.delete);
		menu.add(0, CONTEXT_ID_NEW_BOOKMARK, 0, R.string.browser_bookmarks);
		menu.add(0, CONTEXT_ID_SHARE, 0, R.string.browser_share_page);
		menu.add(0, CONTEXT_ID_START_PAGE, 0, R.string.browser_preferences_start_page_title);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Site site = m_siteAdapter.getItem(info.position);
		return onSiteAction(item.getItemId(), site) || super.onContextItemSelected(item);
	}

	/** Runs a context-menu action on a site. */
	boolean onSiteAction(int action, Site site)
	{
		switch (action)
		{
			case CONTEXT_ID_OPEN:
				site.open(this, true);
				return true;
			case CONTEXT_ID_DELETE:
				site.delete(this);
				enumerateUrls();
				checkForEmpty();
				return true;
			case CONTEXT_ID_NEW_BOOKMARK:
				SiteManager.addBookmark(this, site.getTitle(), site.getUrl(), site.getUrl(), site.getFavicon());
				return true;
			case CONTEXT_ID_SHARE:
				SiteManager.shareSite(this, site.getTitle(), site.getUrl());
				return true;
			case CONTEXT_ID_START_PAGE:
				AppPreferencesSecureWeb.setStringPreference(this, "PREF_BROWSER_START_PAGE", site.getUrl());
				return true;
			default:
				return false;
		}
	}
}
