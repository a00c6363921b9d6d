/*
 * Lists the three ways DeviceFinder reads a device's signal strength.
 */
package app.finddevice

enum class ScanMode {
    BLE_SCAN,
    BLE_GATT,
    DISCOVERY_BASED
}
