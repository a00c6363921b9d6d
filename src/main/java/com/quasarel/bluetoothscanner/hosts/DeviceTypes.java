package com.quasarel.bluetoothscanner.hosts;

import androidx.annotation.Keep;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

@Keep
public enum DeviceTypes {
    UNKNOWN,
    AUTO_DETECTED,
    LAPTOP,
    MACBOOK,
    SMART_BOX,
    GPS,
    HEALTH_GENERIC,
    HEALTH_BLOOD_PRESSURE,
    HEALTH_WEIGHING_SCALE,
    HEALTH_GLUCOSE_METER,
    HEALTH_PULSE_OXIMETER,
    WEARABLE_GENERIC,
    WEARABLE_WATCH,
    WEARABLE_BAND,
    WEARABLE_GLASS,
    AUDIO_VIDEO_GENERIC,
    AUDIO_VIDEO_HEADPHONE,
    AUDIO_VIDEO_HEADSET,
    AUDIO_VIDEO_CAR_SPEAKER,
    AUDIO_VIDEO_LOUDSPEAKER,
    AUDIO_VIDEO_CAMERA,
    AUDIO_VIDEO_SMART_TV,
    AUDIO_VIDEO_EARPHONE,
    AUDIO_VIDEO_EARBUDS,
    PHONE_GENERIC,
    IPHONE,
    PERIPHERAL_GENERIC,
    PERIPHERAL_KEYBOARD,
    PERIPHERAL_MOUSE,
    PERIPHERAL_SELFIE_STICK,
    IMAGING_GENERIC,
    IMAGING_DISPLAY,
    IMAGING_CAMERA,
    IMAGING_SCANNER,
    IMAGING_PRINTER,
    E_BIKE,
    E_SCOOTER,
    AIR_CONDITIONER,
    E_CAR_CHARGER,
    AUDIO_VIDEO_HEARING_AID,
    SMOKE_DETECTOR,
    SOLAR_INVERTER,
    PELLET_STOVE,
    HOUSEHOLD_APPLIANCE;

    /**
     * Built once from values(), so its order matches declaration order.
     */
    private static final EnumEntries<DeviceTypes> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<DeviceTypes> getEntries() {
        return $ENTRIES;
    }
}
