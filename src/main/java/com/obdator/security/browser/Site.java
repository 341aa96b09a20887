/*
 * Holds one bookmark or history entry read from the site database, with its favicon decoded to a
 * Bitmap. It sorts by the global mode held in SiteManager and can delete its own database row.
 * When picked, it returns its URL to the activity that started the list. The three compareTo
 * helpers order sites with the largest or newest first, except for title, which is alphabetical.
 */
package com.obdator.security.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Date;

public class Site implements Comparable<Site>
{
	/**
	 * Extra keys in the result intent that open sends back to the caller.
	 */
	static final String EXTRA_URL = "url";
    static final String EXTRA_IN_NEW_TAB = "inNewTab";
    private String m_title = "";
	private String m_url = "about:blank";
	private Bitmap m_favicon = null;
	private Date m_date = null;
	private int m_visits = 0;
	private boolean m_bookmark = false;
	/**
	 * Database row id. It is -1 for sites built with the three-argument constructor.
	 */
	private int m_id = -1;
		
	/**
	 * Leaves the date null, so a site built this way must not be passed to compareToDate or sorted
	 * by date.
	 */
	public Site(String title, String url, byte[] imageData)
	{
		m_title = title;
		m_url = url;
		
		if (imageData != null)
		{
			Bitmap bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
			m_favicon = bm;
		}
	}

    public Site(String title, String url, byte[] imageData, Date date, int visits, boolean bookmark, int id)
    {
        m_title = title;
        m_url = url;
        
        if (imageData != null)
        {
            Bitmap bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            m_favicon = bm;
        }
        m_date = date;
        m_visits = visits;
        m_id = id;
        m_bookmark = bookmark;
    }
    
	/**
	 * Newest first: a site with a later date returns -1, so it sorts before an older one.
	 */
	int compareToDate(Site s)
	{
	    if (m_date.getTime() == s.getDate().getTime())
	        return 0;
	    else if (m_date.getTime() > s.getDate().getTime())
	        return -1;
        else if (m_date.getTime() < s.getDate().getTime())
            return 1;
	    return 0;
	}
	   
	int compareToTitle(Site s)
	{
		return m_title.compareToIgnoreCase(s.getTitle());
	}
	
	/**
	 * Most visited first: for example, 10 visits against 3 gives -1.
	 */
	int compareToVisits(Site s)
	{
	    if (m_visits == s.getVisits())
	        return 0;
	    else if (m_visits > s.getVisits())
	        return -1;
        else if (m_visits < s.getVisits())
            return 1;
	    return 0;
	}
	
	/**
	 * The bookmark flag decides which delete runs, so a bookmarked row goes through deleteBookmark
	 * even if it also has visits.
	 */
	public void delete(Context c)
	{
        if (m_bookmark)
        {
	        SiteManager.deleteBookmark(c, m_id);
        }
        else
        {
            SiteManager.deleteHistoryRecord(c, m_id);
        }
	}

	
	public Date getDate()
	{
		return m_date;
	}

	Bitmap getFavicon()
	{
		return m_favicon;
	}

	public int getId()
	{
		return m_id;
	}

	public String getTitle()
	{
		return m_title;
	}

	public String getUrl()
	{		
        // Removes every single quote, so 'a'b' becomes ab.
        return m_url.replace("'", "");
	}	
		
	int getVisits()
	{
		return m_visits;
	}
	
	public void open(Activity a, boolean openInNewTab)
	{
		Intent i = new Intent();
		String url;
		if (m_url.length() > 1 && m_url.charAt(0) == '\'' )
		{
            url = m_url.substring(1, m_url.length() - 1);
		}
		else
		{
		    url = m_url; 
		}
		i.putExtra(EXTRA_URL, url);
		i.putExtra(EXTRA_IN_NEW_TAB, openInNewTab);
		// When this activity runs inside a parent such as a tab host, the result must be set on
		// the parent to reach the activity that started it.
		Activity p = a.getParent();
		Activity activity = (p != null) ? p : a;
		activity.setResult(Activity.RESULT_OK, i);					
		a.finish();
	}
	
	/**
	 * Uses the global sort mode from SiteManager. Any mode value other than the three constants
	 * makes every pair compare equal.
	 */
	public int compareTo(Site site)
	{
	    int result = 0;
	    if (SiteManager.getSortMode() == SiteManager.SM_BY_TITLE)
	    {
	        result = compareToTitle(site);
	    }
	    else if (SiteManager.getSortMode() == SiteManager.SM_BY_VISITS)
	    {
	        result = compareToVisits(site);
	    }
	    else if (SiteManager.getSortMode() == SiteManager.SM_BY_DATE)
	    {
	        result = compareToDate(site);
	    }
	    return result;
	}
}
