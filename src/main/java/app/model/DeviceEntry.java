package app.model;

import android.bluetooth.BluetoothDevice;

/**
 * Counters start at zero and autoConnect starts true; object references start null.
 */
public class DeviceEntry {

    public BluetoothDevice device;
    public int rssi = 0;
    public int count = 0;
    public int failures = 0;
    public boolean autoConnect = true;
    public ConnectionState connectionState;
    public ConnectOptions options;
    public String name;
    public String address;
    public boolean connected;
}
