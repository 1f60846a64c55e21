/*
 * Covers BleUtil's parsing and stored-settings logic without native calls. Advertisement records
 * built byte by byte are parsed into ConnectOptions, date bytes are checked against today, and
 * values written through Prefs are read back. setUp points Prefs at the Robolectric application
 * before each test. The record and options helpers are static so the service tests can feed the
 * same advertisements to the reader list.
 */
package com.bluetooth.btcardsdk.bluetoothutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.model.ConnectOptions;
import app.model.DeviceConfig;
import app.prefs.PrefKeys;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleUtilTest {

    @Before
    public void setUp() {
        Prefs.appContext = RuntimeEnvironment.getApplication();
    }

    /** A reader's advertisement: flags, the 0x3030 service, manufacturer data, then its name. */
    static byte[] record(String name, int... manufacturer) {
        // Each structure is a length byte that counts the type byte plus its payload, then the
        // type: flags (0x01) with value 6, the 16-bit service list (0x03) with 0x30 0x30, then the
        // manufacturer header (0xFF), whose length is the data length plus one.
        byte[] head = {2, 1, 6, 3, 3, 0x30, 0x30, (byte) (manufacturer.length + 1), (byte) 0xFF};
        // Leaves room for the head, the manufacturer bytes, the name's length and type bytes, and
        // one byte per name character; for "BR#1" with six data bytes that is 9 + 6 + 2 + 4 = 21.
        byte[] out = Arrays.copyOf(head, head.length + manufacturer.length + 2 + name.length());
        int i = head.length;
        for (int b : manufacturer) out[i++] = (byte) b;
        // The name structure has type 0x09; characters are cast straight to bytes, so names must
        // stay ASCII.
        out[i++] = (byte) (name.length() + 1);
        out[i++] = 0x09;
        for (char c : name.toCharArray()) out[i++] = (byte) c;
        return out;
    }

    static ConnectOptions options(byte[] record) {
        // Parses the raw bytes first, then turns the parsed record into ConnectOptions, the same
        // two steps the service tests use.
        return BleUtil.parseScanResult(BleUtil.parseAdvertisingData(record));
    }

    @Test
    public void scanRecordGivesVersionModesAndDistance() {
        // middle level, "in" mode, show-to-go; v0x20; manual open off, 2.5 m; key index 1; debug
        byte[] rec = record("BR#1", 0x29, 0x20, 0x80 | 25, 0, 0x04, 0x01);
        assertEquals("BR#1", BleUtil.parseAdvertisingData(rec).getLocalName());
        ConnectOptions o = options(rec);
        // The option is the first manufacturer byte and the version the second, both unchanged;
        // the scale of 2.5 corresponds to the 25 carried beside the 0x80 bit in the third byte.
        assertEquals(0x20, o.version);
        assertEquals(0x29, o.option);
        assertEquals(6, o.subVersion);
        assertEquals(1, o.lockMode);
        assertEquals("3030", o.name);
        assertFalse(o.selectable);
        assertEquals(2.5, o.scale, 1e-9);
        assertEquals(76, o.rssiLimit);
        assertEquals(1, o.keyIndex);
        assertTrue(o.offersService);
        assertTrue(o.connectionState.showToGo);
        assertFalse(o.connectionState.directConnect || o.connectionState.shakeToOpen);

        // direct + shake bits; a reader older than v0x14 carries no open modes at all
        ConnectOptions modes = options(record("BR#2", 0xC0 | 0x18, 0x14));
        assertTrue(modes.connectionState.directConnect && modes.connectionState.shakeToOpen);
        assertFalse(modes.connectionState.showToGo);
        assertEquals(3, modes.lockMode);
        ConnectOptions old = options(record("BR#3", 0x01, 0x11));
        assertFalse(old.connectionState.showToGo || old.connectionState.directConnect || old.connectionState.shakeToOpen);
        assertTrue(old.selectable);
        assertEquals(0x4D, old.rssiLimit);
    }

    @Test
    public void longOrShortManufacturerDataStillYieldsItsFlagsAndTheName() {
        // Eight manufacturer bytes, two more than the usual six; the extra bytes must not move the
        // name, and the reader is still read as not selectable with a limit of 79.
        byte[] rec = record("BR#9", 0x00, 0x15, 0x80 | 10, 0, 0, 0, 0x55, 0x66);
        assertEquals("BR#9", BleUtil.parseAdvertisingData(rec).getLocalName());
        ConnectOptions o = options(rec);
        assertFalse(o.selectable);
        assertEquals(79, o.rssiLimit);
        // Only four manufacturer bytes; the name after them must still be found.
        assertEquals("BR#8", BleUtil.parseAdvertisingData(record("BR#8", 0x00, 0x11, 0x80 | 10, 0)).getLocalName());
    }

    private static byte[] dateBytes(int dayOffset) {
        // Builds the five date bytes for today plus dayOffset at 10:00: the year minus 2000, the
        // month as 1 to 12 (Calendar counts from 0), the day, the hour and the minute.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        return new byte[]{(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), 10, 0};
    }

    @Test
    public void startAndEndDatesAllowASwipeOnlyInsideTheirWindow() throws Exception {
        // checkStartDate passes for yesterday and fails for two days ahead, which sets
        // isBeforeStartDate; checkEndDate passes for two days ahead and fails for two days back.
        assertTrue(BleUtil.checkStartDate(dateBytes(-1)));
        assertFalse(BleUtil.isBeforeStartDate());
        assertFalse(BleUtil.checkStartDate(dateBytes(2)));
        assertTrue(BleUtil.isBeforeStartDate());
        assertTrue(BleUtil.checkEndDate(dateBytes(2)));
        assertTrue(BleUtil.isBeforeEndDate());
        assertFalse(BleUtil.checkEndDate(dateBytes(-2)));
        assertFalse(BleUtil.isBeforeEndDate());

        // no start date: valid, and it forgets the old start date but not the end date
        assertTrue(BleUtil.checkEndDate(dateBytes(3)));
        // The end date stored by the previous call is kept here to show that a start date of 99
        // clears only the stored start key, to an empty string.
        String end = Prefs.getString2(PrefKeys.tokenEnableEndKey);
        assertTrue(BleUtil.checkStartDate(new byte[]{99, 0, 0, 0, 0}));
        assertEquals("", Prefs.getString2(PrefKeys.tokenEnableStartKey));
        assertEquals(end, Prefs.getString2(PrefKeys.tokenEnableEndKey));
        assertTrue(BleUtil.checkEndDate(new byte[]{99, 0, 0, 0, 0}));
    }

    @Test
    public void storedValuesKeepTheirTypesAcrossTheSharedSettings() {
        List<byte[]> token = Arrays.asList(new byte[]{1, 2, 3}, new byte[]{4});
        // A fresh settings store starts in primary-list mode; saving a scanned key list turns it
        // off, and the list reads back as byte arrays in the same order.
        assertTrue(BleUtil.isPrimaryListMode());
        BleUtil.saveScanDeviceList(token);
        assertFalse(BleUtil.isPrimaryListMode());
        List<?> read = BleUtil.getStoredKeyList();
        assertEquals(2, read.size());
        assertTrue(Arrays.equals(new byte[]{1, 2, 3}, (byte[]) read.get(0)));

        // the e-mail/phone of the remote flow, the background-run switch, the request flag and
        // the in/out lock mode each keep their own value
        Prefs.putBoolean(PrefKeys.runKey, true);
        BleUtil.setStoredToken("user@example.com");
        BleUtil.markInitDone();
        BleUtil.setStoredCounter(1);
        Prefs.putInt(PrefKeys.rssiKey, 60);
        assertTrue(BleUtil.checkCallWindow());
        assertEquals("user@example.com", BleUtil.getStoredToken());
        assertTrue(Prefs.getBoolean2(PrefKeys.runKey, false));
        assertTrue(BleUtil.isInitDone());
        assertEquals(1, BleUtil.getStoredCounter());
        assertEquals(60, Prefs.getInt2(PrefKeys.rssiKey));
    }

    @Test
    public void settingsCommandsAreRefusedAfterTheClockWentBack() {
        // Two quick calls in a row are both allowed, so the window does not refuse an immediate
        // repeat.
        assertTrue(BleUtil.checkCallWindow());
        assertTrue(BleUtil.checkCallWindow());
        long future = System.currentTimeMillis() + 3_600_000L;
        // The access log gets a first entry an hour in the future, as if the clock had since gone
        // back; the check must then refuse.
        Prefs.putObject(PrefKeys.accessLogKey, new Long[]{future, 0L, 0L, 0L, 0L});
        assertFalse(BleUtil.checkCallWindow());
    }

    @Test
    public void readerListsAreMatchedByAddress() {
        DeviceConfig reader = new DeviceConfig();
        reader.name = "BR#Door";
        reader.address = "00:11:22:33:44:55";
        BluetoothCardManager manager = BluetoothCardManager.getInstance();
        // The name is BR#Door but the lookup goes by address: the same address matches, and one
        // that differs in its last byte does not.
        assertTrue(manager.containsDeviceName(Collections.singletonList(reader), "00:11:22:33:44:55"));
        assertFalse(manager.containsDeviceName(Collections.singletonList(reader), "00:11:22:33:44:66"));
    }
}
