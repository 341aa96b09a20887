/*
 * Opens portal_messages.db at version 1, creating the portal table on first use, and keeps the
 * opened handle for MobilePortalDatabase. The constructor calls getWritableDatabase, which runs
 * onCreate for a new file and onOpen every time. onOpen stores the handle that getMobileDB returns
 * and, once the user account is set up, refreshes portal alerts and settings.
 */
package com.obdator.security;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MobilePortalDbHelper extends SQLiteOpenHelper {
    private Context m_context;
    private SQLiteDatabase mobilePortalDbHelper;

    MobilePortalDbHelper(Context context) {
        super(context, "portal_messages.db", null, 1);

        m_context = context;

        getWritableDatabase();
    }

    SQLiteDatabase getMobileDB() {
        return(mobilePortalDbHelper);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE portal (_ID INTEGER PRIMARY KEY AUTOINCREMENT, MESSAGE_TYPE INTEGER, API_TYPE TEXT, POSTOBJ TEXT, PROCESSING INTEGER DEFAULT 0, BATCHED INTEGER DEFAULT 0);");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        mobilePortalDbHelper = db;

        if (LicenseManager.isUserAccountSetup(m_context)) {
            MobilePortalAlerts.checkAndUpdatePortalAlerts(m_context);
            MobilePortalSettings.initializeSettings(m_context);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
