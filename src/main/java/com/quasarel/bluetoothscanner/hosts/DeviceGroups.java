/*
 * Fixed set of categories held in BtProperty.deviceGroup, where each new instance starts at
 * UNKNOWN.
 */
package com.quasarel.bluetoothscanner.hosts;

import androidx.annotation.Keep;

@Keep
public enum DeviceGroups {
    UNKNOWN,
    COMPUTER_GROUP,
    PHONE_GROUP,
    HEALTH_GROUP,
    WEARABLE_GROUP,
    AUDIO_VIDEO_GROUP,
    PERIPHERAL_GROUP,
    CUSTOM_VEHICLE_GROUP,
    CUSTOM_SMART_HOME_GROUP;
}
