/*
 * Checks the native side of BleUtil: calls refuse to work until a valid SDK key is registered, and
 * a cloud credential built for this phone's activation code decodes, rejects a change of one
 * character and, once handed to the card manager, fills the service's card fields. setUp runs
 * Host.phone on the application before each test.
 */
package com.bluetooth.btcardsdk.bluetoothutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.model.CardData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.CardScheme;
import stub.Host;

/** BleUtil's natives, as the app's Application loads them, behind the SDK licence check. */
@RunWith(RobolectricTestRunner.class)
public class BleUtilNativeTest {
    /**
     * Validity dates passed into the credential; per the later assertions, the first byte of FROM
     * reappears as uid[0] and the first byte of TO as key[0].
     */
    static final byte[] FROM = {23, 1, 1, 0, 0}, TO = {40, 12, 31, 23, 59}, NONE = {99, 0, 0, 0, 0};

    static String activate(String btan) {
        byte[] info = CardScheme.info(0x1234, 1, "4711", 0, FROM, TO, NONE, new byte[]{0x0A, 0x0B, 0x0C}, 0);
        return CardScheme.credential(TestPhone.KEY, btan, info, FROM, TO);
    }

    @Before
    public void setUp() {
        Host.phone(RuntimeEnvironment.getApplication());
    }

    @Test
    public void unregisteredCallsRefuse() {
        // Registering with this short key leaves the natives unregistered, as the null results
        // show; the finally block registers the real key again so later tests are not locked out.
        BleUtil.sdkRegister(new byte[3], 3);
        try {
            assertNull(BleUtil.buildSpecialPackets());
            assertNull(BleUtil.getPhoneCode(new byte[8], 8, (byte) 1));
        } finally {
            assertTrue(BleUtil.registerSdk(TestPhone.SDK_KEY));
        }
    }

    @Test
    public void aCloudCredentialForThisPhoneDecodesAndItsTokenInfoIsParsed() throws Exception {
        BleUtil.registerSdk(TestPhone.SDK_KEY);
        // Clears the stored phone-code list before a new activation code is requested.
        Prefs.putString(app.prefs.PrefKeys.phoneCodeListKey, null);
        String btan = BleUtil.getActivateCode();
        // Code shape: "BTAN#", 42 hex digits, "#", then 2 hex digits, so 5 + 42 + 1 + 2 = 50
        // characters.
        assertEquals(50, btan.length());
        assertTrue(btan, btan.matches("BTAN#[0-9A-F]{42}#[0-9A-F]{2}"));

        String credential = activate(btan);
        CardData data = BleUtil.decodeRemoteAuth(credential, btan);
        assertEquals(0, data.flag);
        assertEquals(20, data.blocks.size());
        assertEquals(23, data.uid[0]);
        assertEquals(40, data.key[0]);

        // Flips the hex digit at index 100 between 0 and 1; decoding the result must then report a
        // nonzero flag.
        char flipped = credential.charAt(100) == '0' ? '1' : '0';
        String tampered = credential.substring(0, 100) + flipped + credential.substring(101);
        assertNotEquals(0, BleUtil.decodeRemoteAuth(tampered, btan).flag);

        BleUtil.setPrimaryListMode(false);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        BluetoothCardManager.getInstance().setBleService(service);
        BluetoothCardManager.getInstance().onRemoteAuthSuccess(data.blocks);
        assertTrue(service.isServiceReady());
        assertEquals("4711", service.getIdString());
        // The card id 4660 is 0x1234 from the info written in decimal, the id string is the "4711"
        // given, and the uid hex begins with the bytes 0A 0B 0C.
        assertEquals("4660", service.getCardId());
        assertTrue(service.getUidHex(), service.getUidHex().startsWith("0A0B0C"));
    }
}
