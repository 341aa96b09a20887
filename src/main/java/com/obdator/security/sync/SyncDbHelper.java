package com.obdator.security.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The sync database; its tables belong to DeviceDataSource.
 */
class SyncDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "sync.db";
    private static final int DATABASE_VERSION = 1;

    private static SyncDbHelper m_singleton;

    private SyncDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    static synchronized SyncDbHelper instance(Context context) {
        if (m_singleton == null) {
            m_singleton = new SyncDbHelper(context.getApplicationContext());
        }
        return m_singleton;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DeviceDataSource.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DeviceDataSource.onUpgrade(db, oldVersion, newVersion);
    }
}
