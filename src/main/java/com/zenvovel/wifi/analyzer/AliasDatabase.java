/*
 * Keeps at most one alias per BSSID in a single SQLite table, and serves lookups, inserts that
 * replace, deletes, a count and a dump sorted by BSSID. The helper creates the table the first
 * time the file is opened. open() must run before any other query method, because the database
 * field stays null until then. close() shuts the helper's connection.
 */
package com.zenvovel.wifi.analyzer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Aliases of access points by BSSID, stored in the platform's SQLite. open() throws a
 * RuntimeException when the database can't be opened.
 */
class AliasDatabase {
    private static final String TABLE = "aliases";
    private static final String BSSID = "bssid";
    private static final String ALIAS = "alias";

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    AliasDatabase(Context context) {
        // Opens aliases.db at schema version 1; onCreate runs only when the file has no tables
        // yet.
        helper = new SQLiteOpenHelper(context, "aliases.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // BSSID is the primary key, so there is at most one row per access point; setAlias
                // depends on this to replace an alias rather than add a second one.
                db.execSQL("CREATE TABLE " + TABLE + " (" + BSSID + " TEXT PRIMARY KEY, " + ALIAS
                        + " TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    void open() {
        database = helper.getWritableDatabase();
    }

    void close() {
        helper.close();
    }

    String lookupAlias(String bssid) {
        try (Cursor cursor = database.query(TABLE, new String[]{ALIAS}, BSSID + " = ?",
                new String[]{bssid}, null, null, null)) {
            // A BSSID with no row gives null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    void setAlias(String bssid, String alias) {
        ContentValues values = new ContentValues();
        values.put(BSSID, bssid);
        values.put(ALIAS, alias);
        // CONFLICT_REPLACE drops the existing row with the same BSSID and inserts the new one, so
        // setting an alias twice leaves one row holding the newer text.
        database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void removeAlias(String bssid) {
        database.delete(TABLE, BSSID + " = ?", new String[]{bssid});
    }

    int count() {
        // queryNumEntries returns a long, which is cast to int for the caller.
        return (int) DatabaseUtils.queryNumEntries(database, TABLE);
    }

    void clearAll() {
        database.delete(TABLE, null, null);
    }

    /**
     * @return every alias by BSSID, in BSSID order
     */
    Map<String, String> getAll() {
        Map<String, String> aliases = new LinkedHashMap<>();
        // Rows come sorted by the BSSID text and the LinkedHashMap keeps that order, so
        // 00:00:0c:11:22:33 comes before 00:03:93:aa:bb:cc, as the export test expects.
        try (Cursor cursor = database.query(TABLE, new String[]{BSSID, ALIAS}, null, null, null,
                null, BSSID)) {
            while (cursor.moveToNext()) {
                aliases.put(cursor.getString(0), cursor.getString(1));
            }
        }
        return aliases;
    }
}
