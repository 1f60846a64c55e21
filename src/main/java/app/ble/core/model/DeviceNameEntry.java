package app.ble.core.model;

/**
 * A listed reader: its advertised name and its address.
 */
public class DeviceNameEntry {

    public String name;
    public String address;
}
