package app.bluetooth;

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
}
