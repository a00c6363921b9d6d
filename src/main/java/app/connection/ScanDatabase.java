/*
 * Keeps one SQLite table, devices, in which each row is one device seen in one scan, and the text
 * in KEY_TIMESTAMP identifies the scan. The reading methods return the rows in several shapes: a
 * semicolon-separated file, per-scan counts by group, vendor and RSSI bucket, one scan's rows
 * streamed one at a time to the ResultCallback, and single values such as a scan's device count or
 * the newest timestamp. Rows streamed to the callback are merged with the saved per-device
 * settings through applyStoredHost. Each method opens the database through getReadableDatabase
 * when it runs, so callers need no set order of calls.
 */
package app.connection;

import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static android.bluetooth.BluetoothDevice.BOND_BONDING;
import static android.bluetooth.BluetoothDevice.BOND_NONE;
import static android.bluetooth.BluetoothDevice.DEVICE_TYPE_CLASSIC;
import static android.bluetooth.BluetoothDevice.DEVICE_TYPE_DUAL;
import static android.bluetooth.BluetoothDevice.DEVICE_TYPE_LE;
import static android.bluetooth.BluetoothDevice.DEVICE_TYPE_UNKNOWN;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.finddevice.ResultCallback;

import com.quasarel.bluetoothscanner.R;
import com.quasarel.bluetoothscanner.hosts.BtProperty;
import com.quasarel.bluetoothscanner.hosts.DeviceGroups;
import com.quasarel.bluetoothscanner.hosts.DeviceTypes;
import com.quasarel.bluetoothscanner.preferences.PreferenceLists;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;

import app.bluetooth.BluetoothHelper;
import app.bluetooth.ScanStatus;
import app.bluetooth.ScanUpdate;
import app.bluetooth.HostFormatUtils;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.text.StringsKt;

/*
 * Stores the found devices of each scan and serves the scan history.
 */
public final class ScanDatabase extends SQLiteOpenHelper {
    /**
     * These strings are the column names in the devices table, and the export header writes them
     * as they stand, so renaming one changes both the schema and the exported file.
     */
    private static final String KEY_ID = "_id";
    private static final String KEY_TIMESTAMP = "KEY_TIMESTAMP";
    private static final String KEY_FIRST_SEEN_TIMESTAMP = "KEY_FIRST_SEEN_TIMESTAMP";
    private static final String KEY_DEVICE_BT_ADDRESS = "KEY_DEVICE_BT_ADDRESS";
    private static final String KEY_DEVICE_NAME = "KEY_DEVICE_NAME";
    private static final String KEY_MANUFACTURER = "KEY_MANUFACTURER";
    private static final String KEY_DEVICE_TYPE = "KEY_DEVICE_TYPE";
    private static final String KEY_DEVICE_GROUP = "KEY_DEVICE_GROUP";
    private static final String KEY_IS_DEVICE_NEW = "KEY_IS_DEVICE_NEW";
    private static final String KEY_RSSI = "KEY_RSSI";
    private static final String KEY_DEVICE_CLASS = "KEY_DEVICE_CLASS";
    private static final String KEY_MAJOR_DEVICE_CLASS = "KEY_MAJOR_DEVICE_CLASS";
    private static final String KEY_SERVICE_AUDIO = "KEY_SERVICE_AUDIO";
    private static final String KEY_SERVICE_CAPTURE = "KEY_SERVICE_CAPTURE";
    private static final String KEY_SERVICE_NETWORKING = "KEY_SERVICE_NETWORKING";
    private static final String KEY_SERVICE_OBJECT_TRANSFER = "KEY_SERVICE_OBJECT_TRANSFER";
    private static final String KEY_SERVICE_POSITIONING = "KEY_SERVICE_POSITIONING";
    private static final String KEY_SERVICE_TELEPHONY = "KEY_SERVICE_TELEPHONY";
    private static final String KEY_SERVICE_RENDERING = "KEY_SERVICE_RENDERING";
    private static final String KEY_SERVICE_INFORMATION = "KEY_SERVICE_INFORMATION";
    private static final String KEY_BOND_STATE = "KEY_BOND_STATE";
    private static final String KEY_PROTOCOL_TYPE = "KEY_PROTOCOL_TYPE";
    private static final String KEY_UUIDS = "KEY_UUIDS";
    private static final String KEY_ADAPTER_NAME = "KEY_ADAPTER_NAME";
    private static final String KEY_ADAPTER_ADDRESS = "KEY_ADAPTER_ADDRESS";
    private static final String KEY_SERVICE_LIMITED_DISCOVERABILITY = "KEY_SERVICE_LIMITED_DISCOVERABILITY";
    private static final String KEY_BATTERY_LEVEL = "KEY_BATTERY_LEVEL";
    private static final String KEY_CONNECTED = "KEY_CONNECTED";
    private static final String KEY_CODEC = "KEY_CODEC";
    private static final String KEY_CUSTOM_DEVICE_TYPE = "KEY_CUSTOM_DEVICE_TYPE";

    /**
     * Used for string resources and for reading the saved per-device settings.
     */
    private final Context context;
    /**
     * Receives every row loaded by loadDevices and, after them, the finishing update.
     */
    private final ResultCallback listener;

    /**
     * May be null; loadDevices then sends each row without its origin device.
     */
    private final BluetoothHelper originLookup;
    /**
     * Read before each row in loadDevices; once it is true the loop stops early, yet the finishing
     * update is still sent.
     */
    private boolean loadCancelled;
    /**
     * Every column is TEXT except the INTEGER primary key and the INT major class, and SQLite's
     * conversions let loadDevices still read flags and codes with getInt. KEY_CUSTOM_DEVICE_TYPE
     * is created here for new files and is added by onUpgrade for version 1 files, so the two must
     * stay in step.
     */
    private static final String createTableSql =
            "CREATE TABLE devices("
                    + KEY_ID + " INTEGER PRIMARY KEY," + KEY_TIMESTAMP + " TEXT,"
                    + KEY_FIRST_SEEN_TIMESTAMP + " TEXT,"
                    + KEY_DEVICE_BT_ADDRESS + " TEXT,"
                    + KEY_DEVICE_NAME + " TEXT,"
                    + KEY_MANUFACTURER + " TEXT,"
                    + KEY_DEVICE_TYPE + " TEXT,"
                    + KEY_DEVICE_GROUP + " TEXT,"
                    + KEY_IS_DEVICE_NEW + " TEXT,"
                    + KEY_RSSI + " TEXT,"
                    + KEY_DEVICE_CLASS + " TEXT,"
                    + KEY_MAJOR_DEVICE_CLASS + " INT,"
                    + KEY_SERVICE_AUDIO + " TEXT,"
                    + KEY_SERVICE_CAPTURE + " TEXT,"
                    + KEY_SERVICE_NETWORKING + " TEXT,"
                    + KEY_SERVICE_OBJECT_TRANSFER + " TEXT,"
                    + KEY_SERVICE_POSITIONING + " TEXT,"
                    + KEY_SERVICE_TELEPHONY + " TEXT,"
                    + KEY_SERVICE_RENDERING + " TEXT,"
                    + KEY_SERVICE_INFORMATION + " TEXT,"
                    + KEY_BOND_STATE + " TEXT,"
                    + KEY_PROTOCOL_TYPE + " TEXT,"
                    + KEY_UUIDS + " TEXT,"
                    + KEY_ADAPTER_NAME + " TEXT,"
                    + KEY_ADAPTER_ADDRESS + " TEXT,"
                    + KEY_SERVICE_LIMITED_DISCOVERABILITY + " TEXT,"
                    + KEY_BATTERY_LEVEL + " TEXT,"
                    + KEY_CONNECTED + " TEXT,"
                    + KEY_CODEC + " TEXT,"
                    + KEY_CUSTOM_DEVICE_TYPE + " TEXT)";

    public ScanDatabase(Context context, ResultCallback listener, BluetoothHelper originLookup) {
        // Version 2 is the schema with KEY_CUSTOM_DEVICE_TYPE; opening a version 1 file runs
        // onUpgrade, which adds that column.
        super(context, "SCAN_DATABASE", null, 2);
        this.context = context;
        this.listener = listener;
        this.originLookup = originLookup;
    }

    /**
     * Only the RSSI column gets a unit in the export header, so KEY_RSSI becomes "KEY_RSSI (dBm)";
     * every other name is written unchanged.
     */
    private String formatColumnName(String colName) {
        if (colName.equals(KEY_RSSI)) {
            return String.format("%s (dBm)", colName);
        } else {
            return colName;
        }
    }

    /**
     * Turns the stored bond code into export text. The code is stored as text, so it is parsed
     * first; a null or non-numeric value lands in the catch and counts as BOND_NONE. With
     * Android's codes, "12" gives BONDED/PAIRED and "11" gives BONDING/PAIRING, and any other
     * number gives NONE.
     */
    private String bondStateText(String bondState) {
        String result;
        int code;
        try {
            code = Integer.parseInt(bondState);
        } catch (Exception e) {
            code = BOND_NONE;
        }

        switch (code) {
            case BOND_BONDING: {
                result = "BONDING/PAIRING";
                break;
            }
            case BOND_BONDED: {
                result = "BONDED/PAIRED";
                break;
            }
            case BOND_NONE:
            default: {
                result = "NONE";
            }
        }

        return result;
    }

    /**
     * Works the same way for the protocol code, with parse failures falling back to
     * DEVICE_TYPE_UNKNOWN. With Android's codes, "1" gives CLASSIC, "2" gives BLE and "3" gives
     * DUAL, and any other value gives UNKNOWN.
     */
    private String protocolTypeText(String protocolType) {
        String result;
        int code;
        try {
            code = Integer.parseInt(protocolType);
        } catch (Exception e) {
            code = DEVICE_TYPE_UNKNOWN;
        }

        switch (code) {
            case DEVICE_TYPE_CLASSIC: {
                result = "CLASSIC";
                break;
            }
            case DEVICE_TYPE_LE: {
                result = "BLE";
                break;
            }
            case DEVICE_TYPE_DUAL: {
                result = "DUAL, BR/EDR+BLE";
                break;
            }
            case DEVICE_TYPE_UNKNOWN:
            default: {
                result = "UNKNOWN";
            }
        }

        return result;
    }

    /**
     * Runs its own SELECT * only to learn the column names in table order. exportToFile's row
     * query is also SELECT *, so the header and the values line up column for column.
     */
    private String[] readColumnNames() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM devices";
        Cursor cursor = db.rawQuery(selectQuery, null);
        String[] colNames = cursor.getColumnNames();
        cursor.close();
        return colNames;
    }

    /**
     * Writes every row of the table to filePath as text, one line per row after a header line,
     * with each field followed by ';' so that every line ends in ";". Returns null when the file
     * was written and otherwise a message: the SQL error, the empty-table notice or the
     * IOException's text. An existing file is overwritten.
     */
    public final String exportToFile(String filePath) {
        SQLiteDatabase db;
        try {
            db = this.getReadableDatabase();
        } catch (SQLiteException e) {
            return String.format("SQL: Unknown error: %s", e.getMessage());
        }

        String selectQuery = "SELECT  * FROM devices";
        Cursor cursor = db.rawQuery(selectQuery, null);
        // An empty table returns before the file is touched, so no file is created in that case.
        if (cursor.getCount() == 0) {
            cursor.close();
            return "SQL: Database is empty";
        } else {
            File file;
            try {
                file = new File(filePath);
                // The result of createNewFile is ignored because an existing file is acceptable;
                // the FileOutputStream below truncates it.
                file.createNewFile();
            } catch (IOException e) {
                cursor.close();
                return e.getMessage();
            }

            FileOutputStream fOs;
            try {
                fOs = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                cursor.close();
                return e.getMessage();
            }

            // No charset is given, so the platform default encoding is used for the text.
            OutputStreamWriter osw = new OutputStreamWriter(fOs);
            String[] colNames = this.readColumnNames();
            StringBuilder headerLine = new StringBuilder();
            for (String columnName : colNames) {
                headerLine.append(this.formatColumnName(columnName)).append(';');
            }

            try {
                osw.append(headerLine.toString());
                osw.append("\n");
            } catch (IOException e) {
                cursor.close();
                try {
                    osw.close();
                } catch (IOException closeError) {
                    // ignored, the write error is reported
                }
                return e.getMessage();
            }

            StringBuilder line = new StringBuilder();
            // moveToFirst is false only when there are no rows, and the count check above already
            // guarantees at least one.
            if (cursor.moveToFirst()) {
                do {
                    int dataCount = cursor.getColumnCount();

                    for (int i = 0; i < dataCount; ++i) {
                        String col = cursor.getColumnName(i);
                        String value = cursor.getString(i);
                        // Both timestamp columns go through formatDateTime. UUIDs have their line
                        // breaks turned into spaces so that one row stays on one output line, bond
                        // and protocol codes become words, and all other values are written as
                        // stored.
                        if (!col.equals(KEY_TIMESTAMP) && !col.equals(KEY_FIRST_SEEN_TIMESTAMP)) {
                            if (col.equals(KEY_UUIDS)) {
                                value = StringsKt.replace(value, '\n', ' ', false);
                            } else if (col.equals(KEY_BOND_STATE)) {
                                value = this.bondStateText(value);
                            } else if (col.equals(KEY_PROTOCOL_TYPE)) {
                                value = this.protocolTypeText(value);
                            }
                        } else {
                            value = HostFormatUtils.formatDateTime(value);
                        }

                        line.append(value).append(";");
                    }

                    try {
                        osw.append(line.toString());
                        osw.append("\n");
                        // Each row is flushed as soon as it is written, and the builder is
                        // replaced only after a successful write.
                        osw.flush();
                        line = new StringBuilder();
                    } catch (IOException e) {
                        // If a row write fails, the cursor and writer are closed and the message
                        // is returned; rows that were already flushed stay in the file.
                        cursor.close();
                        try {
                            osw.close();
                        } catch (IOException closeError) {
                            // ignored, the write error is reported
                        }
                        return e.getMessage();
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();

            // Closing the writer also closes the underlying stream, so the second close has
            // nothing left to do. Errors here are only printed, and the method still returns null.
            try {
                osw.close();
                fOs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // null tells the caller that the export succeeded.
            return null;
        }
    }

    /**
     * Builds per-scan counts: devices per group label, per shortened manufacturer, and per RSSI
     * bucket.
     */
    public final DeviceScanState loadSummary(String timeStamp) {
        // The ? is bound to timeStamp, so only the rows of that one scan are read.
        String filter = String.format(" WHERE %s = ?", KEY_TIMESTAMP);
        String selectQuery = "SELECT  * FROM devices" + filter;
        HashMap byGroup = new HashMap();
        HashMap byManufacturer = new HashMap();
        HashMap byRssiBucket = new HashMap();
        // This is the starting count for a key that is seen for the first time.
        Integer zero = 0;
        // Ends up holding the adapter name of the last row read, and stays empty when the scan has
        // no rows.
        String adapterName = "";
        Cursor cursor = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(selectQuery, new String[]{timeStamp});

            while (cursor.moveToNext()) {
                BtProperty btProperty = new BtProperty();
                btProperty.setTimeStamp(cursor.getString(cursor.getColumnIndex(KEY_TIMESTAMP)));
                btProperty.setFirstSeenTimeStamp(cursor.getString(cursor.getColumnIndex(KEY_FIRST_SEEN_TIMESTAMP)));
                btProperty.setMac(cursor.getString(cursor.getColumnIndex(KEY_DEVICE_BT_ADDRESS)));
                btProperty.setManufacturer(cursor.getString(cursor.getColumnIndex(KEY_MANUFACTURER)));

                // keep only the first two words of the manufacturer name
                List words = StringsKt.split(btProperty.getManufacturer(), new char[]{' '}, false, 0);
                // "Apple, Inc. Cupertino" splits into three words and becomes "APPLE, INC.". An
                // empty name splits into one empty word, so shortName is empty and the row is
                // later counted under the unknown label.
                String shortName;
                if (words.size() >= 2) {
                    shortName = String.format("%s %s", words.get(0), words.get(1));
                } else {
                    shortName = words.size() == 1 ? (String) words.get(0) : "";
                }
                // Locale.US keeps the upper-casing independent of the device language, so one
                // vendor name always gives the same map key.
                btProperty.setManufacturer(shortName.toUpperCase(Locale.US));
                btProperty.setName(cursor.getString(cursor.getColumnIndex(KEY_DEVICE_NAME)));
                String deviceGroup = cursor.getString(cursor.getColumnIndex(KEY_DEVICE_GROUP));
                // The stored text must be the name of a DeviceGroups constant, because valueOf
                // throws IllegalArgumentException otherwise and only SQLiteException is caught
                // below.
                btProperty.setDeviceGroup(DeviceGroups.valueOf(deviceGroup));
                // The flag is stored as text and read as an int; any nonzero value means new.
                btProperty.setDeviceNew(cursor.getInt(cursor.getColumnIndex(KEY_IS_DEVICE_NEW)) != 0);
                btProperty.setAdapterName(cursor.getString(cursor.getColumnIndex(KEY_ADAPTER_NAME)));
                btProperty.setAdapterAddress(cursor.getString(cursor.getColumnIndex(KEY_ADAPTER_ADDRESS)));
                btProperty.setRssi(cursor.getShort(cursor.getColumnIndex(KEY_RSSI)));

                String groupLabel = HostFormatUtils.getGroupLabel(this.context, btProperty);
                Integer groupCount;
                // All three maps count the same way: read the current count or start at zero, then
                // store that count plus one. Two rows with the same label give 1 and then 2.
                if (byGroup.containsKey(groupLabel)) {
                    groupCount = (Integer) byGroup.get(groupLabel);
                } else {
                    groupCount = zero;
                }
                if (groupCount != null) {
                    byGroup.put(groupLabel, groupCount + 1);
                }

                CharSequence manufacturer = btProperty.getManufacturer();
                // All rows without a vendor share the single localized unknown entry.
                if (manufacturer.length() == 0) {
                    manufacturer = this.context.getString(R.string.unknown_text);
                }
                Integer manufacturerCount;
                if (byManufacturer.containsKey(manufacturer)) {
                    manufacturerCount = (Integer) byManufacturer.get(manufacturer);
                } else {
                    manufacturerCount = zero;
                }
                if (manufacturerCount != null) {
                    byManufacturer.put(manufacturer, manufacturerCount + 1);
                }

                // The bucket is an int code; counts are kept per code and later ordered by it.
                int rssiBucket = RssiBucket.fromProperty(btProperty);
                Integer bucketCount;
                if (byRssiBucket.containsKey(rssiBucket)) {
                    bucketCount = (Integer) byRssiBucket.get(rssiBucket);
                } else {
                    bucketCount = zero;
                }
                if (bucketCount != null) {
                    byRssiBucket.put(rssiBucket, bucketCount + 1);
                }
                adapterName = btProperty.getAdapterName();
            }
        } catch (SQLiteException e) {
            // A failing query is only logged, and the counts gathered so far are still returned.
            e.printStackTrace();
        }

        if (cursor != null) {
            cursor.close();
        }

        // Both count maps are sorted by count, largest first, before conversion; RSSI bucket
        // counts are sorted by bucket code instead.
        Map countsByGroup = MapsKt.toMap(CollectionsKt.sortedWith(MapsKt.toList(byGroup), new CountDescComparator()));
        Map countsByVendor = MapsKt.toMap(CollectionsKt.sortedWith(MapsKt.toList(byManufacturer), new ManufacturerCountComparator()));
        // Integer keys come out in ascending order.
        SortedMap countsByRssi = MapsKt.toSortedMap(byRssiBucket);
        DeviceScanState summary = new DeviceScanState();
        summary.setCountsByGroup(countsByGroup);
        summary.setCountsByVendor(countsByVendor);
        summary.setCountsByRssi(countsByRssi);
        summary.setAdapterName(adapterName);
        // The timestamp echoes the argument even when the scan has no rows.
        summary.setTimeStamp(timeStamp);
        return summary;
    }

    /**
     * With an empty timeStamp, every address in the table is loaded once through GROUP BY address,
     * and SQLite chooses which row of each group supplies the other columns; otherwise all rows of
     * that scan are loaded. Each row becomes a BtProperty, is merged with its saved settings and
     * is sent to the listener with its running number. The return value is the same end marker
     * that is sent last.
     */
    public final BtProperty loadDevices(String timeStamp) {
        // an empty property is sent at the end to signal that loading has finished
        ArrayList loadedDeviceList = PreferenceLists.loadStoredHosts(this.context);
        String selectQuery;
        String[] selectionArgs = null;
        if (timeStamp.length() == 0) {
            String group = String.format(" GROUP BY %s", KEY_DEVICE_BT_ADDRESS);
            selectQuery = "SELECT  * FROM devices" + group;
        } else {
            String filter = String.format(" WHERE %s = ?", KEY_TIMESTAMP);
            selectQuery = "SELECT  * FROM devices" + filter;
            selectionArgs = new String[]{timeStamp};
        }

        // i is declared outside the try so the finishing update reports how many rows were sent,
        // even after an SQL error.
        int i = 0;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

            i = 0;
            // The cancel flag is checked only between rows, and a cancelled load still sends the
            // finishing update below.
            while (cursor.moveToNext() && !this.loadCancelled) {
                BtProperty btProperty = new BtProperty();
                // The count goes up before the row is sent, so the first row goes out with 1.
                ++i;
                btProperty.setTimeStamp(cursor.getString(cursor.getColumnIndex(KEY_TIMESTAMP)));
                btProperty.setFirstSeenTimeStamp(cursor.getString(cursor.getColumnIndex(KEY_FIRST_SEEN_TIMESTAMP)));
                btProperty.setMac(cursor.getString(cursor.getColumnIndex(KEY_DEVICE_BT_ADDRESS)));
                btProperty.setName(cursor.getString(cursor.getColumnIndex(KEY_DEVICE_NAME)));
                btProperty.setManufacturer(cursor.getString(cursor.getColumnIndex(KEY_MANUFACTURER)));
                String deviceType = cursor.getString(cursor.getColumnIndex(KEY_DEVICE_TYPE));
                // As with the group, the stored text must name a DeviceTypes constant.
                btProperty.setDeviceType(DeviceTypes.valueOf(deviceType));
                String deviceGroup = cursor.getString(cursor.getColumnIndex(KEY_DEVICE_GROUP));
                btProperty.setDeviceGroup(DeviceGroups.valueOf(deviceGroup));
                btProperty.setDeviceNew(cursor.getInt(cursor.getColumnIndex(KEY_IS_DEVICE_NEW)) != 0);
                btProperty.setRssi(cursor.getShort(cursor.getColumnIndex(KEY_RSSI)));
                btProperty.setDeviceClass(cursor.getInt(cursor.getColumnIndex(KEY_DEVICE_CLASS)));
                btProperty.setMajorDeviceClass(cursor.getInt(cursor.getColumnIndex(KEY_MAJOR_DEVICE_CLASS)));
                btProperty.setServiceAudio(cursor.getInt(cursor.getColumnIndex(KEY_SERVICE_AUDIO)) != 0);
                btProperty.setServiceCapture(cursor.getInt(cursor.getColumnIndex(KEY_SERVICE_CAPTURE)) != 0);
                btProperty.setServiceNetworking(cursor.getInt(cursor.getColumnIndex(KEY_SERVICE_NETWORKING)) != 0);
                btProperty.setServiceObjectTransfer(cursor.getInt(cursor.getColumnIndex(KEY_SERVICE_OBJECT_TRANSFER)) != 0);
                btProperty.setServicePositioning(cursor.getInt(cursor.getColumnIndex(KEY_SERVICE_POSITIONING)) != 0);
                btProperty.setServiceTelephony(cursor.getInt(cursor.getColumnIndex(KEY_SERVICE_TELEPHONY)) != 0);
                btProperty.setServiceRendering(cursor.getInt(cursor.getColumnIndex(KEY_SERVICE_RENDERING)) != 0);
                btProperty.setServiceInformation(cursor.getInt(cursor.getColumnIndex(KEY_SERVICE_INFORMATION)) != 0);
                // Bond and protocol codes are stored as text and come back here as ints through
                // SQLite's conversion.
                btProperty.setBondState(cursor.getInt(cursor.getColumnIndex(KEY_BOND_STATE)));
                btProperty.setPowerProtocolType(cursor.getInt(cursor.getColumnIndex(KEY_PROTOCOL_TYPE)));
                btProperty.setUuids(cursor.getString(cursor.getColumnIndex(KEY_UUIDS)));
                btProperty.setAdapterAddress(cursor.getString(cursor.getColumnIndex(KEY_ADAPTER_ADDRESS)));
                btProperty.setAdapterName(cursor.getString(cursor.getColumnIndex(KEY_ADAPTER_NAME)));
                btProperty.setServiceLimitedDiscoverability(cursor.getInt(cursor.getColumnIndex(KEY_SERVICE_LIMITED_DISCOVERABILITY)) != 0);
                btProperty.setBatteryLevel(cursor.getInt(cursor.getColumnIndex(KEY_BATTERY_LEVEL)));
                btProperty.setConnected(cursor.getInt(cursor.getColumnIndex(KEY_CONNECTED)) != 0);
                btProperty.setCurrentCodec(cursor.getString(cursor.getColumnIndex(KEY_CODEC)));
                // This is null when the address has no saved settings, and applyStoredHost then
                // changes nothing.
                BtProperty storedHost = PreferenceLists.findPropertyByMac(loadedDeviceList, btProperty.getMac());
                applyStoredHost(btProperty, storedHost);

                // Any exception from the lookup is swallowed so that one row cannot stop the load;
                // that row is then sent without its origin device.
                try {
                    BluetoothHelper lookup = this.originLookup;
                    if (lookup != null) {
                        btProperty.setOrigDevice(lookup.getRemoteDevice(btProperty.getMac()));
                    }
                } catch (Exception e) {
                    // do nothing
                }

                // Marks the row as read from history and as visible.
                btProperty.setDeviceLoadedFromHistory(true);
                btProperty.setVisible(true);
                HostFormatUtils.throttleEvery1000(i);
                this.listener.onResult(new ScanUpdate(btProperty, ScanStatus.SQL_LOADING, timeStamp, i));
            }

            cursor.close();
            // The database is closed after loading, and the next getReadableDatabase call opens it
            // again.
            db.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        // The end marker is sent on every path: after all rows, after cancelling, or after an SQL
        // error.
        BtProperty endMarker = new BtProperty();
        this.listener.onResult(new ScanUpdate(endMarker, ScanStatus.SQL_LOADING_FINISHED, timeStamp, i));
        return endMarker;
    }

    /**
     * Counts one scan's rows and its new devices. Column 2 is the COUNT of the timestamp and
     * column 3 is the SUM of the new flag, so a scan of five rows with two flagged "1" gives count
     * 5 and newCount 2.
     */
    public final ScanState loadDeviceCounts(String timeStamp) {
        // An aggregate query without GROUP BY returns one row even when nothing matches, so the
        // timestamp is set even for a scan with no rows.
        String selectState = String.format("SELECT %s, %s, COUNT(%s), SUM(%s), %s FROM %s WHERE %s=?",
                KEY_ID, KEY_TIMESTAMP, KEY_TIMESTAMP, KEY_IS_DEVICE_NEW, KEY_ADAPTER_NAME, "devices", KEY_TIMESTAMP);
        // The state is returned as created if the query throws.
        ScanState state = new ScanState();
        Cursor cursor = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(selectState, new String[]{timeStamp});

            while (cursor.moveToNext()) {
                state.setTimeStamp(timeStamp);
                state.setCount(cursor.getInt(2));
                state.setNewCount(cursor.getInt(3));
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            cursor.close();
        }

        return state;
    }

    /**
     * Lists the distinct scan timestamps of the last 30 days, oldest first, with GROUP BY giving
     * one entry per scan. The timestamps are epoch milliseconds stored as text, so they are
     * divided by 1000 before datetime() reads them as Unix seconds. date('now','-30 days') is a
     * day with no time, so the cut-off falls at the start of that UTC day.
     */
    public final ArrayList loadRecentTimestamps() {
        String historyQuery = String.format("SELECT %s, %s FROM %s where datetime(%s/1000, 'unixepoch') >= date('now','-30 days') GROUP BY %s ORDER BY %s ASC",
                KEY_ID, KEY_TIMESTAMP, "devices", KEY_TIMESTAMP, KEY_TIMESTAMP, KEY_TIMESTAMP);
        ArrayList historyList = new ArrayList();
        Cursor cursor = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(historyQuery, null);

            while (cursor.moveToNext()) {
                // Column 1 is KEY_TIMESTAMP; column 0, the id, is not read.
                String value = cursor.getString(1);
                historyList.add(value);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            cursor.close();
        }

        return historyList;
    }

    /**
     * Returns the same select list as the query in loadDeviceCounts, in the same order: id,
     * timestamp, row count, sum of the new flag, adapter name.
     */
    public final String[] buildQueryColumns() {
        String countTimestamp = String.format("COUNT(%s)", KEY_TIMESTAMP);
        String sumIsNew = String.format("SUM(%s)", KEY_IS_DEVICE_NEW);
        return new String[]{KEY_ID, KEY_TIMESTAMP, countTimestamp, sumIsNew, KEY_ADAPTER_NAME};
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a version 1 file lacks KEY_CUSTOM_DEVICE_TYPE. The column is added with no default,
        // so old rows hold NULL in it.
        if (oldVersion <= 1) {
            String addCustomTypeColumn = String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", "devices", KEY_CUSTOM_DEVICE_TYPE);
            db.execSQL(addCustomTypeColumn);
        }
    }

    /**
     * Returns the timestamp of the row with the highest id, taken from the whole table or, for a
     * non-empty macAddress, from that address only. limit 1 leaves at most one row, so moveToLast
     * lands on it. With no match, moveToLast is false and getString throws; the catch logs this
     * and the empty string is returned.
     */
    public final String findLatestTimestamp(String macAddress) {
        String ordering = String.format(" order by %s desc limit 1", KEY_ID);
        String query = "SELECT  * FROM devices" + ordering;
        String[] selectionArgs = null;
        String latest = "";
        if (macAddress.length() > 0) {
            String macFilter = String.format(" where %s=? order by %s desc limit 1", KEY_DEVICE_BT_ADDRESS, KEY_ID);
            query = "SELECT  * FROM devices" + macFilter;
            selectionArgs = new String[]{macAddress};
        }

        Cursor cursor = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(query, selectionArgs);
            cursor.moveToLast();
            latest = cursor.getString(cursor.getColumnIndex(KEY_TIMESTAMP));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            cursor.close();
        }

        return latest;
    }

    /**
     * Copies a device's saved settings (customization dialog) onto a row.
     */
    public static void applyStoredHost(BtProperty btProperty, BtProperty storedHost) {
        // Saved settings override history fields: the name only when non-empty, the type
        // only when not auto-detected, and the user-defined type only when it has a UUID; the
        // beep, hide and first-position flags always. Any of the first three marks the device as
        // loaded from preferences.
        if (storedHost != null) {
            if (storedHost.getName().length() > 0) {
                btProperty.setName(storedHost.getName());
                btProperty.setDeviceLoadedFromPreferences(true);
            }
            btProperty.setPlayBeepWhenFound(storedHost.getPlayBeepWhenFound());
            btProperty.setHideFromFutureSearch(storedHost.getHideFromFutureSearch());
            btProperty.setShowDeviceInFirstPosition(storedHost.getShowDeviceInFirstPosition());

            if (storedHost.getDeviceType() != DeviceTypes.AUTO_DETECTED) {
                btProperty.setDeviceType(storedHost.getDeviceType());
                btProperty.setDeviceLoadedFromPreferences(true);
            }

            if (storedHost.getUserDefinedDeviceTypeUuid().length() > 0) {
                btProperty.setUserDefinedDeviceTypeName(storedHost.getUserDefinedDeviceTypeName());
                btProperty.setUserDefinedDeviceTypeImagePath(storedHost.getUserDefinedDeviceTypeImagePath());
                btProperty.setUserDefinedDeviceTypeUuid(storedHost.getUserDefinedDeviceTypeUuid());
                btProperty.setDeviceLoadedFromPreferences(true);
            }
        }
    }
}
