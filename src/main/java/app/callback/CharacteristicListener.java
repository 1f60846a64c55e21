/*
 * Declares one callback that receives a changed Android BluetoothGattCharacteristic object.
 */
package app.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public interface CharacteristicListener {

    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);
}
