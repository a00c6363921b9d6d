/*
 * Receives one ScanUpdate for each call to onResult.
 */
package app.finddevice;

import app.bluetooth.ScanUpdate;

public interface ResultCallback {
    void onResult(ScanUpdate result);
}
