/*
 * Checks the About screen over the service that ServiceTest provides: the rows it lists, the
 * ten-tap switch between the demo key list and the normal one, and the ten-tap log mail. Every
 * screen is built after the clock moves on 10 s. The tap helper clicks one list row a given number
 * of times with no delay between clicks.
 */
package com.bluetooth.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.bluetooth.btcardsdk.bluetoothutils.BleUtil;
import com.bluetooth.btcardsdk.bluetoothutils.TestPhone;
import com.bluetooth.lock.model.AboutItem;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AboutTest extends ServiceTest {

    private static AboutActivity about() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));   // the phone has been up for a while
        return Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    private static void tap(AboutActivity about, int row, int times) {
        ListView list = about.findViewById(com.bluetooth.lock_vanderbilt.R.id.listView_about);
        for (int i = 0; i < times; i++) {
            // A null view is enough here: the click goes to the list's item listener with the row
            // as both position and id.
            list.performItemClick(null, row, row);
        }
    }

    @Test
    public void aboutShowsThePhoneTheAppAndTheCredential() {
        TestPhone.activate();
        ListView list = about().findViewById(com.bluetooth.lock_vanderbilt.R.id.listView_about);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AboutItem item = (AboutItem) list.getAdapter().getItem(i);
            rows.add(item.title + "=" + item.value);
        }
        // Rows are checked by position as title=value pairs, so reordering the rows shifts these
        // indices.
        assertEquals("App version=V 1.0", rows.get(1));
        assertEquals("Authorizations=1", rows.get(2));
        assertEquals("Run in background=Off", rows.get(3));
        // The card number is the uid read as one big-endian int: 0x01020304 = 16909060.
        assertEquals("Card number=16909060", rows.get(5));   // uid 01 02 03 04
    }

    @Test
    public void tenQuickTapsOnTheVersionSwitchToTheDemoListAndBack() {
        AboutActivity about = about();
        // Ten taps on the version row switch to the demo list, reload the service, start the main
        // screen and finish About; ten more taps on a new About switch back.
        tap(about, 1, 10);
        assertTrue(BleUtil.isPrimaryListMode());
        assertTrue(service.isServiceReady());                  // reloaded with the demo list
        assertEquals(BluetoothMainActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        assertTrue(about.isFinishing());

        tap(about(), 1, 10);
        assertEquals(false, BleUtil.isPrimaryListMode());
    }

    @Test
    public void tenQuickTapsOnThePhoneRowMailTheNewestLogs() throws Exception {
        AboutActivity about = about();
        File logs = new File(about.getExternalCacheDir(), "Logs");
        logs.mkdirs();
        for (int i = 0; i < 5; i++) {
            File log = new File(logs, "log" + i + ".txt");
            try (FileOutputStream out = new FileOutputStream(log)) {
                out.write(i);
            }
            // Modified times of 1,000,000 ms times (i + 1) make log4 the newest file and log0 the
            // oldest.
            log.setLastModified(1_000_000L * (i + 1));
        }
        tap(about, 0, 10);
        // the newest three stay: the app's own log of today, log4 and log3
        for (int i = 0; i < 5; i++) {
            assertEquals(i >= 3, new File(logs, "log" + i + ".txt").exists());
        }
        // The log mail goes out through a chooser that wraps the mail intent; its stream points to
        // a zip holding the three kept logs.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        File zip = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        try (ZipFile z = new ZipFile(zip)) {
            assertEquals(3, z.size());
        }
    }

}
