package app.ble.gatt;

import java.util.UUID;

public abstract class BluetoothUuids {
    // Expands a 16-bit assigned number into a UUID on the Bluetooth base UUID.
    public static final UUID fromShortId(int shortId) {
        // Example: 6159 (0x180F) gives 0000180f-0000-1000-8000-00805f9b34fb.
        return new UUID(((long)shortId << 32) | 0x1000L, 0x800000805f9b34fbL);
    }
}
