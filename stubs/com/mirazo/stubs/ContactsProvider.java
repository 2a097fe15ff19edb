/*
 * Stand-in for the phone's contacts provider (authority "com.android.contacts"), which Robolectric
 * does not have. It serves only the phone lookup the app uses:
 * content://com.android.contacts/phone_lookup/<number> gives the rows _id, display_name of the
 * contacts with that number. A contact is added by inserting number and display_name on
 * content://com.android.contacts/phone_lookup. The contacts are kept in an in-memory SQLite table.
 * The app's manifest does not declare it: whoever plays the phone (the start, a test) registers it
 * with Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts").
 */
package com.mirazo.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {
    private static final String Table = "contacts";

    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        // No file: the database lives in memory, one per provider instance
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE " + Table
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, display_name TEXT)");
        return true;
    }

    /**
     * phone_lookup/<number>: the contacts whose number equals the last path segment.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return mDatabase.query(Table, projection, "number = ?",
                new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDatabase.insertOrThrow(Table, null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
