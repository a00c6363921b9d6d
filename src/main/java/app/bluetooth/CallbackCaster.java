package app.bluetooth;

import android.companion.CompanionDeviceManager;

// Casts an object to a CompanionDeviceManager.Callback
public abstract class CallbackCaster {
    /**
     * Unchecked cast; an argument that is not a Callback throws ClassCastException.
     */
    public static CompanionDeviceManager.Callback toCallback(java.lang.Object callback) {
        return (CompanionDeviceManager.Callback) callback;
    }
}
