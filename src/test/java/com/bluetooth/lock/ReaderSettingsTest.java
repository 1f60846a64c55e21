/*
 * Drives the reader settings screens end to end against a simulated phone and door reader. Each
 * test's setup starts the phone's card service, turns auto mode off and RSSI on, and waits until
 * the reader is found. Values are placed in the reader's fields and read back from the screens;
 * edits made in the screens are then checked on the reader. Popups are detected through
 * Robolectric's latest popup window. Two screens are reached directly by intent and the others
 * through the reader lists. Tests that start a second session first call pause(), because the
 * service allows at most one session per second.
 */
package com.bluetooth.lock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothLeService;
import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.btcardsdk.bluetoothutils.TestPhone;
import com.bluetooth.lock_vanderbilt.R;
import com.bluetooth.utils.PopupHelper;

import app.prefs.PrefKeys;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stub.DoorReader;
import stub.FirmwareServer;
import stub.Peripheral;

@RunWith(RobolectricTestRunner.class)
public class ReaderSettingsTest {
    /**
     * Address of the single simulated reader; the intents and every device lookup use it.
     */
    private static final String MAC = "C0:FF:EE:00:00:09";
    private BluetoothLeService service;
    private DoorReader reader;

    @Before
    public void setUp() {
        TestPhone.start();
        service = TestPhone.service();
        // Activation comes after start and before the service settings below, so the reader
        // screens open with a phone that is already set up.
        TestPhone.activate();
        // as the reader lists do before they open a reader's screen
        service.setAutoMode(false);
        service.setRssiEnabled(true);
        // The advertised name carries the "BR#" prefix; the screens show and edit only the part
        // after it ("Front"), and saving writes the prefix back.
        reader = new DoorReader(TestPhone.KEY, MAC, "BR#Front");
        reader.near();
        // Setup fails unless the service has resolved a device for MAC within 3 s, so a test never
        // opens a screen before the reader is known.
        assertTrue(Peripheral.run(3000, () -> service.findDevice(MAC).device != null));
    }

    @After
    public void tearDown() {
        // PopupHelper keeps its popup in static state, so it is dismissed here; otherwise the next
        // test would see this test's popup.
        PopupHelper.dismissPopup();
        // Unregisters the GATT receiver before the service is released, so no broadcast reaches a
        // stopped service.
        BluetoothCardManager.getInstance().unregisterGattReceiver(service);
        service.stopAndRelease();
    }

    private <T extends Activity> T open(Class<T> screen) {
        // Supplies the name and address extras that a reader list would pass when it opens a
        // reader's screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("READERNAME", reader.name).putExtra("READERADDR", MAC);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The text of the popup on show, or "". */
    private static String popup() {
        // Returns "" both when no popup exists and when the last one is already dismissed, so
        // waits only match a popup that is showing.
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (p == null || !p.isShowing()) {
            return "";
        }
        TextView t = p.getContentView().findViewById(R.id.text_content);
        // Notice popups carry text_content; the loading popup has only text_download_msg, so its
        // text is the fallback.
        return (t != null ? t : (TextView) p.getContentView().findViewById(R.id.text_download_msg)).getText().toString();
    }

    private static void awaitPopup(int text) {
        // Resolves the resource to its text in the current locale, so the comparison follows
        // whatever locale the test has set.
        String expected = RuntimeEnvironment.getApplication().getString(text);
        assertTrue("popup: " + popup(), Peripheral.run(10000, () -> expected.equals(popup())));
    }

    /** A user's pause: the service starts at most one session a second (wall clock). */
    private static void pause() {
        // 1100 ms leaves a margin over the one-second session limit that the service measures by
        // wall clock.
        long end = System.currentTimeMillis() + 1100;
        Peripheral.run(60000, () -> System.currentTimeMillis() > end);
    }

    /** One advertisement while the UI thread is busy: the phone's worker threads leave the shown rows as the adapter has them. */
    private void advertiseWhileBusy(ListView rows) {
        try {
            // Sleeping on the test thread keeps the UI thread busy while the advertisement is
            // processed; the delay first lets the 100 ms result window pass.
            Thread.sleep(150);   // the phone keeps one result per 100 ms
            reader.advertiseOnce();
            // Gives the worker threads time to handle the advertisement before the row counts are
            // compared.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // ListView's count lags until the adapter notifies, so equal counts mean the workers did
        // not change the adapter behind the UI thread.
        assertEquals(rows.getCount(), rows.getAdapter().getCount());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void parametersAreReadAndWrittenBack() {
        // Bytes 30 and 31 together give 0x0258 = 600, which the screen shows as "10min" and which
        // is written back unchanged as antipass 600.
        reader.settings[30] = 0x02;
        reader.settings[31] = 0x58;
        GetFirmwareInfoActivity screen = open(GetFirmwareInfoActivity.class);
        awaitPopup(R.string.get_firminfo_succeed);
        assertEquals("Front", text(screen, R.id.readerName));
        assertEquals("7", text(screen, R.id.reader_euc));
        assertEquals("CBA", text(screen, R.id.reader_cc));
        assertEquals("10min", text(screen, R.id.anti_passback_time_text));
        // the phone's credential has no end date: many days, then hours and minutes within a day
        String left = text(screen, R.id.surplus_time);
        // The pattern allows hours 0–23 and minutes 0–59 after any number of days.
        assertTrue(left, left.matches("\\d+ days (1?\\d|2[0-3]) h [1-5]?\\d min"));

        // A second session is about to start, right after the read, so the one-second gap is
        // needed.
        pause();
        ((EditText) screen.findViewById(R.id.readerName)).setText("Hall");
        ((EditText) screen.findViewById(R.id.reader_euc)).setText("1234");
        // One click on the shake-to-go mode changes the mode mask to 1|4 = 5, as the assertion
        // below checks.
        screen.findViewById(R.id.reader_type_shake_to_go).performClick();
        screen.findViewById(R.id.btn_commit_set).performClick();
        awaitPopup(R.string.set_firminfo_succeed);
        // The name is written back with the "BR#" prefix added to the edited "Hall".
        assertEquals("BR#Hall", reader.name);
        assertEquals(1234, reader.euc());
        assertEquals(1 | 4, reader.modes);
        assertEquals(600, reader.antipass);
    }

    @Test
    public void aBadEucOrALongNameIsRefused() {
        GetFirmwareInfoActivity screen = open(GetFirmwareInfoActivity.class);
        awaitPopup(R.string.get_firminfo_succeed);
        ((EditText) screen.findViewById(R.id.reader_euc)).setText("70000");
        screen.findViewById(R.id.btn_commit_set).performClick();
        awaitPopup(R.string.notice_1to65535);
        ((EditText) screen.findViewById(R.id.readerName)).setText("Entrance-Hall-West");
        // The name field keeps at most 14 characters; "Entrance-Hall-" is the first 14 of the 18
        // typed.
        assertEquals("Entrance-Hall-", text(screen, R.id.readerName));
        // The refused commit left the reader's EUC at its previous 7.
        assertEquals(7, reader.euc());
    }

    /** Reader settings, the row's reader list, its one reader tapped: the list. */
    private getFirmInfoListActivity pick(int row) {
        // The settings menu is started without extras; the tapped row decides which reader list it
        // starts next.
        ReaderSettingActivity settings = Robolectric.buildActivity(ReaderSettingActivity.class).setup().get();
        settings.findViewById(row).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        getFirmInfoListActivity list = Robolectric.buildActivity(getFirmInfoListActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.listview);
        advertiseWhileBusy(rows);
        // After the busy-thread advertisement the list must show exactly the one reader before its
        // row is tapped.
        assertTrue(Peripheral.run(3000, () -> rows.getCount() == 1));
        shadowOf(rows).performItemClick(0);
        return list;
    }

    /** The reader's screen the list opened. */
    private static <T extends Activity> ActivityController<T> open(getFirmInfoListActivity list, Class<T> screen) {
        Intent next = shadowOf(list).getNextStartedActivity();
        // Fails if the list started a different screen than the one the test expects.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    @Test
    public void osdpParametersRoundTrip() {
        // The address is preset to 12 so the read can be checked; offersService is also set before
        // the list is built.
        reader.osdpAddress = 12;
        reader.offersService = true;
        getFirmInfoListActivity list = pick(R.id.tv_reader_setting_osdp_parm);
        ActivityController<SettingFirmwareOSDPActivity> osdp = open(list, SettingFirmwareOSDPActivity.class);
        SettingFirmwareOSDPActivity screen = osdp.get();
        awaitPopup(R.string.osdp_firmware_getreader_success);
        assertEquals("12", text(screen, R.id.edt_setting_osdp_addr));
        Spinner baud = screen.findViewById(R.id.spn_setting_osdp_baudrate);
        assertEquals("9600", baud.getSelectedItem());

        ((EditText) screen.findViewById(R.id.edt_setting_osdp_addr)).setText("127");
        screen.findViewById(R.id.btn_osdp_setting).performClick();
        // 127 is refused with the address-range notice, and the reader's address stays 12.
        awaitPopup(R.string.osdp_parm_addr_rang);

        pause();
        ((EditText) screen.findViewById(R.id.edt_setting_osdp_addr)).setText("5");
        // Position 4 in the baud spinner; after the commit the reader reports 115200.
        baud.setSelection(4);
        screen.findViewById(R.id.btn_osdp_setting).performClick();
        awaitPopup(R.string.osdp_firmware_setting_success);
        assertEquals(5, reader.osdpAddress);
        assertEquals(115200, reader.osdpBaud);

        // backing out: the list takes the result, then the screen goes; the list fills again
        screen.findViewById(R.id.ll_back).performClick();
        // The result goes to the list first, and only afterwards is the OSDP screen torn down,
        // matching the order in which Android delivers a result.
        shadowOf(list).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
        osdp.pause().stop().destroy();
        ListView rows = list.findViewById(R.id.listview);
        // The list must show the reader again after the result, so it has to rescan rather than
        // stay empty.
        assertTrue(Peripheral.run(3000, () -> rows.getCount() == 1));
    }

    @Test
    public void theReaderNameChanges() {
        SetReaderNameActivity screen = open(SetReaderNameActivity.class);
        assertEquals("Front", text(screen, R.id.reader_name));
        EditText name = screen.findViewById(R.id.edit_rdname);
        // "Werkstatt-Süd" is 14 UTF-8 bytes because ü takes two, so the trailing "-3" is cut off
        // and the limit is counted in bytes, not characters.
        name.setText("Werkstatt-Süd-3");   // 16 bytes at once, as a paste
        assertEquals("Werkstatt-Süd", name.getText().toString());
        name.setText("Garage");
        screen.findViewById(R.id.btn_commit).performClick();
        awaitPopup(R.string.rdname_setting_succeed);
        // Saving "Garage" writes back "BR#Garage" to the reader.
        assertEquals("BR#Garage", reader.name);
    }

    @Test
    public void firmwareFromTheServerIsUploadedWithProgress() throws Exception {
        // The firmware server provides the file list and the image that the screen downloads.
        FirmwareServer.start();
        Locale locale = Locale.getDefault();
        // The default locale is global to the JVM, so it is restored in finally to keep later
        // tests on the previous locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            reader.offersService = true;
            UpdataFirmwareActivity screen = open(pick(R.id.tv_reader_setting_firmware_update), UpdataFirmwareActivity.class).get();
            Spinner files = screen.findViewById(R.id.spn_updata_donw_list);
            // Waits up to 10 s for the two file entries to arrive from the server before one is
            // chosen.
            assertTrue(Peripheral.run(10000, () -> files.getCount() == 2));
            // The reader's current version and tag, read over the connection after the list opened
            // the screen.
            assertEquals("01.02.03 [ BLUE ]", text(screen, R.id.tv_updata_frim_info));
            // Chooses the second file; its image is the one compared with the reader's firmware at
            // the end.
            files.setSelection(1);
            pause();
            screen.findViewById(R.id.btn_updata_get).performClick();
            awaitPopup(R.string.updata_firmware_success);
            // the progress went to the loading popup that the preparation opened
            TextView progress = ReflectionHelpers.getStaticField(PopupHelper.class, "downloadMsgView");
            assertEquals("85 / 100", progress.getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
        File image = new File(FirmwareServer.ROOT, "DR20-BLE01/DR20-BLE01_V1.2.5.bin");
        // Byte-for-byte equality proves the whole chosen file reached the reader.
        assertArrayEquals(Files.readAllBytes(image.toPath()), reader.firmware);
    }

    @Test
    public void theReaderListOpensTheChosenSettings() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingFirmwareListActivity.class)
                .putExtra("SettingType", "SettingOSDP");
        SettingFirmwareListActivity list = Robolectric.buildActivity(SettingFirmwareListActivity.class, intent).setup().get();
        RecyclerView rows = list.findViewById(R.id.rcv_seeting_firmware);
        // RecyclerView binds rows asynchronously; the test waits until position 0 has a view
        // holder before clicking it.
        assertTrue(Peripheral.run(3000, () -> rows.findViewHolderForAdapterPosition(0) != null));
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(SettingFirmwareOSDPActivity.class.getName(), next.getComponent().getClassName());
        // The started screen receives the tapped reader's address.
        assertEquals(MAC, next.getStringExtra("READERADDR"));
    }

    /** The parameters' reader list with a reader that asks for its serial number, its row tapped: the scanner's intent. */
    private Intent scanFrom(getFirmInfoListActivity[] list) {
        // Grants camera permission in advance so that tapping the row starts the scanner without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // keyIndex 1 makes the reader ask for its serial number, so the list starts the scanner
        // instead of a settings screen.
        reader.keyIndex = 1;
        // The one-element array returns the list to the caller together with the scanner intent.
        list[0] = pick(R.id.tv_reader_setting_parm);
        Intent scan = shadowOf(list[0]).getNextStartedActivity();
        assertEquals("serialnumber", scan.getStringExtra("ScanType"));
        return scan;
    }

    @Test
    public void theScannedSerialNumberOpensItsReader() {
        // The four bytes read big-endian are 0x0B2C3D4E = 187448654, the decimal string scanned
        // below.
        reader.serial = new byte[]{0x0B, 0x2C, 0x3D, 0x4E};
        getFirmInfoListActivity[] list = {null};
        Intent scan = scanFrom(list);
        // Result code 3 is the code the scanner returns for a serial number.
        shadowOf(list[0]).receiveResult(scan, 3, new Intent().putExtra("SCANRESULT", "187448654"));
        // The reader screen starts only after the list has checked the serial with the reader, so
        // the test waits up to 5 s for it.
        assertTrue(Peripheral.run(5000, () -> shadowOf(list[0]).peekNextStartedActivity() != null));
        Intent next = shadowOf(list[0]).getNextStartedActivity();
        assertEquals(GetFirmwareInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MAC, next.getStringExtra("READERADDR"));
    }

    @Test
    public void anotherSerialACancelledOrANonNumberScanOpensNothing() {
        getFirmInfoListActivity[] list = {null};
        Intent scan = scanFrom(list);
        shadowOf(list[0]).receiveResult(scan, Activity.RESULT_CANCELED, null);
        // "BR-0042" is not a decimal number and brings up the serial-number error.
        shadowOf(list[0]).receiveResult(scan, 3, new Intent().putExtra("SCANRESULT", "BR-0042"));
        awaitPopup(R.string.sn_mn_error_tips);
        // Dismissing the popup here lets the next awaitPopup see a new popup and not the one still
        // on show.
        PopupHelper.dismissPopup();
        // 0x123456789: the reader's serial 12345678 and one more digit
        shadowOf(list[0]).receiveResult(scan, 3, new Intent().putExtra("SCANRESULT", "4886718345"));
        awaitPopup(R.string.sn_mn_error_tips);
        // None of the three results, cancelled, non-numeric and wrong serial, started a screen.
        assertNull(shadowOf(list[0]).getNextStartedActivity());
    }

    @Test
    public void theNameListOpensTheNearestReader() {
        reader.distance = 50;   // the reader lets phones in down to -95 dBm
        // The offset lowers every reading by 30, so the reader's -50 is seen as -80.
        Prefs.putInt(PrefKeys.setOffRssiNearKey, -30);   // a calibrated phone: -50 dBm reads -80
        SetReadNameListActivity list = Robolectric.buildActivity(SetReadNameListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.listview);
        advertiseWhileBusy(rows);
        // At -80 the reader is above the -90 cutoff and is listed as near.
        assertTrue(Peripheral.run(3000, () -> rows.getCount() == 1));
        shadowOf(rows).performItemClick(0);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(SetReaderNameActivity.class.getName(), next.getComponent().getClassName());
        // The name screen receives the full advertised name, prefix included.
        assertEquals("BR#Front", next.getStringExtra("READERNAME"));
        // moving off to -92: a reader at -90 or weaker is not near, its row goes (the phone averages 2 s)
        reader.rssi = -62;
        assertTrue(Peripheral.run(30000, () -> rows.getCount() == 0));
    }
}
