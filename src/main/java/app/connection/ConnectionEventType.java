package app.connection;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ConnectionEventType {
	/**
	 * Rows store these by name() and read them back with valueOf, so renaming a constant breaks
	 * existing rows.
	 */
	CONNECT,
	DISCONNECT;
	private static final EnumEntries lookup = EnumEntriesKt.enumEntries(values());
}
