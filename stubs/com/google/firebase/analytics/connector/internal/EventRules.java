// Stand-in for the Firebase analytics connector's internal origin / event rules (an internal class
// with no public name in the library; named here by its role). Plain rules: the SDK's own origins,
// event names and parameters are refused; "_cmp" (campaign) events only from fcm, fdl or fiam.
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

public final class EventRules {
    private static final List<String> SDK_ORIGINS = Arrays.asList("auto", "app", "am");
    private static final List<String> SDK_EVENTS = Arrays.asList("_e", "_f", "_iap", "_s", "_au", "_ui", "_cd");
    private static final List<String> SDK_PARAMS = Arrays.asList("_r", "_dbg");
    private static final List<String> CAMPAIGN_ORIGINS = Arrays.asList("fcm", "fdl", "fiam");

    private EventRules() {
    }

    public static boolean isOriginAllowed(String origin) {
        return origin != null && !SDK_ORIGINS.contains(origin);
    }

    public static boolean isEventAllowed(String name, Bundle params) {
        if (name == null || SDK_EVENTS.contains(name)) {
            return false;
        }
        for (String key : SDK_PARAMS) {
            if (params != null && params.containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isEventAllowedForOrigin(String origin, String name, Bundle params) {
        return !"_cmp".equals(name) || CAMPAIGN_ORIGINS.contains(origin);
    }
}
