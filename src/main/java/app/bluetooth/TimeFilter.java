package app.bluetooth;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Represents the time range filter for showing hosts.
 */
public enum TimeFilter {
    /**
     * Time range choices. Declaration order is the order returned by values().
     */
    ALL,
    TODAY,
    SEVEN_DAYS,
    THIRTY_DAYS;
    private static final EnumEntries<TimeFilter> entries = EnumEntriesKt.enumEntries(values());
}
