package app.model;

import android.bluetooth.BluetoothDevice;

/**
 * Counters start at zero and selectable starts true; object references start null.
 */
public class DeviceEntry {

    public BluetoothDevice device;
    public int rssi = 0;
    public int remaining = 0;
    public int interval = 0;
    public boolean selectable = true;
    public ConnectionState connectionState;
    public ConnectOptions options;
    public String name;
    public String address;
    public boolean multipleNearby;
}
