/*
 * Robolectric tests that CompanionDevicePresenceService records where the phone was when a
 * companion device appeared or disappeared, in LocationDatabase. Before each test, the @Before
 * method grants fine location and enables GPS. fix sets the last-known GPS location the service
 * reads, and association builds the event it receives. rows and latest read the table back to
 * check what was stored.
 */
package com.quasarel.bluetoothscanner.companion

import android.Manifest
import android.companion.CompanionDeviceService
import android.content.Intent
import android.database.DatabaseUtils
import android.location.Location
import android.location.LocationManager
import app.connection.ConnectionEventType
import app.connection.LocationDatabase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AssociationInfoBuilder

@RunWith(RobolectricTestRunner::class)
class PresenceServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A fresh service, with onCreate run, is built for each test instance.
     */
    private val service = Robolectric.buildService(CompanionDevicePresenceService::class.java).create().get()

    /**
     * Id 1 with this app's package and a "Buds" display name by default; a null MAC or name can be
     * passed.
     */
    private fun association(mac: String?, name: String? = "Buds") = AssociationInfoBuilder.newBuilder()
        .setId(1).setPackageName(app.packageName).setDeviceMacAddress(mac).setDisplayName(name).build()

    /**
     * Sets a last-known GPS fix with 12 m accuracy, stamped with the current time.
     */
    private fun fix(lat: Double, lon: Double) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 12f; time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
    }

    /**
     * Counts rows of connection_locations directly, independent of event type.
     */
    private fun rows() = DatabaseUtils.queryNumEntries(LocationDatabase(app).readableDatabase, "connection_locations")

    /**
     * A null type finds the latest record of any type.
     */
    private fun latest(mac: String, type: ConnectionEventType? = null) = LocationDatabase(app).findLatestLocation(mac, type)

    @Before
    fun locationOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @Test
    fun deviceAppearingAndDisappearingRecordsWhereThePhoneWas() {
        // The system binds the service through its manifest entry, holding the bind permission.
        val info = app.packageManager.resolveService(
            Intent(CompanionDeviceService.SERVICE_INTERFACE).setPackage(app.packageName), 0)!!.serviceInfo
        assertEquals(CompanionDevicePresenceService::class.java.name, info.name)
        assertEquals(Manifest.permission.BIND_COMPANION_DEVICE_SERVICE, info.permission)

        fix(48.2, 16.37)
        service.onDeviceAppeared(association("aa:bb:cc:dd:ee:01"))
        // The MAC is given in lowercase but the record is found under the uppercase form.
        val connect = latest("AA:BB:CC:DD:EE:01", ConnectionEventType.CONNECT)!!
        assertEquals("Buds", connect.deviceName)
        assertEquals(48.2, connect.latitude, 0.0)
        assertEquals(16.37, connect.longitude, 0.0)

        fix(47.0, 15.0)
        service.onDeviceDisappeared(association("aa:bb:cc:dd:ee:01"))
        // With no type filter, the newer DISCONNECT record is returned, with the second fix.
        val disconnect = latest("AA:BB:CC:DD:EE:01")!!
        assertEquals(ConnectionEventType.DISCONNECT, disconnect.eventType)
        assertEquals(47.0, disconnect.latitude, 0.0)
    }

    @Test
    fun unusableEventsOrFixesStoreNothing() {
        // No MAC address: nothing to record under.
        fix(48.2, 16.37)
        // A null MAC stores no row.
        service.onDeviceAppeared(association(null))
        // A (0,0) fix is no location.
        fix(0.0, 0.0)
        service.onDeviceAppeared(association("aa:bb:cc:dd:ee:02"))
        // Zero rows confirms both the null-MAC event and the (0,0) fix were dropped.
        assertEquals(0, rows())
        // A device without a display name is stored under an empty name.
        fix(48.2, 16.37)
        service.onDeviceAppeared(association("aa:bb:cc:dd:ee:03", null))
        assertEquals("", latest("AA:BB:CC:DD:EE:03")!!.deviceName)
        // Without a location permission the service does not ask for a fix.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With the permission denied, this event adds no row, so the count stays at 1.
        service.onDeviceDisappeared(association("aa:bb:cc:dd:ee:04"))
        assertEquals(1, rows())
    }
}
