/*
 * Declares one callback, onNotify, that receives an Android BluetoothGattCharacteristic argument.
 */
package app.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public interface CharacteristicNotifyListener {

    void onNotify(BluetoothGattCharacteristic characteristic);
}
