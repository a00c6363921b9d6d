/*
 * Provides a single static factory for the platform's companion-device Bluetooth filter builder.
 */
package app.bluetooth;

public abstract class FilterBuilders {
	/**
	 * A new builder is returned on each call, so callers can configure builders independently.
	 */
	public static android.companion.BluetoothDeviceFilter.Builder newFilterBuilder() {
		return new android.companion.BluetoothDeviceFilter.Builder();
	}
}
