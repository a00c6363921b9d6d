/*
 * SQLite store that keeps, for each device MAC, the location of its most recent connect or
 * disconnect event. onCreate builds the connection_locations table with a unique mac column.
 * insertLocation stamps the current time and replaces any earlier row for that MAC.
 * findLatestLocation queries by MAC, optionally by event type, and turns the row into a
 * ConnectionLocation through readLocation.
 */
package app.connection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kotlin.io.CloseableKt;

import kotlin.jvm.internal.Intrinsics;

public final class LocationDatabase extends SQLiteOpenHelper {
	public LocationDatabase(Context context) {
        super(context, "DISCONNECT_LOCATION_DATABASE", null, 1);
        Intrinsics.checkNotNullParameter(context, "context");
    }
	/**
	 * Reads the cursor's current row by column name. getColumnIndexOrThrow throws if a column is
	 * missing, a null mac or device_name fails the non-null check, and event_type text that
	 * matches no enum name makes valueOf throw.
	 */
	private final ConnectionLocation readLocation(Cursor cursor) {
		long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		String mac = cursor.getString(cursor.getColumnIndexOrThrow("mac"));
		Intrinsics.checkNotNullExpressionValue(mac, "getString(...)");
		String deviceName = cursor.getString(cursor.getColumnIndexOrThrow("device_name"));
		Intrinsics.checkNotNullExpressionValue(deviceName, "getString(...)");
		String eventTypeStr = cursor.getString(cursor.getColumnIndexOrThrow("event_type"));
		Intrinsics.checkNotNullExpressionValue(eventTypeStr, "getString(...)");
		ConnectionEventType eventType = ConnectionEventType.valueOf(eventTypeStr);
		long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
		double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
		double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
		float accuracy = cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy"));
		return new ConnectionLocation(rowId, mac, deviceName, eventType, timestamp, latitude, longitude, accuracy);
	}

	public final ConnectionLocation findLatestLocation(String mac, ConnectionEventType eventType) {
		Intrinsics.checkNotNullParameter(mac, "mac");
		SQLiteDatabase db = this.getReadableDatabase();
		String query;
		String[] args;
		// A null eventType means any type, so the newest row for the MAC is returned whatever its
		// type.
		if(eventType != null) {
			query = "SELECT * FROM connection_locations WHERE mac = ? AND event_type = ? ORDER BY timestamp DESC LIMIT 1";

			// name() gives the same text that insertLocation stores, e.g. DISCONNECT.
			args = new String[]{mac, eventType.name()};
		} else {
			query = "SELECT * FROM connection_locations WHERE mac = ? ORDER BY timestamp DESC LIMIT 1";

			args = new String[]{mac};
		}

		Cursor cursor = db.rawQuery(query, args);
		Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
		ConnectionLocation location;
		// The cursor is closed on both paths: on a throw, closeFinally closes it and the original
		// exception propagates; otherwise it is closed with null below.
		try {
			// When no row matches, moveToFirst is false and the result is null.
			location = cursor.moveToFirst() ? this.readLocation(cursor) : null;
		} catch(Throwable e){
			try {
				throw e;
			} finally {
				CloseableKt.closeFinally(cursor, e);
			}
		}

		CloseableKt.closeFinally(cursor, null);
		return location;
	}

	public final long insertLocation(String mac, String deviceName, ConnectionEventType eventType, double latitude, double longitude, float accuracy) {
		Intrinsics.checkNotNullParameter(mac, "mac");
		Intrinsics.checkNotNullParameter(deviceName, "deviceName");
		Intrinsics.checkNotNullParameter(eventType, "eventType");
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("mac", mac);
		values.put("device_name", deviceName);
		values.put("event_type", eventType.name());
		// The timestamp is wall-clock milliseconds taken here, not supplied by the caller.
		values.put("timestamp", System.currentTimeMillis());
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		values.put("accuracy", accuracy);
		// Because mac is UNIQUE, inserting a known MAC deletes its old row and adds one with a new
		// _id. Each MAC therefore keeps only its latest event, and a lookup filtered by type finds
		// a row only if that latest event has that type.
		return db.insertWithOnConflict("connection_locations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void onCreate(SQLiteDatabase db) {
		Intrinsics.checkNotNullParameter(db, "db");
		// device_name may be NULL in the schema, though insertLocation never writes a null and
		// readLocation rejects one.
		db.execSQL("\n            CREATE TABLE connection_locations (\n                _id INTEGER PRIMARY KEY AUTOINCREMENT,\n                mac TEXT NOT NULL UNIQUE,\n                device_name TEXT,\n                event_type TEXT NOT NULL,\n                timestamp INTEGER NOT NULL,\n                latitude REAL,\n                longitude REAL,\n                accuracy REAL\n            )\n        ");
		db.execSQL("CREATE INDEX idx_mac ON connection_locations(mac)");
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Intrinsics.checkNotNullParameter(db, "db");
	}
}
