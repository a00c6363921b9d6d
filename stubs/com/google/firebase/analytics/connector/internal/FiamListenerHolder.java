// Stand-in for the Firebase analytics connector's internal holder of the "fiam" origin's listener (an
// internal class with no public name in the library; named here by its role). It only keeps both.
package com.google.firebase.analytics.connector.internal;

import app.analytics.AnalyticsConnector;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

public final class FiamListenerHolder {
    private final AppMeasurementSdk sdk;
    private final AnalyticsConnector.Listener listener;

    public FiamListenerHolder(AppMeasurementSdk sdk, AnalyticsConnector.Listener listener) {
        this.sdk = sdk;
        this.listener = listener;
    }
}
