/*
 * Declares a per-device scan result callback with RSSI and raw record, plus completion.
 */
package app.callback;

import android.bluetooth.BluetoothDevice;

public interface GattCallback {

    void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onDone();
}
