/*
 * Tracks nearby BLE readers, keeping one SignalTracker per address with an averaged RSSI, a
 * cooldown and a miss count, and starts card sessions through BluetoothCardManager. Scan records
 * enter the GattCallback built in startScan, go through updateDeviceList and getStrongestDevice,
 * and reach handleScanResult on a ThreadPoolManager worker, while shake and address requests
 * arrive through dispatchState. ScanTask runs once a second to age entries and restart scans. Once
 * connected, gattCallback relays GATT events, and the listener from initCallbacks sends the first
 * command frames. The tracker list is guarded by synchronized(this), and the phase and mode fields
 * are plain fields written from GATT, Timer, worker and main threads.
 */
package com.bluetooth.btcardsdk.bluetoothutils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.ble.util.LogUtil;
import app.ble.util.ThreadPoolManager;
import app.callback.ActionListener;
import app.callback.CharacteristicListener;
import app.callback.CharacteristicNotifyListener;
import app.callback.DoorCallback;
import app.callback.DoorEventListener;
import app.callback.GattCallback;
import app.callback.Lifecycle;
import app.callback.ProgressListener;
import app.callback.ReadyListener;
import app.callback.ScanController;
import app.callback.ShakeDetector;
import app.callback.StatusListener;
import app.callback.ValueListener;
import app.model.CardRecord;
import app.model.ConnectOptions;
import app.model.ConnectionState;
import app.model.DeviceEntry;
import app.model.SignalTracker;
import app.prefs.PrefKeys;
import app.res.ResIdGroupA;
import app.res.ResIdGroupC;
import app.res.ResIdGroupE;
import lib.log.Logger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * NewApi lint is silenced for the whole class, so API levels are checked by hand with
 * Build.VERSION.SDK_INT around notification channels and startForegroundService.
 */
@SuppressLint("NewApi")
public class BluetoothLeService extends Service {
    /**
     * A characteristic with this UUID is reported by broadcastCharacteristic as one integer value.
     * Every other characteristic is reported as raw text plus a hex dump.
     */
    public static final UUID serviceUuid = UUID.fromString(Uuids.heartRateMeasureUuid);
    /**
     * The static card fields below are filled only by parseDeviceData from BleUtil.buildTokenInfo.
     * Being static, they are shared by every instance of the service in the process and outlive a
     * restart of the service.
     */
    private static byte[] versionBytes = new byte[]{0, 0};
    private static byte[] statusBytes = new byte[]{0, 0, 0};
    private static byte[] randomBytes = new byte[]{0, 0, 0, 0, 0};
    private static byte[] idBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static byte[] startDateBytes = new byte[]{0, 0, 0, 0, 0};
    private static byte[] endDateBytes = new byte[]{0, 0, 0, 0, 0};
    private static byte[] dateBytes = new byte[]{0, 0, 0, 0, 0};
    /**
     * uidLength is the index of the last non-zero byte in uidBytes, so getUidHex keeps only the
     * bytes up to and including that index.
     */
    private static byte[] uidBytes = new byte[16];
    private static int uidLength = 0;
    private static byte flagByte = 0;
    /**
     * maxTries is 0 when the card sets no limit, because the swipe-count check in initCallbacks
     * only applies when it is non-zero.
     */
    private static int maxTries = 0;
    private static byte typeFlag = 0;
    /**
     * Set by parseDeviceData so the token is parsed once. Only loadCardData clears it, which
     * forces a fresh parse.
     */
    private static boolean dataLoaded = false;
    /**
     * Non-null only while ScanTask is scheduled. startPolling creates it and cancelPollTimer drops
     * it.
     */
    private Timer pollTimer;
    CardReader cardReader;
    GattCallback scanCallback;
    /**
     * Mirrors cmdStep > 0 or a prepareFrames(true) call. In the ready callback it selects the
     * command path over the plain read path, and while it is set the replay of the strongest
     * device in startScan is skipped.
     */
    private boolean busy;
    /**
     * Kept by connectByAddress so that connectToTarget can retry the same device after a drop.
     */
    private String targetAddress;
    /**
     * Compared case-insensitively in handleScanResult to let a user-chosen reader bypass the
     * automatic triggers. resetSession clears it to an empty string.
     */
    private String selectedAddress;
    /**
     * Null means no card data. In that case startPolling stops the timer and isFlagSet returns
     * false.
     */
    private List<byte[]> dataPackets;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter adapter;
    private ValueListener deviceListener;
    private ValueListener rssiListener;
    private StatusListener stateListener;
    /**
     * Created in initService. setAutoScan, dispatchState and the connect callbacks dereference it,
     * so they need initService to have run.
     */
    private ConnectionHelper connector;
    private ScanController dataListener;
    private DoorEventListener doorEventListener;
    private boolean autoConnect = true;
    private boolean rssiEnabled = false;
    private boolean scanAllowed = false;
    private boolean serviceReady = false;
    private boolean directFlag = false;
    /**
     * workMode is 1 while working with BR# readers (set by setReaderWorkMode,
     * registerConnectListener and BR# scan results) and 0 for the BT_Smart path or after
     * resetMode. Most session callbacks act only in mode 1.
     */
    private int workMode;
    /**
     * extended is set when the reader reports version 17 or higher, and directFlag when it reports
     * 20 or higher. Both are recomputed for every BR# record after clearFlags.
     */
    private boolean extended = false;
    /**
     * Copied from tracker.options.version when a session starts. The ready callback uses the
     * random-packet protocol for versions from 20 up, except 255.
     */
    private int cardVersion = 0;
    /**
     * Zero means no pending command. The start methods set 1 to 7, and in the extended busy path
     * the step picks the mode byte given to buildFirmRandomPackets.
     */
    private int cmdStep = 0;
    /**
     * Both buffers are rebuilt in place by prepareFrames: commandBuffer holds 21 bytes and
     * frameBuffer holds 32, each ending in an XOR checksum and a fixed end byte.
     */
    private final byte[] commandBuffer = new byte[21];
    private final byte[] frameBuffer = new byte[32];
    /**
     * 0 is idle, 1 is connecting (connectByAddress or connectToTarget) and 2 is connected. Every
     * automatic trigger requires 0, and the session-end callbacks and disconnectGatt reset it.
     */
    public int connectPhase = 0;
    /**
     * gattState follows the connection with the same 0/1/2 values. enableNotify writes the
     * descriptor only at 2.
     */
    private int gattState = 0;
    private String connectedName;
    /**
     * Set to 1 when a connection starts and to 2 once the ready callback has sent its first
     * frames, then back to 0 at session end. The disconnect handler reads it to choose between
     * reconnecting and reporting failure.
     */
    public int retryCount = 0;
    /**
     * These callbacks arrive on a Binder thread of the Bluetooth stack, not the main thread, so
     * the work in them touches shared fields without synchronisation.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // The ready listener is told about every descriptor write whatever its status.
        // enableNotify relies on this to know when notifications are set up.
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (descriptorListener != null) {
                descriptorListener.onReady();
            }
        }

        // newState 2 is BluetoothProfile.STATE_CONNECTED and 0 is STATE_DISCONNECTED; the
        // connecting and disconnecting states are ignored.
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == 2) {
                connectedFlag = true;
                LogUtil.logError(" curConnectStatus", "curConnectStatus =-->2222222222222222222");
                connectPhase = 2;
                gattState = 2;
                sendAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
                // Service discovery starts immediately after the connect.
                // ACTION_GATT_SERVICES_DISCOVERED is broadcast only if it succeeds.
                gatt.discoverServices();
            } else if (newState == 0) {
                gattState = 0;
                sendAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
                gatt.close();

                // Both the callback's gatt and the field are closed. Setting the field to null
                // makes writeCharacteristic, enableNotify and getCharacteristic skip until a new
                // connect.
                try {
                    if (BluetoothLeService.this.gatt != null) {
                        BluetoothLeService.this.gatt.close();
                        BluetoothLeService.this.gatt = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reconnects exactly once: a drop while connecting or connected, with retryCount 1
                // and a connection opened by connectByAddress (connectType 1), calls
                // connectToTarget. That call resets connectType to 0, so a second drop lands in
                // the failure branch. Example: connectByAddress gives phase 1, retry 1, type 1; a
                // drop reconnects; a further drop reports failure.
                if ((connectPhase != 1 && connectPhase != 2) || retryCount != 1 || connectType != 1) {
                    LogUtil.logError(" onConnectionStateChange ", "STATE_DISCONNECTED 主动断开1");
                    if (BluetoothCardManager.getInstance().firmwareListener != null) {
                        BluetoothCardManager.getInstance().firmwareListener.onFailure("00");
                        LogUtil.logError("updataFrimwareListener ", "DISCONNECTED fail 0000");
                    }

                    if (BluetoothCardManager.getInstance().readNameListener != null) {
                        BluetoothCardManager.getInstance().readNameListener.onClose();
                        BluetoothCardManager.getInstance().readNameListener = null;
                        LogUtil.logError("setReadNameListener ", "DISCONNECTED fail 1111");
                    }

                    LogUtil.logError("BluetoothLeService日志", "curConnectStatus =-->" + connectPhase + "--" + retryCount);
                    boolean failCal = false;
                    // A retryCount of 2 means the ready callback already sent frames, so a drop
                    // after that in phase 2 is treated like a failed connect and the connect timer
                    // is cancelled.
                    if (connectPhase == 2 && retryCount >= 2) {
                        retryCount = 0;
                        failCal = true;
                    }

                    if ((connectPhase == 1 || failCal)) {
                        BluetoothCardManager.getInstance().cancelConnectTimer();
                    }

                    try {

                        // The connect failure with codes 64 and 8 is reported only while
                        // disconnectLock is set. Otherwise the phase is just reset.
                        if (disconnectLock && (connectPhase == 1 || failCal)) {
                            BluetoothCardManager.getInstance().onConnectFailed(64, 8);
                        }

                        // Resetting phase and manualConnect frees the triggers in handleScanResult
                        // and swipeSelected for the next session.
                        connectPhase = 0;
                        manualConnect = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    connectToTarget();
                }
            }
        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Status 0 is BluetoothGatt.GATT_SUCCESS. Failed discoveries broadcast nothing.
            if (status == 0) {
                sendAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            }
        }

        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only successful reads (status 0) are broadcast.
            if (status == 0) {
                broadcastCharacteristic("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
            }
        }

        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Forwards to whichever listener the latest writeCharacteristic stored, regardless of
            // status. sendPackets chains its next write from here, so a single listener slot
            // allows one outstanding write chain.
            writeCallback.onCharacteristicChanged(characteristic);
        }

        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A notification goes to the listener registered by enableNotify and is also broadcast
            // as ACTION_DATA_AVAILABLE.
            if (notifyListener != null) {
                notifyListener.onNotify(characteristic);
            }

            broadcastCharacteristic("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
        }
    };
    /**
     * writeCallback is replaced on every writeCharacteristic call, and notifyListener and
     * descriptorListener on every successful enableNotify call.
     */
    private CharacteristicListener writeCallback;
    private CharacteristicNotifyListener notifyListener;
    private ReadyListener descriptorListener;
    /**
     * Public and shared with BluetoothCardManager. It is closed and set to null on disconnect, in
     * disconnectGatt, in onDestroy and in the onMessage callback.
     */
    public BluetoothGatt gatt;

    private ScanTask scanTask;
    /**
     * Armed by dispatchState and cleared when a session starts. The selected-address branch, the
     * shake path and the replay in startScan all require it.
     */
    private boolean pendingScan = false;
    /**
     * Time of the last motion from the shake detector, or of service creation. isScanTimedOut
     * measures 30 seconds from here.
     */
    private long lastSeen = 0L;
    private boolean powerSave = false;
    /**
     * Decides which advertisers onScanResult processes: BR# names while false, BT_Smart names
     * while true.
     */
    private Boolean programmerMode = Boolean.FALSE;
    private final IBinder binder = new LocalBinder();
    /**
     * 1 after connectByAddress, 0 after connectToTarget. The disconnect handler reconnects only
     * for 1, which limits retries to one.
     */
    private int connectType = 0;
    /**
     * A Handler made with no Looper argument binds to the Looper of the thread that creates the
     * service, the main thread for a system-created service. Posts therefore run listener
     * callbacks there.
     */
    private Handler handler = new Handler();
    /**
     * Read by the ready callback to look up the key index through findDevice. An unknown address
     * yields an empty tracker and the key index stays 0.
     */
    public String sessionAddress = "";
    /**
     * In the connect onStart callback, 1 stores counter 1 and 3 stores counter 0. Other values
     * leave the stored counter alone.
     */
    public int scanModeFlag = 0;
    /**
     * Every read or write of this list happens inside synchronized(this), and so does
     * disconnectGatt, which locks the same monitor.
     */
    private List<SignalTracker> trackers = new ArrayList<>();
    /**
     * Replaced on every getStrongestDevice call with up to three nearby selectable readers and the
     * total match count.
     */
    public CardRecord cardRecord = new CardRecord();
    /**
     * RSSI threshold for readers below version 17. initService overwrites the 13 from rssiKey,
     * with 56 as the default.
     */
    private int threshold = 13;
    private boolean rssiListenerEnabled = false;
    private boolean availableFlag = true;
    private boolean scanningFlag = true;
    /**
     * Together with lastNotifyTime, limits listener updates from scan results to one every 300 ms.
     */
    private long lastScanTime = 0L;
    private long lastNotifyTime = 0L;
    public byte[] scanBuffer = new byte[256];
    /**
     * Set for each processed scan result and consumed by ScanTask, which counts idle ticks without
     * results to detect that no reader is present.
     */
    private boolean scanResultFlag = false;
    /**
     * True from STATE_CONNECTED until a session-end callback. sendPackets stops its chain as soon
     * as it turns false.
     */
    private boolean connectedFlag = false;
    /**
     * While set, dispatchState ignores requests, ScanTask keeps resetting scan state, and a drop
     * while connecting reports failure through onConnectFailed.
     */
    private boolean disconnectLock = false;
    /**
     * Built once by initCallbacks and reused by each trigger path as the session listener.
     */
    private ActionListener stateCallback = null;
    /**
     * True while a user-chosen session owns the connection. Direct-connect and shake paths skip
     * while it is set, and session callbacks clear it.
     */
    private boolean manualConnect = false;
    /**
     * Updated for each record that passes the first advertisement filter, even a weak one.
     * ScanTask restarts scanning when it is 2 seconds old.
     */
    private long lastScanTick = 0L;
    /**
     * Counts consecutive stale ticks during a connection. At 6, ScanTask forces connectPhase back
     * to 0.
     */
    private int failCount = 0;
    public int retryCounter = 0;
    /**
     * Minimum cooldown in ticks for every reader. Larger per-reader values come from
     * setAntipassTime.
     */
    private static int antipassbackInterval;
    /**
     * Floor for the strongest-reader search, and the RSSI threshold for readers below version 17
     * in isRssiAcceptable. setRssiThreshold always stores it negative.
     */
    private int minRssi = -78;
    private static int readerState;
    private byte[] bufferA;
    private byte[] bufferB;
    /**
     * Fixed read commands. The ready callback writes commandReadA to older non-busy readers and
     * commandReadB in the extended busy path at cmdStep 0.
     */
    private final byte[] commandReadA = new byte[]{91, 5, 17, 79, -75};
    private final byte[] commandReadB = new byte[]{91, 5, 51, 109, -75};
    /**
     * 1 while the power-save timeout is active, so the false notification is sent once when
     * activity returns.
     */
    private int timeoutState = 0;
    /**
     * Ticks without a scan result while idle. It drives the one-time onNoDeviceFound report and is
     * held at 100 at most.
     */
    private int connectTimeoutCount = 0;

    public static void setReaderState(int state) {
        readerState = state;
    }

    public static int getReaderState() {
        return readerState;
    }

    /**
     * Returns null when there is no connection. A missing service leaves service null, and the
     * resulting exception is swallowed so the result is also null.
     */
    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUuid, UUID uuid) {
        if (gatt == null) {
            return null;
        } else {
            BluetoothGattService service = gatt.getService(serviceUuid);
            BluetoothGattCharacteristic characteristic = null;

            try {
                characteristic = service.getCharacteristic(uuid);
            } catch (Exception e) {
            }

            return characteristic;
        }
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, CharacteristicListener characteristicListener) {
        // The listener is stored even when the write is skipped for lack of an adapter, connection
        // or characteristic, so it will not be called in that case.
        writeCallback = characteristicListener;
        if (adapter != null && gatt != null && characteristic != null) {
            gatt.writeCharacteristic(characteristic);
        }

    }

    private void swipeOnWorker(String address) {
        ThreadPoolManager.getInstance().execute(() -> swipeSelected(address));
    }

    /**
     * The extra for a generic characteristic is the raw bytes as a String, a newline, then each
     * byte as two hex digits and a space. For example, bytes 0x41 0x42 give "AB\n41 42 ". An empty
     * or null value sends the intent with no extra.
     */
    private void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        if (serviceUuid.equals(characteristic.getUuid())) {
            int flags = characteristic.getProperties();
            // 17 and 18 are BluetoothGattCharacteristic.FORMAT_UINT8 and FORMAT_UINT16. Bit 0 of
            // the property mask selects the 16-bit form, and the value is read from offset 1.
            int format = 17;
            if ((flags & 1) != 0) {
                format = 18;
            }

            int heartRate = characteristic.getIntValue(format, 1);
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", String.valueOf(heartRate));
        } else {
            byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                StringBuilder stringBuilder = new StringBuilder(data.length);
                int length = data.length;

                for (int i = 0; i < length; ++i) {
                    byte byteChar = data[i];
                    stringBuilder.append(String.format("%02X ", byteChar));
                }

                intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", (new String(data)) + "\n" + stringBuilder.toString());
            }
        }

        // A plain broadcast, so any receiver registered for the action string gets it.
        this.sendBroadcast(intent);
    }

    private void sendAction(String action) {
        Intent intent = new Intent(action);
        this.sendBroadcast(intent);
    }

    public void setScanning(boolean flag) {
        scanningFlag = flag;
    }

    public boolean isScanningEnabled() {
        return scanningFlag;
    }

    public void setAutoScan(boolean flag) {
        // Forwards to the ConnectionHelper created in initService, so it must not be called before
        // initService.
        connector.setEnabled(flag);
    }

    /**
     * Type 1 is a shake (strongest shake-to-open reader), 2 the strongest BR# reader, 3 an address
     * from the swipe detector, and 4 a user-selected address on a worker. Each accepted request
     * first sets work mode 1, cancels the connect timer and arms pendingScan. Other type values
     * only arm pendingScan. With no card data, connector is told instead.
     */
    private void dispatchState(int type, String addr) {
        if (disconnectLock) {
            return;
        }

        if (serviceReady) {
            setReaderWorkMode();
            BluetoothCardManager.getInstance().cancelConnectTimer();
            pendingScan = true;
            switch (type) {
                case 1:
                    swipeByShake();
                    break;
                case 2:
                    swipeStrongest();
                    break;
                case 3:
                    swipeDeviceByAddress(addr);
                    break;
                case 4:
                    swipeOnWorker(addr);
            }
        } else {
            connector.notifyNotInitialized();
        }

    }

    //--------------------------------------------------------------------------------------------------------------
    private class ScanTask extends TimerTask {
        private ScanTask() {
        }

        /**
         * Runs once a second from pollTimer. The work is handed to ThreadPoolManager, so the Timer
         * thread only submits it.
         */
        public void run() {
            ThreadPoolManager.getInstance().execute(() -> pollDevices());
        }

        private void pollDevices() {
            // A call without a device ages the whole list once per tick: cooldown remaining drops
            // by one and missCount rises, so remaining is counted in seconds.
            updateDeviceList(null, 0, null, null, new ConnectOptions());
            // With power saving on, times out 30 seconds after the last motion reported through
            // onMotion. While timed out, the listener hears true on every tick, and false once
            // when activity returns.
            if (BluetoothLeService.this.isScanTimedOut()) {
                if (BluetoothLeService.this.timeoutState == 0) {
                    // Remembers that a timeout was reported, so the false notification fires only
                    // once on recovery.
                    BluetoothLeService.this.timeoutState = 1;
                }

                if (BluetoothLeService.this.dataListener != null) {
                    BluetoothLeService.this.dataListener.onTimeoutChanged(true);
                }
            } else {
                if (BluetoothLeService.this.timeoutState == 1) {
                    BluetoothLeService.this.timeoutState = 0;

                    if (BluetoothLeService.this.dataListener != null) {
                        BluetoothLeService.this.dataListener.onTimeoutChanged(false);
                    }
                }

                // No scan record for 2 seconds. If a scan, connection or lock is active, the scan
                // is marked stopped and stale ticks during a connection are counted; otherwise
                // initCallbacks restarts scanning. Example: stuck in phase 1 without records, the
                // phase is forced to 0 after 6 ticks, about 6 seconds.
                if (System.currentTimeMillis() - BluetoothLeService.this.lastScanTick >= 2000L) {
                    BluetoothLeService.this.timeoutState = 0;
                    if (BluetoothCardManager.getInstance().isScanning() || BluetoothLeService.this.connectPhase != 0 || BluetoothLeService.this.disconnectLock) {
                        BluetoothLeService.this.retryCounter = 0;
                        // Clearing the manager's scanning flag allows a later tick to start a new
                        // scan once the connection ends.
                        BluetoothCardManager.getInstance().setScanning(false);
                        if (!BluetoothLeService.this.disconnectLock && BluetoothLeService.this.connectPhase != 0) {
                            ++BluetoothLeService.this.failCount;
                            if (BluetoothLeService.this.failCount >= 6) {
                                BluetoothLeService.this.failCount = 0;
                                BluetoothLeService.this.connectPhase = 0;
                            }
                        }
                    } else {
                        BluetoothLeService.this.failCount = 0;
                        ++BluetoothLeService.this.retryCounter;
                        BluetoothLeService.this.initCallbacks();
                    }
                } else {
                    BluetoothLeService.this.failCount = 0;
                }

                // Counts idle seconds without results. The report fires once, at the third tick,
                // and the counter then climbs to 100 and stays there, so it cannot fire again
                // until a result resets it to 0.
                if (BluetoothLeService.this.dataListener != null && BluetoothLeService.this.workMode == 1) {
                    if (!BluetoothLeService.this.scanResultFlag) {
                        if (BluetoothLeService.this.connectPhase == 0 && !BluetoothLeService.this.disconnectLock) {
                            BluetoothLeService.this.connectTimeoutCount++;
                            if (BluetoothLeService.this.connectTimeoutCount == 3) {
                                LogUtil.logError("ble", "没发现我们的蓝牙");
                                BluetoothLeService.this.dataListener.onNoDeviceFound();
                            } else if (BluetoothLeService.this.connectTimeoutCount >= 100) {
                                BluetoothLeService.this.connectTimeoutCount = 100;
                            }
                        }
                    } else {
                        BluetoothLeService.this.connectTimeoutCount = 0;
                        BluetoothLeService.this.scanResultFlag = false;
                    }
                }

                // The shake detector is null until initService has run, so it is set up here.
                if (BluetoothLeService.this.shakeDetector == null) {
                    BluetoothLeService.this.initService();
                }

            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    private void startForegroundNotice() {
        NotificationCompat.Builder notification;
        if (Build.VERSION.SDK_INT >= 26) {
            notification = new NotificationCompat.Builder(this, PrefKeys.runBackKey);
            notification.setSmallIcon(ResIdGroupA.icon);
            notification.setContent(new RemoteViews(this.getPackageName(), ResIdGroupC.notificationLayout));
            notification.setOngoing(true);
            startForeground(1017, notification.build());
        } else {
            startForeground(1017, buildNotification(this));
            this.startService(new Intent(this, FakeService.class));
        }

    }

    @TargetApi(26)
    private void createChannel(String id, String name, int importance) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService("notification");
        notificationManager.createNotificationChannel(channel);
    }

    //--------------------------------------------------------------------------------------------------------------
    private boolean isRssiAcceptable(int rssi, ConnectOptions connectOptions) {
        int level;
        if (connectOptions.version >= 21 && connectOptions.subVersion >= 6 && connectOptions.rssiLimit != 0) {
            return Math.abs(rssi) < connectOptions.rssiLimit;
        } else if (connectOptions.version >= 17) {
            level = connectOptions.option & 3;
            if (level == 0) {
                return rssi > Defaults.cutoffBand1;
            } else if (level == 1) {
                return rssi > Defaults.cutoffBand3;
            } else {
                return rssi > Defaults.cutoffBand5;
            }
        } else {
            return rssi > this.minRssi;
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    private boolean isRssiAcceptableLoose(int rssi, ConnectOptions connectOptions) {
        int level;
        if (connectOptions.version >= 17) {
            level = connectOptions.option & 3;
            if (level == 0) {
                return rssi > Prefs.getIntWithDefault(PrefKeys.rssiNearKey, Defaults.defaultBand1) + 3;
            } else {
                return level == 1 ? rssi > Prefs.getIntWithDefault(PrefKeys.rssiMiddleKey, Defaults.defaultBand3) + 3 : rssi > Prefs.getIntWithDefault(PrefKeys.rssiFarKey, Defaults.defaultBand5) + 3;
            }
        } else {
            return rssi > this.threshold;
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    private boolean isRssiBelow(int rssi, byte deviceType, byte cardType) {
        int level;
        if (deviceType >= 17) {
            level = cardType & 3;
            if (level == 0) {
                return rssi < Prefs.getIntWithDefault(PrefKeys.rssiNearKey, Defaults.defaultBand1);
            } else {
                return level == 1 ? rssi < Prefs.getIntWithDefault(PrefKeys.rssiMiddleKey, Defaults.defaultBand3) : rssi < Prefs.getIntWithDefault(PrefKeys.rssiFarKey, Defaults.defaultBand5);
            }
        } else {
            return rssi < this.threshold;
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    private boolean isRssiNearLimit(int rssi, ConnectOptions connectOptions) {
        int level;
        if (connectOptions.version >= 21 && connectOptions.subVersion >= 6 && connectOptions.rssiLimit != 0) {
            return Math.abs(rssi) < connectOptions.rssiLimit + 3;
        } else if (connectOptions.version >= 17) {
            level = connectOptions.option & 3;
            if (level == 0) {
                return rssi > Defaults.cutoffBand1 - 3;
            } else if (level == 1) {
                return rssi > Defaults.cutoffBand3 - 3;
            } else {
                return rssi > Defaults.cutoffBand5 - 3;
            }
        } else {
            return rssi > this.minRssi;
        }
    }

    /**
     * The same notification is built by field assignment for pre-26 foreground use and for
     * FakeService.
     */
    private static Notification buildNotification(Context context) {
        Notification notification = new Notification();
        notification.icon = ResIdGroupA.icon;
        notification.contentView = new RemoteViews(context.getPackageName(), ResIdGroupC.notificationLayout);
        return notification;
    }

    //--------------------------------------------------------------------------------------------------------------
    private DeviceEntry buildScanInfo() {
        DeviceEntry entry = new DeviceEntry();
        SignalTracker strongest = this.getStrongestDevice();
        ConnectionState state;
        if (strongest != null && strongest.device != null) {
            entry.name = strongest.name;
            if (entry.name.startsWith("BR#")) {
                entry.name = entry.name.length() > 3 ? entry.name.substring(3) : "";
                entry.address = strongest.device.getAddress();
                entry.device = strongest.device;
                entry.remaining = strongest.remaining;
                entry.interval = strongest.interval;
                entry.rssi = strongest.getSmoothedRssi();
                entry.multipleNearby = strongest.multipleNearby;
                entry.options = new ConnectOptions();
                entry.options = strongest.options;
                entry.selectable = entry.options.selectable;
                state = strongest.connectionState;
            } else {
                entry.name = "";
                entry.options = new ConnectOptions();
                state = new ConnectionState();
            }
        } else {
            entry.name = "";
            entry.options = new ConnectOptions();
            state = new ConnectionState();
        }

        entry.connectionState = state;
        return entry;
    }

    //--------------------------------------------------------------------------------------------------------------
    public SignalTracker getStrongestDevice() {
        synchronized (this) {
            int listSize = this.trackers.size();
            if (listSize <= 0) {
                return null;
            } else {
                int maxRssi = this.minRssi;
                int bestIndex = -1;
                this.cardRecord = new CardRecord();
                int matchCount = 0;

                for (int i = 0; i < listSize; ++i) {
                    SignalTracker signalTracker = this.trackers.get(i);
                    if (signalTracker.active && signalTracker.name.startsWith("BR#")) {
                        int rssi;
                        if (signalTracker.getSmoothedRssi() == -100) {
                            rssi = signalTracker.lastRssi;
                        } else {
                            rssi = signalTracker.getSmoothedRssi();
                        }

                        if (rssi >= maxRssi && this.isRssiAcceptable(rssi, signalTracker.options)) {
                            if (BleUtil.getStoredCounter() == 0 && signalTracker.options.lockMode != 3 || 1 == BleUtil.getStoredCounter() && signalTracker.options.lockMode != 1) {
                                bestIndex = i;
                                maxRssi = rssi;
                            }
                        }

                        // cardRecord collects acceptable, selectable readers seen within the last
                        // two ticks. The third slot is overwritten by each further match, while
                        // count keeps the total.
                        if (this.isRssiAcceptable(rssi, signalTracker.options) && signalTracker.missCount <= 2 && signalTracker.options.selectable) {
                            ++matchCount;
                            if (matchCount == 1) {
                                this.cardRecord.name1 = signalTracker.name;
                                this.cardRecord.address1 = signalTracker.device.getAddress();
                            } else if (matchCount == 2) {
                                this.cardRecord.name2 = signalTracker.name;
                                this.cardRecord.address2 = signalTracker.device.getAddress();
                            } else if (matchCount >= 3) {
                                this.cardRecord.name3 = signalTracker.name;
                                this.cardRecord.address3 = signalTracker.device.getAddress();
                            }
                        }
                    }
                }

                this.cardRecord.count = matchCount;
                if (bestIndex < 0) {
                    return null;
                } else {
                    SignalTracker best = this.trackers.get(bestIndex);
                    // The result is a new SignalTracker filled by copyFrom, not the list entry
                    // itself.
                    SignalTracker copy = new SignalTracker();
                    copy.copyFrom(best);
                    // multipleNearby needs the PrefKeys.multiReadEnabled switch and at least two matching
                    // devices.
                    copy.multipleNearby = PrefKeys.multiReadEnabled && matchCount >= 2;
                    return copy;
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    public SignalTracker getStrongestBr() {
        SignalTracker result = new SignalTracker();
        synchronized (this) {
            result.device = null;
            int count = this.trackers.size();
            if (count <= 0) {
                return result;
            } else {
                int maxRssi = this.minRssi;
                int bestIndex = -1;

                for (int i = 0; i < count; ++i) {
                    SignalTracker tracker = this.trackers.get(i);
                    if (tracker.active && tracker.name.startsWith("BR#")) {
                        int rssi = tracker.getSmoothedRssi();
                        if (rssi >= maxRssi) {
                            maxRssi = rssi;
                            bestIndex = i;
                        }
                    }
                }

                if (bestIndex < 0)
                    return result;
                result.copyFrom(this.trackers.get(bestIndex));
                return result;
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    public SignalTracker getBestBrDevice() {
        SignalTracker info = new SignalTracker();
        synchronized (this) {
            info.device = null;
            int count = this.trackers.size();
            if (count <= 0) {
                return info;
            } else {
                int best = this.minRssi;
                int bestIdx = -1;

                for (int i = 0; i < count; ++i) {
                    SignalTracker dev = this.trackers.get(i);
                    if (dev.active && dev.connectionState.shakeToOpen && dev.name.startsWith("BR#")) {
                        int rssi = dev.getSmoothedRssi();
                        if (rssi >= best) {
                            best = rssi;
                            bestIdx = i;
                        }
                    }
                }

                if (bestIdx < 0) {
                    return info;
                } else {
                    info.copyFrom(this.trackers.get(bestIdx));
                    return info;
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    private void handleScanResultOnWorker(final SignalTracker tracker, ActionListener actionListener) {
        ThreadPoolManager.getInstance().execute(() -> handleScanResult(tracker, actionListener));
    }

    /**
     * Three triggers in order of priority: the selected address (needs pendingScan and either
     * manualConnect or manual mode with rssiEnabled and busy), then show-to-go, then direct
     * connect. Only the first skips the cooldown and lock checks. Only the other two record a
     * swipe type, which later marks that trigger as used.
     */
    private void handleScanResult(SignalTracker tracker, ActionListener actionListener) {
        if (pendingScan && tracker.device.getAddress().equalsIgnoreCase(this.selectedAddress) && (this.manualConnect || !this.autoConnect && this.rssiEnabled && this.busy)) {
            LogUtil.logError("BluetoothLeService日志", " 选择开门方式刷卡" + tracker.device.getAddress());
            this.manualConnect = false;
            this.pendingScan = false;
            this.cardVersion = tracker.options.version;
            BluetoothCardManager.getInstance().startSession(tracker.options.option, this, ((LocalBinder) binder).getService(), tracker.device.getAddress(), tracker.name, actionListener);
        } else if (this.connectPhase == 0 && this.autoConnect && tracker.connectionState != null && tracker.connectionState.showToGo && this.isRssiBelow(Math.abs(tracker.lastRssi), tracker.options.version, tracker.options.option) && !this.hasSwipeFlag(tracker.device.getAddress(), PrefKeys.codeThree) && this.canShowToGo(tracker) && this.canSwipe(tracker.device.getAddress(), tracker.options.option) && this.isLockAllowed(tracker.device.getAddress(), tracker.options.option)) {
            LogUtil.logError("BluetoothLeService日志", tracker.getSmoothedRssi() + " show to go 方式刷卡 " + tracker.device.getAddress());
            this.pendingScan = false;
            this.manualConnect = false;
            this.cardVersion = tracker.options.version;
            this.scheduleUpdateStatus(tracker.device.getAddress(), PrefKeys.codeThree);
            BluetoothCardManager.getInstance().startSession(tracker.options.option, this, ((LocalBinder) binder).getService(), tracker.device.getAddress(), tracker.name, actionListener);
        } else {
            // Direct connect has the same gates as show-to-go, without the distance and trend
            // checks, and it is also blocked while manualConnect is set.
            if (this.connectPhase == 0 && this.autoConnect && tracker.connectionState != null && tracker.connectionState.directConnect && !this.manualConnect && !this.hasSwipeFlag(tracker.device.getAddress(), PrefKeys.codeTwo) && this.canSwipe(tracker.device.getAddress(), tracker.options.option) && this.isLockAllowed(tracker.device.getAddress(), tracker.options.option)) {
                LogUtil.logError("BluetoothLeService日志", tracker.getSmoothedRssi() + " 直连方式刷卡" + tracker.device.getAddress());
                this.pendingScan = false;
                this.manualConnect = false;
                this.cardVersion = tracker.options.version;
                this.scheduleUpdateStatus(tracker.device.getAddress(), PrefKeys.codeTwo);
                BluetoothCardManager.getInstance().startSession(tracker.options.option, this, ((LocalBinder) binder).getService(), tracker.device.getAddress(), tracker.name, actionListener);
            }

        }
    }

    // Refuses show-to-go when three or more samples are weaker than the first one
    private boolean canShowToGo(SignalTracker tracker) {
        try {
            List<SignalTracker.Sample> rssiList = tracker.samples;
            if (rssiList != null && rssiList.size() > 0) {
                LogUtil.logError("checkScanRssiShowToGo", "  -- absRssi: " + tracker.samples.size());
                // -1000 marks that no reference is taken yet, so the first sample becomes the
                // reference. Example: samples -60, -62, -58, -65, -70 count -62, -65 and -70 as
                // weaker and refuse. Any exception is logged and allows the swipe.
                int val = -1000;
                int c = 0;
                Iterator<SignalTracker.Sample> iterator = tracker.samples.iterator();

                while (iterator.hasNext()) {
                    SignalTracker.Sample record = iterator.next();
                    if (val == -1000) {
                        val = record.value;
                    } else if (record.value < val) {
                        ++c;
                    }

                    LogUtil.logError("checkScanRssiShowToGo", c + "  --   rssiData: " + record.value + "  --   rssiVal: " + val);
                    if (c >= 3) {
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.logError("checkScanRssiShowToGo", "  Exception: " + ex.getMessage());
            ex.printStackTrace();
        }

        return true;
    }

    //--------------------------------------------------------------------------------------------------------------
    private void swipeStrongest() {
        SignalTracker strongestBr = this.getStrongestBr();
        if (strongestBr != null) {
            if (strongestBr.device != null) {
                handleScanResultOnWorker(strongestBr, stateCallback);
            }

        }
    }

    //--------------------------------------------------------------------------------------------------------------
    private void swipeByShake() {
        SignalTracker bestBrDevice = this.getBestBrDevice();
        // A shake is ignored while the best shake reader's cooldown has time remaining.
        if (bestBrDevice.remaining != 0) {
            return;
        }

        if (bestBrDevice != null) {
            if (bestBrDevice.device != null) {
                swipeDeviceOnWorker(bestBrDevice, stateCallback);
            }

        }
    }

    //--------------------------------------------------------------------------------------------------------------
    private void swipeDeviceByAddress(String address) {
        // findDevice returns an empty tracker for unknown addresses, whose null device stops here.
        // The 200 ms vibration follows queuing, whether or not handleScanResult then starts a
        // session.
        SignalTracker tracker = this.findDevice(address);
        if (tracker != null && tracker.device != null) {
            handleScanResultOnWorker(tracker, stateCallback);
            shakeDetector.vibrator.vibrate(200L);
        }
    }

    /**
     * Acts only while connected (gattState 2): it enables local notification, then writes the
     * client configuration descriptor. descriptorListener fires from onDescriptorWrite once the
     * reader accepts it. When not connected, the listeners are not stored.
     */
    public void enableNotify(BluetoothGattCharacteristic characteristic, boolean flag, CharacteristicNotifyListener notifyListener2, ReadyListener descriptorListener2) {
        if (adapter != null && gatt != null && gattState == 2) {
            descriptorListener = descriptorListener2;
            notifyListener = notifyListener2;
            gatt.setCharacteristicNotification(characteristic, flag);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(Uuids.clientConfigUuid));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

    }

    /**
     * connectGatt with autoConnect false asks for a direct connection attempt. Marking phase 1,
     * retryCount 1 and connectType 1 allows the disconnect handler one retry through
     * connectToTarget.
     */
    public boolean connectByAddress(String targetAddress) {
        if (adapter != null && targetAddress != null) {
            BluetoothDevice device = adapter.getRemoteDevice(targetAddress);
            if (device == null) {
                return false;
            } else {
                this.targetAddress = targetAddress;
                connectType = 1;
                this.connectPhase = 1;
                retryCount = 1;
                connectedFlag = false;
                gattState = 1;
                sendAction("com.example.bluetooth.le.ACTION_START_CONNECTED");
                this.gatt = device.connectGatt(this, false, this.gattCallback);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * The retry path. connectType 0 makes a further drop end in the failure branch instead of
     * another retry.
     */
    private void connectToTarget() {
        connectType = 0;
        if (adapter != null && targetAddress != null) {
            BluetoothDevice device = adapter.getRemoteDevice(targetAddress);
            if (device == null) {
                return;
            }
            connectPhase = 1;
            retryCount = 1;
            connectedFlag = false;
            gattState = 1;
            sendAction("com.example.bluetooth.le.ACTION_START_CONNECTED");
            gatt = device.connectGatt(this, false, gattCallback);
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    private void swipeSelected(String address) {
        SignalTracker tracker = this.findDevice(address);
        // Starts a session only when idle. manualConnect stays set, so the direct-connect and
        // shake paths are skipped until the session ends.
        if (this.connectPhase == 0 && tracker != null && tracker.device != null) {
            this.pendingScan = false;
            this.manualConnect = true;
            this.cardVersion = tracker.options.version;
            // Unlike the automatic paths, cooldown and lock checks are skipped for a user-chosen
            // reader.
            this.shakeDetector.vibrator.vibrate(200L);
            BluetoothCardManager.getInstance().startSession(tracker.options.option, this, ((LocalBinder) binder).getService(), tracker.device.getAddress(), tracker.name, this.stateCallback);
        }
    }

    private void swipeDeviceOnWorker(SignalTracker tracker, ActionListener actionListener) {
        ThreadPoolManager.getInstance().execute(() -> handleVibrateSwipe(tracker, actionListener));
    }

    /**
     * Shake sessions need pendingScan, an idle service, the shake-to-open flag, no manual session,
     * an expired cooldown and a permitted lock mode. No swipe type is recorded, so
     * markDeviceConnected sets no used flag for them.
     */
    private void handleVibrateSwipe(SignalTracker tracker, ActionListener actionListener) {
        if (this.connectPhase == 0 && tracker.connectionState != null && tracker.connectionState.shakeToOpen && this.pendingScan && !this.manualConnect && this.canSwipe(tracker.device.getAddress(), tracker.options.option) && this.isLockAllowed(tracker.device.getAddress(), tracker.options.option)) {
            this.pendingScan = false;
            this.manualConnect = false;
            this.cardVersion = tracker.options.version;
            this.shakeDetector.vibrator.vibrate(200L);
            BluetoothCardManager.getInstance().startSession(tracker.options.option, this, ((LocalBinder) binder).getService(), tracker.device.getAddress(), tracker.name, actionListener);
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    public boolean isLockAllowed(String address, int opts) {

        // Bits 3 and 4 of the options give the lock mode. 1 (for example 0x08) is allowed only
        // while the stored counter is 0, 3 (0x18) only while it is non-zero, and 0 or 2 always.
        int mode = opts >> 3 & 3;
        if (mode == 0) {
            return true;
        } else if (1 == mode) {
            return BleUtil.getStoredCounter() == 0;
        } else {
            return 3 != mode || BleUtil.getStoredCounter() != 0;
        }
    }

    /**
     * Runs through scheduleSwipe on a worker. It starts the connected reader's cooldown at its
     * full interval and sets the used flag matching the recorded swipe type. If the reader has a
     * lock mode, readers of the opposite lock mode for the current counter get the same interval
     * and cooldown.
     */
    private void markDeviceConnected(String address) {
        synchronized (this) {
            int listSize = this.trackers.size();
            if (listSize <= 0) {
                return;
            } else {
                SignalTracker tracker = new SignalTracker();
                int i = 0;

                while (i < listSize) {
                    tracker = this.trackers.get(i);
                    if (!address.equals(tracker.device.getAddress())) {
                        ++i;
                    } else {
                        tracker.connectionState.connected = true;
                        tracker.remaining = tracker.interval;
                        if (PrefKeys.codeThree.equals(tracker.swipeType)) {
                            tracker.connectionState.showToGoUsed = true;
                        } else if (PrefKeys.codeTwo.equals(tracker.swipeType)) {
                            tracker.connectionState.directUsed = true;
                        }
                        break;
                    }
                }


                // i equal to listSize means the address was not in the list.
                if (i == listSize || tracker.options == null) {
                    return;
                } else {

                    if (tracker.options.lockMode != 0) {
                        for (int j = 0; j < listSize; ++j) {
                            SignalTracker other = this.trackers.get(j);
                            if (!tracker.device.getAddress().equals(other.device.getAddress())) {
                                tracker.connectionState.connected = true;
                                if (BleUtil.getStoredCounter() == 0 && other.options.lockMode == 1 || BleUtil.getStoredCounter() == 1 && other.options.lockMode == 3) {
                                    other.interval = other.requestedInterval = tracker.interval;
                                    other.remaining = tracker.interval;
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    public boolean hasSwipeFlag(String address, String swipeType) {
        synchronized (this) {
            int listSize = this.trackers.size();
            if (listSize <= 0) {
                return false;
            } else {
                int i = 0;
                while (i < listSize) {
                    SignalTracker tracker = this.trackers.get(i);
                    if (address.equals(tracker.device.getAddress()) && PrefKeys.codeThree.equals(swipeType)) {
                        return tracker.connectionState.showToGoUsed;
                    } else if (address.equals(tracker.device.getAddress()) && PrefKeys.codeTwo.equals(swipeType)) {
                        return tracker.connectionState.directUsed;
                    } else {
                        ++i;
                    }
                }

                return false;
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    public void scheduleUpdateStatus(final String address, final String swipeType) {
        // Runs asynchronously, so the recorded swipe type can land after startSession has begun.
        ThreadPoolManager.getInstance().execute(() -> updateSelectedType(address, swipeType));
    }

    //--------------------------------------------------------------------------------------------------------------
    public boolean canSwipe(String devAddress, int opts) {
        synchronized (this) {
            int type = opts >> 3 & 3;
            int size = this.trackers.size();
            if (size > 0) {
                int i;

                if (type == 0) {
                    i = 0;
                    while (i < size) {
                        SignalTracker signalTracker = this.trackers.get(i);
                        if (devAddress.equals(signalTracker.device.getAddress()) && signalTracker.remaining == 0) {
                            return true;
                        }
                        ++i;
                    }
                    return false;
                }

                boolean cooledDown = false;
                for (i = 0; i < size; ++i) {
                    SignalTracker signalTracker = this.trackers.get(i);
                    if (devAddress.equals(signalTracker.device.getAddress()) && signalTracker.remaining == 0) {
                        cooledDown = true;
                        break;
                    }
                }

                boolean otherCoolingDown = false;
                for (int j = 0; j < size; ++j) {
                    SignalTracker signalTracker = this.trackers.get(j);
                    if (!devAddress.equals(signalTracker.device.getAddress()) && signalTracker.options.lockMode > 0 && signalTracker.remaining > 0) {
                        otherCoolingDown = true;
                        break;
                    }
                }

                return cooledDown && !otherCoolingDown;
            }
            return false;
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    private class ShakeListenerImpl implements ShakeDetector.ShakeListener {
        private ShakeListenerImpl() {
        }

        /**
         * Swipe-detector addresses go through dispatch type 3, which ignores whether the service
         * is idle.
         */
        public void onSwipe(String address) {
            dispatchState(3, address);
        }

        public void onMotion(long time) {
            BluetoothLeService.this.lastSeen = time;
        }

        public void onShake() {
            // Shakes start nothing while a connection is in progress.
            if (connectPhase == 0) {
                dispatchState(1, null);
            }
        }
    }

    /**
     * Records which trigger started the session for markDeviceConnected. It runs on ThreadPoolManager
     * through scheduleUpdateStatus.
     */
    private void updateSelectedType(String addr, String type) {
        synchronized (this) {
            int size = this.trackers.size();
            if (size <= 0) {
                return;
            }

            for (int i = 0; i < size; ++i) {
                SignalTracker tracker = this.trackers.get(i);
                // Types other than codeThree and codeTwo leave the entry unchanged.
                if (addr.equals(tracker.device.getAddress()) && PrefKeys.codeThree.equals(type)) {
                    tracker.swipeType = PrefKeys.codeThree;
                    return;
                }

                if (addr.equals(tracker.device.getAddress()) && PrefKeys.codeTwo.equals(type)) {
                    tracker.swipeType = PrefKeys.codeTwo;
                    return;
                }
            }
        }
    }


    // With a device: adds or refreshes its entry, returns 1 when added and 2 when updated.
    // Without a device: ages all entries once and returns 0.
    public int updateDeviceList(BluetoothDevice device, int rssi, byte[] scanData, String devName, ConnectOptions connectOptions) {
        synchronized (this) {
            int found = 0;
            int retVal = 0;
            if (device != null) {
                String address = device.getAddress();

                for (int i = 0; i < this.trackers.size(); ++i) {
                    SignalTracker tracker = this.trackers.get(i);

                    try {
                        // Each entry up to the matched one has its interval brought to the larger
                        // of requestedInterval and antipassbackInterval. The loop stops at the match, so
                        // later entries wait for another call.
                        int interval = tracker.requestedInterval < BluetoothLeService.antipassbackInterval ? BluetoothLeService.antipassbackInterval : tracker.requestedInterval;
                        if (tracker.interval != interval) {
                            if (tracker.remaining != 0) {
                                // Keeps the elapsed part of the cooldown when the interval
                                // changes. Example: interval 10 and remaining 6 moved to 5 gives
                                // 1; moved to 20 gives 16. Results of 0 or below become 0.
                                tracker.remaining -= tracker.interval - interval;
                                if (tracker.remaining <= 0) {
                                    tracker.remaining = 0;
                                }
                            }

                            tracker.interval = interval;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (address.equals(tracker.device.getAddress())) {
                        // Adds this reading to the entry's samples, which feed the average and the
                        // trend check, and resets missCount so the entry stays active.
                        tracker.addSample(rssi);
                        tracker.missCount = 0;
                        tracker.lastRssi = rssi;
                        tracker.active = true;
                        // The existing entry keeps a reference to scanData, while a new entry
                        // below gets its own copy.
                        tracker.scanRecord = scanData;
                        tracker.address = connectOptions.name;
                        tracker.name = devName;
                        tracker.options = connectOptions;
                        // Only the three trigger flags are refreshed. The connected and used flags
                        // set by earlier sessions are kept.
                        if (tracker.connectionState != null && connectOptions.connectionState != null) {
                            tracker.connectionState.showToGo = connectOptions.connectionState.showToGo;
                            tracker.connectionState.directConnect = connectOptions.connectionState.directConnect;
                            tracker.connectionState.shakeToOpen = connectOptions.connectionState.shakeToOpen;
                        }

                        // The used flags are re-armed only after the cooldown is over. Show-to-go
                        // re-arms once both the average and this sample are 3 weaker than its
                        // threshold, and direct connect once the device leaves the widened range
                        // of isRssiNearLimit.
                        if (tracker.remaining == 0) {
                            if (tracker.connectionState != null && tracker.connectionState.showToGoUsed && this.isRssiAcceptableLoose(Math.abs(tracker.getSmoothedRssi()), connectOptions) && this.isRssiAcceptableLoose(Math.abs(rssi), connectOptions)) {
                                tracker.connectionState.showToGoUsed = false;
                            }

                            if (tracker.connectionState != null && tracker.connectionState.directUsed && !this.isRssiNearLimit(tracker.getSmoothedRssi(), connectOptions)) {
                                tracker.connectionState.directUsed = false;
                            }
                        }

                        found = 1;
                        break;
                    }
                }

                if (found == 0) {
                    // A new reader starts with no cooldown and an interval of
                    // antipassbackInterval, and shares its connectionState object with
                    // connectOptions.
                    SignalTracker added = new SignalTracker();
                    added.active = true;
                    added.missCount = 0;
                    added.lastRssi = rssi;
                    if (scanData != null) {
                        int length = scanData.length;
                        added.scanRecord = new byte[length];
                        System.arraycopy(scanData, 0, added.scanRecord, 0, length);
                    }
                    added.device = device;
                    added.address = connectOptions.name;
                    added.name = devName;
                    added.remaining = 0;
                    added.options = connectOptions;
                    added.connectionState = connectOptions.connectionState;
                    added.interval = BluetoothLeService.antipassbackInterval;
                    added.addSample(rssi);
                    this.trackers.add(added);
                    retVal = 1;
                } else {
                    retVal = 2;
                }

                return retVal;
            } else {
                int listSize = this.trackers.size();
                if (listSize <= 0) {
                    return 0;
                } else {
                    // After 4 ticks without a record, about 4 seconds, an entry is marked inactive
                    // and the strongest-reader searches skip it.
                    for (int i = 0; i < listSize; ++i) {
                        SignalTracker tracker = this.trackers.get(listSize - i - 1);
                        if (tracker.remaining > 0) {
                            --tracker.remaining;
                        }

                        ++tracker.missCount;
                        if (tracker.missCount >= 4) {
                            tracker.active = false;
                        }
                    }

                    return retVal;
                }
            }
        }
    }

//--------------------------------------------------------------------------------------------------------------


    public class LocalBinder extends Binder {
        /**
         * Returns the running instance, so binding works only within the same process.
         */
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Runs from onCreate, and again from ScanTask while shakeDetector is still null. The
     * antipassback default is the current static value, so an earlier setting survives a missing
     * preference.
     */
    private void initService() {
        antipassbackInterval = Prefs.getIntWithDefault(PrefKeys.antipassbackKey, antipassbackInterval);
        threshold = Prefs.getIntWithDefault(PrefKeys.rssiKey, 56);
        setPowerSave(Prefs.getBoolean2(PrefKeys.powerSaveKey, false));
        if (Build.VERSION.SDK_INT >= 26) {
            // The channels exist before startForegroundNotice posts to runBackKey.
            createChannel(PrefKeys.runBackKey, getString(ResIdGroupE.channelName), NotificationManager.IMPORTANCE_DEFAULT);
            createChannel(PrefKeys.runNormalBaseKey, getString(ResIdGroupE.channelNameSecondary), NotificationManager.IMPORTANCE_DEFAULT);
        }

        // Called here before the connector and detector exist, so the service is in the foreground
        // early in setup.
        startForegroundNotice();
        Boolean autoConnect = Prefs.getBoolean2(PrefKeys.notifyKey, false);

        connector = new ConnectionHelper(this);

        connector.setEnabled(autoConnect);
        // loadCardData decides serviceReady before the shake detector and its listener are attached.
        loadCardData();
        setScanAllowed(true);
        // setRssiThreshold stores the value negative whatever sign the preference holds, with -78
        // as the default.
        setRssiThreshold(Prefs.getIntWithDefault(PrefKeys.rssiLimitKey, -78));
        shakeDetector = new ShakeDetector(this);
        // setShakeThreshold does nothing without a detector, so it is called only after the
        // detector is created.
        setShakeThreshold(Prefs.getIntWithDefault(PrefKeys.sensorKey, 4000));
        cardReader = CardReader.getInstance(this.getApplicationContext());
        shakeDetector.setCardReader(cardReader);
        shakeDetector.setActive(true);
        shakeDetector.setListener(new ShakeListenerImpl());
    }

    private ShakeDetector shakeDetector;

    /**
     * Prefers stored packets. Otherwise it migrates a legacy card once, guarded by initSpecialKey,
     * and stores the result. Without data the service is marked not ready and unavailable, which
     * stops scan-triggered sessions.
     */
    public void loadCardData() {
        dataLoaded = false;
        // The assignment keeps any stored list. Only a null list leads to the one-time legacy
        // build.
        if ((dataPackets = BleUtil.getStoredKeyList()) == null) {
            if (!BleUtil.isPrimaryListMode() || !Prefs.getBoolean2(PrefKeys.initSpecialKey, true)) {
                serviceReady = false;
                setAvailable(false);
                return;
            }
            // initTimesKey counts how many legacy builds have run.
            int loadCount = Prefs.getIntWithDefault(PrefKeys.initTimesKey, 0);
            List packets = BleUtil.buildSpecialPackets();
            Prefs.putObject(PrefKeys.initDemoTokenKey, packets);
            Prefs.putInt(PrefKeys.initTimesKey, loadCount + 1);
            Prefs.putBoolean(PrefKeys.initSpecialKey, false);
            dataPackets = packets;
            if (packets == null) {
                serviceReady = false;
                setAvailable(false);
                return;
            }
        }
        // dataLoaded was cleared above, so the token is parsed again from the new packets.
        parseDeviceData();
        serviceReady = true;
        setAvailable(true);
    }

    public void setPowerSave(boolean enabled) {
        powerSave = enabled;
    }

    public void setRssiEnabled(boolean rssiEnabled) {
        this.rssiEnabled = rssiEnabled;
    }

    public void setReaderWorkMode() {
        workMode = 1;
    }

    public boolean isDirect() {
        return directFlag;
    }

    public boolean isExtended() {
        return extended;
    }

    public int getWorkMode() {
        return workMode;
    }

    //--------------------------------------------------------------------------------------------------------------
    public void clearFlags() {
        // Called before each session decision so the flags reflect only the current reader.
        extended = false;
        directFlag = false;
    }

    //--------------------------------------------------------------------------------------------------------------
    public void stopAndRelease() {
        BluetoothCardManager.getInstance().stopScan();
        cancelPollTimer();
        disconnectGatt();
        this.stopSelf();
    }

    public void resetMode() {
        workMode = 0;
    }

    public void startWriteCard(String address, byte[] keyBlock, Lifecycle callback) {
        // Copies the first 48 bytes of keyBlock into bufferB, so keyBlock needs at least 48 bytes.
        // Step 2 sends mode byte 0 in the extended path, and the swipe runs through the shake
        // detector rather than dispatchState.
        byte[] data = this.getBufferB();
        for (int i = 0; i < 48; ++i) {
            data[i] = keyBlock[i];
        }
        BluetoothCardManager.getInstance().setReadNameListener(callback);
        setCmdStep(2);
        shakeDetector.triggerSwipe(callback, address);
    }

    public void setDoorEventListener(DoorEventListener callback) {
        this.doorEventListener = callback;
        synchronized (this) {
            return;
        }
    }

    public int getCmdStep() {
        return this.cmdStep;
    }

    public void setCmdStep(int step) {
        this.cmdStep = step;
        // busy follows the step, so any step from 1 up switches the ready callback to the command
        // path.
        busy = step > 0;
    }

    public void setConnectionListener(StatusListener statusListener) {
        stateListener = statusListener;
    }

    public void resetSession() {
        setCmdStep(0);
        // Clears the step and busy together, and the selected-address trigger with them.
        selectedAddress = "";
    }

    /**
     * An unknown address changes nothing.
     */
    public void setAntipassTime(final String address, final int time) {
        synchronized (this) {
            for (int i = 0; i < trackers.size(); i++) {
                SignalTracker signalTracker = trackers.get(i);
                if (address.equals(signalTracker.device.getAddress())) {
                    signalTracker.requestedInterval = time;
                    // The time is stored as the requested cooldown interval,
                    // floored at antipassbackInterval. Elapsed time is kept: interval 10 with remaining 7,
                    // changed to 20, gives remaining 17.
                    int rs = time < antipassbackInterval ? antipassbackInterval : time;
                    if (signalTracker.remaining != 0) {
                        signalTracker.remaining = rs - (signalTracker.interval - signalTracker.remaining);
                    }
                    if (signalTracker.remaining <= 0) {
                        signalTracker.remaining = 0;
                    }
                    signalTracker.interval = rs;
                    break;
                }
            }
        }
    }

    /**
     * Safe to call more than once: the timer is created once, with a first run after 1 second and
     * a period of 1 second. Each call then cancels the connect timer and reinstalls the connect
     * callback, which also restarts scanning. Without card data, polling stops instead.
     */
    public void startPolling() {
        if (dataPackets == null) {
            cancelPollTimer();
            return;
        }
        if (pollTimer == null) {
            pollTimer = new Timer();
            scanTask = new ScanTask();
            //定时任务每秒执行一次
            pollTimer.schedule(scanTask, 1000L, 1000L);
        }

        BluetoothCardManager.getInstance().cancelConnectTimer();
        registerConnectListener();
    }


    private void cancelPollTimer() {
        if (pollTimer != null) {
            // A cancelled Timer cannot schedule again, so the field is set to null and
            // startPolling builds a new one.
            pollTimer.purge();
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    @Override
    public void onDestroy() {
        this.stopForeground(true);
        // With keep-alive on, the service starts a new instance of itself; this one still
        // releases its poll timer and connection. From API 26, a background start must use
        // startForegroundService.
        if (Prefs.getBoolean2(PrefKeys.runKey, false)) {
            cancelPollTimer();
            disconnectGatt();
            Intent intent = new Intent();
            intent.putExtra(PrefKeys.serviceKey, PrefKeys.noneValue);
            intent.setClass(this, BluetoothLeService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                this.startForegroundService(intent);
            } else {
                this.startService(intent);
            }
        } else {
            if (this.gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }

            this.stopAndRelease();
        }

        super.onDestroy();
        // The detector is stopped after super.onDestroy in both branches.
        if (this.shakeDetector != null) {
            this.shakeDetector.stop();
        }

    }

    public void resetSessionNoData() {
        // prepareFrames(false) clears cmdStep and busy without touching the frame buffers.
        prepareFrames(false, null);
        selectedAddress = "";
    }

    /**
     * Step 1 sends mode byte 1 in the extended path. The swipe goes through the shake detector
     * rather than dispatchState.
     */
    public void startSwipe(final String address, Lifecycle callback) {
        BluetoothCardManager.getInstance().setReadNameListener(callback);
        setCmdStep(1);
        shakeDetector.triggerSwipe(callback, address);
    }

    /**
     * Step 7 with type 4 runs swipeSelected on a worker. The firmware listener receives the
     * failure if the connection drops outside a retry.
     */
    public void startSwipeWithCallback(final String address, DoorCallback callback) {
        BluetoothCardManager.getInstance().setFirmwareListener(callback);
        setCmdStep(7);
        dispatchState(4, address);
    }

    /**
     * Locks the same monitor as the tracker methods. Phase and retryCount are reset first, so a
     * disconnect callback that still arrives takes the failure branch rather than reconnecting.
     */
    public synchronized void disconnectGatt() {
        LogUtil.logError(" disconnect ", "disconnect ：mBluetoothGatt 断开连接 释放数据");
        try {
            connectPhase = 0;
            retryCount = 0;
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
                Logger.log("disconnect ：mBluetoothGatt 断开连接 释放数据");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startReadName(final String address, Lifecycle callback) {
        BluetoothCardManager.getInstance().setReadNameListener(callback);
        // Steps 1, 3, 5, 6 and 7 send random packets with mode byte 1, and steps 2 and 4 with mode
        // byte 0. This step is 5.
        setCmdStep(5);
        dispatchState(4, address);
    }


    public void startReadKey(String address, Lifecycle callback) {
        BluetoothCardManager.getInstance().setReadNameListener(callback);
        setCmdStep(3);
        dispatchState(4, address);
    }

    public void startReadData2(String address, Lifecycle callback) {
        BluetoothCardManager.getInstance().setReadNameListener(callback);
        setCmdStep(6);
        dispatchState(4, address);
    }

    public void startWriteBlock(byte[] data, String address, Lifecycle callback) {
        BluetoothCardManager.getInstance().setReadNameListener(callback);
        // prepareFrames(true) sets busy with cmdStep 0, so extended readers get commandReadB and
        // older readers get commandBuffer in chunks.
        prepareFrames(true, data);
        shakeDetector.triggerSwipe(callback, address);
    }

    public void startReadData(String address, Lifecycle callback) {
        BluetoothCardManager.getInstance().setReadNameListener(callback);
        setCmdStep(4);
        dispatchState(4, address);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setSelectedAddress(String address) {
        selectedAddress = address;
    }

    public void selectAddress(String address) {
        selectedAddress = address;
        // manualConnect is set only when no dispatch is pending. swipeSelected sets it anyway when
        // it starts a session.
        if (!pendingScan) {
            manualConnect = true;
        }
        swipeOnWorker(address);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The power-save timeout starts counting at creation, before any motion is seen.
        lastSeen = System.currentTimeMillis();
        initService();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotice();
        // START_STICKY asks the system to recreate the service after it is killed. Each start
        // command posts the foreground notification again.
        return START_STICKY;
    }

    public void setAntipassbackInterval(int value) {
        antipassbackInterval = value;
    }

    public void setThreshold(int value) {
        this.threshold = value;
    }

    public void setRssiThreshold(int value) {
        // Accepts either sign and stores a negative value: 78 and -78 both give -78.
        this.minRssi = value > 0 ? -value : value;
    }

    public void setAutoMode(boolean enabled) {
        this.autoConnect = enabled;
    }

    public void setDisconnectLock(boolean disconnectLock) {
        this.disconnectLock = disconnectLock;
    }

    public void setScanAllowed(boolean scanAllowed) {
        this.scanAllowed = scanAllowed;
    }

    public void setShakeThreshold(int threshold) {
        if (shakeDetector != null) {
            shakeDetector.setThreshold(threshold);
        }
    }

    public int getRssiByAddress(String address) {
        synchronized (this) {
            int count = this.trackers.size();
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    SignalTracker tracker = this.trackers.get(i);
                    if (address.equals(tracker.device.getAddress())) {
                        return tracker.getSmoothedRssi();
                    }
                }
            }

            // -100 is also the value the list uses for a missing average.
            return -100;
        }
    }

    public String getCardId() {
        // The card getters read the static arrays, which stay zero until parseDeviceData succeeds.
        return BleUtil.toUint16String(versionBytes);
    }

    public String getIdString() {
        return BleUtil.bytesToCString(idBytes);
    }

    public Date getCardDate() throws ParseException {
        return BleUtil.parseExpireDate(dateBytes);
    }

    public String getRssiLevel() {
        SignalTracker tracker = this.getStrongestDevice();
        if (tracker != null && tracker.device != null) {
            // Returns the preference key whose threshold applies to the strongest device: one key
            // per level for version 17 and up, and rssiKey otherwise or when there is no
            // device.
            return tracker.options != null && tracker.options.version >= 17 ? (tracker.options.option & 3) == 0 ? PrefKeys.rssiNearKey : ((tracker.options.option & 3) == 1 ? PrefKeys.rssiMiddleKey : PrefKeys.rssiFarKey) : PrefKeys.rssiKey;
        } else {
            return PrefKeys.rssiKey;
        }
    }

    /**
     * Gives 30 for an RSSI of 0 or -100, and 0 with no strongest reader. The level is the band
     * from the low option bits, 1 for old readers. The result is (1 - min(max(0, rssi - 25) / (80
     * - 5 * level), 0.95)) * 100, truncated. Example: rssi 65 at level 1 gives 40/75, so 46. Any
     * value at or below 25 gives 100, and the floor is 5.
     */
    public int getSignalPercent(int rssi) {
        SignalTracker tracker = this.getStrongestDevice();
        if (rssi != 0 && rssi != -100) {
            if (tracker != null) {
                int level = 1;
                if (tracker.options != null && tracker.options.version >= 17) {
                    level = tracker.options.option & 3;
                }

                double ratio = Math.min(Math.max(0.0D, rssi - 25) / (80.0D - level * 5), 0.95D);
                return (int) ((1.0D - ratio) * 100.0D);
            } else {
                return 0;
            }
        } else {
            return 30;
        }
    }

    public void setAvailable(boolean flag) {
        availableFlag = flag;
    }

    public List<byte[]> getDataPackets() {
        return this.dataPackets;
    }

    public boolean isAvailable() {
        return availableFlag;
    }

    public void scheduleSwipe(final String addr) {
        // Starts the cooldown for this address on a worker thread through markDeviceConnected.
        ThreadPoolManager.getInstance().execute(() -> markDeviceConnected(addr));
    }

    /**
     * Never returns null. An unknown address gives a new tracker with a null device. The match is
     * case-sensitive, unlike the selected-address check in handleScanResult.
     */
    public SignalTracker findDevice(String address) {
        SignalTracker result = new SignalTracker();
        synchronized (this) {
            int size = this.trackers.size();
            if (size <= 0) {
                return result;
            } else {
                for (int i = 0; i < size; ++i) {
                    SignalTracker tracker = this.trackers.get(i);
                    if (tracker.device.getAddress().equals(address)) {
                        result.copyFrom(tracker);
                        return result;
                    }
                }

                return result;
            }
        }
    }

    public void setDeviceListener(ValueListener callback) {
        deviceListener = callback;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setRssiListener(ValueListener callback, boolean enabled) {
        rssiListener = callback;
        rssiListenerEnabled = enabled;
    }

    /**
     * False if any other active reader is stronger, using its average or, when that is -100, its
     * last sample. Ties and an empty list count as strongest.
     */
    public boolean isStrongestAmong(String address, int rssi) {
        synchronized (this) {
            int listSize = trackers.size();
            if (listSize > 0) {
                for (int i = 0; i < listSize; i++) {
                    SignalTracker signalTracker = trackers.get(i);
                    if (signalTracker.active && !address.equals(signalTracker.device.getAddress())) {
                        int crtRssi = signalTracker.getSmoothedRssi();
                        if (crtRssi != -100 && crtRssi > rssi || crtRssi == -100 && signalTracker.lastRssi > rssi) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
    }

    public void setDataListener(ScanController bleScanListener) {
        dataListener = bleScanListener;
    }

    public boolean isBluetoothEnabled() {
        boolean enabled = false;
        if (adapter != null && adapter.isEnabled()) {
            enabled = true;
        }
        return enabled;
    }

    public boolean initBluetooth() {
        // The manager and adapter are fetched once and cached. A device without Bluetooth returns
        // false.
        if (bluetoothManager != null && adapter != null) {
            return true;
        } else {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            } else {
                adapter = bluetoothManager.getAdapter();
                return adapter != null;
            }
        }
    }

    public void setProgrammerMode(boolean flag) {
        programmerMode = flag;
    }

    public boolean isFlagSet() {
        return this.dataPackets != null && flagByte == 1;
    }

    /**
     * The decoded data must hold at least 48 bytes. bufferA is allocated on first use and then
     * overwritten in place.
     */
    public boolean loadKeyPackets(int index, List<byte[]> packets) {
        byte[] keyPackets = BleUtil.decodeFirmEchoData(index, packets);
        if (keyPackets != null) {
            if (this.bufferA == null) {
                this.bufferA = new byte[48];
            }
            for (int i = 0; i < 48; i++) {
                bufferA[i] = keyPackets[i];
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean isScanTimedOut() {
        // Only with power saving on. lastSeen is set at creation and updated by motion from the
        // shake detector.
        return powerSave && System.currentTimeMillis() - this.lastSeen >= 30000L;
    }

    public boolean isEndDateValid() {
        // A date that cannot be parsed counts as invalid.
        boolean valid;
        try {
            valid = BleUtil.checkEndDate(endDateBytes);
        } catch (ParseException e) {
            e.printStackTrace();
            valid = false;
        }
        return valid;
    }

    public boolean isStartDateValid() {
        boolean valid;
        try {
            valid = BleUtil.checkStartDate(startDateBytes);
        } catch (ParseException e) {
            e.printStackTrace();
            valid = false;
        }
        return valid;
    }

    public boolean isTypeFlag() {
        if (typeFlag == 1) {
            return true;
        }
        return false;
    }

    public byte[] getBufferA() {
        return bufferA;
    }

    public byte[] getBufferB() {
        // Allocated lazily at 48 bytes, and reused by startWriteCard.
        if (this.bufferB == null) {
            this.bufferB = new byte[48];
        }
        return bufferB;
    }

    public byte[] getFrameBuffer(){
        return this.frameBuffer;
    }

    public String getUidHex() {
        String uid = BleUtil.bytesToHex(uidBytes);
        // Keeps two hex characters per UID byte up to the last non-zero one. Example: 04 A1 B2
        // then zeros gives uidLength 2 and six characters. An all-zero UID keeps the previous
        // uidLength, initially 0, giving two characters.
        uid = uid.substring(0, (uidLength + 1) * 2);
        return uid;
    }

    /**
     * keyBlock must not be null when flag is true. Both frames carry at most 16 payload bytes from
     * offset 3: longer blocks are cut and shorter ones are padded with zeros. cmdStep is always
     * reset to 0.
     */
    public void prepareFrames(boolean flag, byte[] keyBlock) {
        cmdStep = 0;
        if (flag) {
            commandBuffer[0] = 91;
            commandBuffer[1] = 21;
            commandBuffer[2] = 17;
            int len = keyBlock.length;
            if (len > 16) {
                len = 16;
            }
            for (int i = 0; i < len; i++) {
                commandBuffer[i + 3] = keyBlock[i];
            }
            if (len < 16) {
                for (int i = len; i < 16; i++) {
                    commandBuffer[i + 3] = 0;
                }
            }
            // The checksum is the XOR of bytes 0 to 18, stored at index 19 before the fixed end
            // byte.
            byte checksum = commandBuffer[0];
            for (int i = 1; i < 19; i++) {
                checksum ^= commandBuffer[i];
            }
            commandBuffer[19] = checksum;
            commandBuffer[20] = -75;
            frameBuffer[0] = 91;
            frameBuffer[1] = 32;
            frameBuffer[2] = 18;
            for (int i = 0; i < len; i++) {
                frameBuffer[i + 3] = keyBlock[i];
            }
            if (len < 16) {
                for (int i = len; i < 16; i++) {
                    frameBuffer[i + 3] = 0;
                }
            }
            // Parsing first fills randomBytes when card data is loaded, so the frame carries the
            // card's five bytes.
            parseDeviceData();
            for (int i = 0; i < 5; i++) {
                frameBuffer[i + 19] = randomBytes[i];
            }
            for (int i = 0; i < 6; i++) {
                frameBuffer[i + 24] = 0;
            }
            // frameBuffer's checksum is the XOR of bytes 0 to 29, covering header, payload, the
            // five card bytes and six zero bytes, stored at index 30.
            byte toggle = frameBuffer[0];
            for (int i = 1; i < 30; i++) {
                toggle ^= frameBuffer[i];
            }
            frameBuffer[30] = toggle;
            frameBuffer[31] = -75;
        }

        this.busy = flag;
    }

    /**
     * The token layout is read as fixed offsets: status 0 to 2, version 3 to 4, random bytes 0 to
     * 4 (overlapping status and version), flag 5, id 6 to 15, limit 16 to 17, dates 18 to 32, UID
     * 33 to 48 and type 49. So the token must hold at least 50 bytes.
     */
    private void parseDeviceData() {
        if (dataPackets == null) {
            return;
        }
        if (dataLoaded) {
            return;
        }
        byte[] bytes = BleUtil.buildTokenInfo(dataPackets);
        // null for a token of another device: it still goes to the reader, which refuses it
        if (bytes == null) {
            return;
        }
        statusBytes[0] = bytes[0];
        statusBytes[1] = bytes[1];
        statusBytes[2] = bytes[2];
        versionBytes[0] = bytes[3];
        versionBytes[1] = bytes[4];
        for (int i = 0; i < 5; i++) {
            randomBytes[i] = bytes[i];
        }
        flagByte = bytes[5];
        for (int i = 0; i < 10; i++) {
            idBytes[i] = bytes[i + 6];
        }
        // Little-endian: bytes 0x2C and 0x01 give 44 + 256 = 300 allowed swipes.
        maxTries = (0xFF & bytes[16]) + ((bytes[17] << 8) & 0xFF00);
        dataLoaded = true;
        for (int i = 0; i < 5; i++) {
            startDateBytes[i] = bytes[i + 18];
        }
        for (int i = 0; i < 5; i++) {
            endDateBytes[i] = bytes[i + 23];
        }
        for (int i = 0; i < 5; i++) {
            dateBytes[i] = bytes[i + 28];
        }
        for (int i = 0; i < 16; i++) {
            uidBytes[i] = bytes[i + 33];
        }
        // Scans from the end for the last non-zero UID byte. When every byte is zero, uidLength
        // keeps its old value.
        for (int i = 15; i >= 0; i--) {
            if (uidBytes[i] != 0) {
                uidLength = i;
                break;
            }
        }
        typeFlag = bytes[49];
    }

    //--------------------------------------------------------------------------------------------------------------
    public static class FakeService extends Service {
        public IBinder onBind(Intent intent) {
            return null;
        }

        public void onCreate() {
            super.onCreate();
            this.startForeground(1017, BluetoothLeService.buildNotification(this));
        }

        public void onDestroy() {
            this.stopForeground(true);
            super.onDestroy();
        }
    }

    /**
     * stateCallback is built once, and its onStop runs the first exchange of each BR# session: it
     * clears the receive buffer, enables notifications, and once the descriptor is written sends a
     * command chosen by busy, extended, cmdStep and the card version. It then starts a scan with
     * that callback.
     */
    public void initCallbacks() {

        if (this.stateCallback == null) {
            this.stateCallback = new ActionListener() {
                public void onStart() {
                }

                public void onPause() {
                }

                public void onResume() {
                }

                public void onStop() {
                    if (workMode == 1) {
                        BluetoothCardManager.getInstance().clearReceiveBuffer();
                        BluetoothCardManager.getInstance().enableNotification(new ReadyListener() {
                            public void onReady() {
                                List packets;
                                // Plain swipe path: the start date, end date and swipe limit are
                                // checked in that order, each failing with code 32 and reasons 14,
                                // 15 and 12.
                                if (!busy) {
                                    if (!isStartDateValid()) {
                                        BleUtil.setBeforeStartDate(true);
                                        retryCount = 0;
                                        BluetoothCardManager.getInstance().onConnectFailed(32, 14);
                                        return;
                                    }

                                    boolean dateResult = isEndDateValid();
                                    BleUtil.setBeforeStartDate(false);
                                    if (!dateResult) {
                                        BleUtil.setBeforeEndDate(false);
                                        retryCount = 0;
                                        BluetoothCardManager.getInstance().onConnectFailed(32, 15);
                                        return;
                                    }
                                    BleUtil.setBeforeEndDate(true);
                                    // The limit compares the stored swipe count with maxTries.
                                    // Example: maxTries 300 and 300 stored swipes refuses, while
                                    // maxTries 0 never refuses.
                                    boolean limitResult = maxTries != 0 && Prefs.getIntWithDefault(PrefKeys.swipeCountKey, 0) >= maxTries;
                                    if (limitResult) {
                                        retryCount = 0;
                                        BluetoothCardManager.getInstance().onConnectFailed(32, 12);
                                        return;
                                    }

                                    // Readers from version 20, except 255, get random packets with
                                    // the reader's key index and mode byte 2. Older readers get
                                    // the fixed commandReadA.
                                    if (cardVersion >= 20 && cardVersion != 255) {
                                        LogUtil.logError("get random", " reading card with new protocol");
                                        SignalTracker signalTracker = findDevice(sessionAddress);
                                        int offset = 0;
                                        if (signalTracker != null && signalTracker.options != null) {
                                            offset = signalTracker.options.keyIndex;
                                        }
                                        packets = BleUtil.buildFirmRandomPackets(offset, (byte) 2);
                                        sendPackets(packets, 0, 10);
                                    } else {
                                        BluetoothCardManager.getInstance().writeCharacteristic(commandReadA, new CharacteristicListener() {
                                            public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
                                            }
                                        });
                                    }
                                } else {
                                    // The command path first checks the call window, failing with
                                    // code 32 and reason 10.
                                    boolean cardEnabled = BleUtil.checkCallWindow();
                                    if (!cardEnabled) {
                                        retryCount = 0;
                                        BluetoothCardManager.getInstance().onConnectFailed(32, 10);
                                        return;
                                    }

                                    if (extended) {
                                        if (cmdStep == 0) {
                                            BluetoothCardManager.getInstance().writeCharacteristic(commandReadB, new CharacteristicListener() {
                                                public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
                                                }
                                            });
                                        } else {
                                            SignalTracker tracker = findDevice(sessionAddress);
                                            int keyIndex = 0;
                                            if (tracker != null && tracker.options != null) {
                                                keyIndex = tracker.options.keyIndex;
                                            }

                                            LogUtil.logError("刷卡状态标记 ", "--用户发送随机数到读卡器 isGetReaderFrimInfo：" + cmdStep);
                                            if (1 == cmdStep) {
                                                packets = BleUtil.buildFirmRandomPackets(keyIndex, (byte) 1);
                                                sendPackets(packets, 0, 10);
                                            } else if (2 == cmdStep) {
                                                packets = BleUtil.buildFirmRandomPackets(keyIndex, (byte) 0);
                                                sendPackets(packets, 0, 10);
                                            } else if (3 == cmdStep) {
                                                packets = BleUtil.buildFirmRandomPackets(keyIndex, (byte) 1);
                                                sendPackets(packets, 0, 10);
                                            } else if (4 == cmdStep) {
                                                packets = BleUtil.buildFirmRandomPackets(keyIndex, (byte) 0);
                                                sendPackets(packets, 0, 10);
                                            } else if (5 == cmdStep || 6 == cmdStep || 7 == cmdStep) {
                                                packets = BleUtil.buildFirmRandomPackets(keyIndex, (byte) 1);
                                                sendPackets(packets, 0, 10);
                                            }
                                        }
                                    } else {
                                        // Non-extended readers get the 21-byte commandBuffer
                                        // prepared by prepareFrames, split into chunks.
                                        packets = BleUtil.splitIntoChunks(commandBuffer);
                                        sendPackets(packets, 0, 10);
                                    }
                                }

                                // Reached only after frames were sent. A failure returns early
                                // with retryCount 0. The value 2 lets the disconnect handler
                                // report a later drop as a failed session.
                                retryCount = 2;
                            }
                        });

                    }
                }
            };
        }
        startScan(this.stateCallback);
    }

    public void startScan(ActionListener callback) {

        // Bluetooth is set up lazily. With power saving on, after 30 seconds without motion, no
        // scan is started.
        initBluetooth();
        if (isScanTimedOut()) {
            return;
        }
        if(scanCallback==null){
        // Built once, on the first call. It captures that call's callback argument, so later
        // startScan calls with other listeners still start sessions with the first one.
        scanCallback = new GattCallback() {
            //每扫到一条广播调用一次
            public void onScanResult(BluetoothDevice device, int rssi, byte[] scanData) {

                // Only a null record, or one whose byte 6 is 0x30, passes. Others are dropped
                // before lastScanTick is refreshed.
                if ((null == scanData) || (scanData.length > 6 && 0x30 == scanData[6])) {

                } else {

                    return;
                }

                lastScanTick = System.currentTimeMillis();
                // Readings weaker than 82 in magnitude are dropped, but lastScanTick was already
                // refreshed, so ScanTask still counts the scan as alive.
                if (Math.abs(rssi) <= 82) {
                    BleUtil.ParsedAdData record = BleUtil.parseAdvertisingData(scanData);
                    ConnectOptions connectOptions = BleUtil.parseScanResult(record);
                    byte deviceType = connectOptions.version;
                    byte option = connectOptions.option;
                    int presetRssi = 0;
                    byte rssiType = (byte) (option & 3);
                    // A per-band offset from preferences is added. The low option bits choose
                    // near, middle or far, and band 3 uses the generic key. Example: -70 with
                    // offset 5 becomes -65.
                    if (rssiType == 0) {
                        presetRssi = Prefs.getIntWithDefault(PrefKeys.setOffRssiNearKey, presetRssi);
                    } else if (rssiType == 1) {
                        presetRssi = Prefs.getIntWithDefault(PrefKeys.setOffRssiMiddleKey, presetRssi);
                    } else {
                        presetRssi = rssiType == 2 ? Prefs.getIntWithDefault(PrefKeys.setOffRssiFarKey, presetRssi) : Prefs.getIntWithDefault(PrefKeys.setOffRssiKey, presetRssi);
                    }
                    rssi += presetRssi;
                    String name = "";
                    try {
                        //获取广播名称
                        name = record.getLocalName();
                        if (name == null) {
                            name = device.getName();
                        }
                        if (!TextUtils.isEmpty(name)) {
                            name = name.trim();
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    // A record with no local name and no device name is skipped.
                    if (name == null) {
                        return;
                    }
                    boolean isNotBTSmart = false;
                    // Before card data loads, a BT_Smart reader in work mode 0 reports its raw
                    // RSSI. That flag then keeps the strongest-reader value from being reported as
                    // well.
                    if (!isServiceReady()) {
                        if (name != null && name.startsWith("BT_Smart")  && workMode == 0) {
                            if (deviceListener != null) {
                                isNotBTSmart = true;
                                deviceListener.onValue(rssi);
                            }
                        } else if (name != null && name.startsWith("BR#") && isRssiAcceptable(rssi, connectOptions)) {
                            if (deviceListener != null) {
                                isNotBTSmart = true;
                            }
                        }
                    }
                    // BR# devices only when programmerMode is off, BT_Smart devices only when it is on
                    if (name.startsWith("BR#")) {
                        if (programmerMode) {
                            return;
                        }
                    } else {
                        if (name.startsWith("BF#")) {
                            return;
                        }
                        if (!name.startsWith("BT_Smart")) {
                            return;
                        }
                        if (!programmerMode) {
                            return;
                        }
                    }
                    SignalTracker tracker = null;
                    if (isServiceReady()) {
                        // 1 means a new entry and 2 a refreshed one. The listener calls below use
                        // that to tell first sight from repeat sightings.
                        int listState = updateDeviceList(device, rssi, scanData, name, connectOptions);
                        int trackedRssi = getRssiByAddress(device.getAddress());
                        // With auto-connect off and rssiEnabled on, the door event listener hears about
                        // devices in range: onSwipeOut for a newly added entry and onSwipeIn for a
                        // known one. Like the other listener callbacks, they run on the handler's
                        // thread, the main thread.
                        if (doorEventListener != null && !autoConnect && rssiEnabled) {
                            if (isRssiAcceptable(trackedRssi, connectOptions)) {
                                DoorEventListener listener = doorEventListener;
                                String readerName = name;
                                if (listState == 1) {
                                    handler.post(() -> listener.onSwipeOut(readerName, device.getAddress(), connectOptions.keyIndex, connectOptions.offersService, trackedRssi, deviceType));
                                } else if (listState == 2) {
                                    handler.post(() -> listener.onSwipeIn(readerName, device.getAddress(), connectOptions.keyIndex, connectOptions.offersService, trackedRssi, deviceType));
                                }

                            }
                        }

                        tracker = getStrongestDevice();
                        // No acceptable reader means nothing else is done for this record, not
                        // even the BT_Smart session.
                        if (tracker == null) {
                            return;
                        }

                        // Reports the strongest reader's average. Without a device listener, one
                        // is fetched from dataListener for later records.
                        if (deviceListener != null && !isNotBTSmart) {
                            if (deviceListener != null && tracker != null && tracker.device != null && deviceListener != null) {
                                deviceListener.onValue(tracker.getSmoothedRssi());
                            }
                        } else if (deviceListener == null && !isNotBTSmart && dataListener != null) {
                            deviceListener = dataListener.getCallback();
                        }

                        // While the rssi listener is enabled, it gets the strongest signal
                        // and the record is not processed further.
                        if (rssiListener != null && rssiListenerEnabled) {
                            if (tracker != null && tracker.device != null && rssiListener != null) {
                                rssiListener.onValue(tracker.getSmoothedRssi());
                            }
                            return;
                        }

                        if (dataListener != null) {
                            PrefKeys.resultShown = false;
                            // scanResultFlag is set for every record reaching here, so ScanTask
                            // sees readers even when the 300 ms throttle drops the report.
                            scanResultFlag = true;
                            lastScanTime = System.currentTimeMillis();
                            if (lastScanTime - lastNotifyTime < 300L) {
                                return;
                            }

                            DeviceEntry scanInfo = buildScanInfo();
                            if (deviceListener == null) {
                                return;
                            }

                            deviceListener.onValue(scanInfo.rssi);
                            lastNotifyTime = lastScanTime;
                            // onDeviceInfo fires only when the strongest acceptable reader is also
                            // no weaker than any other active one.
                            boolean isStrongest = isStrongestAmong(scanInfo.device.getAddress(), scanInfo.rssi);
                            if (dataListener != null && isStrongest) {
                                dataListener.onDeviceInfo(scanInfo.name, scanInfo.address, scanInfo.connectionState, scanInfo.selectable, scanInfo.interval, scanInfo.remaining, scanInfo.options.scale, scanInfo.options.keyIndex);
                                dataListener.onMultipleNearby(scanInfo.multipleNearby);
                            }
                        }

                        // While connecting or connected, no new session is considered.
                        if (connectPhase != 0) {
                            return;
                        }
                    }


                    // A BT_Smart reader in work mode 0 starts a session with option 0 at once,
                    // with no cooldown or lock checks.
                    if (isServiceReady() && name != null && (name.startsWith("BT_Smart") && workMode == 0)) {
                        workMode = 0;
                        clearFlags();
                        BluetoothCardManager.getInstance().startSession(0, BluetoothLeService.this, ((LocalBinder) binder).getService(), device.getAddress(), name, callback);
                    } else if (isServiceReady() && name != null && name.startsWith("BR#")) {

                        workMode = 1;
                        connectedName = connectOptions.name;
                        clearFlags();
                        directFlag = false;
                        // Example: version 18 sets extended and leaves directFlag false, and
                        // version 20 sets both.
                        if (deviceType >= 17) {
                            extended = true;
                            if (deviceType >= 20) {
                                directFlag = true;
                            }
                        } else {
                            extended = false;
                        }
                        if (tracker != null) {
                            // The strongest acceptable reader, not necessarily the one in this
                            // record, is passed to the trigger logic.
                            handleScanResultOnWorker(tracker, callback);
                            scanResultFlag = true;
                        }

                    }
                }
            }

            public void onDone() {
            }
        };
        }

        boolean handled = false;
        // With a request pending, auto-connect on and no command in progress, the strongest known
        // reader is replayed into the scan callback at once with its stored record. A new scan
        // starts only otherwise, and only if available, enabled and not already scanning.
        if (pendingScan && autoConnect && !busy) {
            SignalTracker tracker = getStrongestDevice();
            if (tracker != null) {
                BluetoothDevice device = tracker.device;
                if (device != null) {
                    if (scanCallback != null) {

                            scanCallback.onScanResult(device, tracker.getSmoothedRssi(), tracker.scanRecord);
                        handled = true;
                    }
                }
            }
        }

        if (!handled && isAvailable() && isScanningEnabled() && !BluetoothCardManager.getInstance().isScanning()) {

            BluetoothCardManager.getInstance().startScan(scanCallback);

        }

    }

    public boolean isServiceReady() {
        return this.serviceReady;
    }

    /**
     * Installs the session listener on BluetoothCardManager, then starts scanning through
     * initCallbacks. onStart handles a successful session; onMessage and onProgress end one, and
     * only onMessage closes the connection.
     */
    private void registerConnectListener() {
        this.workMode = 1;
        BluetoothCardManager.getInstance().setConnectCallback(new ProgressListener() {
            public void onStart() {
                manualConnect = false;
                if (workMode == 1) {
                    // The stored counter decides which lock mode getStrongestDevice, isLockAllowed
                    // and markDeviceConnected favour next.
                    if (scanModeFlag == 1) {
                        BleUtil.setStoredCounter(1);
                    } else if (scanModeFlag == 3) {
                        BleUtil.setStoredCounter(0);
                    }
                    BluetoothCardManager.getInstance().cancelConnectTimer();
                    retryCount = 0;
                    connector.notifyPunchSuccess();
                    if (shakeDetector != null) {
                        shakeDetector.reset();
                    }

                    // The status listener hears success only with scanning allowed, auto-connect
                    // on and no power-save timeout.
                    if (scanAllowed && stateListener != null && autoConnect && !isScanTimedOut()) {
                        stateListener.onStatus(0);
                    }
                }

            }

            public void onMessage(String message, int code) {
                // Any end of a session frees connectPhase and manualConnect for the next trigger.
                connectPhase = 0;
                manualConnect = false;
                if (workMode == 1) {
                    if (gatt != null) {
                        gatt.disconnect();
                        gatt.close();
                        gatt = null;
                    }

                    if (shakeDetector != null) {
                        shakeDetector.reset();
                    }

                    retryCount = 0;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                boolean lastConnected = connectedFlag;
                                connectedFlag = false;
                                if (scanAllowed && dataListener != null) {
                                    DeviceEntry scanInfo = buildScanInfo();
                                    dataListener.onDeviceInfo(scanInfo.name, scanInfo.address, scanInfo.connectionState, scanInfo.selectable, scanInfo.interval, scanInfo.remaining, scanInfo.options.scale, scanInfo.options.keyIndex);
                                }

                                // An automatic session reports its error, while a command session
                                // started by a start method only dismisses the manager's dialog.
                                if (!busy) {
                                    if (stateListener != null && autoConnect && !isScanTimedOut()) {
                                        connector.notifySwipeFailed();
                                        stateListener.onError(message, code);
                                    }
                                } else {
                                    BluetoothCardManager.getInstance().dismissMessageDialog();
                                }
                            }
                        });
                    }
                }
            }

            // The same handling as onMessage with an empty message, except the connection is left
            // open.
            public void onProgress(final int progress, final int code) {
                connectPhase = 0;
                manualConnect = false;
                if (workMode == 1) {
                    if (shakeDetector != null) {
                        shakeDetector.reset();
                    }

                    retryCount = 0;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                boolean lastConnected = connectedFlag;
                                connectedFlag = false;
                                if (scanAllowed && dataListener != null) {
                                    DeviceEntry scanInfo = buildScanInfo();
                                    dataListener.onDeviceInfo(scanInfo.name, scanInfo.address, scanInfo.connectionState, scanInfo.selectable, scanInfo.interval, scanInfo.remaining, scanInfo.options.scale, scanInfo.options.keyIndex);
                                }

                                if (!busy) {
                                    if (stateListener != null && autoConnect && !isScanTimedOut()) {
                                        connector.notifySwipeFailed();
                                        stateListener.onError("", code);
                                    }
                                } else {
                                    BluetoothCardManager.getInstance().dismissMessageDialog();
                                }
                            }
                        });
                    }
                }
            }
        });
        this.initCallbacks();
    }

    // Writes the packets one after another, waiting delayMs after each write
    public void sendPackets(List<byte[]> data, int index, final int delayMs) {
        // The chain ends when index reaches the list size. Each completed write sleeps delayMs on
        // the GATT callback thread and then sends the next packet. Example: 3 packets with delay
        // 10 give three writes, each about 10 ms after the previous completion. The chain stops
        // early if connectedFlag turns false.
        if (index != data.size()) {
            BluetoothCardManager.getInstance().writeCharacteristic(data.get(index), new CharacteristicListener() {
                public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
                    try {
                        Thread.sleep(delayMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (connectedFlag) {
                        sendPackets(data, index + 1, delayMs);
                    }
                }
            });
        }
    }
}
