/*
 * Checks the advanced-settings screens against a live service. Each screen stores its value under
 * a key, and the service either shifts what it hears at once or reads the value when a new service
 * starts. Readers are simulated DoorReaders brought near after a credential is stored, and each
 * screen keeps the signal it hears in a private rssi field, read by reflection. atStart creates a
 * short-lived service, reads one private field and releases it, showing what a restart would pick
 * up.
 */
package com.bluetooth.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import app.prefs.PrefKeys;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothLeService;
import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.btcardsdk.bluetoothutils.TestPhone;
import com.bluetooth.lock_vanderbilt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.DoorReader;
import stub.Peripheral;

@RunWith(RobolectricTestRunner.class)
public class AdvanceSettingTest extends ServiceTest {
    private static final String MAC = "C0:FF:EE:00:00:07";

    /** What a service started afresh reads from the stored settings. */
    private static Object atStart(String field) {
        // Built new so that create() reads the stored settings, and released right away so it does
        // not run alongside the service the tests use.
        BluetoothLeService fresh = Robolectric.buildService(BluetoothLeService.class).create().get();
        Object value = ReflectionHelpers.getField(fresh, field);
        fresh.stopAndRelease();
        return value;
    }

    /** A version-0x20 reader of the given level near the phone, heard by a screen's live signal. */
    private DoorReader reader(int level, int rssi) {
        // Each call stores a credential before the reader is brought near; level and rssi set what
        // the reader advertises.
        TestPhone.activate();
        DoorReader reader = new DoorReader(TestPhone.KEY, MAC, "BR#Hall");
        reader.level = level;
        reader.rssi = rssi;
        reader.near();
        return reader;
    }

    private static int heard(Activity screen) {
        // Screens keep the last heard signal as a positive magnitude, so -70 reads as 70.
        return ReflectionHelpers.getField(screen, "rssi");
    }

    @Test
    public void eachAdvancedScreenOpensFromItsRow() {
        AdvanceSettingActivity menu = Robolectric.buildActivity(AdvanceSettingActivity.class).setup().get();
        // Row ids and activity classes pair by position: the first row opens SetShowToGoActivity,
        // and so on.
        rowsOpen(menu, new int[]{R.id.liner_showtogoset, R.id.liner_setRssi, R.id.liner_setSensor,
                R.id.liner_setRssi_limit, R.id.liner_setAntiPassback}, SetShowToGoActivity.class, SetRssiActivity.class,
                SensorSetActivity.class, RssiLimitSetActivity.class, AntiPassbackActivity.class);
    }

    @Test
    public void showToGoStoresTheLiveSignalAsTheReaderLevelsThreshold() {
        DoorReader reader = reader(1, -70);
        SetShowToGoActivity screen = Robolectric.buildActivity(SetShowToGoActivity.class).setup().get();
        assertTrue(Peripheral.run(3000, () -> heard(screen) == 70));
        // beyond the middle table's reach (69): refused, nothing stored
        screen.findViewById(R.id.btn_rssi).performClick();
        // Lets 100 ms of peripheral time pass so that any store the click triggered would have
        // landed; the condition is always false.
        Peripheral.run(100, () -> false);
        // -1 is the default given here, so nothing was stored under the middle key.
        assertEquals(-1, Prefs.getIntWithDefault(PrefKeys.rssiMiddleKey, -1));

        reader.rssi = -60;
        // After the reader drops to -60, the screen may take up to 20 s to report the new value.
        assertTrue(Peripheral.run(20000, () -> heard(screen) == 60));
        screen.findViewById(R.id.btn_rssi).performClick();
        assertEquals(60, Prefs.getInt2(PrefKeys.rssiMiddleKey));
        assertEquals(72, Prefs.getInt2(PrefKeys.rssiNearKey));       // the near and far tables at the same place
        assertEquals(50, Prefs.getInt2(PrefKeys.rssiFarKey));
        // the service's show-to-go range for middle readers now reaches 59 (it was 56)
        assertTrue((boolean) ReflectionHelpers.callInstanceMethod(service, "isRssiBelow",
                ClassParameter.from(int.class, 59), ClassParameter.from(byte.class, (byte) 0x20),
                ClassParameter.from(byte.class, (byte) 1)));
    }

    @Test
    public void calibrationOffsetsFromTheLiveSignalAndTypedShiftWhatTheServiceHears() {
        // A level-2 reader at -60; the button stores offsets worked out from the live 60.
        reader(2, -60);
        SetRssiActivity screen = Robolectric.buildActivity(SetRssiActivity.class).setup().get();
        assertTrue(Peripheral.run(3000, () -> heard(screen) == 60));
        screen.findViewById(R.id.btn_rssi).performClick();
        assertEquals(30, Prefs.getInt2(PrefKeys.setOffRssiFarKey));
        assertEquals(-12, Prefs.getInt2(PrefKeys.setOffRssiNearKey));
        // The far offset of 30 applies: -60 + 30 = -30 is what the service now records for the
        // reader.
        assertTrue(Peripheral.run(3000, () -> service.findDevice(MAC).lastRssi == -30));

        ((EditText) screen.findViewById(R.id.edt_offfar_value)).setText("-");   // not a number yet: nothing saved
        // A lone minus sign is not a number, so this commit leaves the far offset at 30.
        screen.findViewById(R.id.btn_offfar_value_commit).performClick();
        assertEquals(30, Prefs.getInt2(PrefKeys.setOffRssiFarKey));
        ((EditText) screen.findViewById(R.id.edt_offfar_value)).setText("-5");
        screen.findViewById(R.id.btn_offfar_value_commit).performClick();
        // The typed -5 replaces 30 as the far offset: -60 + (-5) = -65.
        assertTrue(Peripheral.run(3000, () -> service.findDevice(MAC).lastRssi == -65));
    }

    @Test
    public void shakeSensitivityIsStoredAndTheServiceStartsWithIt() {
        SensorSetActivity screen = Robolectric.buildActivity(SensorSetActivity.class).setup().get();
        ((SeekBar) screen.findViewById(R.id.sbSensor)).setProgress(7000);
        // Slider progress 7000 gives a shake threshold of 3000, both in the running service's
        // detector and in a service started afterwards.
        screen.findViewById(R.id.btn_sensor_commit).performClick();
        assertEquals(3000L, (long) ReflectionHelpers.getField(ReflectionHelpers.getField(service, "shakeDetector"), "threshold"));
        assertEquals(3000L, (long) ReflectionHelpers.getField(atStart("shakeDetector"), "threshold"));
    }

    @Test
    public void rssiLimitIsStoredUnderTheKeyTheServiceReadsAtStart() {
        RssiLimitSetActivity screen = Robolectric.buildActivity(RssiLimitSetActivity.class).setup().get();
        // Before any change, the limit screen shows 78.
        assertEquals("78", ((TextView) screen.findViewById(R.id.rssi_cur_value)).getText().toString());
        ((EditText) screen.findViewById(R.id.edit_rssi_limit)).setText("#70");   // the phone keypad has # too
        // "#70" is refused, and the screen stays open.
        screen.findViewById(R.id.btn_commit).performClick();
        assertFalse(screen.isFinishing());
        ((EditText) screen.findViewById(R.id.edit_rssi_limit)).setText("70");
        screen.findViewById(R.id.btn_commit).performClick();
        // Plain 70 is accepted with result code 1 and stored as -70, which both the live service
        // and a new one use as minRssi.
        assertEquals(1, shadowOf(screen).getResultCode());
        assertEquals(-70, (int) ReflectionHelpers.getField(service, "minRssi"));
        assertEquals(-70, (int) atStart("minRssi"));
    }

    @Test
    public void antiPassbackStopsAtTenMinutesAndTheServiceStartsWithIt() {
        AntiPassbackActivity screen = Robolectric.buildActivity(AntiPassbackActivity.class).setup().get();
        TextView time = screen.findViewById(R.id.anti_passback_time_text);
        // An unset interval shows as Off.
        assertEquals("Off", time.getText().toString());
        ((SeekBar) screen.findViewById(R.id.anti_passback_sbAntipass)).setProgress(599);
        // Starting from 599 s, two presses of add reach 600 and stop there instead of going on to
        // 601; the screen shows this as 10 min.
        screen.findViewById(R.id.btn_anti_passback_add).performClick();
        screen.findViewById(R.id.btn_anti_passback_add).performClick();
        assertEquals("10 min", time.getText().toString());
        screen.findViewById(R.id.btn_commit).performClick();
        // Stored as 600 seconds, and a new service starts with antipassbackInterval at 600.
        assertEquals(600, Prefs.getInt2(PrefKeys.antipassbackKey));
        assertEquals(600, (int) atStart("antipassbackInterval"));
    }
}
