/*
 * Keeps the browser's history and bookmarks in one database table. Bookmarks are rows with
 * bookmark > 0, and history is rows with visits > 0. A row can be in both lists. Each public
 * method first calls initializeDb, which opens the database once and creates the two in-memory
 * lists that the getters cache and the refresh methods rebuild. Page loads go through
 * updateHistoryRecord, which inserts or updates a row and may also append to a separate history
 * log that getHistoryLog drains. The sort mode is also global state, and Site.compareTo reads it.
 */
package com.obdator.security.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.obdator.security.browser.util.Flurry;
import com.obdator.security.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class SiteManager
{
	public static final int SM_BY_TITLE = 1;
	public static final int SM_BY_VISITS = 2;
	public static final int SM_BY_DATE = 3;
	
	/**
	 * Read by every Site.compareTo, so changing it changes how any Site list sorts.
	 */
	private static int m_sortMode = SM_BY_DATE; // 1 = by title, 2 = by visits, 3 = by date
    /**
     * Cached result lists, shared by every caller and cleared in place on refresh. A list someone
     * already holds changes when another caller refreshes.
     */
    private static ArrayList<Site> m_history = null;
    private static ArrayList<Site> m_bookmarks = null;
	private static DatabaseSiteHistory m_historyDb = null;
	
	/**
	 * Encodes the bitmap as JPEG at quality 100 for the favicon column. Returns null for a null
	 * bitmap, which stores no image.
	 */
	public static byte[] BitmapToByteArray(Bitmap bitmap)
	{
	    byte[] imageData = null;
	    if (bitmap != null)
	    {
    	    BitmapDrawable d = new BitmapDrawable(bitmap);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            d.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, bos); 
            imageData = bos.toByteArray();
	    }
	    return imageData;
	}
	
	public static void addBookmark(Context c, String title, String requestUrl, String originalUrl, Bitmap favicon)
	{
		Flurry.onEvent("Add Bookmark");
		initializeDb(c);		
		String url = requestUrl;
		// guessUrl turns a bare host into a full URL so that lookupIdByUrl can match the form that
		// history records store.
		if (!TextUtils.isEmpty(url))
			url = URLUtil.guessUrl(url);
		byte[] imageData = null;
		int id = m_historyDb.lookupIdByUrl(url, originalUrl);
		if (favicon != null)
			imageData = BitmapToByteArray(favicon);
		// A new bookmark gets date 0 and 0 visits, so refreshHistory, which skips zero-visit rows,
		// does not list it.
		if (id == -1)
		{
			m_historyDb.insertHistoryRecord(title, url, imageData, 0, 0, 1);
		}
		else		
		{
		    // An existing row is marked as a bookmark and counted as one more visit. If the row is
		    // gone by the time it is looked up, visits is passed as null.
		    Integer visits = null;
	        Site s = lookupSiteInDb(id);
	        if (s != null)
	        {
	            visits = s.getVisits() + 1;
	        }
			m_historyDb.updateHistoryRecord(id, title, url, imageData, new Date().getTime(), visits, 1);
		}
	}
    
	public static void clearHistory(Context c)
	{
		initializeDb(c);
		m_historyDb.clearHistoryTable();
	}
	
	public static void deleteBookmark(Context c, int id)
	{
		initializeDb(c);
		m_historyDb.deleteBookmarkRecord(id);
	}
	
	public static void deleteHistoryRecord(Context c, int id)
	{
		initializeDb(c);
		m_historyDb.deleteHistoryRecord(id);
	}
    
    /**
     * Searches the cached history first, then the cached bookmarks, and returns the first match or
     * null. If a cached list is empty, reading it refreshes it from the database.
     */
    public static Site findSiteById(Context c, int id)
    {
        Iterator<Site> it = getHistory(c, false).iterator();
        Site site = null;
        while (it.hasNext()) 
        {
            Site s = (Site)it.next();
            if (s.getId() == id)
            {
                site = s;
                break;
            }              
        }
        if (site == null)
        {
            it = getBookmarks(c, false).iterator();
            while (it.hasNext()) 
            {
                Site s = (Site)it.next();
                if (s.getId() == id)
                {
                    site = s;
                    break;
                }              
            }  
        }
        return site;
    }
	
	public static ArrayList<Site> getBookmarks(Context c, boolean forceRefresh)
	{
		initializeDb(c);
		// An empty cache always triggers a query, so with no bookmarks every call reads the
		// database again.
		if (forceRefresh || m_bookmarks.size() == 0)
		{
			refreshBookmarks(c);
		}
		return m_bookmarks;
	}

	public static ArrayList<Site> getHistory(Context c, boolean forceRefresh)
	{		
		initializeDb(c);
		if (forceRefresh || m_history.size() == 0)
		{				
			refreshHistory(c);
		}
		return m_history;
	}
	
	/**
	 * The read is destructive: when a cursor comes back, the log table is cleared after its rows
	 * are copied. A second call returns only entries added since.
	 */
	public static ArrayList<VisitedUrl> getHistoryLog(Context c)
	{
	    initializeDb(c);
	    ArrayList<VisitedUrl> results = new ArrayList<VisitedUrl>();
        Cursor cursor = m_historyDb.getHistoryLogCursor();

        if (cursor != null)
        {       
            
            try 
            {
                if (cursor.moveToFirst())
                {          
                    while (cursor.isAfterLast() == false) 
                    {
                        String url = cursor.getString(cursor.getColumnIndex("url"));
                        Long date = cursor.getLong(cursor.getColumnIndex("date"));
                        VisitedUrl visited = new VisitedUrl(url, date);
                        results.add(visited);
                        cursor.moveToNext();
                    }
                } 
            }
            finally
            {
                cursor.close();
            }
            // Clearing happens after the cursor is closed and only when a cursor was returned. If
            // the query gives null, the log is kept.
            m_historyDb.clearHistoryLogTable();
        }
	    return results;
	}
	
	public static int getSortMode() {
		return m_sortMode;
	}

	public static void importBookmarks(Context c)
	{
		initializeDb(c);
		m_historyDb.importStockBookmarks();
		refreshBookmarks(c);
	}
	
	/**
	 * Safe to call repeatedly: each part is created only while still null, so the database is
	 * opened once per process. The context from the first call is the one kept.
	 */
	public static void initializeDb(Context c)
	{
        if (m_historyDb == null)
        {
    		m_historyDb = new DatabaseSiteHistory(c);  
    		m_historyDb.open();
        }
        if (m_history == null)
	    {
		    m_history = new ArrayList<Site>();
	    }
		
		if (m_bookmarks == null)
		{
			m_bookmarks = new ArrayList<Site>();
		}
	}
	
	/**
	 * Scans the whole table and keeps only rows flagged as bookmarks. Unlike refreshHistory, it
	 * has no row limit.
	 */
	public static void refreshBookmarks(Context c)
	{
		initializeDb(c);		
        m_bookmarks.clear();
		Cursor cursor = m_historyDb.getHistoryCursor();
		      
		if (cursor != null)
		{
		    try
		    {
    			if (cursor.moveToFirst())
    			{
    
    				while (cursor.isAfterLast() == false) 
    				{
    					String title;
    					String url;
    					Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
    					title = cursor.getString(cursor.getColumnIndex("title"));
    					url = cursor.getString(cursor.getColumnIndex("url"));
    					Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
    					Integer visits = cursor.getInt(cursor.getColumnIndex("visits"));
    					byte[] imageData = cursor.getBlob(cursor.getColumnIndex("favicon"));
    					Integer bookmark = cursor.getInt(cursor.getColumnIndex("bookmark"));
    					boolean isBookmark = bookmark > 0;
    					if (isBookmark)
    					{						
        					Site h = new Site(title, url, imageData, date, visits, isBookmark, id);
        					m_bookmarks.add(h);
    					}
    					cursor.moveToNext();
    				}
    			}
		    }
            finally
            {
                cursor.close();
            }
	        
		}
	}
	
	public static void refreshHistory(Context c)
	{
		initializeDb(c);		
        m_history.clear();
		Cursor cursor = m_historyDb.getHistoryCursor();
        int count = 0;
		if (cursor != null)
		{
		    try
		    {
    			if (cursor.moveToFirst())
    			{
    				// The limit counts rows read, not rows kept. Zero-visit bookmark rows use up
    				// the 100 slots too, so history can show fewer than 100 entries.
    				while (cursor.isAfterLast() == false && count < 100) 
    				{
    					String title;
    					String url;
    					Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
    					title = cursor.getString(cursor.getColumnIndex("title"));
    					url = cursor.getString(cursor.getColumnIndex("url"));
    					int visits = cursor.getInt(cursor.getColumnIndex("visits"));
    					Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
    					byte[] imageData = cursor.getBlob(cursor.getColumnIndex("favicon"));
    					if (visits > 0)
    					{
        					Site h = new Site(title, url, imageData, date, visits, false, id);
        					m_history.add(h);
    					}
                        count++;
    					cursor.moveToNext();
    					
    				}
    			}
		    }
            finally
            {
                cursor.close();
            }               
            
		}
	}
	    
    static void restoreDb(Context c)
    {
        initializeDb(c);
        m_historyDb.restoreDb(c);
    }

	public static void setSortMode(int sortMode) 
	{
		SiteManager.m_sortMode = sortMode;
	}
	
	public static void shareSite(Activity a, String title, String link)
	{
		Flurry.onEvent("Share Site");
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, link);
		share.putExtra(Intent.EXTRA_SUBJECT, title);          	  
		try 
		{
			a.startActivity(Intent.createChooser(share, a.getString(R.string.browser_share_page)));		        		          
		} 
		catch(ActivityNotFoundException ex) 
		{
		
		}         
	}
	
	/**
	 * Uses m_historyDb without calling initializeDb, so callers must have initialized it. Returns
	 * null when no row has that id.
	 */
	private static Site lookupSiteInDb(int id)
	{
		Cursor cursor = m_historyDb.getHistoryCursor(id);
		try
		{
			if (!cursor.moveToFirst())
				return null;
			String title = cursor.getString(cursor.getColumnIndex("title"));
			String url = cursor.getString(cursor.getColumnIndex("url"));
			Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
			Integer visits = cursor.getInt(cursor.getColumnIndex("visits"));
			byte[] imageData = cursor.getBlob(cursor.getColumnIndex("favicon"));
			boolean isBookmark = cursor.getInt(cursor.getColumnIndex("bookmark")) > 0;
			return new Site(title, url, imageData, date, visits, isBookmark, id);
		}
		finally
		{
			cursor.close();
		}
	}
	
	public static void updateHistoryRecord(Context c, String title, String requestUrl, String originalUrl, Bitmap favicon)
	{
	    // Skips the update when both URLs are null or both are about: URLs. A real page with an
	    // about: original URL is still recorded.
	    if((requestUrl!= null || originalUrl!= null) && !(URLUtil.isAboutUrl(originalUrl) && URLUtil.isAboutUrl(requestUrl)) )
        {
    		initializeDb(c);		
    		String url = requestUrl;
    		Integer id;
    		
    		byte[] imageData = null;
            if (favicon != null)
                imageData = BitmapToByteArray(favicon);
            id = m_historyDb.lookupIdByUrl(url, originalUrl);
            
    		
    		// A new row starts with 1 visit, the current time and bookmark 0.
    		if (id == -1)
    		{
    			m_historyDb.insertHistoryRecord(title, url, imageData, new Date().getTime(), 1, 0);
    		}
    		else
    		{
    	        Site s = lookupSiteInDb(id);
    			if (s != null)
    			{
                    // The title is written only when the stored title is empty. A null stored
                    // title is replaced with "", and a non-empty one gets null, so a page's first
                    // title stays.
                    if(s.getTitle() == null)
                        m_historyDb.updateHistoryRecord(id, "", url, imageData, new Date().getTime(), s.getVisits()+1, null);
                    else if(s.getTitle().equals(""))
                        m_historyDb.updateHistoryRecord(id, title, url, imageData, new Date().getTime(), s.getVisits()+1, null);
                    else
                        m_historyDb.updateHistoryRecord(id, null, url, imageData, new Date().getTime(), s.getVisits()+1, null);
    			}                
                if (s == null)
                {
                    Log.d("site not found!");
                }
    		}
            
    		// The log entry uses requestUrl, which can be null when only originalUrl was given.
    		if (AppPreferencesSecureWeb.getBooleanPreference(c, "PREF_HISTORY_LOG_ENABLED"))
    		{
    		    m_historyDb.insertHistoryLogRecord(url, new Date().getTime());
    		}
        }
	}
}
