package app.bluetooth;

/**
 * Scan phases and events carried by ScanUpdate. The order of the constants fixes their ordinals
 * and the order of ENTRIES.
 */
public enum ScanStatus {
	NONE,
	RESET,
	PROCESSING,
	SEARCHING,
	SEARCHING_FINISHED,
	FILTERING,
	FILTERING_FINISHED,
	SQL_LOADING,
	SQL_LOADING_FINISHED,
	TAB_SWITCHING,
	ORDERING_BY_MAC,
	ORDERING_BY_NAME,
	ORDERING_BY_VENDOR,
	ORDERING_BY_RSSI,
	ORDERING_BY_FIRST_SEEN,
	ORDERING,
	ORDERED,
	ORDERING_BY_CONNECTED,
	STOPPING,
	DEVICE_FOUND,
	BONDED_DEVICE_FOUND,
	DISCOVER_FINISHED,
	LOAD_BONDED_FINISHED;

	// Kotlin enum entries list.
	private static final kotlin.enums.EnumEntries<ScanStatus> ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
