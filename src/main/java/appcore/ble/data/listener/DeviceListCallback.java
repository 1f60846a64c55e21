package appcore.ble.data.listener;

import app.callback.Marker;
import appcore.ble.data.model.DeviceInfo;

/**
 * The reader the user picked in a device list.
 */
public interface DeviceListCallback extends Marker {

    void returnSelectedDevice(DeviceInfo device);
}
