/*
 * Exercises the main screen's door opening under Robolectric with simulated readers and a
 * programmer placed near the phone. Each test starts a fresh phone, then calls open, which fetches
 * the service, builds the main screen and gives the service time to connect; tearDown destroys
 * that screen. Most tests let phone time pass with Peripheral.run until a condition holds. Started
 * screens are found through next, and results are fed back with receiveResult. Readers are
 * controlled through fields such as modes, rssi and manualOpenDisabled.
 */
package com.bluetooth.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bluetooth.btcardsdk.bluetoothutils.BluetoothLeService;
import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.btcardsdk.bluetoothutils.TestPhone;
import com.bluetooth.lock_vanderbilt.R;

import app.ble.core.model.DeviceNameEntry;
import app.prefs.PrefKeys;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stub.DoorReader;
import stub.Peripheral;
import stub.Programmer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Two addresses used by the readers and the programmer; a test that needs two devices gives
     * each its own address.
     */
    private static final String FRONT = "C0:FF:EE:00:00:01";
    private static final String BACK = "C0:FF:EE:00:00:02";
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothLeService service;
    private ActivityController<BluetoothMainActivity> main;

    @Before
    public void setUp() {
        TestPhone.start();
    }

    @After
    public void tearDown() {
        // Every test calls open, so main is set by the time this runs.
        main.pause().stop().destroy();
    }

    private DoorReader reader(String address, String name) {
        // Built with the phone's key so that the reader and the phone share credentials, and
        // placed in range at once.
        DoorReader reader = new DoorReader(TestPhone.KEY, address, name);
        reader.near();
        return reader;
    }

    /** The main screen, once the service it starts is connected. */
    private BluetoothMainActivity open() {
        // The service is fetched before the screen is built. Idling the main looper 300 ms then
        // lets the service the screen starts connect.
        service = TestPhone.service();
        main = Robolectric.buildActivity(BluetoothMainActivity.class).setup();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        return main.get();
    }

    /** Lets time pass until the app opens the given screen (other starts, such as permission requests, pass by). */
    private Intent next(Class<?> screen) {
        // A one-element array, because the lambda cannot assign a local. Non-matching intents,
        // such as permission requests, are consumed and dropped. The loop stops at the first
        // match, so later starts stay queued.
        Intent[] found = new Intent[1];
        assertTrue(Peripheral.run(8000, () -> {
            for (Intent intent; found[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                found[0] = new ComponentName(app, screen).equals(intent.getComponent()) ? intent : null;
            }
            return found[0] != null;
        }));
        return found[0];
    }

    /** Lets ms of real time pass near the readers: the service's signal averages and poll timer keep that clock. */
    private static void during(long ms) {
        // The deadline is on the wall clock, and the timeout is Long.MAX_VALUE, so only real
        // elapsed time ends the wait.
        long end = System.currentTimeMillis() + ms;
        Peripheral.run(Long.MAX_VALUE, () -> System.currentTimeMillis() >= end);
    }

    private String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theCentreButtonNearAReaderOpensTheDoor() {
        TestPhone.activate();
        DoorReader reader = reader(FRONT, "BR#Front");
        BluetoothMainActivity screen = open();
        // The reader advertises as "BR#Front", while the status line begins with "Front".
        assertTrue(Peripheral.run(5000, () -> text(screen, R.id.text_dsc1).startsWith("Front")));

        screen.findViewById(R.id.centerImage).performClick();
        Intent success = next(PunchCardSuccessActivity.class);
        assertEquals(1, reader.opened);
        // A successful open counts one swipe in preferences. The success screen shows the door
        // name, a space, then open_success.
        assertEquals(1, Prefs.getInt2(PrefKeys.swipeCountKey));
        ActivityController<PunchCardSuccessActivity> shown = Robolectric.buildActivity(PunchCardSuccessActivity.class, success).setup();
        assertEquals("Front " + app.getString(R.string.open_success), text(shown.get(), R.id.door_open_success));
        shown.pause().stop().destroy();
    }

    @Test
    public void afterALocalInitWithTheProgrammerStillNearTheCentreButtonOpensTheDoor() {
        new Programmer(TestPhone.KEY, BACK, TestPhone.info()).near();
        DoorReader reader = reader(FRONT, "BR#Front");
        BluetoothMainActivity screen = open();
        // The main screen is paused and stopped while the init screen runs, then restarted and
        // resumed. The reader name may take up to 20 s to show after that.
        main.pause().stop();
        ActivityController<InitBTActivity> init = Robolectric.buildActivity(InitBTActivity.class).setup();
        init.get().findViewById(R.id.btn_init).performClick();
        // The local init prompt is confirmed by its submit button; the test then waits up to 8 s
        // for the service to become ready.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.text_submit).performClick();
        assertTrue(Peripheral.run(8000, service::isServiceReady));
        init.pause().stop().destroy();
        main.restart().resume();
        assertTrue(Peripheral.run(20000, () -> text(screen, R.id.text_dsc1).startsWith("Front")));
        screen.findViewById(R.id.centerImage).performClick();
        next(PunchCardSuccessActivity.class);
        assertEquals(1, reader.opened);
    }

    @Test
    public void aReaderThatRefusesManualOpeningGivesTheFailScreenWithItsName() {
        TestPhone.activate();
        DoorReader reader = reader(FRONT, "BR#Front");
        reader.manualOpenDisabled = true;
        BluetoothMainActivity screen = open();
        // The picker is opened only after the service has found the reader, so the picked address
        // resolves to a device.
        assertTrue(Peripheral.run(3000, () -> service.findDevice(FRONT).device != null));

        screen.findViewById(R.id.ll_back).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Feeding result code 1 with a deviceAddress extra acts as if that door had been picked
        // from the list.
        shadowOf(screen).receiveResult(pick, 1, new Intent().putExtra("deviceAddress", FRONT));
        Intent fail = next(PunchCardFailActivity.class);
        ActivityController<PunchCardFailActivity> shown = Robolectric.buildActivity(PunchCardFailActivity.class, fail).setup();
        // The fail text joins the reader name and disable_use_menubutton with no space, and the
        // reader is never opened.
        assertEquals("Front" + app.getString(R.string.disable_use_menubutton), text(shown.get(), R.id.content_text));
        assertEquals(0, reader.opened);
        shown.pause().stop().destroy();
    }

    @Test
    public void theDoorListShowsTheNearbyReadersAndOpensThePickedOne() {
        TestPhone.activate();
        DoorReader front = reader(FRONT, "BR#Front");
        DoorReader back = reader(BACK, "BR#Back");
        BluetoothMainActivity screen = open();
        screen.findViewById(R.id.ll_back).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        ActivityController<SelectOpenActivity> select = Robolectric.buildActivity(SelectOpenActivity.class, pick).setup();
        ListView list = select.get().findViewById(R.id.listview);
        assertTrue(Peripheral.run(3000, () -> list.getAdapter().getCount() == 2));

        // Row order is not fixed, so the row whose entry is named "BR#Back" is found first. Its
        // position doubles as the item id.
        int backRow = ((DeviceNameEntry) list.getAdapter().getItem(0)).name.equals("BR#Back") ? 0 : 1;
        list.performItemClick(null, backRow, backRow);
        assertTrue(select.get().isFinishing());
        // The picker's own result code and intent are handed back, so only the picked reader
        // opens.
        shadowOf(screen).receiveResult(pick, shadowOf(select.get()).getResultCode(), shadowOf(select.get()).getResultIntent());
        select.pause().stop().destroy();
        next(PunchCardSuccessActivity.class);
        assertEquals(1, back.opened);
        assertEquals(0, front.opened);
    }

    @Test
    public void theDoorListTakesANewReaderOnlyWhenItRedraws() throws InterruptedException {
        TestPhone.activate();
        reader(FRONT, "BR#Front");
        BluetoothMainActivity screen = open();
        screen.findViewById(R.id.ll_back).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        ActivityController<SelectOpenActivity> select = Robolectric.buildActivity(SelectOpenActivity.class, pick).setup();
        ListView list = select.get().findViewById(R.id.listview);
        assertTrue(Peripheral.run(3000, () -> list.getCount() == 1));

        // the phone hears a second reader; the app takes it on its worker thread while the main thread waits
        DoorReader back = new DoorReader(TestPhone.KEY, BACK, "BR#Back");
        // These sleeps are real time, so the service's worker thread runs while the main looper
        // stays idle.
        Thread.sleep(150);   // the phone keeps one result per 100 ms
        back.advertiseOnce();
        // Polls up to 30 times at 100 ms, so at most about 3 s, for the worker thread to record
        // the new reader.
        for (int t = 0; t < 30 && service.findDevice(BACK).device == null; t++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        // the list view's count and its adapter's stay the same until the list is told (else its next layout throws)
        assertEquals(list.getCount(), list.getAdapter().getCount());
        assertTrue(Peripheral.run(1000, () -> list.getCount() == 2));
        select.pause().stop().destroy();
    }

    @Test
    public void aHandsFreeReaderOpensAfterTheCentreButtonOpenedAnother() {
        TestPhone.activate();
        reader(FRONT, "BR#Front");
        BluetoothMainActivity screen = open();
        assertTrue(Peripheral.run(5000, () -> text(screen, R.id.text_dsc1).startsWith("Front")));
        screen.findViewById(R.id.centerImage).performClick();
        next(PunchCardSuccessActivity.class);

        DoorReader handsFree = reader(BACK, "BR#Back");
        // Per the test name, mode 2 makes the reader open on its own. After the centre button has
        // opened one door, a second reader in that mode still opens within 8 s.
        handsFree.modes = 2;
        assertTrue(Peripheral.run(8000, () -> handsFree.opened == 1));
    }

    @Test
    public void aHandsFreeReaderOpensAfterACentreButtonOpenWhoseLinkDropped() {
        TestPhone.activate();
        boolean[] dropped = {false};
        // This reader overrides onRequest: it leaves range without answering and reports a
        // disconnect through the service's GATT shadow, which drops the link mid-open.
        new DoorReader(TestPhone.KEY, FRONT, "BR#Front") {
            @Override
            protected void onRequest(byte[] r) {   // takes the request, then leaves range before it answers
                away();
                dropped[0] = true;
                shadowOf(service.gatt).notifyDisconnection(FRONT);
            }
        }.near();
        BluetoothMainActivity screen = open();
        assertTrue(Peripheral.run(5000, () -> text(screen, R.id.text_dsc1).startsWith("Front")));
        screen.findViewById(R.id.centerImage).performClick();
        assertTrue(Peripheral.run(8000, () -> dropped[0]));

        DoorReader handsFree = reader(BACK, "BR#Back");
        handsFree.modes = 2;
        // Even after that dropped link, a hands-free reader still opens within 8 s.
        assertTrue(Peripheral.run(8000, () -> handsFree.opened == 1));
    }

    @Test
    public void showToGoOpensOncePerApproach() {
        TestPhone.activate();
        DoorReader reader = reader(FRONT, "BR#Front");
        reader.modes = 1;
        open();
        for (int approach = 1; approach <= 2; approach++) {
            // Each approach is 2.5 s far away, then 3 s at the door. The open count must equal the
            // approach number, 1 then 2, so staying at the door never opens twice.
            reader.rssi = -80;   // walking away: still heard, weaker than the near level (69) + 3
            during(2500);
            reader.rssi = -50;   // at the door
            during(3000);
            assertEquals(approach, reader.opened);
        }
    }

    @Test
    public void onlyPowerSavingPausesTheSearchAfter30SecondsWithoutMotion() {
        TestPhone.activate();
        View centre = open().findViewById(R.id.centerImage);
        // The last motion is moved 31 s into the past, beyond the 30 s limit. With power saving
        // off, the centre view's text still differs from power_saved 2.5 s later.
        ReflectionHelpers.setField(service, "lastSeen", System.currentTimeMillis() - 31000);   // the last motion
        String saving = app.getString(R.string.power_saved);
        during(2500);
        assertNotEquals(saving, ReflectionHelpers.getField(centre, "text"));

        ActivityController<SetActivity> settings = Robolectric.buildActivity(SetActivity.class).setup();
        // Turning power saving on in settings makes the same idle phone show power_saved within
        // the next 2.5 s.
        settings.get().findViewById(R.id.switch_power_save).performClick();
        settings.pause().stop().destroy();
        during(2500);
        assertEquals(saving, ReflectionHelpers.getField(centre, "text"));
    }

    @Test
    public void withoutACredentialTheMainScreenAsksForInitialisation() {
        BluetoothMainActivity screen = open();
        assertEquals(app.getString(R.string.un_init), text(screen, R.id.text_dsc1));
        // Without a credential, the status shows un_init, the centre button is disabled and a
        // prompt_init popup is shown.
        assertFalse(screen.findViewById(R.id.centerImage).isEnabled());
        TextView prompt = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.text_content);
        assertEquals(app.getString(R.string.prompt_init), prompt.getText().toString());
    }

    @Test
    public void theMainScreenSchedulesTheBackgroundJob() {
        open();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Within 2 s the screen has scheduled a job, and the first pending job runs MyJobService.
        assertTrue(Peripheral.run(2000, () -> !jobs.getAllPendingJobs().isEmpty()));
        JobInfo job = jobs.getAllPendingJobs().get(0);
        assertEquals(MyJobService.class.getName(), job.getService().getClassName());
    }
}
