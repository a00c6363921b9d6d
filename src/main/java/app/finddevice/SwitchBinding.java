/*
 * Pairs a Switch widget with a DeviceGroups value; both are set once in the constructor and
 * afterwards only read.
 */
package app.finddevice;

import android.widget.Switch;

import com.quasarel.bluetoothscanner.hosts.DeviceGroups;

public final class SwitchBinding {

    private Switch toggle;
    private DeviceGroups deviceGroup;


    public SwitchBinding(Switch toggle, DeviceGroups deviceGroup) {

        this.toggle = toggle;
        this.deviceGroup = deviceGroup;
    }

    public final Switch getToggle() {
        return this.toggle;
    }

    public DeviceGroups getDeviceGroup () {
        return this.deviceGroup;
    }
}
