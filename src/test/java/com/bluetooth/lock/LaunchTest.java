/*
 * Walks the launch screens under Robolectric: the disclaimer leads to loading, and loading leads
 * to the main screen, either at once on first install or after a delay. Each test reads the
 * started intents through started and checks the first-install flag in AppConfig.
 */
package com.bluetooth.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

import com.bluetooth.btcardsdk.bluetoothutils.BleUtil;
import com.bluetooth.lock_vanderbilt.R;

import app.config.AppConfig;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The launch chain: disclaimer, loading, main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static Intent started(Activity activity, Class<?> screen) {
        // Drains the activity's started intents until one names the given screen. Intents without
        // a component or for other screens are consumed and lost, so a second call sees only later
        // starts.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void agreeingEnablesTheButtonWhichLeadsToLoading() {
        DislaimerActivity disclaimer = Robolectric.buildActivity(DislaimerActivity.class).setup().get();
        Button agree = disclaimer.findViewById(R.id.btn_dislaimer_agrees);
        // The agree button stays disabled until the checkbox is ticked.
        assertFalse(agree.isEnabled());
        ((CheckBox) disclaimer.findViewById(R.id.checkBox_dislaimer_agrees)).setChecked(true);
        assertTrue(agree.isEnabled());
        agree.performClick();
        // Agreeing starts the loading screen and finishes the disclaimer, so back does not return
        // to it.
        assertTrue(started(disclaimer, LoadingActivity.class) != null);
        assertTrue(disclaimer.isFinishing());
    }

    @Test
    public void theFirstStartGoesStraightToTheMainScreenAndLaterStartsSkipTheDisclaimer() {
        assertTrue(AppConfig.isFirstInstall());
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // On first install, loading starts the main screen during setup with no delay, clears the
        // first-install flag and leaves primary list mode off.
        assertTrue(started(loading, BluetoothMainActivity.class) != null);
        assertFalse(AppConfig.isFirstInstall());
        assertFalse(BleUtil.isPrimaryListMode());

        DislaimerActivity disclaimer = Robolectric.buildActivity(DislaimerActivity.class).setup().get();
        // After that first start, the disclaimer passes straight on to loading without waiting for
        // a tick.
        assertTrue(started(disclaimer, LoadingActivity.class) != null);
        assertTrue(disclaimer.isFinishing());
    }

    @Test
    public void laterStartsShowTheSplashForTwoSecondsBeforeTheMainScreen() {
        AppConfig.setFirstInstall(false);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // After 1900 ms the main screen has not started; 200 ms more (2100 in all) crosses the
        // two-second delay and it starts, and loading finishes.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertEquals(null, started(loading, BluetoothMainActivity.class));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(started(loading, BluetoothMainActivity.class) != null);
        assertTrue(loading.isFinishing());
    }
}
