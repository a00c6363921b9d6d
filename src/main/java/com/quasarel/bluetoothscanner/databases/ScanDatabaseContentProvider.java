package com.quasarel.bluetoothscanner.databases;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import app.connection.ScanDatabase;

import java.util.Locale;

public final class ScanDatabaseContentProvider extends ContentProvider {
    private static final Uri CONTENT_URI;
    private static final UriMatcher URI_MATCHER;
    private ScanDatabase dbHelper;

    static {
        // This is the actual content URI that will be used to access this content provider
        CONTENT_URI = Uri.parse("content://com.sampledev.bluetoothscanner.databases.scandatabasecontentprovider/todos");
        // Init the URI matcher
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // add the different URIs
        URI_MATCHER.addURI("com.sampledev.bluetoothscanner.databases.scandatabasecontentprovider", "todos", 10);
        // This authority literal has to match the one in CONTENT_URI exactly. Otherwise
        // getContentUri would return a URI that neither pattern matches, and every method would
        // throw.
        URI_MATCHER.addURI("com.sampledev.bluetoothscanner.databases.scandatabasecontentprovider", "todos/#", 20);
    }

    public static Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = URI_MATCHER.match(uri);
        int rowsDeleted = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            switch (code) {
                case 10:
                    // "devices" here, and in every other method, has to name a table that
                    // ScanDatabase actually creates.
                    rowsDeleted = db.delete("devices", selection, selectionArgs);
                    break;
                case 20:
                    String id = uri.getLastPathSegment();
                    if (TextUtils.isEmpty(selection)) {
                        rowsDeleted = db.delete("devices",
                                "_id=" + id, null);
                    } else {
                        // The caller's selection follows the id, e.g. "_id=7 and mac=?", and
                        // selectionArgs cover only the caller's placeholders.
                        rowsDeleted = db.delete("devices",
                                "_id=" + id
                                        + " and " + selection,
                                selectionArgs);
                    }
                    break;
                default:
                    // Thrown past the SQLiteException catch to the caller.
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = URI_MATCHER.match(uri);
        long id = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            switch (code) {
                case 10:
                    id = db.insert("devices", null, values);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
            getContext().getContentResolver().notifyChange(uri, null);
            // As in MyContentProvider, the result is just the row id as text, and an insert
            // failure reported by db.insert comes back as "-1".
            return Uri.parse(String.valueOf(id));
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return Uri.parse("-1");
    }

    @Override
    public boolean onCreate() {
        dbHelper = new ScanDatabase(getContext(), null, null);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        builder.setTables("devices");

        int match = URI_MATCHER.match(uri);
        switch (match) {
            case 10:
                break;
            case 20:
                selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // declared here so both the try and the return can use it
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // the requested sort order is ignored
            String orderBy = String.format(Locale.US, "%s DESC", "KEY_TIMESTAMP");
            // Every device row is returned, newest timestamp first.
            cursor = builder.query(db, projection, selection, selectionArgs, null, null, orderBy);
            //set the notification Uri
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        // This is null when a SQLiteException was caught.
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = URI_MATCHER.match(uri);
        int rowsUpdated;

        // There is no try here, so a SQLiteException from opening or updating reaches the caller.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (code) {
            case 10:
                rowsUpdated = db.update("devices", values, selection, selectionArgs);
                break;
            case 20:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update("devices", values,
                            "_id=" + id, null);
                } else {
                    rowsUpdated = db.update("devices", values,
                            "_id=" + id + " and " + selection,
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }
}
