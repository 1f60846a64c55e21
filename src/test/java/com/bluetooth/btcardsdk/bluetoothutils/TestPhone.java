package com.bluetooth.btcardsdk.bluetoothutils;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.bluetooth.lock.BluetoothAplication;

import java.util.HexFormat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stub.CardScheme;
import stub.Host;

/** The phone of a test: its native library, SDK registration, Bluetooth and stored credential. */
public final class TestPhone {
    public static final String SDK_KEY = "00112233445566778899AABBCCDDEEFF";
    public static final byte[] KEY = HexFormat.of().parseHex(SDK_KEY);
    private static final byte[] NONE = {99, 0, 0, 0, 0};

    private TestPhone() {
    }

    /**
     * Gives the phone its ANDROID_ID and Bluetooth, registers the test's own SDK key, and leaves the demo key list
     * as LoadingActivity does on the first start.
     */
    public static void start() {
        Host.phone(RuntimeEnvironment.getApplication());
        BleUtil.registerSdk(SDK_KEY);
        BleUtil.setPrimaryListMode(false);
        // a new process: no card manager, last click or anti-passback time left over from the previous test
        ReflectionHelpers.setStaticField(BluetoothCardManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BleUtil.class, "lastCallTime", 0L);
        ReflectionHelpers.setStaticField(BluetoothLeService.class, "antipassbackInterval", 0);
    }

    /**
     * The system's side of the main screen's startForegroundService and bindService: the card service, bound, and
     * handed to the card manager and the Application as the main screen does once it is connected.
     */
    public static BluetoothLeService service() {
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLeService.class), service.onBind(null));
        BluetoothCardManager.getInstance().initAdapter(service);
        BluetoothCardManager.getInstance().setBleService(service);
        BluetoothAplication.getInstance().setBluetoothService(service);
        return service;
    }

    /** Token info with no date limits and no open-count limit. */
    public static byte[] info() {
        return CardScheme.info(7, 0, "", 0, NONE, NONE, NONE, new byte[]{1, 2, 3, 4}, 0);
    }

    /** Stores a cloud credential for this phone, as the activation screens do when the cloud answers. */
    public static void activate() {
        activate(info());
    }

    public static void activate(byte[] info) {
        String btan = BleUtil.getActivateCode();
        String credential = CardScheme.credential(KEY, btan, info, new byte[]{20, 1, 1, 0, 0}, new byte[]{99, 12, 31, 0, 0});
        BluetoothCardManager.getInstance().onRemoteAuthSuccess(BleUtil.decodeRemoteAuth(credential, btan).blocks);
    }
}
