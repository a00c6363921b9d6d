/*
 * Builds one process-wide connector around the measurement SDK, forwards events that pass the
 * EventRules checks, and keeps at most one listener holder per allowed origin. getInstance creates
 * the instance lazily under a class lock, using a volatile field, so concurrent first calls share
 * one SDK wrapper. For the default app it also passes the data-collection default to the SDK and
 * subscribes to later changes of that default, which switch measurement on or off.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.internal.ClxListenerHolder;
import com.google.firebase.analytics.connector.internal.EventRules;
import com.google.firebase.analytics.connector.internal.FiamListenerHolder;
import com.google.firebase.events.Subscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsConnectorImpl implements AnalyticsConnector {

	final AppMeasurementSdk connector;
	final Map listeners;
	private static volatile AnalyticsConnector instance;

	AnalyticsConnectorImpl(AppMeasurementSdk sdk) {
		Preconditions.checkNotNull(sdk);
		this.connector = sdk;
		this.listeners = new ConcurrentHashMap();
	}

	public static AnalyticsConnector getInstance(FirebaseApp app, Context context, Subscriber subscriber) {
		Preconditions.checkNotNull(app);
		Preconditions.checkNotNull(context);
		Preconditions.checkNotNull(subscriber);
		Preconditions.checkNotNull(context.getApplicationContext());
		// Double-checked locking: the unlocked test skips the lock once the instance is built, and
		// the second test inside the lock stops two racing threads from each creating an SDK
		// wrapper.
		if(instance == null){
			synchronized(AnalyticsConnectorImpl.class) {
				if(instance == null) {
					Bundle extras = new Bundle(1);
					// Only when app.isDefaultApp() holds is the data-collection default put in the bundle;
					// otherwise the SDK gets an empty bundle.
					if(app.isDefaultApp()) {
						// Events run on the publishing thread (Runnable::run) and toggle
						// measurement on the singleton's SDK wrapper.
						subscriber.subscribe(DataCollectionDefaultChange.class, Runnable::run, event -> {
                            ((AnalyticsConnectorImpl) instance).connector.setMeasurementEnabled(event.getPayload().enabled);
                        });
						extras.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
					}
					instance = new AnalyticsConnectorImpl(AppMeasurementSdk.getInstance(context, null, null, null, extras));
				}
			}
		}
		return instance;
	}

	private final boolean hasListener(String origin) {
		if(!origin.isEmpty() && this.listeners.containsKey(origin) && this.listeners.get(origin) != null){
			return true;
		} else{
			return false;
		}
	}

	@Override
	public void logEvent(String origin, String name, Bundle bundle) {
		if(bundle == null) {
			bundle = new Bundle();
		}
		if(EventRules.isOriginAllowed(origin)
				&& EventRules.isEventAllowed(name, bundle)
				&& EventRules.isEventAllowedForOrigin(origin, name, bundle)) {
			// Only an "_ae" event from origin "clx" gets the long "_r" set to 1, written into the
			// caller's bundle before forwarding.
			if("clx".equals(origin) && "_ae".equals(name)) {
				bundle.putLong("_r", 1L);
			}
			this.connector.logEvent(origin, name, bundle);
		}
	}

	@Override
	public AnalyticsConnector.Handle registerListener(
		String origin, AnalyticsConnector.Listener listener) {
		Preconditions.checkNotNull(listener);
		// A disallowed origin, or a second registration for an origin that already has a holder,
		// returns null.
		if(EventRules.isOriginAllowed(origin) && !this.hasListener(origin)) {
			Object holder;

			if("fiam".equals(origin)) {
				// Only "fiam" and "clx" get holders; any other allowed origin falls through to
				// null.
				holder = new FiamListenerHolder(connector, listener);
			} else holder = "clx".equals(origin) ? new ClxListenerHolder(connector, listener) : null;

			if(holder != null) {
				this.listeners.put(origin, holder);
				return new AnalyticsConnector.Handle() {
				};
			}
		}
		return null;
	}
}
