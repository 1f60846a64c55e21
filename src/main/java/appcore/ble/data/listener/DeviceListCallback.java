package appcore.ble.data.listener;

import appcore.ble.data.model.DeviceInfo;

/**
 * The reader the user picked in a device list.
 */
public interface DeviceListCallback {

    void returnSelectedDevice(DeviceInfo device);
}
