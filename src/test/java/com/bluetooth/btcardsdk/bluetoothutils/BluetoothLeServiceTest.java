/*
 * Exercises BluetoothLeService's reader list and swipe cooldown by feeding it advertisements
 * directly, with no real scan. Each test gets a new service created through Robolectric after
 * primary-list mode is turned off. Readers are heard through updateDeviceList with a record from
 * BleUtilTest and its ConnectOptions. The tests then read back which reader is strongest, whether
 * a reader may be swiped, and what clearing the saved credential leaves behind.
 */
package com.bluetooth.btcardsdk.bluetoothutils;

import static com.bluetooth.btcardsdk.bluetoothutils.BleUtilTest.options;
import static com.bluetooth.btcardsdk.bluetoothutils.BleUtilTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.model.ConnectOptions;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    private BluetoothLeService service;

    @Before
    public void setUp() {
        Prefs.appContext = RuntimeEnvironment.getApplication();
        BleUtil.setPrimaryListMode(false);
        service = Robolectric.buildService(BluetoothLeService.class).create().get();
    }

    /** Feeds one advertisement to the service's reader list, as its scan callback does. */
    private String hear(String name, int rssi, int flagA, int flagB, int... more) {
        // The address's last byte is the low byte of the name's hash, so each name maps to one
        // fixed address; two names in one test whose hashes share that byte would land on the same
        // device.
        String address = String.format("00:11:22:33:44:%02X", name.hashCode() & 0xFF);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The shadow gives the device a cached name, unlike the unnamed device used later.
        shadowOf(device).setName(name);
        // flagA and flagB become the first two manufacturer bytes, followed by any extra bytes in
        // order.
        int[] manufacturer = new int[more.length + 2];
        manufacturer[0] = flagA;
        manufacturer[1] = flagB;
        System.arraycopy(more, 0, manufacturer, 2, more.length);
        byte[] rec = record(name, manufacturer);
        service.updateDeviceList(device, rssi, rec, name, options(rec));
        return address;
    }

    @Test
    public void strongestReaderIsChosenWithinItsLevelAndTheLockMode() throws Exception {
        // An empty list has no strongest reader.
        assertNull(service.getStrongestDevice());
        hear("BR#Far", -76, 0x02, 0x11);                  // far level: cut off at -75
        hear("BR#Near", -77, 0x00, 0x11);                 // near level: cut off at -79
        hear("BR#Dist", -76, 0x00, 0x15, 3, 0, 0, 0);     // 0.3 m away: only |rssi| < 75
        // BR#Near wins although it is the weakest, because BR#Far and BR#Dist each fall outside
        // their own cut-offs.
        assertEquals("BR#Near", service.getStrongestDevice().name);

        // The stronger "out" reader at -60 is ignored until setStoredCounter(1) changes the stored
        // lock mode; after that it wins.
        hear("BR#Out", -60, 0x18, 0x11);                  // "out" reader: not while lock mode is 0
        assertEquals("BR#Near", service.getStrongestDevice().name);
        BleUtil.setStoredCounter(1);
        assertEquals("BR#Out", service.getStrongestDevice().name);
        assertEquals(2, service.cardRecord.count);

        // a reader whose name came only from its advertisement: the phone has no name cached for it
        BluetoothDevice unnamed = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:EE");
        byte[] rec = record("BR#Adv", 0x00, 0x11);
        // This device has no shadow name, so the name passed in as the advertised name is what the
        // strongest-device result and cardRecord.name3 carry.
        service.updateDeviceList(unnamed, -50, rec, "BR#Adv", options(rec));
        assertEquals("BR#Adv", service.getStrongestDevice().name);
        assertEquals("BR#Adv", service.cardRecord.name3);
        // not heard for over 2 s: its last reading still counts
        Thread.sleep(2100);
        assertEquals("BR#Adv", service.getStrongestDevice().name);
    }

    @Test
    public void aSwipeStartsTheCooldownOfTheReaderAndOfItsInOutPeers() throws Exception {
        // A cooldown of 2, counted down by the service's poll ticks.
        service.setAntipassbackInterval(2);
        String in1 = hear("BR#In1", -60, 0x08, 0x11);
        String in2 = hear("BR#In2", -62, 0x08, 0x11);
        String plain = hear("BR#Plain", -64, 0x00, 0x11);
        // 0x08 marks an in/out reader, so BR#In1 and BR#In2 are peers and BR#Plain is not.
        assertTrue(service.canSwipe(in1, 0x08));

        service.scheduleSwipe(in1);
        // The swipe may not take effect at once, so the check is repeated up to 100 times, 20 ms
        // apart, which is two seconds, until the cooldown holds.
        for (int i = 0; i < 100 && service.canSwipe(in1, 0x08); i++) Thread.sleep(20);
        assertFalse(service.canSwipe(in1, 0x08));
        assertFalse(service.canSwipe(in2, 0x08));
        assertTrue(service.canSwipe(plain, 0x00));

        // An update with a null device acts as one poll tick: with an interval of 2, the first
        // tick leaves both peers blocked and the second frees them.
        service.updateDeviceList(null, 0, null, null, new ConnectOptions());
        assertFalse(service.canSwipe(in1, 0x08));
        service.updateDeviceList(null, 0, null, null, new ConnectOptions());
        assertTrue(service.canSwipe(in1, 0x08));
        assertTrue(service.canSwipe(in2, 0x08));
    }

    @Test
    public void aServiceDestroyedWithKeepAliveOnStopsItsPollTimer() throws Exception {
        // a stored credential: the service polls once a second
        TestPhone.start();
        BluetoothCardManager.getInstance().setBleService(service);
        TestPhone.activate();
        service.setAntipassbackInterval(2);
        String in = hear("BR#In", -60, 0x08, 0x11);
        service.scheduleSwipe(in);
        for (int i = 0; i < 100 && service.canSwipe(in, 0x08); i++) Thread.sleep(20);

        // With the keep-alive switch on, onDestroy must still stop the poll timer; 2.5 s covers
        // two 1 s ticks, which would otherwise have ended the 2-tick cooldown.
        Prefs.putBoolean(app.prefs.PrefKeys.runKey, true);
        service.onDestroy();
        Thread.sleep(2500);
        // no poll tick counts its cooldown down any more
        assertFalse(service.canSwipe(in, 0x08));
    }

    @Test
    public void clearingTheCredentialDropsTheTokenButKeepsTheRemoteRequestFlag() {
        // Fills the key list, sets the request flag and stores a swipe count of 5 so the clear has
        // something to remove.
        BleUtil.saveScanDeviceList(Arrays.asList(new byte[]{1}, new byte[]{2}));
        BleUtil.markInitDone();
        Prefs.putInt(app.prefs.PrefKeys.swipeCountKey, 5);
        BluetoothCardManager.getInstance().setBleService(service);
        BluetoothCardManager.getInstance().clearSavedData();
        // The key list, the counter and the swipe count are reset and the service is no longer
        // ready, while isInitDone, the request flag, survives.
        assertNull(BleUtil.getStoredKeyList());
        assertFalse(service.isServiceReady());
        assertTrue(BleUtil.isInitDone());
        assertEquals(0, BleUtil.getStoredCounter());
        assertEquals(0, Prefs.getInt2(app.prefs.PrefKeys.swipeCountKey));
    }
}
