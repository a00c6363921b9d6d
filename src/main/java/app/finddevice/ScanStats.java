/*
 * Counts recorded events and keeps when the last one happened.
 */
package app.finddevice;

import java.util.Calendar;

public final class ScanStats {
    private String lastUpdated = "";
    private double total;

    public final double getTotal() {
        return this.total;
    }

    public final String getLastUpdated() {
        return this.lastUpdated;
    }

    public final void reset() {
        this.lastUpdated = "";
        this.total = 0.0;
    }

    public final void record() {
        // Epoch milliseconds as decimal text; reset returns it to empty.
        this.lastUpdated = String.valueOf(Calendar.getInstance().getTimeInMillis());
        this.total += 1;
    }
}
