/*
 * Runs whole door openings against a simulated reader. TestPhone sets up the phone and a bound
 * card service, then each test stores a credential, brings a DoorReader near and selects its
 * address as the centre button would. The listener puts both status values and error codes into
 * one list, so its first entry is the outcome: 0 for an opened door, otherwise an error code.
 * tearDown unregisters the GATT receiver and releases the service before the next test.
 */
package com.bluetooth.btcardsdk.bluetoothutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.callback.StatusListener;
import app.prefs.PrefKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.CardScheme;
import stub.DoorReader;
import stub.Peripheral;

@RunWith(RobolectricTestRunner.class)
public class DoorOpeningTest {
    private static final String MAC = "C0:FF:EE:00:00:01";
    /**
     * Filled from the service's callbacks; both kinds of result land here so that open can wait on
     * either.
     */
    private final List<Integer> results = new ArrayList<>();
    private BluetoothLeService service;

    @Before
    public void setUp() {
        TestPhone.start();
        service = TestPhone.service();
        service.setConnectionListener(new StatusListener() {
            public void onStatus(int status) {
                results.add(status);
            }

            public void onError(String msg, int code) {
                results.add(code);
            }
        });
    }

    @After
    public void tearDown() {
        BluetoothCardManager.getInstance().unregisterGattReceiver(service);
        service.stopAndRelease();
    }

    /** Opens the reader as the centre button does, once the phone has heard it; returns the outcome. */
    private int open(DoorReader reader) {
        reader.near();
        // The first wait, up to 3 s, lets the service hear the reader and list it under MAC, since
        // selecting earlier would find no device; the second waits up to 5 s for any outcome.
        assertTrue(Peripheral.run(3000, () -> service.findDevice(MAC).device != null));
        service.selectAddress(MAC);
        assertTrue(Peripheral.run(5000, () -> !results.isEmpty()));
        return results.get(0);
    }

    @Test
    public void theStoredCredentialOpensTheChosenReader() {
        TestPhone.activate();
        DoorReader reader = new DoorReader(TestPhone.KEY, MAC, "BR#Front");
        // Success is 0, the reader counts one opening, and the stored swipe count goes from 0 to
        // 1.
        assertEquals(0, open(reader));
        assertEquals(1, reader.opened);
        assertEquals(1, Prefs.getInt2(PrefKeys.swipeCountKey));
    }

    @Test
    public void aCredentialThatUsedUpItsOpenCountIsRefusedBeforeTheReaderAnswers() {
        byte[] none = {99, 0, 0, 0, 0};
        // The info has 2 where TestPhone.info has 0 for no open-count limit, and the stored swipe
        // count is already 2, so the phone refuses with 12 and the reader never opens.
        TestPhone.activate(CardScheme.info(7, 0, "", 2, none, none, none, new byte[]{1}, 0));
        Prefs.putInt(PrefKeys.swipeCountKey, 2);
        DoorReader reader = new DoorReader(TestPhone.KEY, MAC, "BR#Front");
        assertEquals(12, open(reader));
        assertEquals(0, reader.opened);
    }

    @Test
    public void aCredentialOfAnotherPhoneIsRefusedByTheReader() {
        byte[] otherPhone = CardScheme.deviceHash("another-phone".getBytes());
        // The token is built for another phone's hash, so the reader, set to version 0x11, refuses
        // with 4: nothing opens and no swipe is counted.
        BluetoothCardManager.getInstance().onRemoteAuthSuccess(
                Collections.singletonList(CardScheme.storedToken(TestPhone.KEY, otherPhone, TestPhone.info())));
        DoorReader reader = new DoorReader(TestPhone.KEY, MAC, "BR#Front");
        reader.version = 0x11;
        assertEquals(4, open(reader));
        assertEquals(0, reader.opened);
        assertEquals(0, Prefs.getInt2(PrefKeys.swipeCountKey));
    }
}
