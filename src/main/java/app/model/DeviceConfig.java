/*
 * Extends DeviceNameEntry with four int settings; copyFrom overwrites this object's name, address
 * and all four ints with another instance's values, so other must not be null.
 */
package app.model;

import app.ble.core.model.DeviceNameEntry;

public class DeviceConfig extends DeviceNameEntry {

    public int rssiThreshold;
    public int status;
    public int version;
    public int retries;

    public void copyFrom(DeviceConfig other) {
        name = other.name;
        address = other.address;
        status = other.status;
        rssiThreshold = other.rssiThreshold;
        version = other.version;
        retries = other.retries;
    }
}
