package com.bluetooth.lock;

import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothLeService;
import com.bluetooth.btcardsdk.bluetoothutils.TestPhone;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** The screens' tests: the test phone with its card service running, as the main screen binds it. */
public abstract class ServiceTest {
    protected BluetoothLeService service;

    @Before
    public void startService() {
        TestPhone.start();
        service = Robolectric.buildService(BluetoothLeService.class).create().get();
        BluetoothCardManager.getInstance().initAdapter(service);
        BluetoothCardManager.getInstance().setBleService(service);
        BluetoothAplication.getInstance().setBluetoothService(service);
    }

    @After
    public void stopService() {
        BluetoothCardManager.getInstance().unregisterGattReceiver(service);
        service.stopAndRelease();
    }
}
