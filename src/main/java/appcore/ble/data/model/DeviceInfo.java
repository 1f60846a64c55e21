package appcore.ble.data.model;

import app.ble.core.model.DeviceNameEntry;

/**
 * A reader in the pick-a-door list: name and address, its signal and its key index.
 */
public class DeviceInfo extends DeviceNameEntry {

    public int rssi;
    public int type;
}
