package com.bluetooth.lock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothLeService;
import com.bluetooth.btcardsdk.bluetoothutils.TestPhone;

import org.junit.After;
import org.junit.Before;

/** The screens' tests: the test phone with its card service running and bound, as the main screen binds it. */
public abstract class ServiceTest {
    protected BluetoothLeService service;

    @Before
    public void startService() {
        TestPhone.start();
        service = TestPhone.service();
    }

    /** Taps each row of a menu and checks the screen it starts. */
    static void rowsOpen(Activity menu, int[] rows, Class<?>... screens) {
        for (int i = 0; i < rows.length; i++) {
            menu.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @After
    public void stopService() {
        BluetoothCardManager.getInstance().unregisterGattReceiver(service);
        service.stopAndRelease();
    }
}
