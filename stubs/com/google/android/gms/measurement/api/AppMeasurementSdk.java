// Stand-in for Google Analytics for Firebase's com.google.android.gms.measurement.api.AppMeasurementSdk
// (not served by a public registry): one instance; logEvent only writes the event to the log
// (tag "AppMeasurementSdk"), as does setMeasurementEnabled; nothing is sent anywhere.
package com.google.android.gms.measurement.api;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class AppMeasurementSdk {
    private static AppMeasurementSdk instance;

    private AppMeasurementSdk() {
    }

    public static synchronized AppMeasurementSdk getInstance(Context context, String origin, String appId,
                                                             String appInstanceIdPrefix, Bundle params) {
        if (instance == null) {
            instance = new AppMeasurementSdk();
        }
        return instance;
    }

    public void logEvent(String origin, String name, Bundle params) {
        Log.i("AppMeasurementSdk", "origin=" + origin + " name=" + name + " params=" + params);
    }

    public void setMeasurementEnabled(boolean enabled) {
        Log.i("AppMeasurementSdk", "measurementEnabled=" + enabled);
    }
}
