package com.obdator.security.browser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.obdator.security.Log;

/** The browser's history and bookmarks (table history) and the visited-URL log (table history_log). */
public class DatabaseSiteHistory extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "SecureWebHistory.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_HISTORY = "history";
	private static final String TABLE_HISTORY_LOG = "history_log";
	private static final String[] HISTORY_COLUMNS = { "_id", "title", "url", "date", "visits", "favicon", "bookmark" };
	private static final Uri STOCK_BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");

	private final Context m_context;
	private SQLiteDatabase m_db;

	public DatabaseSiteHistory(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		m_context = context.getApplicationContext();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE " + TABLE_HISTORY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, "
			+ "date INTEGER, visits INTEGER, favicon BLOB, bookmark INTEGER)");
		db.execSQL("CREATE TABLE " + TABLE_HISTORY_LOG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, date INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY_LOG);
		onCreate(db);
	}

	public DatabaseSiteHistory open()
	{
		m_db = getWritableDatabase();
		return this;
	}

	/** @return the id of the record for either URL, or -1. */
	public int lookupIdByUrl(String url, String originalUrl)
	{
		Cursor c = m_db.query(TABLE_HISTORY, new String[] { "_id" }, "url = ? OR url = ?",
			new String[] { String.valueOf(url), String.valueOf(originalUrl) }, null, null, null);
		try
		{
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
		finally
		{
			c.close();
		}
	}

	public long insertHistoryRecord(String title, String url, byte[] favicon, long date, int visits, int bookmark)
	{
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("url", url);
		values.put("favicon", favicon);
		values.put("date", date);
		values.put("visits", visits);
		values.put("bookmark", bookmark);
		return m_db.insert(TABLE_HISTORY, null, values);
	}

	/** Updates a record; a null argument leaves that column unchanged. */
	public boolean updateHistoryRecord(int id, String title, String url, byte[] favicon, Long date, Integer visits, Integer bookmark)
	{
		ContentValues values = new ContentValues();
		if (title != null)
			values.put("title", title);
		if (url != null)
			values.put("url", url);
		if (favicon != null)
			values.put("favicon", favicon);
		if (date != null)
			values.put("date", date);
		if (visits != null)
			values.put("visits", visits);
		if (bookmark != null)
			values.put("bookmark", bookmark);
		if (values.size() == 0)
			return false;
		return m_db.update(TABLE_HISTORY, values, "_id = " + id, null) > 0;
	}

	/** Drops a page from the history; a bookmarked page stays as a bookmark. */
	public void deleteHistoryRecord(int id)
	{
		m_db.delete(TABLE_HISTORY, "_id = " + id + " AND bookmark = 0", null);
		ContentValues values = new ContentValues();
		values.put("visits", 0);
		m_db.update(TABLE_HISTORY, values, "_id = " + id, null);
	}

	/** Drops a bookmark; a page that was visited stays in the history. */
	public void deleteBookmarkRecord(int id)
	{
		m_db.delete(TABLE_HISTORY, "_id = " + id + " AND visits = 0", null);
		ContentValues values = new ContentValues();
		values.put("bookmark", 0);
		m_db.update(TABLE_HISTORY, values, "_id = " + id, null);
	}

	public void clearHistoryTable()
	{
		m_db.delete(TABLE_HISTORY, "bookmark = 0", null);
		ContentValues values = new ContentValues();
		values.put("visits", 0);
		m_db.update(TABLE_HISTORY, values, null, null);
	}

	public Cursor getHistoryCursor()
	{
		return m_db.query(TABLE_HISTORY, HISTORY_COLUMNS, null, null, null, null, "date DESC");
	}

	public Cursor getHistoryCursor(int id)
	{
		return m_db.query(TABLE_HISTORY, HISTORY_COLUMNS, "_id = ?", new String[] { String.valueOf(id) }, null, null, null);
	}

	public Cursor getBookmarkCursor()
	{
		return m_db.query(TABLE_HISTORY, HISTORY_COLUMNS, "bookmark > 0", null, null, null, "title");
	}

	public long insertHistoryLogRecord(String url, long date)
	{
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("date", date);
		return m_db.insert(TABLE_HISTORY_LOG, null, values);
	}

	public Cursor getHistoryLogCursor()
	{
		return m_db.query(TABLE_HISTORY_LOG, new String[] { "url", "date" }, null, null, null, null, "date");
	}

	public void clearHistoryLogTable()
	{
		m_db.delete(TABLE_HISTORY_LOG, null, null);
	}

	/** Copies the bookmarks of the stock browser, where its provider answers. */
	public void importStockBookmarks()
	{
		Cursor c = null;
		try
		{
			c = m_context.getContentResolver().query(STOCK_BOOKMARKS_URI, new String[] { "title", "url" }, "bookmark = 1", null, null);
		}
		catch (Exception e)
		{
			Log.d("Stock bookmarks not available: " + e.getMessage());
		}
		if (c == null)
			return;
		try
		{
			while (c.moveToNext())
			{
				String url = c.getString(1);
				if (lookupIdByUrl(url, url) == -1)
					insertHistoryRecord(c.getString(0), url, null, 0, 0, 1);
			}
		}
		finally
		{
			c.close();
		}
	}

	/** Starts again from an empty database when the stored one can no longer be read. */
	public void restoreDb(Context context)
	{
		close();
		context.deleteDatabase(DATABASE_NAME);
		open();
	}
}
