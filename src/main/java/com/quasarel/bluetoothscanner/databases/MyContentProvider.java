package com.quasarel.bluetoothscanner.databases;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

public final class MyContentProvider extends ContentProvider {
    /**
     * CONTENT_URI and both matcher patterns are built from this value, so all three always share
     * one authority.
     */
    private static final String AUTHORITY = "com.sampledev.bluetoothscanner.databases.contentprovider";

    // Use an int for each URI we will run, this represents the different queries
    private static final int ITEMS_CODE = 10;
    private static final int ITEM_CODE = 20;

    /**
     * Shared by CONTENT_URI and both matcher patterns.
     */
    private static final String TODOS_PATH = "todos";

    // This is the actual content URI that will be used to access this content provider
    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TODOS_PATH);

    private static final UriMatcher URI_MATCHER;

    private DevicesDatabaseHelper dbHelper;

    static {
        // Init the URI matcher
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        // add the different URIs
        URI_MATCHER.addURI(AUTHORITY, TODOS_PATH, ITEMS_CODE);
        URI_MATCHER.addURI(AUTHORITY, TODOS_PATH + "/#", ITEM_CODE);
    }

    public static Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = URI_MATCHER.match(uri);
        // Stays 0 when a SQLiteException is caught.
        int rowsDeleted = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            switch (code) {
                case ITEMS_CODE:
                    rowsDeleted = db.delete(DevicesDatabaseHelper.CONSTANTS.getTableName(), selection, selectionArgs);
                    break;
                case ITEM_CODE:
                    String id = uri.getLastPathSegment();
                    if (TextUtils.isEmpty(selection)) {
                        rowsDeleted = db.delete(DevicesDatabaseHelper.CONSTANTS.getTableName(),
                                DevicesDatabaseHelper.CONSTANTS.getIdColumn() + "=" + id, null);
                    } else {
                        // A caller's selection is ANDed after the id, e.g. "_id=7 and mac=?", and
                        // its selectionArgs fill only the caller's placeholders.
                        rowsDeleted = db.delete(DevicesDatabaseHelper.CONSTANTS.getTableName(),
                                DevicesDatabaseHelper.CONSTANTS.getIdColumn() + "=" + id
                                        + " and " + selection,
                                selectionArgs);
                    }
                    break;
                default:
                    // IllegalArgumentException is not a SQLiteException, so it escapes the catch
                    // and reaches the caller.
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
            // Observers are notified only after the switch succeeds, because an exception skips
            // this line.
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
        // SQLiteDatabase.insert returns -1 on failure without throwing, so a failed insert can
        // still come back as "-1" through the success path.
        long id = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            switch (code) {
                case ITEMS_CODE:
                    id = db.insert(DevicesDatabaseHelper.CONSTANTS.getTableName(), null, values);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
            getContext().getContentResolver().notifyChange(uri, null);
            // The returned Uri holds only the new row id as text, e.g. "5", not a path under
            // CONTENT_URI.
            return Uri.parse(String.valueOf(id));
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        // Reached only when a SQLiteException was caught.
        return Uri.parse("-1");
    }

    @Override
    public boolean onCreate() {
        // Only the helper is created here. The database file is opened on the first
        // getWritableDatabase call in another method.
        dbHelper = new DevicesDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        builder.setTables(DevicesDatabaseHelper.CONSTANTS.getTableName());

        int code = URI_MATCHER.match(uri);
        switch (code) {
            case ITEMS_CODE:
                break;
            case ITEM_CODE:
                // The id condition goes into the builder's own WHERE clause, which the query
                // combines with any caller selection.
                builder.appendWhere(DevicesDatabaseHelper.CONSTANTS.getIdColumn() + "=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // declared here so both the try and the return can use it
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // the requested sort order is ignored, results are always newest id first
            String orderBy = String.format(Locale.US, "%s DESC", DevicesDatabaseHelper.CONSTANTS.getIdColumn());
            cursor = builder.query(db, projection, selection, selectionArgs, null, null, orderBy);
            //set the notification Uri
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        // This is null when a SQLiteException was caught, so callers have to check for null before
        // using it.
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = URI_MATCHER.match(uri);
        int rowsUpdated;

        // Unlike delete and insert, update has no try, so a SQLiteException propagates to the
        // caller.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (code) {
            case ITEMS_CODE:
                rowsUpdated = db.update(DevicesDatabaseHelper.CONSTANTS.getTableName(), values, selection, selectionArgs);
                break;
            case ITEM_CODE:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update(DevicesDatabaseHelper.CONSTANTS.getTableName(), values,
                            DevicesDatabaseHelper.CONSTANTS.getIdColumn() + "=" + id, null);
                } else {
                    rowsUpdated = db.update(DevicesDatabaseHelper.CONSTANTS.getTableName(), values,
                            DevicesDatabaseHelper.CONSTANTS.getIdColumn() + "=" + id + " and " + selection,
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
