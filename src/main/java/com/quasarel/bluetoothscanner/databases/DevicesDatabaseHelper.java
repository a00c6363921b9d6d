/*
 * Owns a SQLite database with one devices table: an integer _id, a timestamp that defaults to the
 * insert time, and a MAC column with an index on it. onCreate builds the table and then the index.
 * Constants exposes the table and column names so that other classes, such as MyContentProvider,
 * build their queries from the same strings. findByMac reads the first row for a MAC into a
 * BtProperty.
 */
package com.quasarel.bluetoothscanner.databases;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quasarel.bluetoothscanner.hosts.BtProperty;

public final class DevicesDatabaseHelper extends SQLiteOpenHelper {
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String COLUMN_MAC = "mac";


    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "CONNECTED_DEVICES_DATABASE";
    private static final String TABLE_NAME = "devices";
    /**
     * Column order is _id, timestamp, mac. findByMac reads positions 1 and 2 of SELECT *, so
     * reordering these columns changes what it returns.
     */
    private static final String CREATE_TABLE_SQL =
            "CREATE TABLE " + TABLE_NAME + "(" +
                    COLUMN_ID + " INTEGER PRIMARY KEY," +
                    COLUMN_TIMESTAMP + " timestamp not null default current_timestamp," +
                    COLUMN_MAC + " TEXT)";

    private static final String CREATE_INDEX_SQL = "CREATE INDEX key_mac_index ON " + TABLE_NAME + "(" + COLUMN_MAC + ");";



    /**
     * Single shared instance. The private constructor stops others from creating more, and the
     * getters only return the private constants.
     */
    public static final Constants CONSTANTS = new Constants();

    public final static class Constants {
        private Constants() {
        }
        public String getIdColumn() {
            return COLUMN_ID;
        }
        public String getMacColumn() {
            return COLUMN_MAC;
        }
        public String getTimestampColumn() {
            return COLUMN_TIMESTAMP;
        }
        public String getTableName() {
            return TABLE_NAME;
        }

    }


    public DevicesDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public BtProperty findByMac(String mac) {
        BtProperty btProperty = null;
        String whereClause = String.format(" WHERE %s = ?", COLUMN_MAC);
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + whereClause;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(selectQuery, new String[]{mac});
            // The object is created before the row check. When no row matches, the result is an
            // empty BtProperty, and null is returned only if opening the database or running the
            // query throws.
            btProperty = new BtProperty();
            if (cursor.moveToFirst()) {
                // Position 1 is the timestamp and position 2 is the MAC, following the CREATE
                // TABLE order.
                btProperty.setFirstSeenTimeStamp(cursor.getString(1));
                btProperty.setMac(cursor.getString(2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                // The cursor is closed in finally whether the query succeeded, found nothing or
                // threw.
                cursor.close();
            }
        }
        return btProperty;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
        db.execSQL(CREATE_INDEX_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
