/*
 * Base screen for the bookmark and history tabs: a searchable list of Site entries. Subclasses
 * fill the list in enumerateUrls, which runs on each onResume, by calling setMasterList. That
 * copies the sites into both the master list and the display list. The adapter filters the display
 * list as the user types in the search box. Tapping an entry hands its URL back through Site.open.
 */
package com.obdator.security.browser;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;

public abstract class TabBaseSite extends ActivitySecureWebBase
{
	/**
	 * Menu option ids that match SiteManager's SM_BY_TITLE, SM_BY_VISITS and SM_BY_DATE values.
	 */
	static final int OPTION_ID_SORT_TITLE = 1;
	static final int OPTION_ID_SORT_VISITS = 2;
	static final int OPTION_ID_SORT_DATE = 3;

	protected static final int CONTEXT_ID_OPEN = Menu.FIRST;
	protected static final int CONTEXT_ID_DELETE = Menu.FIRST + 1;
	protected static final int CONTEXT_ID_DETAILS = Menu.FIRST + 2;
	
	/**
	 * Offset by 200 from the basic context ids so the two groups of menu items cannot share an id.
	 */
	protected static final int CONTEXT_ID_NEW_BOOKMARK = Menu.FIRST + 200;
	protected static final int CONTEXT_ID_SHARE = Menu.FIRST + 201;
	protected static final int CONTEXT_ID_START_PAGE = Menu.FIRST + 202;	
    
	/**
	 * The master list keeps every entry, and the display list holds the subset currently shown.
	 * The adapter gets both so filtering can rebuild the display list from the master list.
	 */
	protected final ArrayList<Site> m_masterList = new ArrayList<Site>();
	protected final ArrayList<Site> m_displayList = new ArrayList<Site>();
	
	protected AdapterSite m_siteAdapter;
	
	private TextView m_emptyText;
    private ListView m_listView;

    /**
     * These comparators call the Site methods directly, so they sort the same way whatever the
     * global sort mode is.
     */
    protected class DateComparator implements Comparator<Site>
	{
		public int compare(Site s, Site t)
		{
			return s.compareToDate(t);
		}
	}
	
    protected class TitleComparator implements Comparator<Site> 
    {
        public int compare(Site s, Site t) 
        {
            return s.compareToTitle(t);
        }
    }	

    protected class VisitComparator implements Comparator<Site>
	{
		public int compare(Site s, Site t) 
		{
			return s.compareToVisits(t);
		}
	}
	
    /**
     * Only shows the list when there are entries. If there are none, visibility stays as the
     * layout or an earlier call left it.
     */
    protected void checkForEmpty()
    {
        if (m_displayList.size() > 0)
        {
            m_listView.setVisibility(View.VISIBLE);
            m_emptyText.setVisibility(View.GONE);
        }    
    }
    
    protected abstract void enumerateUrls();
	
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_sitemanager);

        m_emptyText = (TextView) findViewById(R.id.text_no_url);
        m_siteAdapter = new AdapterSite(this, R.layout.item_sitemanager, m_displayList, m_masterList);

        m_listView = (ListView) findViewById(R.id.listview_urls);
        m_listView.setAdapter(m_siteAdapter); 

        m_listView.setTextFilterEnabled(true);
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
                Site s = m_siteAdapter.getItem(position);
                if (s != null)
                    s.open(TabBaseSite.this, false);
            }
        });

        EditText searchText = (EditText) findViewById(R.id.edit_search);
        searchText.addTextChangedListener(new TextWatcher() 
        {
            public void onTextChanged(CharSequence s, int start, int before, int count) 
            {
            	// Each keystroke refilters through the adapter's filter, which works on the lists
            	// given to it in onCreate.
            	m_siteAdapter.getFilter().filter(s);
            }

            public void afterTextChanged(Editable s) 
            {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) 
            {
            }
        });
        hideKeyboard(m_listView);
        registerForContextMenu(m_listView);
        m_siteAdapter.notifyDataSetChanged();
    }

    public static void hideKeyboard(View view)
    {
        InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) 
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    
    /**
     * The lists are rebuilt each time the tab is shown, so entries added or deleted elsewhere
     * appear on return.
     */
    public void onResume()
    {
        super.onResume();
        enumerateUrls();
        checkForEmpty();
    }
    
    /**
     * The adapter can be null when this is called before onCreate has created it. Both lists are
     * still filled then.
     */
    protected void setMasterList(ArrayList<Site> s)
    {
    	m_masterList.clear();
    	m_masterList.addAll(s);
        m_displayList.clear();
        m_displayList.addAll(s);
    	if (m_siteAdapter != null)
    		m_siteAdapter.notifyDataSetChanged();
    }
}
