package app.analytics;

import android.os.Bundle;

/**
 * Logs events for an origin and keeps one listener per origin; AnalyticsConnectorImpl is the
 * implementation.
 */
public interface AnalyticsConnector {
    void logEvent(String origin, String name, Bundle bundle);

    Handle registerListener(String origin, Listener listener);

    /** Returned for an accepted listener registration. */
    interface Handle {
    }

    /** Registered per origin ("fiam" or "clx"). */
    interface Listener {
    }
}
