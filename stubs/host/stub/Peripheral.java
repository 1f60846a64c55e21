package stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for a BLE peripheral (a device) under Robolectric's Bluetooth shadows. While near the phone it
 * advertises its scan record to the phone's scans and accepts GATT connections on service FF00 with one
 * characteristic 4A5B (write + notify, with its CCCD): each write goes to onWrite, answers go back by notify.
 * DoorReader extends it; a device with another protocol overrides scanRecord, onConnect and onWrite.
 */
public abstract class Peripheral {
    public static final UUID SERVICE = uuid("ff00");
    public static final UUID CHARACTERISTIC = uuid("4a5b");
    public static final UUID CCCD = uuid("2902");
    private static final List<Peripheral> NEAR = new ArrayList<>();
    private static Object world;
    private static int turn;

    public final BluetoothDevice device;
    public String name;
    /** The signal the phone receives, in dBm. */
    public int rssi = -50;
    private final Handler air = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CCCD,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;

    protected Peripheral(String address, String name) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        characteristic.addDescriptor(cccd);
        service.addCharacteristic(characteristic);
    }

    /** The advertisement: flags, service UUIDs, manufacturer data, name. */
    protected abstract byte[] scanRecord();

    /** A new connection: a session starts. */
    protected void onConnect() {
    }

    /** One write of the phone to the characteristic. */
    protected abstract void onWrite(byte[] value);

    /** Brings the peripheral near the phone: it advertises and accepts connections from now on. */
    public void near() {
        if (!nearby().contains(this)) {
            NEAR.add(this);
        }
    }

    public void away() {
        nearby().remove(this);
    }

    /** Notifies frame to the connected phone, in notifications of at most 20 bytes, once it listens. */
    protected void notify(byte[] frame) {
        BluetoothGatt g = gatt;
        BluetoothGattCallback p = phone;
        air.post(() -> {
            if (!shadowOf(g).isConnected() || !Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                return;
            }
            for (int i = 0; i < frame.length; i += 20) {
                characteristic.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
                p.onCharacteristicChanged(g, characteristic);
            }
        });
    }

    /**
     * Lets up to ms of phone time pass, in steps of 100 ms, until done holds: each step one near peripheral
     * advertises (the phone keeps one result per 100 ms), the phone's worker threads get a moment, and the
     * main looper runs. Returns done's last answer.
     */
    public static boolean run(long ms, BooleanSupplier done) {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 100) {
            advertise();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return done.getAsBoolean();
    }

    private static void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (nearby().isEmpty() || scanner == null) {
            return;
        }
        NEAR.get(turn++ % NEAR.size()).advertiseOnce();
    }

    /** One advertisement of this peripheral to the phone's scans, on the calling thread. */
    public void advertiseOnce() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), rssi,
                SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The near peripherals of this test's phone (tests share static state). */
    private static List<Peripheral> nearby() {
        if (world != RuntimeEnvironment.getApplication()) {
            world = RuntimeEnvironment.getApplication();
            NEAR.clear();
        }
        return NEAR;
    }

    private void accept(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattCallback p = shadow.getGattCallback();
        shadow.setGattCallback(new Link(p));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        air.post(() -> {
            if (nearby().contains(this)) {
                gatt = g;
                phone = p;
                cccd.setValue(null);
                onConnect();
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    /** The phone's callback, with each of its writes handed to the peripheral first. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback p;

        Link(BluetoothGattCallback p) {
            this.p = p;
        }

        /** As on a phone, a disconnection is reported later, and not at all once the phone closed the client. */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothGatt.STATE_CONNECTED) {
                p.onConnectionStateChange(g, status, state);
            } else {
                air.post(() -> {
                    if (!shadowOf(g).isClosed()) {
                        p.onConnectionStateChange(g, status, state);
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            p.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            p.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onWrite(c.getValue().clone());
            p.onCharacteristicWrite(g, c, status);
        }
    }
}
