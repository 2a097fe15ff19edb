/*
 * Stand-in for the phone's call log provider (authority "call_log", content://call_log/calls),
 * which Robolectric does not have. It keeps the calls in an in-memory SQLite table with the
 * CallLog.Calls columns the app uses: _id, number, date, duration, type. Queries, inserts, updates
 * and deletes pass their selection, arguments and sort order to SQLite. The app's manifest does not
 * declare it: whoever plays the phone (the start, a test) registers it with
 * Robolectric.setupContentProvider(CallLogProvider.class, "call_log").
 */
package com.mirazo.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CallLogProvider extends ContentProvider {
    private static final String Table = "calls";

    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        // No file: the database lives in memory, one per provider instance
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE " + Table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " number TEXT, date INTEGER, duration INTEGER, type INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return mDatabase.query(Table, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDatabase.insertOrThrow(Table, null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDatabase.update(Table, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDatabase.delete(Table, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/calls";
    }
}
