/*
 * Names three scan approaches: BLE scan, BLE GATT and discovery based.
 */
package app.finddevice;

public enum ScanMethod {
    BLE_SCAN, BLE_GATT, DISCOVERY_BASED;
}
