package app.finddevice;

import android.widget.Switch;

import com.quasarel.bluetoothscanner.hosts.DeviceGroups;

/**
 * Pairs a switch with a device group; neither has a setter, so both stay as constructed.
 */
public final class SwitchBinding {

    private Switch toggle;
    private DeviceGroups deviceGroup;


    public SwitchBinding(Switch switch1, DeviceGroups deviceGroup1) {

        this.toggle = switch1;
        this.deviceGroup = deviceGroup1;
    }

    public final Switch getToggle() {
        return this.toggle;
    }

    public DeviceGroups getDeviceGroup () {
        return this.deviceGroup;
    }
}
