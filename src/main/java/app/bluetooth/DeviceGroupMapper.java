/*
 * Collapses each fine-grained device type into one broader display group through a single static
 * switch. Types without a case, including any later additions to the enum, land in UNKNOWN.
 */
package app.bluetooth;

import com.quasarel.bluetoothscanner.hosts.DeviceGroups;
import com.quasarel.bluetoothscanner.hosts.DeviceTypes;

public abstract class DeviceGroupMapper {
	/**
	 * A null argument throws NullPointerException, because a switch on an enum reads its ordinal.
	 */
	public static final DeviceGroups groupOf(DeviceTypes deviceTypes) {
		switch (deviceTypes) {
			case LAPTOP: case MACBOOK: case SMART_BOX: case GPS:
				return DeviceGroups.COMPUTER_GROUP;
			case HEALTH_GENERIC: case HEALTH_BLOOD_PRESSURE: case HEALTH_WEIGHING_SCALE: case HEALTH_GLUCOSE_METER: case HEALTH_PULSE_OXIMETER:
				return DeviceGroups.HEALTH_GROUP;
			case WEARABLE_GENERIC: case WEARABLE_WATCH: case WEARABLE_BAND: case WEARABLE_GLASS:
				return DeviceGroups.WEARABLE_GROUP;
			case AUDIO_VIDEO_GENERIC: case AUDIO_VIDEO_HEADPHONE: case AUDIO_VIDEO_HEADSET: case AUDIO_VIDEO_CAR_SPEAKER: case AUDIO_VIDEO_LOUDSPEAKER: case AUDIO_VIDEO_CAMERA: case AUDIO_VIDEO_SMART_TV: case AUDIO_VIDEO_EARPHONE: case AUDIO_VIDEO_EARBUDS: case AUDIO_VIDEO_HEARING_AID:
				return DeviceGroups.AUDIO_VIDEO_GROUP;
			case PHONE_GENERIC: case IPHONE:
				return DeviceGroups.PHONE_GROUP;
			case PERIPHERAL_GENERIC: case PERIPHERAL_KEYBOARD: case PERIPHERAL_MOUSE: case PERIPHERAL_SELFIE_STICK:
				return DeviceGroups.PERIPHERAL_GROUP;
			// Imaging devices share the peripheral group with keyboards and mice instead of having
			// their own group.
			case IMAGING_GENERIC: case IMAGING_DISPLAY: case IMAGING_CAMERA: case IMAGING_SCANNER: case IMAGING_PRINTER:
				return DeviceGroups.PERIPHERAL_GROUP;
			// Groups named with a custom prefix cover vehicles and smart-home appliances.
			case E_SCOOTER: case E_BIKE: case E_CAR_CHARGER:
				return DeviceGroups.CUSTOM_VEHICLE_GROUP;
			case AIR_CONDITIONER: case SMOKE_DETECTOR: case SOLAR_INVERTER: case PELLET_STOVE: case HOUSEHOLD_APPLIANCE:
				return DeviceGroups.CUSTOM_SMART_HOME_GROUP;
			// Reached by every type not listed above, for example a generic or unrecognised class.
			default:
				return DeviceGroups.UNKNOWN;
		}
	}
}
