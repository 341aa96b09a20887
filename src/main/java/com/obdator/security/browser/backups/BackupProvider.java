package com.obdator.security.browser.backups;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.obdator.security.browser.DatabaseSiteHistory;

public class BackupProvider extends ContentProvider
{
    public static final int BOOKMARK_LIST   = 1;
    public static final String BOOKMARK_URL = "vnd.android.cursor.dir/" + "com.obdator.security.browser.backups.backupprovider";
    private static final String DEFAULT_PROVIDER_AUTHORITY  = "com.obdator.security.browser.backups.backupprovider";
    private static final String BOOKMARKS                   = "bookmarks";
    private static final UriMatcher MATCHER                 = new UriMatcher(UriMatcher.NO_MATCH);

    private static DatabaseSiteHistory m_historyDb = null;

    static
    {
        // Only the "bookmarks" path under this authority maps to BOOKMARK_LIST; every other URI
        // matches as NO_MATCH, so getType and query return null for it.
        MATCHER.addURI(DEFAULT_PROVIDER_AUTHORITY, BOOKMARKS, BOOKMARK_LIST);
    }

    public boolean onCreate()
    {
        m_historyDb = new DatabaseSiteHistory(getContext());
        m_historyDb.open();

        return true;
    }

    public int delete(Uri uri, String s, String[] sa)
    {
        return 0;
    }

    public String getType(Uri uri)
    {
        int uriType = MATCHER.match(uri);
        String returnVal = null;

        if(uriType == BOOKMARK_LIST)
            returnVal = BOOKMARK_URL;

        return returnVal;
    }

    public Uri insert(Uri uri, ContentValues cv)
    {
        return null;
    }

    public Cursor query(Uri uri, String[] as, String s, String[] sa, String s1)
    {
        Cursor cursor = null;

        // The field stays null until onCreate has run, and query then returns null.
        if(m_historyDb != null)
        {
            int uriType = MATCHER.match(uri);

            if(uriType == BOOKMARK_LIST)
                cursor = m_historyDb.getBookmarkCursor();
        }

        return cursor;
    }

    public int update(Uri uri, ContentValues cv, String s, String[] sa)
    {
        return 0;
    }
}
