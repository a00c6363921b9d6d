/*
 * Bundles the outcome of a connection attempt: a success flag, the device and an error message.
 * The message is stored but has no getter.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;

public final class ConnectResult {
    private boolean success;
    private BluetoothDevice device;
    private String errorMessage;

    public ConnectResult(boolean success, BluetoothDevice bluetoothDevice, String errorMsg) {
        this.success = success;
        this.device = bluetoothDevice;
        this.errorMessage = errorMsg;
    }

    public final BluetoothDevice getDevice() {
        return this.device;
    }

    public final boolean isSuccess() {
        return this.success;
    }
}
