/*
 * Keeps a local SQLite cache of a cloud store's folder listings, alongside the user's synchronized
 * folders, favorite files and settings, and moves files between the device and the cloud. Listings
 * are read through updateFolderCaches. It asks isFresh whether the Folders row's recorded
 * generation still agrees with the in-memory per-container generation data, and otherwise deletes
 * and reloads that folder's remote_items rows inside a transaction.
 * updateContainerGenerationFromCloud advances the generation data, which lives in a static map
 * shared by all callers. Static entry points reach the database through the lazily built
 * singleton, and transfers compare MD5 checksums and timestamps before moving data.
 */
package com.obdator.security.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.obdator.security.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstracts the sync database readings, providing a single point
 * for the consumer that is unaware of the data source.
 */
public class DeviceDataSource
{
    /**
     * Created on the first call to instance and then returned to every later caller, so all static
     * entry points share one helper and one open database.
     */
    private static DeviceDataSource m_singleton;

    /**
     * Opened on first use by getDatabase and then kept open. finalize clears it after closing the
     * helper.
     */
    private SQLiteDatabase m_openDb;
    private final SyncDbHelper m_dbHelper;
    /**
     * Wall-clock milliseconds of the last purgeTables call. It is static and starts at 0, so the
     * first construction in a process always purges: now is far greater than 0 plus one week.
     */
    private static long m_purged;

    // Max number of unique folder changes to track before doing a full container reload.
    // A full refresh is forced once the list grows beyond this size.
    private static final int MAX_UPDATE_LIST_SIZE = 30;


    // size of m_containerGenerations is the number of entries in the local Cloud server file
    // folder generations cache.
    private static final ConcurrentHashMap<String, ContainerGenerationData>
            m_containerGenerations = new ConcurrentHashMap<>();

    /**
     * Maps a local folder path to its "container:item" url for getItemUrlByPath. It is always
     * accessed inside synchronized (m_urlCache) blocks and is emptied once it holds more than 1000
     * entries.
     */
    private static final HashMap<String, String> m_urlCache = new HashMap<>();

    /**
     * Passed by isFolderStale as the maximum age of the cached container generation. Generation
     * data last checked more than 60,000 ms ago is re-queried from the cloud before it is
     * compared.
     */
    private static final long IS_STALE_MS = 1000 * 60; // one minute
    /**
     * Bound in place of a missing path, id or parent id, so that OR queries and lookups always
     * receive a non-null argument for the side that should not decide the match.
     */
    private static final String NON_EXISTENT_TOKEN = "x-bbfb2cc6-f4c1-4b7a-8c0b-1028e2958268";

    /**
     * Keeps a fixed column order, so the positions returned by index() line up with the cursor
     * columns of a query built from columns().
     */
    private static class Projection
    {
        public Projection(String[] columns)
        {
            m_columns = columns;
        }

        /** example: "item_id, name" */
        public String[] columns()
        {
            return m_columns;
        }
        
        /** example: "item_id" -> 0 */
        public int index(String column)
        {
            // Linear search that returns the position of the first exact match. For example, with
            // {"item_id", "name"}, index("name") returns 1. A name not in the array yields -1,
            // which would be an invalid cursor column, so lookups must use the same strings the
            // projection was built from.
            int index = 0;
            for (String col : m_columns)
            {
                if (col.equals(column))
                    return index;
                ++index;
            }
            return -1;
        }
        
        private final String[] m_columns;
    }

    /**
     * Creates all five tables. Each statement uses "if not exists", so calling this on an existing
     * database leaves current tables and rows untouched.
     */
    public static void onCreate(SQLiteDatabase db)
    {
        RemoteItems.create(db);
        Folders.create(db);
        SynchronizedFolders.create(db);
        Favorites.create(db);
        Settings.create(db);
    }

    /**
     * Drops and recreates only the four cache and sync tables and ignores both version numbers.
     * Settings is never dropped here, so stored key/value pairs survive an upgrade while listings,
     * favorites and synchronized folders are lost.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Favorites.drop(db);
        SynchronizedFolders.drop(db);
        Folders.drop(db);
        RemoteItems.drop(db);
        onCreate(db);
    }

    /**
     * Records a local folder as synchronized, optionally linked to a "container:item" cloud url.
     * Null or relative paths are ignored. For example, "/sdcard/Docs/" with "c1:f9" stores item
     * f9, container c1, local path "/sdcard/Docs" and a label taken from the path. The replace is
     * keyed on (item_id, localpath).
     */
    protected static void addSynchronizedFolder(Context context, String localPathOrNull, String cloudItemUrlOrNull)
    {
        if (localPathOrNull == null)
            return;

        // strip trailing slash
        String localPath = SyncUtils.removeTrailingSlash(localPathOrNull);
        if (!localPath.startsWith(File.separator))
            return;

        String containerID = "";
        String id = "";

        String[] parts;
        // Only the first two colon-separated pieces are used. Without a colon, both ids stay empty
        // and the row is stored under the local path alone.
        if (cloudItemUrlOrNull != null && cloudItemUrlOrNull.contains(":"))
        {
            parts = cloudItemUrlOrNull.split(":");
            containerID = parts[0];
            id = parts[1];
        }

        ContentValues values = new ContentValues();
        // Empty ids are left out so the column default '' is stored. The primary key then becomes
        // ('', localpath) for an unlinked folder.
        if (id.length() > 0)
            values.put(SynchronizedFolders.COLUMN_ITEM_ID, id);
        if (containerID.length() > 0)
            values.put(SynchronizedFolders.COLUMN_CONTAINER_ID, containerID);
        values.put(SynchronizedFolders.COLUMN_LOCAL_PATH, localPath);
        values.put(SynchronizedFolders.COLUMN_LABEL, SyncUtils.extractFileName(localPath));

        DeviceDataSource dds = instance(context);
        SQLiteDatabase db = dds.getDatabase();
        db.replace(SynchronizedFolders.TABLE_NAME, null, values);
        // Drops the Folders row of the item's cached parent so the next listing of that parent
        // reloads and recomputes the issynced flags. With an empty id this does nothing.
        dds.invalidateParentFolder(db, id);
    }

    /**
     * A colon in the argument means a "container:item" url, matched by item id. Otherwise it is an
     * absolute local path, matched by localpath, and relative paths are ignored. The unused side
     * of the OR is bound to NON_EXISTENT_TOKEN.
     */
    protected static void removeSynchronizedFolder(Context context, String localPathOrUrl)
    {
        if (localPathOrUrl == null)
            return;

        String localPath = NON_EXISTENT_TOKEN;
        String id;
        if (localPathOrUrl.contains(":"))
        {
            id = getIdFromUrl(localPathOrUrl);
        }
        else
        {
            localPath = SyncUtils.removeTrailingSlash(localPathOrUrl);
            if (!localPath.startsWith(File.separator))
                return;
            id = NON_EXISTENT_TOKEN;
        }

        String[] whereArgs = { localPath, id };
        DeviceDataSource dds = instance(context);
        SQLiteDatabase db = dds.getDatabase();
        // For a url, this invalidates the parent folder's cache so its children's sync flags are
        // rebuilt. For a path, id is the token, so the parent lookup finds nothing to invalidate.
        dds.invalidateParentFolder(db, id);
        String where = "((" + SynchronizedFolders.COLUMN_LOCAL_PATH + "=?) OR (" +
                SynchronizedFolders.COLUMN_ITEM_ID + "=?)) ";
        db.delete(SynchronizedFolders.TABLE_NAME, where, whereArgs);
    }

    /**
     * One row per local synchronized folder, optionally linked to a cloud item. The composite key
     * lets the same local path be stored with different item ids, and replace only overwrites a
     * row with the same pair.
     */
    private static class SynchronizedFolders
    {
        public static final String TABLE_NAME = "syncd_folders";
        public static final String COLUMN_ITEM_ID = "item_id";
        public static final String COLUMN_CONTAINER_ID = "container_id";
        public static final String COLUMN_LOCAL_PATH = "localpath";
        public static final String COLUMN_LABEL = "label";

        public static void create(SQLiteDatabase db)
        {
            db.execSQL(TABLE_CREATE);
        }

        public static void drop(SQLiteDatabase db)
        {
            db.execSQL(TABLE_DROP);
        }

        /**
         * Every column defaults to '', so unlinked folders store empty container and item ids.
         * getItemUrlByPath treats these as "no url".
         */
        private static final String TABLE_CREATE =
                "create table if not exists " + TABLE_NAME + "( " +
                        COLUMN_ITEM_ID + " text not null default '', " +
                        COLUMN_CONTAINER_ID + " text not null default '', " +
                        COLUMN_LOCAL_PATH + " text not null default '', " +
                        COLUMN_LABEL + " text not null default '', " +
                        "PRIMARY KEY (" + COLUMN_ITEM_ID + ", " + COLUMN_LOCAL_PATH + ")" +
                        ");";

        private static final String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Individually synchronized files, keyed by cloud item id. lname holds a local display name
     * and stays '' when it would equal name.
     */
    public static class Favorites
    {
        public static final String TABLE_NAME = "favorites";
        public static final String COLUMN_ITEM_ID = "item_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_LNAME = "lname";

        public static void create(SQLiteDatabase db)
        {
            db.execSQL(TABLE_CREATE);
        }

        public static void drop(SQLiteDatabase db)
        {
            db.execSQL(TABLE_DROP);
        }

        private static final String TABLE_CREATE =
                "create table if not exists " + TABLE_NAME + "( " + COLUMN_ITEM_ID + " text primary key, " +
                COLUMN_NAME + " text not null, " +
                COLUMN_LNAME + " text not null default '' );";

        private static final String TABLE_DROP =
                "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * A persistent key/value store. Because mykey is the primary key, putString's replace acts as
     * an upsert.
     */
    public static class Settings
    {
// table name
        public static final String TABLE_NAME = "settings";
// columns
        public static final String COLUMN_KEY = "mykey";
        public static final String COLUMN_VALUE = "myvalue";

        /**
         * Returns true when a row with the key exists, whatever its value. A null or empty key
         * returns false without touching the database.
         */
        public static boolean containsKey(Context context, String key)
        {
            if (!isValidKey(key))
                return false;
            SQLiteDatabase db = instance(context).getDatabase();
            String where = "(" + COLUMN_KEY + "=?) ";
            String[] whereArgs = { key };
            Cursor cursor = db.query(TABLE_NAME, null, where, whereArgs, null, null, null);
            if (cursor != null)
            {
                boolean isFound = cursor.moveToFirst();
                cursor.close();
                return isFound;
            }
            return false;
        }

        /**
         * Returns the stored value, or defaultValue when the key is invalid, has no row, or the
         * query yields no cursor.
         */
        public static String getString(Context context, String key, String defaultValue)
        {
            String value = defaultValue;
            if (isValidKey(key))
            {
                String where = "(" + COLUMN_KEY + "=?) ";
                String[] whereArgs = { key };
                String[] columns = { COLUMN_VALUE };
                SQLiteDatabase db = instance(context).getDatabase();
                Cursor cursor = db.query(TABLE_NAME, columns, where, whereArgs, null, null, null);
                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                        value = cursor.getString(0);
                    cursor.close();
                }
            }
            return value;
        }

        /**
         * Only null and the empty string are rejected. Any other string, including whitespace,
         * counts as a key.
         */
        private static boolean isValidKey(String key)
        {
            if (key == null || key.length() <= 0)
                return false;
            return true;
        }

        /**
         * Same lookup as the three-argument form, with "" returned when nothing is stored.
         */
        public static String getString(Context context, String key)
        {
            return getString(context, key, "");
        }

        /**
         * Invalid keys are silently ignored. replace removes any row with the same key before
         * inserting, so each key keeps a single value.
         */
        public static void putString(Context context, String key, String value)
        {
            if (!isValidKey(key))
                return;
            ContentValues values = new ContentValues();
            values.put(COLUMN_KEY, key);
            values.put(COLUMN_VALUE, value);

            SQLiteDatabase db = instance(context).getDatabase();
            db.replace(TABLE_NAME, null, values);
        }

        public static void create(SQLiteDatabase db)
        {
            db.execSQL(TABLE_CREATE);
        }

        public static void drop(SQLiteDatabase db)
        {
            db.execSQL(TABLE_DROP);
        }

        /**
         * Deletes the key's row if present; an absent key or an invalid key leaves the table
         * unchanged.
         */
        public static void remove(Context context, String key)
        {
            if (!isValidKey(key))
                return;
            SQLiteDatabase db = instance(context).getDatabase();
            String where =  "(" + COLUMN_KEY + "=?) ";
            String[] whereAgs = { key, };
            db.delete(TABLE_NAME, where, whereAgs);
        }

        /**
         * The value column defaults to '', so a row inserted without a value reads back as an
         * empty string, not null.
         */
        private static final String TABLE_CREATE =
                "create table if not exists " + TABLE_NAME + "( " + COLUMN_KEY + " text primary key, " +
                        COLUMN_VALUE + " text not null default '' );";

        private static final String TABLE_DROP =
                "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Folder descriptor table: records the container generation
     * at which each folder's children were cached.
     */
    private static class Folders
    {
        // table name
        public static final String TABLE_NAME = "folders";

        // columns
        public static final String COLUMN_ID = "_id";
        /**
         * Cloud item id of the cached folder, matched together with container_id by isFresh and
         * updateFolderCaches.
         */
        public static final String COLUMN_ITEM_ID = "item_id";
        public static final String COLUMN_CONTAINER_ID = "container_id";

        // The container generation at the time the folder was cached.
        public static final String COLUMN_UPDATED_GENERATION = "generation";
        /**
         * Set to 1 when the folder was cached while inside a synchronized branch. isFresh treats a
         * mismatch with the current branch state as not fresh, so the children's sync flags get
         * recomputed.
         */
        public static final String COLUMN_IS_SYNCED = "is_synced";

        // The Wall Clock MS time when this folder was updated last
        public static final String COLUMN_UPDATED_MS = "updated_ms";

        public static void create(SQLiteDatabase db)
        {
            db.execSQL(TABLE_CREATE);
        }

        public static void drop(SQLiteDatabase db)
        {
            db.execSQL(TABLE_DROP);
        }

        /**
         * There is no unique constraint on (container_id, item_id), so updateFolderCaches deletes
         * matching rows before inserting to keep one row per folder.
         */
        private static final String TABLE_CREATE =
            "create table if not exists " + TABLE_NAME + "( " + COLUMN_ID
                + " integer primary key autoincrement, " +
                COLUMN_ITEM_ID + " text not null, " +
                COLUMN_CONTAINER_ID + " text not null, " +
                COLUMN_UPDATED_GENERATION + " integer not null default 0, " +
                COLUMN_IS_SYNCED + " integer not null default 0, " +
                COLUMN_UPDATED_MS + " integer not null default 0" +
            ");";

        private static final String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Cached children of remote folders. item_id alone is the primary key, so replacing a row
     * during a reload also moves an item that changed parent.
     */
    private static class RemoteItems
    {
// table name
        public static final String TABLE_NAME = "remote_items";
// columns
        public static final String COLUMN_ITEM_ID = "item_id";
        public static final String COLUMN_CONTAINER_ID = "container_id";
        public static final String COLUMN_PARENT_ID = "parent_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_ISFOLDER = "isfolder";
        public static final String COLUMN_SIZE = "size";
        public static final String COLUMN_HASH = "hash";
        public static final String COLUMN_TIMESTAMP = "timestamp";
        public static final String COLUMN_ISSYNCED = "issynced";

        public static void create(SQLiteDatabase db)
        {
            db.execSQL(TABLE_CREATE);
        }

        public static void drop(SQLiteDatabase db)
        {
            db.execSQL(TABLE_DROP);
        }

        /**
         * size is text with default '0'. Listings treat the string "0" as an empty file and omit
         * it. hash and timestamp default to '' when the server supplies none.
         */
        private static final String TABLE_CREATE =
                "create table if not exists " + TABLE_NAME + "( " + COLUMN_ITEM_ID + " text not null default '', " +
                        COLUMN_CONTAINER_ID + " text not null, " +
                        COLUMN_PARENT_ID + " text not null, " +
                        COLUMN_NAME+ " text not null, " +
                        COLUMN_TYPE + " text not null, " +
                        COLUMN_ISFOLDER + " integer not null default 0, " +
                        COLUMN_SIZE + " text not null default '0', " +
                        COLUMN_HASH + " text not null default '', " +
                        COLUMN_TIMESTAMP + " text not null default '', " +
                        COLUMN_ISSYNCED + " integer not null default 0, " +
                        "PRIMARY KEY (" + COLUMN_ITEM_ID + ")" +
                        ");";

        private static final String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Opens the writable database on first use and reuses the same handle afterwards.
     */
    private SQLiteDatabase getDatabase()
    {
        if (m_openDb == null)
        {
            m_openDb = m_dbHelper.getWritableDatabase();
        }
        return m_openDb;
    }

    /**
     * Only urls with a colon are accepted. lname is stored only when it differs from name, leaving
     * '' otherwise. The matching remote_items row, if cached, is flagged synced so listings mark
     * the file without waiting for a reload.
     */
    protected static void addToFavorites(Context context, String remoteResourceUrl, String name, String lname)
    {
        String id = getIdFromUrl(remoteResourceUrl);
        if (id != null)
        {
            ContentValues values = new ContentValues();
            values.put(Favorites.COLUMN_ITEM_ID, id);
            values.put(Favorites.COLUMN_NAME, name);
            if (!name.equals(lname))
            {
                values.put(Favorites.COLUMN_LNAME, lname);
            }
            SQLiteDatabase db = instance(context).getDatabase();
            db.replace(Favorites.TABLE_NAME, null, values);
            values.clear();
            values.put(RemoteItems.COLUMN_ISSYNCED, 1);
            db.update(RemoteItems.TABLE_NAME, values, "(" + RemoteItems.COLUMN_ITEM_ID + "=?) ", new String[] {id});
        }
    }

    /**
     * Returns the favorite's local name, or its plain name when lname is '', or "" when the url
     * has no id or no favorite row exists.
     */
    protected static String getFavoritesLname(Context context, String remoteResourceUrl)
    {
        String id = getIdFromUrl(remoteResourceUrl);
        String lname = "";
        if (id != null)
        {
            SQLiteDatabase db = instance(context).getDatabase();
            String where = "(" + Favorites.COLUMN_ITEM_ID + "=?) ";
            String[] whereArgs = { id };
            String[] columns = { Favorites.COLUMN_LNAME, Favorites.COLUMN_NAME };
            Cursor cursor = db.query(Favorites.TABLE_NAME, columns, where, whereArgs, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    lname = cursor.getString(0);
                    // fall back to the plain name when no local name is set
                    if (lname.length() <= 0)
                        lname = cursor.getString(1);
                }
                cursor.close();
            }
        }
        return lname;
    }

    /**
     * Updates the lname of an existing favorite. No row is created when the id is not already a
     * favorite.
     */
    protected static void updateFavoritesLnameById(Context context, String id, String lname)
    {
        ContentValues values = new ContentValues();
        values.put(Favorites.COLUMN_LNAME, lname);
        SQLiteDatabase db = instance(context).getDatabase();
        db.update(Favorites.TABLE_NAME, values, "(" + Favorites.COLUMN_ITEM_ID + "=?) ", new String[] {id});
    }

    /**
     * Builds an item id to local name map, holding only favorites whose lname is non-empty.
     * Listings use it to key synchronized files by their local name.
     */
    private static HashMap<String, String> createFavoritesMap(SQLiteDatabase db)
    {
        HashMap<String, String> names = new HashMap<>();
        String where = "(" + Favorites.COLUMN_LNAME + "!='') ";
        String[] columns = { Favorites.COLUMN_ITEM_ID, Favorites.COLUMN_LNAME };
        Cursor cursor = db.query(Favorites.TABLE_NAME, columns, where, null, null, null, null);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                String id = cursor.getString(0);
                String name = cursor.getString(1);
                names.put(id, name);
            }
            cursor.close();
        }
        return names;
    }

    /**
     * Refreshes the container generation first so the folder walk judges each cached listing
     * against current change data.
     */
    private static String createFileItem(Context context, SyncOnlineStore store, String containerID, String parentID, String relPath)
    {
        updateContainerGenerationFromCloud(store, containerID);
        return createFileItemPrim(context, store, containerID, parentID, relPath);
    }

    /**
     * Walks relPath one segment per call. For example, "/a/b/c.txt" strips the leading separator,
     * then sets name "a" and rem "b/c.txt". If folder "a" is found, the call recurses with
     * "b/c.txt". At the last segment name is "" and rem is "c.txt", and an existing file of that
     * name returns its id. Otherwise the store is asked to create the remaining path from the
     * first missing folder. Any exception yields null.
     */
    private static String createFileItemPrim(Context context, SyncOnlineStore store, String containerID, String parentID, String relPath)
    {
        try
        {
            String rem = relPath;
            String path = File.separator;
            if (rem.startsWith(path))
                rem = rem.substring(1);
            int split = rem.indexOf(path);
            String name = "";
            if (split > -1)
            {
                name = rem.substring(0, split);
                rem = rem.substring(split + 1);
            }
            // Each visited folder goes through updateFolderCaches, so this walk can reload
            // listings from the cloud.
            ArrayList<StorageItem> items = getChildrenById(context, containerID, parentID);
            for (StorageItem item : items)
            {
                if ("Container".equalsIgnoreCase(item.getType()))
                {
                    if (name.equalsIgnoreCase(item.getName()))
                        return createFileItemPrim(context, store, containerID, item.getId(), rem);
                }
                else
                {
                    if (name.length() == 0 && item.getName().equalsIgnoreCase(rem))
                        return item.getId();
                }
            }
            // Rebuilds the unmatched remainder. If folder "a" was missing, the store receives
            // "a/b/c.txt" relative to the current parent.
            if (name.length() > 0)
                name = name + File.separator;
            Log.v("Creating " + containerID + ":" + parentID + File.separator + name + rem);
            return store.createFileItem(containerID, parentID, name + rem);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Removes the cached row at once, capturing its parent first, then deletes on the cloud in a
     * background thread so the caller does not wait. Exceptions from a url without two
     * colon-separated parts are swallowed before any thread starts.
     */
    protected static void deleteItem(Context context, String url)
    {
        try
        {
            String[] parts = url.split(":");
            String containerID = parts[0];
            String id = parts[1];
            String parentID = deleteItemCache(context, containerID, id, true);
            new Thread() {
                @Override
                public void run()
                {
                    try
                    {
                        SyncAccount acct = SyncAccount.instance(context);
                        SyncOnlineStore store = acct.createOnlineStore();
                        boolean success = store.deleteItem(containerID, id);
                        if (success)
                        {
                            // Deleted again because a listing reload between the first deletion
                            // and the cloud call could have re-inserted the row.
                            deleteItemCache(context, containerID, id, false);
                            Log.v("DeviceDataSource::deleteItem successful; invalidating: " + containerID + ":" + parentID);
                            // Refreshes the generation data and then the parent's listing, so the
                            // next enumeration reflects the deletion.
                            invalidateFolderCache(context, store, containerID, parentID);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("Failed to delete " + url, e);
                    }
                }
            }.start();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The parent is read before the delete because the row is gone afterwards. Returns null when
     * returnParentID is false or no cached row matches the container and item.
     */
    private static String deleteItemCache(Context context, String containerID, String itemID, boolean returnParentID)
    {
        String parentID = null;
        String[] whereArgs = new String[] {containerID, itemID};
        SQLiteDatabase db = instance(context).getDatabase();
        String whereClause = "(" + RemoteItems.COLUMN_CONTAINER_ID + "=?) AND (" + RemoteItems.COLUMN_ITEM_ID + "=?) ";
        if (returnParentID)
        {
            String[] queryCols = { RemoteItems.COLUMN_PARENT_ID };
            Cursor cursor = db.query(RemoteItems.TABLE_NAME, queryCols, whereClause, whereArgs, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    parentID = cursor.getString(0);
                }
                cursor.close();
            }
        }
        db.delete(RemoteItems.TABLE_NAME, whereClause, whereArgs);
        return parentID;
    }

    /**
     * Names the cache file by content checksum plus the original extension. For example, checksum
     * "abc" with "photo.jpg" gives cacheFolder + "abc.jpg", and a name without an extension gives
     * cacheFolder + "abc". Files with identical content therefore map to one cache path.
     */
    private static String buildCachedPath(String checksum, String name)
    {
        String ext = SyncUtils.extractFileExtension(name);
        if (ext.length() > 0)
        {
            ext = "." + ext;
        }
        return SyncUtils.getServerFileCacheFolder() + checksum + ext;
    }

    /**
     * Without a target path, the file is stored at its checksum-named cache path, which is
     * reported through fpOut. With a target path, it is downloaded into the cache, copied to the
     * target, stamped with the cloud timestamp, and the cache copy is deleted. Returns true when
     * the target already matches or the transfer succeeds.
     */
    protected static boolean downloadFileFromCloud(Context context, String url, String downloadedFilepathOrNull, StringBuilder fpOut, SyncUtils.FileProgressCallBack callback)
    {
        try
        {
            if (url == null || !url.contains(":"))
            {
                Log.e("Malformed remote file resource. Expected: 'container:item'; received: " + url);
                return false;
            }
            // Only the first two colon-separated pieces are read: the container and the item.
            String[] parts = url.split(":");
            String containerID = parts[0];
            String id = parts[1];
            SyncAccount acct = SyncAccount.instance(context);
            SyncOnlineStore store = acct.createOnlineStore();
            StorageItem item = store.findFile(containerID, id);

            // item missing or without a checksum
            if (item == null || item.getHash().length() < 1)
            {
                return false;
            }
            String checksum = item.getHash();
            String name = item.getName();
            long thisTimestamp = item.getLastmodified();
            String cachedPath;
            String filepath;
            String folder;
            boolean doMoveFromCache = false;

            if (downloadedFilepathOrNull == null)
            {
// return the cached file path in fpOut
                cachedPath = buildCachedPath(checksum, name);
                filepath = cachedPath;
                folder = SyncUtils.extractFilePath(cachedPath);
            }
            else
            {
                folder = SyncUtils.extractFilePath(downloadedFilepathOrNull);
                name = SyncUtils.extractFileName(downloadedFilepathOrNull);
                cachedPath = buildCachedPath(checksum, name);
                doMoveFromCache = true;
                filepath = downloadedFilepathOrNull;
            }

            // fpOut is filled before any transfer, so callers get the path even when the download
            // later fails.
            if (fpOut != null)
            {
                fpOut.setLength(0);
                fpOut.append(filepath);
            }

            // test if identical file already exists...
            File existingFile = new File(filepath);
            boolean canBeSynced;
            // A target whose MD5 equals the server checksum (case-insensitively) counts as done.
            // Nothing is transferred and the file's timestamp is left as is.
            if (existingFile.exists())
            {
                if (checksum.equalsIgnoreCase(SyncUtils.computeMD5Hash(existingFile)))
                {
                    Log.v("Identical file already exists locally " + name);
                    return true;
                }
            }

            // ensure the folder tree will exist...
            File folderToEnsureExistence = new File(folder);
            // The mkdirs result is not checked; an already existing folder is fine.
            folderToEnsureExistence.mkdirs();

            // Check if cached file exists; if it is identical to server copy, copy it to the target
            // and give it the cloud timestamp.
            File cached = new File(cachedPath);
            // The cache is reused only in target mode. A matching cached copy is copied to the
            // target and given the cloud timestamp, avoiding a network transfer.
            if (doMoveFromCache && cached.exists())
            {
                if (checksum.equalsIgnoreCase(SyncUtils.computeMD5Hash(cached)))
                {
                    if (SyncUtils.copyFile(cached, existingFile))
                    {
                        Log.v("Identical file already exists in file cache " + name);
                        existingFile.setLastModified(thisTimestamp);
                        return true;
                    }
                }
            }

            // Cancellation is checked once, just before the transfer. During the transfer the
            // callback is handed to the store.
            if (callback != null)
            {
                if (callback.getCanceled())
                {
                    Log.w("Canceled file download: " + name);
                    return false;
                }
            }

            Log.v("Downloading file from cloud server " + name);

            // A size that cannot be parsed is passed on as 0.
            long fileSize = 0;
            try
            {
                fileSize = Long.parseLong(item.getSize());
            }
            catch (Exception e)
            {
            }

            // The download always goes to cachedPath. In target mode it is then copied out and the
            // cache copy removed, so only no-target downloads stay in the cache.
            if (store.downloadFileFromCloud(containerID, id, cachedPath, callback, fileSize))
            {
                if (doMoveFromCache)
                {
                    SyncUtils.copyFile(cached, existingFile);
                    existingFile.setLastModified(thisTimestamp);
                    cached.delete();
                }
                Log.v("Successfully downloaded file from server " + name);
                canBeSynced = true;
            }
            else
            {
                Log.e("Failed to download file " + name);
                canBeSynced = false;
                // Removes whatever partial file a failed download left at the cache path.
                cached.delete();
            }
            return canBeSynced;
        }
        catch (Exception e)
        {
            Log.e("Failed to download file because of an exception ", e);
        }
        return false;
    }

    /**
     * Returns favorites keyed by local name, falling back to the server name. The left outer join
     * keeps favorites that have no cached remote_items row, with only name and itemid filled.
     * Returns null on any exception.
     */
    protected static HashMap<String, HashMap<String, String>> enumFavorites(Context context, boolean forceCloudUpdate)
    {
        try
        {
            HashMap<String, HashMap<String, String>> favorites = new HashMap<>();
// load favorite folders...
            DeviceDataSource ds = instance(context);
            SQLiteDatabase db = ds.getDatabase();
            String tables = String.format("%1$s LEFT OUTER JOIN %2$s ON (%1$s.%3$s=%2$s.%4$s)",
                    Favorites.TABLE_NAME,
                    RemoteItems.TABLE_NAME,
                    Favorites.COLUMN_ITEM_ID,
                    RemoteItems.COLUMN_ITEM_ID);

            // When forced, reloads the folders holding the favorites. The distinct query lists
            // each (container, parent) pair once, and join rows without a remote match give nulls,
            // which are skipped.
            if (forceCloudUpdate)
            {
                String[] cols = { RemoteItems.COLUMN_CONTAINER_ID, RemoteItems.COLUMN_PARENT_ID };
                Cursor cursor = db.query(true, tables, cols, null, null, null, null, null, null);
                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        String containerID = cursor.getString(0);
                        String parentID = cursor.getString(1);
                        // containerID may be empty
                        if (containerID != null && parentID != null)
                        {
                            ds.updateFolderCaches(context, db, containerID, parentID);
                        }
                    }
                    cursor.close();
                }
            }

            // Columns are table-qualified because both tables have item_id and name.
            Projection p = new Projection(new String[] {
                    Favorites.TABLE_NAME + "." + Favorites.COLUMN_ITEM_ID,
                    Favorites.TABLE_NAME + "." + Favorites.COLUMN_NAME,
                    Favorites.TABLE_NAME + "." + Favorites.COLUMN_LNAME,
                    RemoteItems.TABLE_NAME + "." + RemoteItems.COLUMN_NAME,
                    RemoteItems.TABLE_NAME + "." + RemoteItems.COLUMN_CONTAINER_ID,
                    RemoteItems.TABLE_NAME + "." + RemoteItems.COLUMN_PARENT_ID,
                    RemoteItems.TABLE_NAME + "." + RemoteItems.COLUMN_SIZE,
                    RemoteItems.TABLE_NAME + "." + RemoteItems.COLUMN_HASH,
                    RemoteItems.TABLE_NAME + "." + RemoteItems.COLUMN_TIMESTAMP
            });

            int i_itemid = p.index(Favorites.TABLE_NAME + "." + Favorites.COLUMN_ITEM_ID);
            int i_name = p.index(Favorites.TABLE_NAME + "." + Favorites.COLUMN_NAME);
            int i_lname = p.index(Favorites.TABLE_NAME + "." + Favorites.COLUMN_LNAME);
            int i_rname = p.index(RemoteItems.TABLE_NAME + "." + RemoteItems.COLUMN_NAME);
            int i_conid = p.index(RemoteItems.TABLE_NAME + "." + RemoteItems.COLUMN_CONTAINER_ID);
            int i_pid = p.index(RemoteItems.TABLE_NAME + "." + RemoteItems.COLUMN_PARENT_ID);
            int i_size = p.index(RemoteItems.TABLE_NAME + "." + RemoteItems.COLUMN_SIZE);
            int i_hash = p.index(RemoteItems.TABLE_NAME + "." + RemoteItems.COLUMN_HASH);
            int i_ts = p.index(RemoteItems.TABLE_NAME + "." + RemoteItems.COLUMN_TIMESTAMP);

            String[] cols = p.columns();
            Cursor cursor = db.query(tables, cols, null, null, null, null, null);
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    String itemId = cursor.getString(i_itemid);
                    String name = cursor.getString(i_name);
                    String lname = cursor.getString(i_lname);
                    String rname = cursor.getString(i_rname);
                    HashMap<String, String> values = new HashMap<>();
                    // A null remote name means no cached remote_items row. The entry then carries
                    // only name, itemid and the fixed flags.
                    if (rname != null) // else we never got an update from the server for it!
                    {
                        // The server's name replaces the one stored when the favorite was added.
                        if (!name.equals(rname)) // use the one provided by the server
                        {
                            name = rname;
                        }
                        String size = cursor.getString(i_size);
                        // A size of "0" leaves out url, size, hash and folder url, so empty files
                        // appear without a downloadable url.
                        if (!"0".equals(size))
                        {
                            String containerID = cursor.getString(i_conid);
                            values.put("url", containerID + ":" + itemId);
                            values.put("size", size);
                            values.put("hash", cursor.getString(i_hash));
                            values.put("folderurl", containerID + ":" + cursor.getString(i_pid));
                            String timestamp = cursor.getString(i_ts);
                            if (timestamp != null && timestamp.length() > 0)
                                values.put("timestamp", timestamp);
                        }
                    }
                    values.put("name", name);
                    values.put("itemid", itemId);
                    values.put("isfolder", "0");
                    values.put("synchronize", "down-red");
                    // When lname is '', the map key is the current name. Two favorites with the
                    // same key leave only the last one read.
                    if (lname.length() <= 0)
                        lname = name;
                    favorites.put(lname, values);
                }
                cursor.close();
            }
            return favorites;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Browsing listing: sync status is not evaluated, so synchronized files keep their favorites
     * rows.
     */
    protected static HashMap<String, HashMap<String, String>> enumRemoteFolderContents(Context context, String parentRemoteFolderId, boolean showParent, String parentOfParent, boolean forceCloudUpdate)
    {
        return enumRemoteFolderContentsPrim(context, parentRemoteFolderId, showParent, parentOfParent, forceCloudUpdate, false /*populateSyncStatus*/);
    }

    /**
     * Sync listing: always refreshes from the cloud, never adds "..", and evaluates sync status.
     */
    protected static HashMap<String, HashMap<String, String>> enumRemoteFolderContentsForSync(Context context, String parentRemoteFolderId)
    {
        return enumRemoteFolderContentsPrim(context, parentRemoteFolderId, false /*showParent*/, null /*parentOfParent*/, true /*forceCloudUpdate*/, true /*populateSyncStatus*/);
    }

    /**
     * Returns display name mapped to attributes. The optional ".." entry points at parentOfParent.
     * The id must split into exactly two pieces, "container:folder"; otherwise only the ".."
     * entry, if any, is returned. Exceptions return null.
     */
    private static HashMap<String, HashMap<String, String>> enumRemoteFolderContentsPrim(Context context, String parentRemoteFolderId, boolean showParent, String parentOfParent, boolean forceCloudUpdate, boolean populateSyncStatus)
    {
        try
        {
            HashMap<String, HashMap<String, String>> items = new HashMap<>();
            if (showParent)
            {
                HashMap<String, String> moreValues = new HashMap<>();
                moreValues.put("name", "..");
                moreValues.put("url", parentOfParent);
                moreValues.put("isfolder", "1");
                moreValues.put("parent-folder", "1");
                items.put("..", moreValues);
            }
            String[] parts = parentRemoteFolderId.split(":");
            if (parts.length != 2)
                return items;
            String containerID = parts[0];
            String parentID = parts[1];
            DeviceDataSource ds = instance(context);
            SQLiteDatabase db = ds.getDatabase();
            if (forceCloudUpdate)
            {
                ds.updateFolderCaches(context, db, containerID, parentID);
            }
            // Only computed in sync mode. It decides whether synchronized files found here drop
            // their separate favorites rows.
            boolean isSynchedSubTree = populateSyncStatus && ds.isWithinSynchronizedBranch(db, parentID);
            String whereClause = "(" + RemoteItems.COLUMN_CONTAINER_ID + "=?) AND (" + RemoteItems.COLUMN_PARENT_ID + "=?) ";
            String[] whereArgs = new String[]{containerID, parentID};

            Projection p = new Projection(new String[]{
                    RemoteItems.COLUMN_ITEM_ID,
                    RemoteItems.COLUMN_NAME,
                    RemoteItems.COLUMN_TYPE,
                    RemoteItems.COLUMN_SIZE,
                    RemoteItems.COLUMN_HASH,
                    RemoteItems.COLUMN_TIMESTAMP,
                    RemoteItems.COLUMN_ISSYNCED
            });

            int i_itemid = p.index(RemoteItems.COLUMN_ITEM_ID);
            int i_name = p.index(RemoteItems.COLUMN_NAME);
            int i_type = p.index(RemoteItems.COLUMN_TYPE);
            int i_size = p.index(RemoteItems.COLUMN_SIZE);
            int i_hash = p.index(RemoteItems.COLUMN_HASH);
            int i_ts = p.index(RemoteItems.COLUMN_TIMESTAMP);
            int i_synced = p.index(RemoteItems.COLUMN_ISSYNCED);

            String[] cols = p.columns();
            Cursor cursor = db.query(RemoteItems.TABLE_NAME, cols, whereClause, whereArgs, null, null, null);
            if (cursor != null)
            {
                // Loaded once before iterating, so each synchronized file's local name is looked
                // up in memory.
                HashMap<String, String> namesOfSynchronizedItems = createFavoritesMap(db);
                while (cursor.moveToNext())
                {
                    String name = cursor.getString(i_name);
                    String id = cursor.getString(i_itemid);
                    boolean isSynchronized = cursor.getInt(i_synced) != 0;
                    HashMap<String, String> values = new HashMap<>();
                    values.put("name", name);
                    values.put("url", containerID + ":" + id);
                    String timestamp = cursor.getString(i_ts);
                    if (timestamp != null && timestamp.length() > 0)
                        values.put("timestamp", timestamp);
                    // Type is compared case-insensitively with "Container", matching how
                    // updateFolderCaches stores folders.
                    boolean isfolder = cursor.getString(i_type).equalsIgnoreCase("Container");
                    boolean omit = false;
                    if (isfolder)
                    {
                        values.put("isfolder", "1");
                        if (isSynchronized)
                            values.put("synchronize", "folder");
                    }
                    else
                    {
                        values.put("isfolder", "0");
                        String size = cursor.getString(i_size);
                        // A file whose size string is "0" is kept out of the result, while "12" is
                        // kept. Folders are never omitted.
                        omit = "0".equals(size); // default is 0 for empty files
                        values.put("size", size);
                        values.put("hash", cursor.getString(i_hash));
                        if (isSynchronized)
                        {
                            // The enclosing synchronized branch already covers this file, so its
                            // own favorites row is deleted.
                            if (isSynchedSubTree)
                                purgeFavoritesById(db, id);
                            values.put("synchronize", "down-red");
                            String otherName = namesOfSynchronizedItems.get(id);
                            // Only the map key changes to the favorite's local name; the "name"
                            // value keeps the server name.
                            if (otherName != null)
                                name = otherName;
                        }
                    }
                    // Items sharing a display name overwrite each other, and the last row read
                    // wins.
                    if (!omit)
                        items.put(name, values);
                }
                cursor.close();
            }
            return items;
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
            return null;
        }
    }

    /**
     * Refreshes the container generation, then walks the cached listings to resolve relPath.
     */
    private static StorageItem findFile(Context context, SyncOnlineStore store, String containerID, String parentID, String relPath)
    {
        updateContainerGenerationFromCloud(store, containerID);
        return findFilePrim(context, containerID, parentID, relPath);
    }

    /**
     * Same segment walk as createFileItemPrim, but it returns the matching StorageItem, and null
     * when a segment is missing, nothing matches, or an exception occurs.
     */
    private static StorageItem findFilePrim(Context context, String containerID, String parentID, String relPath)
    {
        try
        {
            String rem = relPath;
            String path = File.separator;
            if (rem.startsWith(path))
                rem = rem.substring(1);
            int split = rem.indexOf(path);
            String name = "";
            if (split > -1)
            {
                name = rem.substring(0, split);
                rem = rem.substring(split + 1);
            }
            ArrayList<StorageItem> items = getChildrenById(context, containerID, parentID);
            for (StorageItem item : items)
            {
                if ("Container".equalsIgnoreCase(item.getType()))
                {
                    if (name.equalsIgnoreCase(item.getName()))
                        return findFilePrim(context, containerID, item.getId(), rem);
                }
                else
                {
                    if (name.length() == 0 && item.getName().equalsIgnoreCase(rem))
                        return item;
                }
            }
        }
        catch (Exception e)
        {
        }
        return null;
    }

    /**
     * Refreshes the folder's cache when needed, then builds StorageItems from the cached rows. A
     * timestamp of '' gives a null date, and folders get size "0" and an empty hash.
     */
    private static ArrayList<StorageItem> getChildrenById(Context context, String containerID, String parentID)
    {
        ArrayList<StorageItem> items = new ArrayList<>();
        DeviceDataSource ds = instance(context);
        SQLiteDatabase db = ds.getDatabase();
        ds.updateFolderCaches(context, db, containerID, parentID);
        String whereClause = "(" + RemoteItems.COLUMN_CONTAINER_ID + "=?) AND (" + RemoteItems.COLUMN_PARENT_ID + "=?) ";
        String[] whereArgs = { containerID, parentID };

        Projection p = new Projection(new String[]{
                RemoteItems.COLUMN_ITEM_ID,
                RemoteItems.COLUMN_NAME,
                RemoteItems.COLUMN_TYPE,
                RemoteItems.COLUMN_SIZE,
                RemoteItems.COLUMN_HASH,
                RemoteItems.COLUMN_TIMESTAMP
        });

        int i_itemid = p.index(RemoteItems.COLUMN_ITEM_ID);
        int i_name = p.index(RemoteItems.COLUMN_NAME);
        int i_type = p.index(RemoteItems.COLUMN_TYPE);
        int i_size = p.index(RemoteItems.COLUMN_SIZE);
        int i_hash = p.index(RemoteItems.COLUMN_HASH);
        int i_ts = p.index(RemoteItems.COLUMN_TIMESTAMP);

        Cursor cursor = db.query(RemoteItems.TABLE_NAME, p.columns(), whereClause, whereArgs, null, null, null);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                String id = cursor.getString(i_itemid);
                String name = cursor.getString(i_name);
                Date lastModified = null;
                String timestamp = cursor.getString(i_ts);
                if (timestamp != null && timestamp.length() > 0)
                    lastModified = SyncUtils.convertYYYYMMDDhhmmssToDate(timestamp);
                String type = cursor.getString(i_type);
                String size;
                String hash;
                if (!type.equalsIgnoreCase("Container"))
                {
                    size = cursor.getString(i_size);
                    hash = cursor.getString(i_hash);
                }
                else
                {
                    // folders carry no size or checksum
                    size = "0";
                    hash = "";
                }
                items.add(new StorageItem(id, parentID, name, type, size, hash, lastModified));
            }
            cursor.close();
        }
        return items;
    }

    /**
     * Takes a label and container id but has an empty body, so calls to it have no effect.
     */
    private static final void dump(String name, String containerID)
    {
    }

    /**
     * Returns null when the container has never been queried or the map was cleared by
     * purgeFolderCaches.
     */
    private static final ContainerGenerationData getContainerGenerationData(String containerID)
    {
        return m_containerGenerations.get(containerID);
    }

    /**
     * Generation from memory only, with no cloud query. It is 0 when nothing is known about the
     * container.
     */
    private static final long getCachedContainerGeneration(String containerID)
    {
        ContainerGenerationData gd = getContainerGenerationData(containerID);
        long generation = gd == null ? 0 : gd.generation;
        logVerbose("getCachedContainerGeneration(" + containerID + ") returned " + generation);
        return generation;
    }

    /**
     * Has an empty body, so every verbose message passed to it is discarded.
     */
    private static final void logVerbose(String msg)
    {
    }

    /**
     * A negative maxStaleTime never refreshes existing data. For example, last checked at
     * 10:00:00.000 with maxStaleTime 60,000 and now 10:01:30 gives a last check before 10:00:30,
     * so it is stale and re-queried. Missing data is always queried.
     */
    private static final long getCachedContainerGeneration(SyncOnlineStore store, String containerID, long maxStaleTime)
    {
        logVerbose("getCachedContainerGeneration(" + containerID + ", " + maxStaleTime + ")");

        ContainerGenerationData gd = getContainerGenerationData(containerID);
        if (gd == null)
        {
            logVerbose("getCachedContainerGeneration: Need update: gd == null");
            updateContainerGenerationFromCloud(store, containerID);
        }
        else if (maxStaleTime >= 0)
        {
            if (gd.lastCheckedTime < (System.currentTimeMillis() - maxStaleTime))
            {
                logVerbose("getCachedContainerGeneration: Need update: stale");
                updateContainerGenerationFromCloud(store, containerID);
            }
            else
            {
                logVerbose("getCachedContainerGeneration: container generation data is fresh");
            }
        }
        return getCachedContainerGeneration(containerID);
    }

    /**
     * Checks in order: a generation equal to the current one is fresh, missing data forces a
     * refresh, a generation older than trackingSince is stale, and a folder in the changed set is
     * stale. Otherwise the folder is fresh even when its generation is older.
     */
    private static final boolean isFolderStale(SyncOnlineStore store, String containerID, String parentID, long generation)
    {
        logVerbose("isFolderStale(" + containerID + ", " + parentID + ", " + generation + ")");

        long latestGeneration = getCachedContainerGeneration(store, containerID, IS_STALE_MS);

        if (latestGeneration == generation)
        {
            logVerbose("isFolderStale freshest of fresh");
            return false; // this is freshest of the fresh!
        }

        ContainerGenerationData gd = m_containerGenerations.get(containerID);
        if (gd == null)
        {
            logVerbose("isFolderStale ERROR -- force refresh");
            return true;
        }

        // For example, trackingSince 120 and a cached generation 100 means changes between 100 and
        // 120 were not tracked, so the folder must reload.
        if (generation < gd.trackingSince)
        {
            logVerbose("isFolderStale stale -- force refresh");
            return true; // it's stale...
        }

        if (gd.folders.contains(parentID))
        {
            logVerbose("isFolderStale contains folder in list -- force refresh");
            return true; // it's stale
        }
        logVerbose("isFolderStale folder not in list -- refresh not needed");
        return false; // it's fine
    }

    /**
     * Queries the cloud for changes even if the data is recent, so the parent shows up in the
     * changed set, then lets updateFolderCaches reload it if stale.
     */
    private static void invalidateFolderCache(Context context, SyncOnlineStore store, String containerID, String parentID)
    {
        // Triggers the cloud server to be checked, to update to the newest information.
        updateContainerGenerationFromCloud(store, containerID);
        DeviceDataSource ds = instance(context);
        SQLiteDatabase db = ds.getDatabase();
        ds.updateFolderCaches(context, db, containerID, parentID);
        dump("invFC", containerID);
    }

    /**
     * Deletes the Folders row of the child's cached parent, which makes isFresh report that parent
     * as not fresh. The delete is not filtered by container. Nothing happens for a null or empty
     * id or an uncached child.
     */
    private void invalidateParentFolder(SQLiteDatabase db, String childItemID)
    {
        if (childItemID != null && childItemID.length() > 0)
        {
            String[] whereArgs = { childItemID };
            String[] queryCols = { RemoteItems.COLUMN_PARENT_ID };
            String where = "(" + RemoteItems.COLUMN_ITEM_ID + "=?) ";
            Cursor cursor = db.query(RemoteItems.TABLE_NAME, queryCols, where, whereArgs, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    where = "(" + Folders.COLUMN_ITEM_ID + "=?) ";
                    db.delete(Folders.TABLE_NAME, where, new String[] { cursor.getString(0) });
                }
                cursor.close();
            }
        }
    }

    /**
     * Returns false when the folder has no Folders row. It then only makes sure generation data
     * exists. When the row is not stale, its generation and timestamp are updated and true is
     * returned. A stored is_synced differing from isTop always forces false, even after that
     * update. Exceptions give false.
     */
    private boolean isFresh(Context context, SQLiteDatabase db, String containerID, String parentID, boolean isTop)
    {
        boolean isFresh = false;
        String[] whereArgs = { containerID, parentID };
        String whereClause = "(" + Folders.COLUMN_CONTAINER_ID + "=?) AND (" + Folders.COLUMN_ITEM_ID + "=?) ";
        Cursor cursor = db.query(Folders.TABLE_NAME, null, whereClause, whereArgs, null, null, null);
        if (cursor != null)
        {
            // -1 marks "no cached row"; real generations are stored from 0 upward.
            long generation = -1;
            boolean needToPurge = false;
            if (cursor.moveToFirst())
            {
                ContentValues dbRow = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, dbRow);
                generation = dbRow.getAsLong(Folders.COLUMN_UPDATED_GENERATION);
                boolean synchedStat = dbRow.getAsInteger(Folders.COLUMN_IS_SYNCED) != 0;
                if (synchedStat != isTop)
                {
                    needToPurge = true; // always purge out of date 'is-synched' flags.
                }
            }
            cursor.close();
            try
            {
                SyncAccount acct = SyncAccount.instance(context);
                SyncOnlineStore store = acct.createOnlineStore();
                if (generation < 0)
                {
                    checkCachedContainerGeneration(store, containerID);
                }
                else if (!isFolderStale(store, containerID, parentID, generation))
                {
                    ContentValues values = new ContentValues();
                    values.put(Folders.COLUMN_UPDATED_GENERATION, getCachedContainerGeneration(containerID));
                    values.put(Folders.COLUMN_UPDATED_MS, new Date().getTime());
                    db.update(Folders.TABLE_NAME, values, whereClause, whereArgs);
                    isFresh = true;
                }
            }
            catch (Exception e)
            {
            }
            if (needToPurge)
            {
                isFresh = false;
            }
        }
        return isFresh;
    }

    /**
     * Queries the cloud only when nothing is known about the container; existing data is left
     * however old it is.
     */
    private static void checkCachedContainerGeneration(SyncOnlineStore store, String containerID)
    {
        ContainerGenerationData gd = getContainerGenerationData(containerID);
        if (gd == null)
        {
            logVerbose("getCachedContainerGeneration: Need update: gd == null");
            updateContainerGenerationFromCloud(store, containerID);
        }
    }

    /**
     * Deletes every unsynchronized remote_items row and all Folders rows, so each folder reloads
     * on its next access while synced rows remain. m_purged is set first, so a failing delete
     * still postpones the next purge by a week.
     */
    private static final void purgeTables(SQLiteDatabase db)
    {
        m_purged = new Date().getTime();
        try
        {
            String whereClause = "(" + RemoteItems.COLUMN_ISSYNCED + "=0)";
            db.delete(RemoteItems.TABLE_NAME, whereClause, null);
            // A where clause of "1" matches every row.
            db.delete(Folders.TABLE_NAME, "1", null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Checked only from the constructor. The interval is 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms,
     * which fits in an int.
     */
    private void purgeTablesIfStale()
    {
        long now = new Date().getTime();

        final long IS_Stale_ms = 1000 * 60 * 60 * 24 * 7; // 1 week in ms

        if (now > (m_purged + IS_Stale_ms))
        {
            purgeTables(getDatabase());
        }
    }

    /**
     * For a folder F with cached parent P, returns true when F or P is a synchronized folder item,
     * or when P's remote_items row has issynced set. Only these two levels are examined.
     */
    private boolean isWithinSynchronizedBranch(SQLiteDatabase db, String parentID)
    {
        String[] columns = {
                RemoteItems.COLUMN_PARENT_ID,
        };

        String where = "(" + RemoteItems.COLUMN_ITEM_ID + "=?) ";
        String[] whereArgs = { parentID };
        // Without a cached row for F, the token is bound for P, so only F itself can match.
        String parentOfParent = NON_EXISTENT_TOKEN;
        Cursor cursor = db.query(RemoteItems.TABLE_NAME, columns, where, whereArgs, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                parentOfParent = cursor.getString(0);
            }
            cursor.close();
        }

        String query = "((" + SynchronizedFolders.COLUMN_ITEM_ID + "=?) OR (" +
                SynchronizedFolders.COLUMN_ITEM_ID + "=?)) ";
        String[] queryArgs = {
                parentID,
                parentOfParent,
        };
        boolean withinSubTree = false;
        cursor = db.query(SynchronizedFolders.TABLE_NAME, new String[] {SynchronizedFolders.COLUMN_ITEM_ID}, query, queryArgs, null, null, null);
        if (cursor != null)
        {
            withinSubTree = cursor.moveToFirst();
            cursor.close();
        }

        if (!withinSubTree)
        {
            String[] columns10 = { RemoteItems.COLUMN_ISSYNCED,};
            query = "(" + RemoteItems.COLUMN_ITEM_ID + "=?) ";
            String[] args = { parentOfParent };
            cursor = db.query(RemoteItems.TABLE_NAME, columns10, query, args, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    withinSubTree = cursor.getInt(0) != 0;
                }
                cursor.close();
            }
        }

        return withinSubTree;
    }

    /**
     * Matches on either the local path or the cloud item id. A null argument is replaced by the
     * token so its side of the OR does not decide the match.
     */
    private boolean isSynchronizedFolder(SQLiteDatabase db, String localPathOrNull, String cloudID)
    {

        String path = localPathOrNull;
        if (path == null)
            path = NON_EXISTENT_TOKEN;
        String id = cloudID;
        if (id == null)
            id = NON_EXISTENT_TOKEN;
        String where = "((" + SynchronizedFolders.COLUMN_LOCAL_PATH + "=?) OR (" +
                        SynchronizedFolders.COLUMN_ITEM_ID + "=?)) ";
        String[] whereArgs = { path, id, };
        String[] columns = { SynchronizedFolders.COLUMN_ITEM_ID };
        boolean itemFound = false;
        Cursor cursor = db.query(SynchronizedFolders.TABLE_NAME, columns, where, whereArgs, null, null, null);
        if (cursor != null)
        {
            itemFound = cursor.moveToFirst();
            cursor.close();
        }
        return itemFound;
    }

    /**
     * A file counts as synchronized exactly when a favorites row exists for its id. A null id
     * returns false.
     */
    private static boolean isSynchronizedFileById(SQLiteDatabase db, String id)
    {
        boolean isSync = false;
        if (id != null)
        {
            String where = "(" + Favorites.COLUMN_ITEM_ID + "=?) ";
            String[] whereArgs = { id };
            String[] columns = { Favorites.COLUMN_NAME };
            Cursor cursor = db.query(Favorites.TABLE_NAME, columns, where, whereArgs, null, null, null);
            if (cursor != null)
            {
                isSync = cursor.moveToFirst();
                cursor.close();
            }
        }
        return isSync;
    }

    /**
     * Called after a successful reload, so the folder no longer counts as changed until a later
     * change query adds it again.
     */
    private static void removeFolderFromChangeList(String containerID, String parentID)
    {
        ContainerGenerationData gd = m_containerGenerations.get(containerID);
        if (gd != null)
            gd.folders.remove(parentID);
    }

    /**
     * Returns: False if the cached folder is fresh; otherwise refreshes it from the cloud and returns true.
     */
    private boolean updateFolderCaches(Context context, SQLiteDatabase db, String containerID, String parentID)
    {
        // Evaluated before isFresh, which compares it with the stored is_synced flag, and reused
        // for every child's issynced value.
        boolean isTop = isWithinSynchronizedBranch(db, parentID);

        if (isFresh(context, db, containerID, parentID, isTop))
            return false;

        // The delete and the re-inserts commit together. If an exception reaches endTransaction
        // without setTransactionSuccessful, the old rows and the old Folders entry stay in place.
        db.beginTransaction();
        try
        {
            SyncAccount acct = SyncAccount.instance(context);
            ContentValues values = new ContentValues();
            
            String whereClause = "(" + RemoteItems.COLUMN_CONTAINER_ID + "=?) AND (" + RemoteItems.COLUMN_PARENT_ID + "=?) ";
            String[] whereArgs = { containerID, parentID };

            // Existing children are cleared first so items removed on the server do not linger in
            // the cache.
            db.delete(RemoteItems.TABLE_NAME, whereClause, whereArgs);
            SyncOnlineStore store = acct.createOnlineStore();
            // Pages through results: the first call passes null, and each later call passes the
            // previous page until the store returns null.
            JSONObject wrapper = store.getChildrenById(containerID, parentID, null);
            while (wrapper != null)
            {
                JSONArray array = store.getResultsFromJObject(wrapper);
                for (int i = 0; i < array.length(); ++i)
                {
                    JSONObject item = array.getJSONObject(i);
                    values.clear();
                    String name = item.getString("Name");
                    String id = item.getString("ID");
                    String hash = item.getString("Hash");
                    values.put(RemoteItems.COLUMN_NAME, name);
                    values.put(RemoteItems.COLUMN_ITEM_ID, id);
                    values.put(RemoteItems.COLUMN_CONTAINER_ID, containerID);
                    values.put(RemoteItems.COLUMN_PARENT_ID, parentID);
                    values.put(RemoteItems.COLUMN_SIZE, item.getString("Size"));
                    values.put(RemoteItems.COLUMN_HASH, hash);
                    // When the conversion yields null, the column keeps its '' default, which
                    // getChildrenById reads as no date.
                    String timestamp = SyncUtils.jsonUtcDateToLocalTimestamp(item.getString("LastModifiedUtc"));
                    if (timestamp != null)
                    {
                        values.put(RemoteItems.COLUMN_TIMESTAMP, timestamp); // YYYYMMDDhhmmss
                        // (.varchar[14])
                    }
                    String type = item.getString("Type");
                    if (type.equalsIgnoreCase("Container"))
                    {
                        values.put(RemoteItems.COLUMN_TYPE, "Container");
                        values.put(RemoteItems.COLUMN_ISFOLDER, 1);
                        // A child folder is synced when its parent is inside a synchronized branch
                        // or it is itself a synchronized folder.
                        boolean isSynced = isTop || isSynchronizedFolder(db, null, id);
                        values.put(RemoteItems.COLUMN_ISSYNCED, isSynced ? 1 : 0);
                    }
                    else
                    {
                        values.put(RemoteItems.COLUMN_TYPE, "File");
                        values.put(RemoteItems.COLUMN_ISFOLDER, 0);
                        // A child file is synced when its parent is inside a synchronized branch
                        // or it has a favorites row.
                        boolean isSynced = isTop || isSynchronizedFileById(db, id);
                        values.put(RemoteItems.COLUMN_ISSYNCED, isSynced ? 1 : 0);
                    }
                    db.replace(RemoteItems.TABLE_NAME, null, values);
                }
                wrapper = store.getChildrenById(containerID, parentID, wrapper);
            }
            whereClause = "(" + Folders.COLUMN_CONTAINER_ID + "=?) AND (" + Folders.COLUMN_ITEM_ID + "=?) ";
            // Removes any earlier descriptor so exactly one Folders row describes this folder
            // after the insert.
            db.delete(Folders.TABLE_NAME, whereClause, whereArgs);
            values.clear();
            values.put(Folders.COLUMN_ITEM_ID, parentID);
            values.put(Folders.COLUMN_CONTAINER_ID, containerID);
            // Records the in-memory generation at reload time, or 0 when none is known, which
            // isFolderStale later compares against.
            values.put(Folders.COLUMN_UPDATED_GENERATION, getCachedContainerGeneration(containerID));
            values.put(Folders.COLUMN_IS_SYNCED, isTop? 1 : 0);
            values.put(Folders.COLUMN_UPDATED_MS, new Date().getTime());
            db.insert(Folders.TABLE_NAME, null, values);
            db.setTransactionSuccessful();
            removeFolderFromChangeList(containerID, parentID);
            return true;
        }
        catch (ClientProtocolException e)
        { e.printStackTrace(); }
        catch (IOException e)
        { e.printStackTrace(); }
        catch (URISyntaxException e)
        { e.printStackTrace(); }
        catch (JSONException e)
        { e.printStackTrace(); }
        finally
        { db.endTransaction(); }
        // Reached only after one of the caught exceptions, with the transaction rolled back; the
        // shown callers ignore the returned value.
        return true;
    }

    /**
     * Per-container change tracking stored in the static map, shared by every caller. The folders
     * set lists parent ids whose cached children may be outdated.
     */
    private static class ContainerGenerationData
    {
        long generation; // most up to date container generation
        long trackingSince; // most recent generation at the time of the first list/queue/batch containing changed-item ids.
        long lastCheckedTime; // system milliseconds, when generation was last queried from the cloud storage server.
        final HashSet<String> folders = new HashSet<>(); // recently changed folders which contain the uncached children.
    }

    /**
     * The context of the first call builds the singleton, and later contexts are ignored.
     */
    public static DeviceDataSource instance(Context cxt)
    {
        if (m_singleton == null)
            m_singleton = new DeviceDataSource(cxt);
        return m_singleton;
    }

    /**
     * Obtains the shared helper, then purges the cache tables when the last purge in this process
     * was more than a week ago.
     */
    private DeviceDataSource(Context cxt)
    {
        m_dbHelper = SyncDbHelper.instance(cxt);
        purgeTablesIfStale();
    }

    /**
     * An argument with a colon and an id is checked by favorite id. Anything else is matched
     * against favorite names and local names. Null returns false.
     */
    protected static boolean isSynchronizedFile(Context context, String localPathOrNameOrRemoteUrl)
    {
        boolean isSync = false;
        String url = localPathOrNameOrRemoteUrl;
        String id = getIdFromUrl(url);
        if (id == null)
        {
            if (url != null)
            {
                SQLiteDatabase db = instance(context).getDatabase();
                String where = "((" + Favorites.COLUMN_NAME + "=?) OR (" + Favorites.COLUMN_LNAME + "=?)) ";
                String[] whereArgs = { url, url };
                String[] columns = { Favorites.COLUMN_LNAME };
                Cursor cursor = db.query(Favorites.TABLE_NAME, columns, where, whereArgs, null, null, null);
                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        String lname = cursor.getString(0);
                        // A row matches when its lname is empty, so the plain name matched, or
                        // lname equals the argument. For example, name "a.txt" with lname "b.txt"
                        // fails for "a.txt" but succeeds for "b.txt".
                        if (lname.length() < 1 || lname.equals(url))
                        {
                            isSync = true;
                        }
                    }
                    cursor.close();
                }
            }
        }
        else
        {
            SQLiteDatabase db = instance(context).getDatabase();
            isSync = isSynchronizedFileById(db, id);
        }
        return isSync;
    }

    @Override
    protected void finalize() {
        try {
            m_dbHelper.close();
            m_openDb = null;
            super.finalize();
        } catch (Throwable t) {

        }
    }

    /**
     * @return true if file transmission succeeded, else false.
     */
    protected static boolean synchronizeFileToCloud(Context context, String localFilepathOrNull, String url, String selectedFolderUrl, String relPathUnderSyncRoot, SyncUtils.FileProgressCallBack callBack)
    {
        // Upload is chosen only for an existing local file. With a url, it also needs the local
        // MD5 to differ from the cloud checksum and the timestamp comparison to report the local
        // file as newer. A failed cloud lookup leaves checksum "" and cloud timestamp 0.
        boolean uploadToCloud = false;
        if (localFilepathOrNull != null)
        {
            File file = new File(localFilepathOrNull);
            if (file.exists())
            {
                uploadToCloud = true;
                if (url != null && url.contains(":"))
                {
                    String checksum = "";
                    long cloudTimestamp = 0;
                    try
                    {
                        String[] parts = url.split(":");
                        String containerID = parts[0];
                        String id = parts[1];
                        SyncAccount acct = SyncAccount.instance(context);
                        SyncOnlineStore store = acct.createOnlineStore();
                        StorageItem item = store.findFile(containerID, id);
                        if (item != null && item.getHash().length() > 0)
                        {
                            checksum = item.getHash();
                            cloudTimestamp = item.getLastmodified();
                        }
                    }
                    catch (Exception e)
                    {
                    }

                    boolean isLocalNewer = SyncUtils.compareTimestamps(cloudTimestamp, file) < 0;
                    uploadToCloud = !checksum.equalsIgnoreCase(SyncUtils.computeMD5Hash(file)) && isLocalNewer;
                }
            }
        }

        if (uploadToCloud)
        {
            Log.v("Uploading " + localFilepathOrNull + "...");
            // ensureExistence skips the existence check, and createFileItem then reuses an
            // existing file id or creates the remote descriptor.
            return uploadFileToCloud(context, localFilepathOrNull, selectedFolderUrl, relPathUnderSyncRoot, callBack, true);
        }
        // Every other case downloads, including a missing local file. A null local path downloads
        // into the checksum cache.
        return downloadFileFromCloud(context, url, localFilepathOrNull, null, callBack);
    }

    /**
     * Clears issynced on every cached row that is a favorite, then deletes all favorites, so
     * listings stop marking those files.
     */
    protected static void purgeFavorites(Context context)
    {
        SQLiteDatabase db = instance(context).getDatabase();

        String updateFiles = String.format(
                "update %s set %s=0 where %s in (select distinct %s from %s)",
                RemoteItems.TABLE_NAME,
                RemoteItems.COLUMN_ISSYNCED,
                RemoteItems.COLUMN_ITEM_ID,
                RemoteItems.COLUMN_ITEM_ID,
                Favorites.TABLE_NAME);
        db.execSQL(updateFiles);
        db.delete(Favorites.TABLE_NAME, null, null);
    }

    /**
     * Clears the cached issynced flag and the favorite for one url. Urls without an id are
     * ignored.
     */
    protected static void purgeFavorites(Context context, String remoteResourceUrl)
    {
        String id = getIdFromUrl(remoteResourceUrl);
        if (id != null)
        {
            SQLiteDatabase db = instance(context).getDatabase();
            ContentValues values = new ContentValues();
            values.put(RemoteItems.COLUMN_ISSYNCED, 0);
            db.update(RemoteItems.TABLE_NAME, values, "(" + RemoteItems.COLUMN_ITEM_ID + "=?) ", new String[]{id});
            purgeFavoritesById(db, id);
        }
    }

    /**
     * Returns true when at least one favorites row was deleted.
     */
    private static boolean purgeFavoritesById(SQLiteDatabase db, String id)
    {
        String where = "(" + Favorites.COLUMN_ITEM_ID + "=?) ";
        String[] args = { id };
        return  db.delete(Favorites.TABLE_NAME, where, args) > 0;
    }

    /**
     * Clearing the generation map as well restarts change tracking, so every container is
     * re-queried and tracking restarts from its current generation.
     */
    public static void purgeFolderCaches(Context context)
    {
        SQLiteDatabase db = instance(context).getDatabase();
        purgeTables(db);
        m_containerGenerations.clear();
    }

    /**
     * Public form: looks for an existing remote file first and skips the upload when checksums
     * match.
     */
    protected static boolean uploadFileToCloud(Context context, String localFilepath, String originalCloudFolderUrl,
                                               String relativeFilepathUnderSyncRoot, SyncUtils.FileProgressCallBack callBack)
    {
        return uploadFileToCloud(context, localFilepath, originalCloudFolderUrl, relativeFilepathUnderSyncRoot, callBack, false);
    }

    /**
     * Requires a local path and a "container:folder" url. Resolves or creates the remote item
     * under relativeFilepathUnderSyncRoot, uploads, then refreshes the parent's listing. Returns
     * true only after a successful upload or an identical remote file.
     */
    private static boolean uploadFileToCloud(Context context, String localFilepath, String originalCloudFolderUrl,
                                     String relativeFilepathUnderSyncRoot, SyncUtils.FileProgressCallBack callBack, boolean ensureExistence)
    {
        String checksum = null;
        if (localFilepath == null)
        {
            Log.e("srcFilepath is null");
            return false;
        }
        if (originalCloudFolderUrl == null || !originalCloudFolderUrl.contains(":"))
        {
            Log.e("Malformed remote top-folder resource. Expected: 'container:folder'; + received: " + originalCloudFolderUrl);
            return false;
        }

        String[] parts = originalCloudFolderUrl.split(":");
        String containerID = parts[0];
        String folderID = parts[1];
        SyncAccount acct = SyncAccount.instance(context);
        SyncOnlineStore store = acct.createOnlineStore();
        String fileItemID = "";
        StorageItem item = null;
        boolean mustCreateRemoteFile = true;

        // Looks up the file through the cached listings; cancellation is honored right after this
        // lookup.
        if (!ensureExistence)
        {
            Log.v("Uploading: See if file exists on the server...");
            item = findFile(context, store, containerID, folderID, relativeFilepathUnderSyncRoot);
            if (item != null && item.getId().length() > 0)
            {
                mustCreateRemoteFile = false;
            }
            if (callBack != null && callBack.getCanceled())
                return false;
        }
        if (!mustCreateRemoteFile)
        {
            Log.v("Uploading: File found, but do checksums match?");
            // The checksum is computed only when a remote file exists; in the create path it stays
            // null when passed to the store.
            checksum = SyncUtils.computeMD5Hash(new File(localFilepath));
            if (checksum.equalsIgnoreCase(item.getHash()))
            {
                Log.v("Uploading: Identical file already exists on the server " +
                        SyncUtils.extractFileName(localFilepath));
                return true;
            }
            Log.v("Uploading: Checksums do not match...");
            fileItemID = item.getId();
        }
        else
        {
            Log.d("Uploading: Creating a remote descriptor for: " + containerID + ":" + folderID + ":" + relativeFilepathUnderSyncRoot);
            // createFileItem returns the id of an existing file with that path or of a newly
            // created one, and null on failure.
            fileItemID = createFileItem(context, store, containerID, folderID, relativeFilepathUnderSyncRoot);
            if (fileItemID == null)
            {
                Log.v("Uploading: Failed to upload file " + localFilepath + " [failed to create remote descriptor]");
                return false;
            }
        }
        Log.v("Uploading: start upload to cloud...");

        try
        {
            if (fileItemID.length() > 0)
            {
                if (store.uploadFileToCloud(containerID, fileItemID, localFilepath, callBack, checksum))
                {
                    // The parent is fetched from the store because creation may have placed the
                    // file in a newly created subfolder.
                    String parentID = store.getParentIdById(containerID, fileItemID);
                    logVerbose("uploadFileToCloud invalidating: " + containerID + ":" + parentID);
                    invalidateFolderCache(context, store, containerID, parentID);
                    Log.v("Uploading: Done uploading " + localFilepath);
                    return true;
                }
            }
            else
            {
                Log.v("Uploading: Failed to upload file " + localFilepath + " [file id is empty]");
            }
        }
        catch (Exception e)
        {
            // An exception whose message is "Canceled" (any case) is logged as a user
            // cancellation. Both cases return false.
            if ("Canceled".equalsIgnoreCase(e.getMessage()))
            {
                Log.v("Uploading: User canceled upload of " + localFilepath);
            }
            else
            {
                Log.v("Uploading: Failed to upload file " + localFilepath + " due to exception ", e);
            }
        }
        return false;
    }

    /**
     * Queries changes since the known generation, or 0. When more batches exist, it first tries a
     * single query with Long.MAX_VALUE to read the newest generation and reset tracking. Otherwise
     * it pages batch by batch with a forced reset. It finally adds changed parent ids or resets
     * the set, and stores generation and check time. Errors are logged and leave the map as it
     * was.
     */
    private static void updateContainerGenerationFromCloud(SyncOnlineStore store, String containerID)
    {
        try
        {
            final int MAX_COMBINED_ENO = MAX_UPDATE_LIST_SIZE;
            ContainerGenerationData gd = getContainerGenerationData(containerID);
            long generation = 0;
            if (gd == null)
            {
                logVerbose("updateContainerGenerationFromCloud: gd==null");
            }
            else
            {
                generation = gd.generation;
            }
            JSONObject wrapper = store.queryChanges(containerID, generation);

            if (wrapper == null)
                return;

            JSONObject syncMetaData = wrapper.getJSONObject("__sync");

            // -1 marks a missing generation. It never triggers the store at the end, which
            // requires a value above 0.
            long moreGeneration = syncMetaData.optLong("generation", -1);
            boolean forceBigUpdate = false;
            while (syncMetaData.optBoolean("moreChangesAvailable", false /* default no -- no more... */ ))
            {
                // A folderGeneration greater than the batch generation moves the next query
                // forward to it. A missing value falls back to the current generation.
                long folderGeneration = syncMetaData.optLong("folderGeneration", moreGeneration);

                //If no folderGeneration, default to current generation
                if (moreGeneration <= folderGeneration)
                {
                    moreGeneration = folderGeneration;
                }
                if (!forceBigUpdate)
                {
                    // get the latest generation by querying with a maxval generation,
                    // instead of walking through every batch of changes.
                    wrapper = store.queryChanges(containerID, Long.MAX_VALUE);

                    if (wrapper != null)
                    {
                        JSONObject syncInfo = wrapper.getJSONObject("__sync");
                        long extremeMoreGeneration = syncInfo.optLong("generation", -1);
                        // The newest generation is accepted only when positive and below this
                        // bound. Then paging stops and tracking is reset at that generation.
                        if (extremeMoreGeneration > 0 && extremeMoreGeneration < 9223372036853727232L)
                        {
                            moreGeneration = extremeMoreGeneration;
                            forceBigUpdate = true;
                            break;
                        }
                    }
                    // Set even when the shortcut failed, so the batches fetched next end in a full
                    // reset instead of a partial folder list.
                    forceBigUpdate = true; // as a precaution, on error or unknown state, purge and reset caches.
                }
                // query the list of items changed in this batch.
                wrapper = store.queryChanges(containerID, moreGeneration);
                if (wrapper == null)
                    return;
                syncMetaData = wrapper.getJSONObject("__sync");
                moreGeneration = syncMetaData.optLong("generation", -1);
            }

            if (moreGeneration == generation)
            {
                logVerbose("updateContainerGenerationFromCloud did not detect a generation change from " + generation);
            }
            else
            {
                logVerbose("updateContainerGenerationFromCloud detected generation change from " + generation + " to " + moreGeneration);
            }

            // First contact with a container (gd null) skips the folder list; a new record is
            // created below.
            if (moreGeneration >= 0 && gd != null)
            {
                // More than 30 tracked folders, for example 31, or a forced update resets
                // tracking. Folders cached before moreGeneration then become stale through
                // trackingSince.
                if (forceBigUpdate || gd.folders.size() > MAX_COMBINED_ENO)
                {
                    logVerbose("updateContainerGenerationFromCloud too many items!!!");
                    // track changes from the new generation on; everything older is considered stale.
                    gd.trackingSince = moreGeneration;
                    gd.folders.clear();
                }
                else
                { // iterate all changed items...
                    // Each changed item's parent id is marked so isFolderStale reloads that folder
                    // on its next access.
                    JSONArray jarray = wrapper.getJSONArray("results");
                    for (int i = 0; i < jarray.length(); ++i)
                    {
                        JSONObject jo = jarray.getJSONObject(i);
                        gd.folders.add(jo.getString("ParentID"));
                    }
                }
            }
            // For a new container, tracking starts at the current generation, since earlier
            // changes were not recorded.
            if (moreGeneration > 0) // this can update m_containerGenerations if previously null, this is ok.
            {
                if (gd == null)
                { // If this is the first time getting the folder-changed list, track changes from now on.
                    gd = new ContainerGenerationData();
                    gd.trackingSince = moreGeneration;
                }
                gd.generation = moreGeneration;
                gd.lastCheckedTime = new Date().getTime(); // NOWish
                m_containerGenerations.put(containerID, gd);
                dump("updateCGFC", containerID);
            }
        }
        catch (Exception e)
        {
            Log.e("updateContainerGenerationFromCloud exception ", e);
        }
    }

    /**
     * Accepts a "container:item" url and compares only its item part, together with the local
     * path.
     */
    protected static boolean isSynchronizedFolder(Context context, String localPathOrNull, String cloudID)
    {
        DeviceDataSource ds = instance(context);
        SQLiteDatabase db = ds.getDatabase();
        return ds.isSynchronizedFolder(db, localPathOrNull, getIdFromUrl(cloudID));
    }

    /**
     * Returns the second colon-separated piece. For example, "c1:f9" gives "f9", while "c1:" gives
     * null because split drops the trailing empty piece. Strings without a colon and null give
     * null.
     */
    protected static String getIdFromUrl(String url)
    {
        String id = null;
        if (url != null && url.contains(":"))
        {
            String[] parts = url.split(":");
            int segs = parts.length;
            if (segs > 1)
            {
                id = parts[1];
            }
        }
        return id;
    }

    /**
     * Returns null when the store provides no stream or when anything fails, including a url
     * without two colon-separated parts.
     */
    protected static Drawable getImageThumb(Context context, String url, int width, int height)
    {
        try
        {
            String[] parts = url.split(":");
            SyncAccount acct = SyncAccount.instance(context);
            SyncOnlineStore store = acct.createOnlineStore();
            InputStream stream = store.downloadThumbnailStreamFromCloud(parts[0], parts[1], width, height);
            if (stream == null)
                return null;
            return new BitmapDrawable(context.getResources(), stream);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Resolves a local synchronized folder path to a cloud url. It tries the in-memory cache (when
     * allowed), then syncd_folders, and finally creates a folder named filename under the
     * "container:folder" given as containerId. Successful results are cached.
     */
    protected static String getItemUrlByPath(Context context, String path, String containerId, String filename, boolean allowCached)
    {
        String resultUrl = null;
        synchronized (m_urlCache)
        {
            // When more than 1000 entries are held, the cache is emptied and not consulted on this
            // call, even if allowCached is true.
            if (m_urlCache.size() > 1000) // truncate it, just in case
            {
                m_urlCache.clear();
            }
            else
            {
                if (allowCached)
                {
                    if (path != null && path.length() > 0)
                    {
                        resultUrl = m_urlCache.get(path);
                    }
                }
                else
                {
                    // Without allowCached the stale entry is dropped, so a fresh value replaces it
                    // below.
                    m_urlCache.remove(path);
                }
            }
        }
        if (resultUrl == null)
        {
            String[] whereArgs = {path};
            String whereClause = "(" + SynchronizedFolders.COLUMN_LOCAL_PATH + "=?) ";

            String[] columns = {
                    SynchronizedFolders.COLUMN_CONTAINER_ID,
                    SynchronizedFolders.COLUMN_ITEM_ID,
            };

            SQLiteDatabase db = instance(context).getDatabase();
            Cursor cursor = db.query(SynchronizedFolders.TABLE_NAME, columns, whereClause, whereArgs, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    String containerID = cursor.getString(0);
                    String id = cursor.getString(1);
                    // Rows stored without a linked item keep '' ids and produce no url, letting
                    // the folder-creation fallback run.
                    if (containerID.length() > 0 && id.length() > 0)
                        resultUrl = containerID + ":" + id;
                }
                cursor.close();
            }
            if (resultUrl == null)
            {
                if (containerId != null && filename != null)
                {
                    // Despite its name, this argument carries "container:folder"; it is split into
                    // the container and the parent folder of the new item.
                    String[] parts = containerId.split(":");
                    containerId = parts[0];
                    String folderid = parts[1];
                    SyncAccount acct = SyncAccount.instance(context);
                    SyncOnlineStore store = acct.createOnlineStore();
                    String fileItemID = store.createFolderItem(containerId, folderid, filename);
                    if (fileItemID != null)
                        resultUrl = containerId + ":" + fileItemID;
                }
            }
            synchronized (m_urlCache)
            {
                if (resultUrl != null)
                {
                    m_urlCache.put(path, resultUrl);
                }
            }
        }
        return resultUrl;
    }

    /**
     * Returns one SyncFolder per synchronized folder row. If any favorites exist, it appends one
     * SyncFolder with empty fields and true as its last argument.
     */
    protected static ArrayList<SyncFolder> getSyncFolders(Context context)
    {
        ArrayList<SyncFolder> list = new ArrayList<>();
        Projection proj = new Projection(new String[] {
                SynchronizedFolders.COLUMN_ITEM_ID,
                SynchronizedFolders.COLUMN_CONTAINER_ID,
                SynchronizedFolders.COLUMN_LOCAL_PATH,
                SynchronizedFolders.COLUMN_LABEL,
        });
        int i_id = proj.index(SynchronizedFolders.COLUMN_ITEM_ID);
        int i_cid = proj.index(SynchronizedFolders.COLUMN_CONTAINER_ID);
        int i_lp = proj.index(SynchronizedFolders.COLUMN_LOCAL_PATH);
        int i_label = proj.index(SynchronizedFolders.COLUMN_LABEL);
        String[] cols = proj.columns();
        SQLiteDatabase db = instance(context).getDatabase();
        Cursor cursor = db.query(SynchronizedFolders.TABLE_NAME, cols, "1", null, null, null, null);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                String id = cursor.getString(i_id);
                String containerId = cursor.getString(i_cid);
                String localPath = cursor.getString(i_lp);
                String label = cursor.getString(i_label);
                list.add(new SyncFolder(label, containerId, id, localPath, false));
            }
            cursor.close();
        }
        String where = null;
        String groupBy = null;
        String[] whereArgs = null;
        String having = null;
        String orderBy = null;
        cursor = db.query(Favorites.TABLE_NAME, new String[] { Favorites.COLUMN_NAME }, where, whereArgs, groupBy, having, orderBy);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                list.add(new SyncFolder("", "", "", "", true));
            }
            cursor.close();
        }
        return list;
    }

}
