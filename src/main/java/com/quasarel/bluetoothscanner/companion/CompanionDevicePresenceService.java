/*
 * The companion device framework calls back when an associated device appears or disappears. Each
 * callback upper-cases the association's MAC address and takes its display name, or an empty
 * string. It passes them to reportPresence with a CONNECT or DISCONNECT event type. reportPresence
 * asks a new LocationProvider for the last known location and, inside the asynchronous callback,
 * writes the MAC, name, event type, coordinates and accuracy as one row through a new
 * LocationDatabase.
 */
package com.quasarel.bluetoothscanner.companion;

import android.companion.AssociationInfo;
import android.companion.CompanionDeviceService;
import android.net.MacAddress;

import app.connection.ConnectionEventType;
import app.connection.LocationDatabase;
import app.location.LocationProvider;

import java.util.Locale;

import kotlin.Unit;

/**
 * Records the phone's location when an associated companion device
 * appears or disappears.
 */
public final class CompanionDevicePresenceService extends CompanionDeviceService {

    private void reportPresence(String mac, String deviceName, ConnectionEventType eventType) {
        LocationProvider locationSource = new LocationProvider(this);
        // When the provider reports it is unavailable, the event is dropped and nothing is
        // written.
        if (!locationSource.isAvailable()) return;

        // Unknown locations and (0,0) points are not stored.
        locationSource.getLastLocation(location -> {
            if (location != null && (location.getLatitude() != 0.0 || location.getLongitude() != 0.0)) {
                // Any exception from opening or inserting is swallowed, so a failed write is
                // silent and never reaches the framework callback.
                try {
                    LocationDatabase locDb = new LocationDatabase(this);
                    locDb.insertLocation(mac, deviceName, eventType,
                            location.getLatitude(), location.getLongitude(),
                            location.getAccuracy());
                } catch (Exception ignored) {
                }
            }
            // The listener is a Kotlin function type, so the Java lambda has to return
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onDeviceAppeared(AssociationInfo associationInfo) {
        MacAddress mac = associationInfo.getDeviceMacAddress();
        // Associations without a MAC address are skipped, because the MAC is the key every stored
        // row is recorded under.
        if (mac == null) return;
        String macStr = mac.toString();
        if (macStr == null) return;
        // Upper-casing with Locale.ROOT gives the same spelling on every device locale, so rows
        // from both callbacks agree for one device.
        macStr = macStr.toUpperCase(Locale.ROOT);
        CharSequence nameSeq = associationInfo.getDisplayName();
        String deviceName = nameSeq != null ? nameSeq.toString() : "";
        reportPresence(macStr, deviceName, ConnectionEventType.CONNECT);
    }

    @Override
    public void onDeviceDisappeared(AssociationInfo associationInfo) {
        // Mirrors onDeviceAppeared step for step, differing only in recording a DISCONNECT event.
        MacAddress mac = associationInfo.getDeviceMacAddress();
        if (mac == null) return;
        String macStr = mac.toString();
        if (macStr == null) return;
        macStr = macStr.toUpperCase(Locale.ROOT);
        CharSequence nameSeq = associationInfo.getDisplayName();
        String deviceName = nameSeq != null ? nameSeq.toString() : "";
        reportPresence(macStr, deviceName, ConnectionEventType.DISCONNECT);
    }
}
