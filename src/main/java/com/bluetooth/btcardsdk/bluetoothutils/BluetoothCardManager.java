/*
 * Runs a BLE card-reader session as a singleton. It scans for advertising readers, connects
 * through BluetoothLeService, and turns notifications from characteristic 4A5B in service FF00
 * into listener callbacks and follow-up writes. State is shared across calls: bleService, the
 * listeners, two receive buffers and the service's scanBuffer. The usual order is initApp or
 * uninitApp (or startScan), then startSession, which registers gattEventReceiver and connects. A
 * services-discovered broadcast then calls gattListener.onStop, which enables notification; from
 * there onDataAvailable answers each notification, and multi-packet replies go out one write per
 * write callback. Work mode 0 runs the pairing and unpairing exchange, and other modes handle
 * swipes, reader settings and firmware updates selected by bleService.getCmdStep().
 */
package com.bluetooth.btcardsdk.bluetoothutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.callback.ActionListener;
import app.callback.CharacteristicListener;
import app.callback.CharacteristicNotifyListener;
import app.callback.CountListener;
import app.callback.DoorCallback;
import app.callback.GattCallback;
import app.callback.Lifecycle;
import app.callback.ProgressListener;
import app.callback.ReadyListener;
import app.model.SignalTracker;
import app.ble.core.model.DeviceNameEntry;
import app.prefs.PrefKeys;
import app.ble.util.FirmwareUtil;
import app.ble.util.HexUtil;
import app.ble.util.LogUtil;
import app.ble.util.MessageDialog;
import app.ble.util.OsdpUtil;
import app.ble.util.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import lib.log.Logger;

@SuppressLint("NewApi")
public class BluetoothCardManager {
    /**
     * gattEventReceiver branches only on these five actions, and buildIntentFilter registers
     * exactly these, so a broadcast with any other action never reaches the receiver.
     */
    private static final String ACTION_START_CONNECTED = "com.example.bluetooth.le.ACTION_START_CONNECTED";
    private static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";

    /**
     * Lazily created by getInstance; every caller shares this one object and all of its buffers
     * and listeners.
     */
    private static BluetoothCardManager instance;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Told onOpen or onClose when a non-init exchange ends, for example after a read-ok at step 5
     * or a 55- or 39-byte reply. setFirmwareListener sets it back to null.
     */
    public Lifecycle readNameListener;
    /**
     * Receives the throttled results from both scan callbacks on a pool thread; each startScan
     * call replaces it.
     */
    private GattCallback scanListener;
    /**
     * Set by startSession, initApp, uninitApp and setBleService. onDataAvailable,
     * writeCharacteristic and the scan callbacks use it without a null check, so one of those
     * setters must run first.
     */
    public BluetoothLeService bleService;

    /**
     * Guards registration so startSession registers gattEventReceiver once; unregisterGattReceiver
     * resets it.
     */
    private boolean receiverRegistered= false;
    /**
     * 3000 ms watchdog armed on a start-connected broadcast in work mode 1. cancelConnectTimer
     * stops it when a final reply or a disconnect arrives.
     */
    private Timer connectTimeoutTimer;
    /**
     * Outcome sink for the exchange: onStart reports success, and onProgress(status, reason)
     * reports a failure code such as 3 to 7 or 13. initApp and uninitApp install their own.
     */
    private ProgressListener connectCallback;
    /**
     * Timeout for initApp and uninitApp. It is cancelled by the connect callback, or it cancels
     * itself when it fires.
     */
    private Timer initTimer;
    private CountListener stateCallback;
    private ConnectionHelper connectHelper;
    /**
     * Last device seen whose name starts with BT_Smart. It is reset when initApp or uninitApp
     * starts, and the timeout uses it to pick reason 1 or 2.
     */
    private BluetoothDevice foundDevice;
    private MessageDialog messageDialog;
    /**
     * Work mode 0 buffer. It collects the reader's answer after a read-init request, is replaced
     * by the encoded packets once 192 bytes arrive, and is saved when the disconnect frame comes
     * in init mode.
     */
    private List<byte[]> pendingChunks = new ArrayList<>();
    /**
     * Non-zero work mode buffer. Notifications that match no fixed frame are appended here until
     * their combined length equals a known frame size (55, 39, 36, 23 or 20).
     */
    private List<byte[]> receiveBuffer = new ArrayList<>();

    private ActionListener gattListener;
    /**
     * Name given to the latest startSession call; getDeviceId strips its prefix and reports it in
     * the timeout message.
     */
    private String deviceId = "";


    /**
     * Compared by reference with cmdReadInit. A GATT connect sets it to cmdConnect and a
     * ready-wait sets it to cmdReadInit, so pendingChunks only grows after a ready-wait in the
     * current connection.
     */
    private byte[] currentCommand;
    /**
     * True between a services-discovered broadcast and the next disconnect broadcast.
     */
    public boolean servicesDiscovered;
    /**
     * Fixed frames that notification values are matched against whole with Arrays.equals.
     * cmdConnect, cmdDisconnect and cmdReadOk hold the same bytes, so one notification counts as a
     * disconnect reply in work mode 0 and as a read-ok in other modes.
     */
    private byte[] cmdConnect = {0x5b, 5, 0, 0x5e, (byte) 0xb5};
    private byte[] cmdReadInit = {0x5b, 5, 2, 0x5c, (byte) 0xb5};
    private byte[] cmdDisconnect = {0x5b, 5, 0, 0x5e, (byte) 0xb5};
    private byte[] cmdReadOk = {0x5b, 5, 0, 0x5e, (byte) 0xb5};
    private byte[] cmdInitLimit = {0x5b, 5, 0x0d, 0x53, (byte) 0xb5};
    private byte[] cmdReadError = {0x5b, 5, 0x0a, 0x54, (byte) 0xb5};
    private byte[] cmdErrKey = {0x5b, 5, 3, 0x5d, (byte) 0xb5};
    private byte[] cmdAuthNotReady = {0x5b, 5, (byte) 0xa0, (byte) 0xfe, (byte) 0xb5};

    private byte[] cmdReadyWait = {0x5b, 5, (byte) 0xe0, (byte) 0xbe, (byte) 0xb5};
    private byte[] cmdUninitOk = {0x5b, 5, (byte) 0xed, (byte) 0xb3, (byte) 0xb5};
    private byte[] cmdErrorData = {0x5b, 5, 4, 0x5a, (byte) 0xb5};

    /**
     * Not in the 5b-framed format; a matching notification only empties receiveBuffer.
     */
    private byte[] cmdAtNewline = {0x41, 0x54, 0x2b, 0x4e, 0x4d,0x0D,0x0A};
    private byte[] cmdSetFirmOk = {0x5b, 5, (byte) 0xdb, (byte) 0x85, (byte) 0xb5};


    /**
     * These two eight-byte frames differ only at byte 5; the first leads to
     * readNameListener.onOpen and the second to onClose.
     */
    private byte[] cmdSetOsdpFirmOk = { 0x5b, 9, 0x01, 0x01,(byte) 0xe1,0x00,(byte) 0xcc, (byte) 0xb5};
    private byte[] cmdSetOsdpFirmFail = new byte[] { 0x5b, 9, 0x01, 0x01,(byte) 0xe1,0x01,(byte) 0xcc, (byte) 0xb5};

    /**
     * Told of firmware upload progress (onAttempt), success (onReset) or a failure code
     * (onFailure) during the 23-byte update exchange.
     */
    public DoorCallback firmwareListener = null;
    /**
     * Set true by the first scan result that arrives while no connection is in progress, and set
     * false by stopScan and requestBluetoothEnable.
     */
    private boolean scanning = false;
    /**
     * In milliseconds. initApp and uninitApp use it as both the first delay and the period of
     * initTimer.
     */
    private int connectTimeout = 15000;

    /**
     * Private so the single instance comes only from getInstance.
     */
    private BluetoothCardManager(){

    }
    /**
     * Built on first use and then reused by every later startScan on API 26 and above.
     */
    private List<ScanFilter> scanFilters = null;
    private ScanSettings.Builder scanSettingsBuilder = null;

    /**
     * Builds three filters once, one per service UUID under Uuids.fullUuidMask. Android reports a
     * result that matches any one of them.
     */
    private List<ScanFilter> buildScanFilters() {
        if (scanFilters == null) {
            scanFilters = new ArrayList<>();
            ScanFilter.Builder builder3030 = new ScanFilter.Builder();
            builder3030.setServiceUuid(Uuids.serviceUuid3030, Uuids.fullUuidMask);
            scanFilters.add(builder3030.build());
            ScanFilter.Builder builder3031 = new ScanFilter.Builder();
            builder3031.setServiceUuid(Uuids.serviceUuid3031, Uuids.fullUuidMask);
            scanFilters.add(builder3031.build());
            ScanFilter.Builder builder3032 = new ScanFilter.Builder();
            builder3032.setServiceUuid(Uuids.serviceUuid3032, Uuids.fullUuidMask);
            scanFilters.add(builder3032.build());
        }
        return scanFilters;
    }

    /**
     * Caches the builder but returns a fresh ScanSettings each call. CALLBACK_TYPE_ALL_MATCHES
     * reports every matching advertisement, not just the first one per device.
     */
    private ScanSettings buildScanSettings() {
        if (scanSettingsBuilder==null){
            scanSettingsBuilder= new ScanSettings.Builder();
            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            scanSettingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            scanSettingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        }
        return scanSettingsBuilder.build();
    }

    /**
     * Synchronized, so two threads that call it first at the same time still get one instance.
     */
    public static synchronized BluetoothCardManager getInstance() {
        if (instance == null) {
            instance = new BluetoothCardManager();
        }
        return instance;
    }
    /**
     * New filter per registration holding the five actions above.
     */
    private IntentFilter buildIntentFilter(){
        IntentFilter _intentFilter = new IntentFilter();
        _intentFilter.addAction( ACTION_START_CONNECTED);
        _intentFilter.addAction(ACTION_GATT_CONNECTED);
        _intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        _intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        _intentFilter.addAction(ACTION_DATA_AVAILABLE);
        return _intentFilter;
    }

    /**
     * Looks up characteristic 4A5B of service FF00 through bleService. If it is absent the method
     * returns without calling readyListener, so the sends chained after it never start. Otherwise
     * each non-null notification goes to onDataAvailable, and readyListener is handed to
     * enableNotify; callers start writing from it.
     */
    public void enableNotification(final ReadyListener readyListener)
    {
        // Places the 16-bit short ids into the Bluetooth base UUID. UUID.fromString ignores case,
        // so "FF00" here and "ff00" in writeCharacteristic name the same service.
        String serviceUUID=String.format("0000%s-0000-1000-8000-00805f9b34fb", "FF00");
        String characterUUID=String.format("0000%s-0000-1000-8000-00805f9b34fb", "4A5B");

        BluetoothGattCharacteristic characteristic = bleService.getCharacteristic(UUID.fromString(serviceUUID), UUID.fromString(characterUUID));

        if (characteristic == null) return;


        bleService.enableNotify(characteristic, true, new CharacteristicNotifyListener() {
            @Override
            public void onNotify(BluetoothGattCharacteristic arg0) {
                // Null values are dropped here as well as in onDataAvailable.
                if(arg0.getValue()==null){
                    return;
                }
                onDataAvailable(arg0);
            }
        }, readyListener);
    }

    /**
     * 接受通知服务通知
     **/
    private void onDataAvailable(BluetoothGattCharacteristic characteristic) {
        // Work mode 0 runs the pairing and unpairing exchange on pendingChunks; any other mode
        // runs swipe, settings and firmware exchanges on receiveBuffer. In both, fixed frames are
        // tested first by exact equality, and only unmatched values are collected.
        if (characteristic.getValue() == null) return;

        int workMode = bleService.getWorkMode();


        if (workMode == 0) {
            // Ready-wait: the reader can take data. If the service already holds card data, it is
            // re-encoded with the false flag and sent with 20 ms gaps; otherwise the reader is
            // asked for its data with cmdReadInit.
            if (Arrays.equals(characteristic.getValue(), cmdReadyWait)) {
                Logger.log("MyBluetoothManger:bt_getData 手机apps发送数据表示编程器（BT_Smart）可以开始发送数据给手机app");
                pendingChunks.clear();
                if (bleService.isServiceReady() ) {

                    List<byte[]> packets = BleUtil.encodeInitPackets(bleService.getDataPackets(), false);
                    sendChunksDelayed(packets, 0,20);

                    Logger.log("MyBluetoothManger:已经初始化了,手机数据不为空,发送已经初始化的数据");

                } else {
                    Logger.log("MyBluetoothManger:手机数据为空");
                    writeCharacteristic(cmdReadInit, new CharacteristicListener() {
                        @Override
                        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
                        }
                    });
                }

                // Set on both paths, so the replies that follow fall through to the collection
                // branch below.
                currentCommand = cmdReadInit;
            } else if (Arrays.equals(characteristic.getValue(), cmdDisconnect)) {

                // Disconnect frame: scanning stops, and reader state 0 (set by initApp) picks the
                // init path, while any other state (uninitApp sets 1) only drops the link.
                Logger.log("MyBluetoothManger：byte3断开连接");
                stopScan();
                boolean initMode =BluetoothLeService.getReaderState()==0;

                if (initMode){
                    bleService.retryCount =0;
                    Log.e("we mBluetoothGatt ","disConnect 555 ");
                    bleService.disconnectGatt();//收到断开了
                    // Saves pendingChunks, which by now hold the packets encoded at 192 bytes,
                    // bumps the init counter (for example 2 to 3) and reloads card data so the
                    // service sees the new pairing.
                    int initTimes = Prefs.getIntWithDefault(PrefKeys.initTimesKey, 0);
                    BleUtil.saveScanDeviceList(pendingChunks);


                    Prefs.putInt(PrefKeys.initTimesKey, initTimes + 1);
                    bleService.loadCardData();
                    // With no connect callback the method ends here and no success is reported;
                    // the uninit path does the same.
                    if (connectCallback == null) return;


                }else {
                    bleService.retryCount =0;
                    Log.e("we mBluetoothGatt ","disConnect 2.1");
                    bleService.disconnectGatt();//收到断开了
                    if (connectCallback == null) return;
                }

                // Reached in either mode only when connectCallback is set; initApp and uninitApp
                // treat it as success.
                connectCallback.onStart();
            } else if (Arrays.equals(characteristic.getValue(), cmdErrKey)) {

                Log.d("we mBluetoothGatt ","disConnect 3.0");

                Logger.log("MyBluetoothManger：err_key断开连接");
                bleService.retryCount =0;
                bleService.disconnectGatt();//收到断开了
                if (connectCallback == null) return;
                // Reason 7 marks a key error in work mode 0; the init-limit and auth-not-ready
                // frames below use 6 and 5.
                connectCallback.onProgress(0, 7);

            } else if (Arrays.equals(characteristic.getValue(), cmdInitLimit)) {

                Logger.log("MyBluetoothManger：initLimit断开连接");
                Log.e("we mBluetoothGatt ","disConnect 4-1");

                bleService.retryCount =0;
                bleService.disconnectGatt();//收到断开了
                if (connectCallback == null) return;
                connectCallback.onProgress(0, 6);

            }else if (Arrays.equals(characteristic.getValue(), cmdAuthNotReady)) {

                Logger.log("MyBluetoothManger：auth_notReady断开连接");
                Log.d("we mBluetoothGatt ","disConnect 4.5");

                bleService.retryCount =0;
                bleService.disconnectGatt();//收到断开了
                if (connectCallback == null) return;
                connectCallback.onProgress(0, 5);

            }else if (Arrays.equals(characteristic.getValue(), cmdUninitOk)) {

                // Unpair confirmed: the reader is sent the disconnect frame and local pairing data
                // is cleared; no callback is called from this branch.
                Logger.log("MyBluetoothManger：uninitOk断开连接");
                Log.d("we mBluetoothGatt ","disConnect 4-2");


                writeCharacteristic(cmdDisconnect, new CharacteristicListener() {
                    @Override
                    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
                    }
                });
                clearSavedData();


            } else if (cmdReadInit == currentCommand) {
                // the last command sent was the read-init request, so collect its answer

                pendingChunks.add(characteristic.getValue());
                // Sums the collected lengths; for example chunks of 20, 20 and 16 bytes give 56.
                int total = 0;
                for (int i = 0; i < pendingChunks.size(); i++) {
                    total += pendingChunks.get(i).length;
                }

                // Only an exact sum of 192 triggers encoding. A sum that steps past 192 without
                // hitting it keeps collecting.
                if (total == 192) {

                    // The encoded list replaces the raw chunks, so the disconnect branch later
                    // saves the encoded form.
                    List<byte[]> packets = BleUtil.encodeInitPackets(pendingChunks,true);
                    pendingChunks.clear();
                    pendingChunks = packets;
                    writeCharacteristic(cmdDisconnect, new CharacteristicListener() {
                        @Override
                        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
                        }
                    });

                }

            }

        }else {

            // Non-zero work mode: every value is logged in hex before matching.
            LogUtil.logError("mBluetoothGatt","接受通知消息getValue: " + BleUtil.bytesToHexLower(characteristic.getValue()));

            // Read-ok ends the exchange. The buffer is emptied and the link dropped before any
            // callback runs, so the next session starts clean.
            if (Arrays.equals(characteristic.getValue(), cmdReadOk)) {

                Logger.log("打卡：MyBluetoothManger：readOk断开连接");
                receiveBuffer.clear();
                bleService.retryCount =0;
                Log.e("we mBluetoothGatt ","disConnect 5=2");
                bleService.disconnectGatt();//收到断开了

                // Any step but 5 counts as a swipe: the stored count goes up by one, and if a
                // connect callback exists it gets onStart and a swipe is scheduled for the session
                // address. The method returns so readNameListener is not told.
                if(bleService.getCmdStep()!=5) {
                    int mSwipeCount = Prefs.getIntWithDefault(PrefKeys.swipeCountKey, 0);
                    Prefs.putInt(PrefKeys.swipeCountKey, mSwipeCount + 1);
                    if (connectCallback != null) {
                        connectCallback.onStart();
                        bleService.scheduleSwipe(bleService.sessionAddress);
                    }
                    return;
                }

                // Step 5 reports success to readNameListener instead.
                if (readNameListener == null) return;

                Log.e("we mBluetoothGatt ","disConnect 5 -- get_getReaderInfo" + bleService.getCmdStep()+" -setReadNameListener:"+(readNameListener!=null));
                readNameListener.onOpen();



            } else if (Arrays.equals(characteristic.getValue(), cmdErrKey)) {

                Logger.log("打卡：MyBluetoothManger：err_key断开连接");
                receiveBuffer.clear();

                LogUtil.logError("we mBluetoothGatt ","disConnect 3.1");

                bleService.retryCount =0;
                bleService.disconnectGatt();//收到断开了
                if (connectCallback == null) return;
                // Reason 3 marks a key error outside work mode 0, and 4 an error-data frame,
                // unlike 7 in work mode 0.
                connectCallback.onProgress(0, 3);
            } else if (Arrays.equals(characteristic.getValue(), cmdErrorData)) {

                Logger.log("打卡：MyBluetoothManger：error_data断开连接");

                receiveBuffer.clear();

                Log.e("we mBluetoothGatt ","disConnect 3.2");

                bleService.retryCount =0;
                bleService.disconnectGatt();//收到断开了
                if (connectCallback == null) return;
                connectCallback.onProgress(0, 4);
            }else if (Arrays.equals(characteristic.getValue(), cmdReadError)) {

                Logger.log("MyBluetoothManger：setbrnOk断开连接");
                receiveBuffer.clear();

                Log.e("we mBluetoothGatt ","disConnect 66");

                bleService.retryCount =0;
                bleService.disconnectGatt();//收到断开了
                // Cancelling the watchdog keeps it from reporting timeout code 11 after the
                // exchange has already ended.
                cancelConnectTimer();
                if (readNameListener == null) return;
                readNameListener.onOpen();

            } else if (Arrays.equals(characteristic.getValue(), cmdAtNewline)) {

                // The frame is dropped together with anything collected so far; no callback is
                // called.
                Logger.log("MyBluetoothManger:RubbishData");
                receiveBuffer.clear();
            }else if (Arrays.equals(characteristic.getValue(), cmdSetFirmOk)) {

                Logger.log("MyBluetoothManger：SetFirmOk断开连接");
                receiveBuffer.clear();

                bleService.retryCount =0;
                bleService.disconnectGatt();//收到断开了
                cancelConnectTimer();
                if (readNameListener == null) return;
                readNameListener.onOpen();

            }else if(Arrays.equals(characteristic.getValue(),cmdSetOsdpFirmOk)){
                Logger.log("MyBluetoothManger：SetOsdpFirmOk");
                receiveBuffer.clear();

                Log.e("we mBluetoothGatt ","disConnect SetOsdpFirmOk 70");

                bleService.retryCount =0;
                bleService.disconnectGatt();//收到断开了
                cancelConnectTimer();
                if (readNameListener == null) return;
                readNameListener.onOpen();
            } else if(Arrays.equals(characteristic.getValue(),cmdSetOsdpFirmFail)) {
                Logger.log("MyBluetoothManger：SetOsdpFirmOk");
                receiveBuffer.clear();
                Log.e("we mBluetoothGatt ","disConnect SetOsdpFirmFail 71");

                bleService.retryCount =0;
                bleService.disconnectGatt();//收到断开了
                cancelConnectTimer();
                if (readNameListener ==null) return;
                // The OSDP failure frame is the only fixed frame here that reports onClose.
                readNameListener.onClose();


            } else {

                // Any unmatched value is appended, and the running total decides which
                // multi-packet frame is complete.
                receiveBuffer.add(characteristic.getValue());
                int total = 0;
                for (int i = 0; i < receiveBuffer.size(); i++) {
                    total += receiveBuffer.get(i).length;
                }

                Log.e("receive length","length="+total);
                // At step 0, anything over 36 bytes is thrown away; for example 20 plus 20 gives
                // 40 and clears. total keeps its value, but the branches below then cannot match,
                // because 55 and 39 need a step above 0 and the others are 36 or less.
                if(total>36&&bleService.getCmdStep()==0){
                    receiveBuffer.clear();
                }
                // 55 bytes at step 1 are decoded as key packets and at step 3 as an OSDP frame;
                // any other step counts as a failed decode and ends in onClose.
                if(bleService.getCmdStep()>0&&total==55){
                    Logger.log("MyBluetoothManger:获取固件信息成功，固件数据长度： " + total);
                    bleService.retryCount =0;

                    boolean decoded;

                    // The device's key index selects the key slot passed to every decoder and
                    // encoder; a missing device or options gives 0.
                    SignalTracker device = bleService.findDevice(bleService.sessionAddress);
                    int offset;
                    if(device!=null&&device.options!=null) {
                        offset = device.options.keyIndex;
                    }else {
                        offset = 0;
                    }

                    if(bleService.getCmdStep()==1){
                        decoded = bleService.loadKeyPackets(offset,receiveBuffer);
                    }else if (bleService.getCmdStep()==3){
                        decoded = OsdpUtil.updateFrameData(offset, receiveBuffer);
                    }else {
                        decoded = false;
                    }

                    // Cleared before the link is dropped, so the next session does not mix in
                    // these bytes.
                    receiveBuffer.clear();

                    Log.e("we mBluetoothGatt ",bleService.getCmdStep()+"--disConnect 66-55: "+decoded);
                    bleService.retryCount =0;
                    bleService.disconnectGatt();//收到断开了
                    cancelConnectTimer();
                    if(decoded&&readNameListener!=null){
                        readNameListener.onOpen();
                    }else if (readNameListener != null) {
                        readNameListener.onClose();
                    }


                }else if(bleService.getCmdStep()>0&&total==39){

                    bleService.retryCount =0;
                    bleService.disconnectGatt();//收到断开了

                    Logger.log("MyBluetoothManger:获取固件信息成功，固件数据长度： " + total);


                    SignalTracker device = bleService.findDevice(bleService.sessionAddress);
                    int offset;
                    if(device!=null&&device.options!=null) {
                        offset = device.options.keyIndex;
                    }else {
                        offset = 0;
                    }

                    boolean decoded = false;
                    if (bleService.getCmdStep() == 6){
                        decoded = FirmwareUtil.updateFrameData(offset,total,receiveBuffer);
                    }

                    receiveBuffer.clear();

                    Log.e("we mBluetoothGatt ",bleService.getCmdStep()+"--disConnect 82: "+decoded);
                    cancelConnectTimer();
                    if(decoded&&readNameListener!=null){
                        readNameListener.onOpen();
                        LogUtil.logError("setReadNameListener ","success 33");
                    }else {
                        if (readNameListener != null) readNameListener.onClose();
                        LogUtil.logError("setReadNameListener ","fail 44");
                    }



                }else if(total==23){
                    // Joins the chunks into one 23-byte frame. Byte 0 must be 0x5b, byte 1 the
                    // length (0x17 is 23) and byte 22 0xb5; byte 4 picks the branch.
                    byte[] listDatas = BleUtil.concatPackets(receiveBuffer,23);

                    if (listDatas[0] == 0x5b && listDatas[1] == 0x17 && listDatas[4] == (byte)0xf2 && listDatas[22] == (byte)0xb5) {
                        Logger.log("MyBluetoothManger:读卡器获取升级固件下一包数据的信息");


                        SignalTracker device = bleService.findDevice(bleService.sessionAddress);
                        int offset;
                        if(device!=null&&device.options!=null) {
                            offset = device.options.keyIndex;
                        }else {
                            offset = 0;
                        }
                        // Decodes the frame; FirmwareUtil.getAuthKey then returns the decoded
                        // fields read below.
                        boolean decoded = FirmwareUtil.updateAuthKey(offset,receiveBuffer);

                        if(decoded){

                            byte[] result = FirmwareUtil.getAuthKey();



                            // The first two decoded bytes, in order, give the length of the next
                            // packet to send.
                            byte[] downF = new byte []{0,0};//下载条数的字节
                            System.arraycopy(result,0,downF,0,2);

                            int packetLength;
                            long firmOffsetValue;

                            // bytes 2..5 of the result, reversed
                            byte[] t = new byte[]{0,0,0,0};
                            t[0] = result[5];
                            t[1] = result[4];
                            t[2] = result[3];
                            t[3] = result[2];
                            // Both values go through their hex text. Because t is reversed,
                            // result[2..5] = 10 00 00 00 yields the text "00000010". A
                            // NumberFormatException discards the frame without any reply.
                            try {
                                packetLength = Integer.parseInt(HexUtil.hexToDecimal(BleUtil.bytesToHexLower(downF)));
                                firmOffsetValue = Long.parseLong(HexUtil.hexToDecimal(BleUtil.bytesToHexLower(t)));
                            } catch (NumberFormatException e) {
                                receiveBuffer.clear();
                                return;
                            }


                            byte[] firmDatas = FirmwareUtil.getFirmwareData();
                            // A missing image, a length under 11 (which would make packetLength -
                            // 11 negative) or an offset outside the image drops the request
                            // silently.
                            if (firmDatas == null || packetLength < 11 || firmOffsetValue < 0
                                    || firmOffsetValue > firmDatas.length) {
                                receiveBuffer.clear();
                                return;
                            }
                            int firmOffset = (int) firmOffsetValue;
                            // Listener exceptions are swallowed so a progress-display error does
                            // not stop the upload.
                            try {
                                if(firmwareListener!=null){
                                    firmwareListener.onAttempt(firmDatas.length,firmOffset);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }


                            List<byte[]> fileterData;
                            // A full packet carries packetLength - 11 image bytes; otherwise the
                            // rest of the image goes out as the last packet. For example, with a
                            // 1000-byte image, offset 900 and length 139, 1000 > 1039 fails, so
                            // the last 100 bytes are sent.
                            if(firmDatas.length>packetLength+firmOffset){
                                byte[] firmDataSub  = new byte[packetLength-11];
                                System.arraycopy(firmDatas,firmOffset,firmDataSub,0,firmDataSub.length);
                                LogUtil.logError(" mBluetoothGatt ",firmDatas.length + "- frimDataLen: "+packetLength + "--frimOffsetLen: "+firmOffset);
                                fileterData = BleUtil.encodeUpdateFirmData(offset, t, packetLength, firmDataSub);
                            }else {
                                byte[] firmDataSub  = new byte[firmDatas.length-firmOffset];
                                System.arraycopy(firmDatas,firmOffset,firmDataSub,0,firmDataSub.length);
                                int realLen = firmDataSub.length+12;
                                LogUtil.logError(" mBluetoothGatt ","最后一包数据 frimDataLen: "+realLen + "--frimOffsetLen: "+firmOffset);
                                fileterData = BleUtil.encodeLastFirmData(offset, t, realLen, firmDataSub);
                                // Rounds the frame up to the next multiple of 16. For example 100
                                // bytes give realLen 112, and 112/16 = 7, (7 + 1) * 16 = 128; an
                                // exact multiple still gains a further 16.
                                packetLength = (realLen/16+1)*16;
                            }

                            int firmTotal = 0;
                            for (int i = 0; i < fileterData.size(); i++) {
                                firmTotal += fileterData.get(i).length;
                            }
                            // Both the copy loop and the later slicing read scanBuffer, so a
                            // packet larger than it is dropped rather than written.
                            if (firmTotal > bleService.scanBuffer.length || packetLength > bleService.scanBuffer.length) {
                                receiveBuffer.clear();
                                return;
                            }

                            // Flattens the encoded packets into scanBuffer from index 0;
                            // buildSequencedPackets slices that buffer by the given lengths.
                            int w = 0;
                            for (int i = 0; i < fileterData.size(); i++) {
                                byte[] packet_temp = fileterData.get(i);
                                for (int j = 0; j < packet_temp.length; j++) {
                                    bleService.scanBuffer[w] = packet_temp[j];
                                    w++;
                                }

                            }

                            final List<byte[]> sequencedPackets = BleUtil.buildSequencedPackets(bleService,bleService.scanBuffer, packetLength, packetLength);
                            Logger.log("MyBluetoothManger准备升级固件数据信息");

                            // Notification is enabled again before sending, and this upload uses 5
                            // ms gaps through sendDelayed instead of 20.
                            getInstance().enableNotification(() -> sendDelayed(sequencedPackets));
                        }
                        receiveBuffer.clear();

                    }else if (listDatas[0] == 0x5b && listDatas[1] == 0x17 && listDatas[4] == (byte)0xf4 && listDatas[22] == (byte)0xb5) {
                        // Update result frame: the link is dropped first. A failed decode ends
                        // silently; otherwise a first byte of 0 means success (onReset), and any
                        // other value is passed as hex text to onFailure.
                        bleService.retryCount =0;
                        bleService.disconnectGatt();//收到断开了
                        Logger.log("MyBluetoothManger:读卡器升级固件返回结果 数据的信息");

                        Log.e(" mBluetoothGatt ","读卡器升级固件返回结果");


                        SignalTracker device = bleService.findDevice(bleService.sessionAddress);
                        int offset;
                        if(device!=null&&device.options!=null) {
                            offset = device.options.keyIndex;
                        }else {
                            offset = 0;
                        }

                        boolean decoded = FirmwareUtil.updateAuthKey(offset,receiveBuffer);
                        if (!decoded) return;
                        byte[] result = FirmwareUtil.getAuthKey();
                        if (result[0] == 0) {
                            if (firmwareListener == null) return;
                            firmwareListener.onReset();
                            LogUtil.logError("setReadNameListener ","success 00");
                        } else {
                            if (firmwareListener == null) return;
                            firmwareListener.onFailure(BleUtil.toHexByte(result[0]));
                            LogUtil.logError("setReadNameListener ", "固件升级 fail ：" + BleUtil.toHexByte(result[0]));
                        }
                    }
                }else if(total==36){

                    // 36-byte frame: byte 1 must be 36 and byte 35 0xb5; opcode 0xb7 carries a
                    // swipe random value and 0xd5 a random value for the step exchange.
                    Logger.log("MyBluetoothManger:新的获取随机数协议，长度36,固件V1.4获取刷卡随机数");


                    byte[] rdRandomPack = BleUtil.concatPackets(receiveBuffer,36);


                    if (rdRandomPack[0] == 0x5b && rdRandomPack[1] == 36 && rdRandomPack[4] == (byte)0xb7&& rdRandomPack[35] == (byte)0xb5) {
                        // The random value is kept for the encoders. In direct mode the
                        // anti-passback time read from the frame is stored for the session
                        // address.
                        BleUtil.pushReaderRandomData(rdRandomPack,20);
                        BleUtil.storeRandomData(rdRandomPack);

                        if(bleService.isDirect()){

                            int antipassTime = BleUtil.getShortField(rdRandomPack);
                            bleService.setAntipassTime(bleService.sessionAddress,antipassTime);
                        }

                        LogUtil.logError("mBluetoothGatt","36 -- rdRandomPack : " + BleUtil.bytesToHexLower(rdRandomPack));


                        // An extended, busy service sends its frame buffer in 32-byte slices;
                        // otherwise the reader settings built from the data packets are sent.
                        if(rdRandomPack[4] == (byte)0xb7&&bleService.isExtended()&&bleService.isBusy()){


                            List<byte[]> packets = BleUtil.splitIntoPackets(bleService.getFrameBuffer());

                            List<byte[]> readerPackets = BleUtil.encodeReaderPackets(packets);

                            int w = 0;
                            for (int i = 0; i < readerPackets.size(); i++) {
                                byte[] packet_temp = readerPackets.get(i);
                                for (int j = 0; j < packet_temp.length; j++) {
                                    bleService.scanBuffer[w] = packet_temp[j];
                                    w++;
                                }

                            }
                            final List<byte[]> sequencedPackets = BleUtil.buildSequencedPackets(bleService,bleService.scanBuffer, 32, 32);
                            Logger.log("MyBluetoothManger:发送新的设置名称数据");
                            getInstance().enableNotification(() -> sendChunksDelayed(sequencedPackets, 0, 20));
                        }else {

                            SignalTracker device = bleService.findDevice(bleService.sessionAddress);
                            int offset;
                            if(device!=null&&device.options!=null) {
                                offset = device.options.keyIndex;
                            }else {
                                offset = 0;
                            }

                            // Output array filled by the encoder: index 0 is the head length and
                            // index 1 the total length used to slice scanBuffer.
                            int[] indexs = new int[2];
                            List<byte[]> fileterData  = BleUtil.encodeReaderPacketsForReader(offset, bleService.getDataPackets(),indexs, rdRandomPack[4] == (byte)0xb7);
                            int headLength = indexs[0];
                            int totalLength = indexs[1];

                            int w = 0;
                            for (int i = 0; i < fileterData.size(); i++) {
                                byte[] packet_temp = fileterData.get(i);
                                for (int j = 0; j < packet_temp.length; j++) {
                                    bleService.scanBuffer[w] = packet_temp[j];
                                    w++;
                                }

                            }
                            final List<byte[]> sequencedPackets = BleUtil.buildSequencedPackets(bleService,bleService.scanBuffer, totalLength, headLength);
                            Logger.log("MyBluetoothManger:发送读卡器设置数据");
                            getInstance().enableNotification(() -> sendChunksDelayed(sequencedPackets, 0, 20));
                        }





                    }else if(rdRandomPack[0] == 0x5b && rdRandomPack[1] == 36 && rdRandomPack[4] == (byte)0xd5&& rdRandomPack[35] == (byte)0xb5){

                        Logger.log("MyBluetoothManger:获取固件信息随机数");
                        BleUtil.storeRandomData(rdRandomPack);

                        receiveBuffer.clear();

                        SignalTracker device = bleService.findDevice(bleService.sessionAddress);
                        int offset;
                        if(device!=null&&device.options!=null) {
                            offset = device.options.keyIndex;
                        }else {
                            offset = 0;
                        }

                        LogUtil.logError("mBluetoothGatt","通道类型 ："+bleService.getCmdStep() + "--读卡器随机数 rdRandomPack : " + BleUtil.bytesToHexLower(rdRandomPack));
                        List<byte[]> packets = bleService.getDataPackets();
                        List<byte[]> fileterData;
                        if(bleService.getCmdStep()==1){
                            fileterData  = BleUtil.encodeFirmData(offset, packets);
                            int w = 0;
                            for (int i = 0; i < fileterData.size(); i++) {
                                byte[] packet_temp = fileterData.get(i);
                                for (int j = 0; j < packet_temp.length; j++) {
                                    bleService.scanBuffer[w] = packet_temp[j];
                                    w++;
                                }

                            }
                            final List<byte[]> sequencedPackets = BleUtil.buildSequencedPackets(bleService,bleService.scanBuffer, 32, 32);

                            Logger.log("MyBluetoothManger:发送获取固件信息");
                            getInstance().enableNotification(() -> sendChunksDelayed(sequencedPackets, 0, 20));
                        }else if(bleService.getCmdStep()==2){
                            fileterData  = BleUtil.encodeSetFirmData(offset, packets,bleService.getBufferB());

                            int w = 0;
                            for (int i = 0; i < fileterData.size(); i++) {
                                byte[] packet_temp = fileterData.get(i);
                                for (int j = 0; j < packet_temp.length; j++) {
                                    bleService.scanBuffer[w] = packet_temp[j];
                                    w++;
                                }

                            }

                            final List<byte[]> sequencedPackets = BleUtil.buildSequencedPackets(bleService,bleService.scanBuffer, 64, 64);

                            Logger.log("MyBluetoothManger:发送获取固件数据信息：");
                            getInstance().enableNotification(() -> sendChunksDelayed(sequencedPackets, 0, 20));
                        }else if (bleService.getCmdStep()==3){
                            fileterData  = BleUtil.encodeOsdpFirmData(offset, packets);
                            int w = 0;
                            for (int i = 0; i < fileterData.size(); i++) {
                                byte[] packet_temp = fileterData.get(i);
                                for (int j = 0; j < packet_temp.length; j++) {
                                    bleService.scanBuffer[w] = packet_temp[j];
                                    w++;
                                }

                            }
                            final List<byte[]> sequencedPackets = BleUtil.buildSequencedPackets(bleService,bleService.scanBuffer, 64, 64);

                            Logger.log("MyBluetoothManger:发送获取OSDP固件数据信息");
                            getInstance().enableNotification(() -> sendChunksDelayed(sequencedPackets, 0, 20));
                        }else if (bleService.getCmdStep()==4){
                            // Step 4 encodes the stored OSDP parameters instead of the service's
                            // data packets.
                            byte[] rawFirmData = OsdpUtil.getParamsBytes();
                            Log.e(" mBluetoothGatt ",rawFirmData.length + "rawFirmData : "+BleUtil.bytesToHexLower(rawFirmData));

                            fileterData  = BleUtil.encodeSetOsdpData(offset, rawFirmData );
                            int w = 0;
                            for (int i = 0; i < fileterData.size(); i++) {
                                byte[] packet_temp = fileterData.get(i);
                                for (int j = 0; j < packet_temp.length; j++) {
                                    bleService.scanBuffer[w] = packet_temp[j];
                                    w++;
                                }

                            }
                            final List<byte[]> sequencedPackets = BleUtil.buildSequencedPackets(bleService,bleService.scanBuffer, 64, 64);

                            Logger.log("MyBluetoothManger发送设置固件数据信息");
                            getInstance().enableNotification(() -> sendChunksDelayed(sequencedPackets, 0, 20));

                        }else if (bleService.getCmdStep()==5){

                            // Steps 5 and 6 build the same request type and differ only in the
                            // second argument, 1 or 2.
                            fileterData  = BleUtil.buildReadyUpdatePackets(offset,1);
                            int w = 0;
                            for (int i = 0; i < fileterData.size(); i++) {
                                byte[] packet_temp = fileterData.get(i);
                                for (int j = 0; j < packet_temp.length; j++) {
                                    bleService.scanBuffer[w] = packet_temp[j];
                                    w++;
                                }

                            }

                            final List<byte[]> sequencedPackets = BleUtil.buildSequencedPackets(bleService,bleService.scanBuffer, 64, 64);

                            Logger.log("MyBluetoothManger准备升级固件数据信息");

                            LogUtil.logError(" mBluetoothGatt ","准备升级固件数据信息 开始发送 get firm data");
                            getInstance().enableNotification(() -> sendChunksDelayed(sequencedPackets, 0, 20));
                        }else if (bleService.getCmdStep()==6){

                            fileterData  = BleUtil.buildReadyUpdatePackets(offset,2);
                            int w = 0;
                            for (int i = 0; i < fileterData.size(); i++) {
                                byte[] packet_temp = fileterData.get(i);
                                for (int j = 0; j < packet_temp.length; j++) {
                                    bleService.scanBuffer[w] = packet_temp[j];
                                    w++;
                                }

                            }

                            final List<byte[]> sequencedPackets = BleUtil.buildSequencedPackets(bleService,bleService.scanBuffer, 64, 64);

                            Logger.log("MyBluetoothManger请求设备固件版本数据信息");

                            LogUtil.logError(" mBluetoothGatt ","请求设备固件版本数据信息 开始发送 get firm data");

                            getInstance().enableNotification(() -> sendChunksDelayed(sequencedPackets, 0, 20));

                        }else if (bleService.getCmdStep()==7){

                            // Step 7 sends the stored firmware size and name, which the 23-byte
                            // upload exchange then follows.
                            fileterData  = BleUtil.encodeUpdateFirmVersion(offset,
                                    FirmwareUtil.getFirmwareSizeBytes(),FirmwareUtil.getFirmwareNameLength(),FirmwareUtil.getFirmwareNameBytes());
                            int w = 0;
                            for (int i = 0; i < fileterData.size(); i++) {
                                byte[] packet_temp = fileterData.get(i);
                                for (int j = 0; j < packet_temp.length; j++) {
                                    bleService.scanBuffer[w] = packet_temp[j];
                                    w++;
                                }

                            }

                            final List<byte[]> sequencedPackets = BleUtil.buildSequencedPackets(bleService,bleService.scanBuffer, 64, 64);

                            Logger.log("MyBluetoothManger升级固件发送固件版本数据信息");

                            LogUtil.logError(" mBluetoothGatt ","升级固件发送固件版本数据信息 开始发送 get firm data");

                            getInstance().enableNotification(() -> sendChunksDelayed(sequencedPackets, 0, 20));

                        }

                    }
                }else if(  total==20){

                    // 20-byte frame: byte 1 must be 20, byte 4 0x11 and byte 19 0xb5. It is
                    // handled like the 0xb7 case above: frame buffer for an extended, busy
                    // service, reader settings otherwise.
                    Logger.log("MyBluetoothManger:收到读头发出的20字节随机收后，把数据加密发送出去");

                    byte[] readerPack = BleUtil.concatPackets(receiveBuffer,20);

                    if (readerPack[0] == 0x5b && readerPack[1] == 20 && readerPack[4] == (byte)0x11 && readerPack[19] == (byte)0xb5) {

                        BleUtil.pushReaderRandomData(readerPack,20);
                        Logger.log("MyBluetoothManger:获取到随机数，length==20");
                        if(bleService.isDirect()){

                            int antipassTime = BleUtil.getShortField(readerPack);
                            bleService.setAntipassTime(bleService.sessionAddress,antipassTime);
                        }


                        if(readerPack[4] == (byte)0x11&&bleService.isExtended()&&bleService.isBusy()){


                            List<byte[]> packets = BleUtil.splitIntoPackets(bleService.getFrameBuffer());

                            List<byte[]> readerPackets = BleUtil.encodeReaderPackets(packets);

                            int w = 0;
                            for (int i = 0; i < readerPackets.size(); i++) {
                                byte[] packet_temp = readerPackets.get(i);
                                for (int j = 0; j < packet_temp.length; j++) {
                                    bleService.scanBuffer[w] = packet_temp[j];
                                    w++;
                                }

                            }
                            final List<byte[]> sequencedPackets = BleUtil.buildSequencedPackets(bleService,bleService.scanBuffer, 32, 32);
                            getInstance().enableNotification(() -> sendChunksDelayed(sequencedPackets, 0, 20));
                        }else {


                            SignalTracker device = bleService.findDevice(bleService.sessionAddress);
                            int offset;
                            if(device!=null&&device.options!=null) {
                                offset = device.options.keyIndex;
                            }else {
                                offset = 0;
                            }

                            int[] indexs = new int[2];
                            // The settings encoder gets its flag from comparing byte 4 with 0xb7.
                            List<byte[]> fileterData  = BleUtil.encodeReaderPacketsForReader(offset, bleService.getDataPackets(),indexs, readerPack[4] == (byte)0xb7);
                            int headLength = indexs[0];
                            int totalLength = indexs[1];

                            int w = 0;
                            for (int i = 0; i < fileterData.size(); i++) {
                                byte[] packet_temp = fileterData.get(i);
                                for (int j = 0; j < packet_temp.length; j++) {
                                    bleService.scanBuffer[w] = packet_temp[j];
                                    w++;
                                }

                            }
                            final List<byte[]> sequencedPackets = BleUtil.buildSequencedPackets(bleService,bleService.scanBuffer, totalLength, headLength);
                            getInstance().enableNotification(() -> sendChunksDelayed(sequencedPackets, 0, 20));
                        }


                    }





                }



            }

        }

    }


    //发送数据
    private void sendDelayed( final List<byte[]> packets) {
        // Same chaining as other sends, but with a 5 ms pause; used only for firmware upload
        // packets.
        sendChunksDelayed(packets, 0,5);
    }



    /**
     * Stores data in the characteristic and asks the service to write it, with listener as the
     * completion callback. A missing characteristic means no write and no callback, which stops
     * any chain built on that callback.
     */
    public void writeCharacteristic( byte[] data,CharacteristicListener listener) {

        BluetoothGattCharacteristic characteristic;
        String serviceUUID;
        String characterUUID;
        serviceUUID=String.format("0000%s-0000-1000-8000-00805f9b34fb", "ff00");
        characterUUID=String.format("0000%s-0000-1000-8000-00805f9b34fb", "4A5B");
        characteristic = bleService.getCharacteristic(UUID.fromString(serviceUUID), UUID.fromString(characterUUID));

        if (characteristic==null) return;

        characteristic.setValue(data);
        bleService.writeCharacteristic(characteristic, listener);



    }




    /**
     * Stops the scan started by startScan and clears scanning. It does nothing if no adapter has
     * been obtained yet.
     */
    public void stopScan() {



        if(bluetoothAdapter==null) return;
        if(legacyScanCallback == null) return;


        try {
            // Must mirror the API-level branch in startScan so the same callback object is
            // stopped. Errors from the stack are logged and scanning is still cleared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                if(scanner!=null){
                    scanner.stopScan(bleScanCallback);
                }

            } else {
                bluetoothAdapter.stopLeScan(legacyScanCallback);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        scanning =false;

    }

    /**
     * Safe to call repeatedly; only a live watchdog is cancelled and dropped.
     */
    public void cancelConnectTimer() {

        if (connectTimeoutTimer != null) {
            connectTimeoutTimer.cancel();
            connectTimeoutTimer = null;
        }

    }

    /**
     * Returns false when the device lacks BLE or has no adapter. startScan falls back to the
     * default adapter if this was never called.
     */
    public boolean initAdapter(Context context) {

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            return false;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {

            return false;
        }



        return true;
    }



    /**
     * Resets local pairing: removes the stored scan device list, zeroes the init, swipe and
     * swiped-flag counters and reloads card data. bleService must be set.
     */
    public void clearSavedData() {
        Prefs.remove(PrefKeys.scanDeviceKey);
        Prefs.putInt(PrefKeys.initTimesKey, 0);
        bleService.loadCardData();
        Prefs.putInt(PrefKeys.swipeCountKey, 0);
        Prefs.putInt(PrefKeys.inSwipedFlagKey, 0);
    }

    /**
     * Lets callers discard a partly collected frame before a new exchange.
     */
    public void clearReceiveBuffer(){
        receiveBuffer.clear();
    }

    /**
     * Time of the last accepted startSession call, used to debounce repeats.
     */
    long lastConnectAttempt = 0;
    /**
     * Connects to mac via parent. The result arrives later through gattEventReceiver broadcasts,
     * which reach listener as onStart (connected), onPause (disconnected) and onStop (services
     * discovered).
     */
    public void startSession(int code, Context context, BluetoothLeService parent, String mac, String name, ActionListener listener) {
        long now = System.currentTimeMillis();
        // Calls within 1000 ms of the last accepted one are ignored; for example an accepted call
        // at t=0 blocks one at t=600, while t=1200 proceeds.
        if (now - lastConnectAttempt < 1000) {
            return;
        }
        // A connection already in progress also blocks the call, and then the debounce time is not
        // updated.
        if (parent.connectPhase > 0) {
            return;
        }
        lastConnectAttempt = now;
        if (!receiverRegistered) {
            // Only this app's service may send these actions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(gattEventReceiver, buildIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(gattEventReceiver, buildIntentFilter(), "com.bluetooth.lock.permission.GATT_EVENT", null);
            }
        }
        bleService = parent;
        gattListener = listener;
        deviceId = name;
        parent.sessionAddress = mac;
        // Takes bits 3 and 4 of code; for example code 26 gives 26 >> 3 = 3, and 3 & 3 = 3, while
        // code 0 gives 0.
        parent.scanModeFlag = (code >> 3) & 0x03;
        boolean ok = parent.connectByAddress(mac);
        receiverRegistered = true;
        // onResume on the listener signals that the connect request was refused at once.
        if (!ok) {
            listener.onResume();
        }
    }



    public void dismissMessageDialog() {
        if (messageDialog != null) {
            messageDialog.dismissDialog();
            messageDialog = null;
        }
    }

    /**
     * Lets outside code report a failed read-name exchange through the same listener.
     */
    public void notifyReadNameFailed() {
        if (readNameListener != null) readNameListener.onClose();
    }

    /**
     * Completes a pairing approved elsewhere. The packets are saved like a reader-supplied
     * pairing, the init counter goes up by one, and with a service present card data reloads, the
     * disconnect lock is released and polling starts once the service is ready.
     */
    public void onRemoteAuthSuccess(List<byte[]> firmwarePackets) {
        int confirmCount = Prefs.getIntWithDefault(PrefKeys.initTimesKey, 0);

        Logger.log("邮件远程授权成功！！！");


        BleUtil.saveScanDeviceList(firmwarePackets);
        Prefs.putInt(PrefKeys.initTimesKey, confirmCount + 1);

        if(bleService !=null){
            bleService.loadCardData();
            bleService.setDisconnectLock(false);
            if(bleService.isServiceReady()){
                bleService.startPolling();
            }
        }
    }

    /**
     * Strips a leading "BR#" and stores the result, so "BR#A1" becomes "A1" and "BR#" becomes "".
     * Later calls return the stripped value.
     */
    public String getDeviceId() {
        if (deviceId.startsWith("BR#")) {
            deviceId = deviceId.length() > 3 ? deviceId.substring(3) : "";
        }
        return deviceId;
    }


    /**
     * Starts unpairing. It drops the current link, arms a 15000 ms timeout, shows a dialog and
     * scans for a BT_Smart reader; on services discovered it sends the uninit packets. The result
     * goes to listener as onCount(1) or onRange(1, reason).
     */
    public void uninitApp(BluetoothLeService service,final Context context, String vendorCode, CountListener listener) {//反初始化

        bleService = service;

        // Reader state 1 sends a later disconnect frame down the non-init path in onDataAvailable.
        BluetoothLeService.setReaderState(1);

        bleService.resetMode();
        Log.e("we mBluetoothGatt ","disConnect 77");
        Logger.log( "MyBluetoothManger：UninitApp()断开连接");
        bleService.disconnectGatt();

        // Pauses the calling thread for 300 ms between dropping the link and starting the new
        // scan.
        try {
            Thread.sleep(300);
        }catch (Exception e){

        }

        stateCallback = listener;
        connectHelper = new ConnectionHelper(service);

        if (initTimer != null) {
            initTimer.cancel();
            initTimer = null;
        }

        // The task cancels its own timer on first run, so only one timeout is reported.
        initTimer = new Timer();
        TimerTask timeoutTask = new TimerTask() {

            @Override
            public void run() {
                if (messageDialog != null) {
                    messageDialog.dismissDialog();
                    messageDialog = null;
                }

                initTimer.cancel();
                // Reason 1 means no reader was seen; reason 2 means one was seen but the exchange
                // did not finish, and that link is dropped.
                if (foundDevice == null) {
                    connectHelper.notifyNoCompiler();
                    if (stateCallback != null)
                        stateCallback.onRange(1, 1);
                } else {
                    if (stateCallback != null) stateCallback.onRange(1, 2);
                    Log.e("we mBluetoothGatt ","disConnect 8");
                    Logger.log( "MyBluetoothManger：UninitApp()：fail断开连接");
                    bleService.disconnectGatt();

                }
            }
        };

        initTimer.schedule(timeoutTask, connectTimeout, connectTimeout);
        // Cleared after the timer is armed but before scanning, so only readers found by this scan
        // count.
        foundDevice = null;
        if (messageDialog != null) {
            messageDialog.dismissDialog();
            messageDialog = null;
        }
        messageDialog = new MessageDialog(context, vendorCode);
        messageDialog.showDialog();

        // Both outcomes act only in work mode 0: success cancels the timer and reports onCount(1),
        // and failure reports onRange(1, reason). The dialog is closed on failure in any mode.
        setConnectCallback(new ProgressListener() {

            @Override
            public void onStart() {
                if (bleService.getWorkMode()==0) {
                    if (initTimer != null) {
                        initTimer.cancel();
                        initTimer = null;
                    }
                    if (messageDialog != null) {
                        messageDialog.dismissDialog();
                        messageDialog = null;
                    }

                    connectHelper.notifyCancelSuccess();
                    if (stateCallback != null) stateCallback.onCount(1);
                }
            }

            @Override
            public void onMessage(String deviceId, int code) {

            }

            @Override
            public void onProgress(int status, int reason) {
                if (bleService.getWorkMode()==0) {
                    if (initTimer != null) {
                        initTimer.cancel();
                        initTimer = null;
                    }
                    connectHelper.notifyCancelFailed();
                    if (stateCallback != null) stateCallback.onRange(1, reason);

                }
                if (messageDialog != null) {
                    messageDialog.dismissDialog();
                    messageDialog = null;
                }
            }
        });
        startScan(new GattCallback() {
            @Override
            public void onDone() {

            }

            @Override
            public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Records whose first byte is not 0x02 are skipped; a null record passes this
                // check.
                if (scanRecord != null && scanRecord[0] != (byte) 0x02) {
                    return;
                }
                BleUtil.ParsedAdData adData = BleUtil.parseAdvertisingData(scanRecord);

                String deviceName = "";
                // The name falls back to the advertised local name when the system name is null,
                // and is trimmed before matching.
                try {
                    deviceName = device.getName();
                    if (deviceName == null) {
                        deviceName = adData.getLocalName();
                    }
                    if (!TextUtils.isEmpty(deviceName)) deviceName = deviceName.trim();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (deviceName == null) return;

                if (deviceName.startsWith("BT_Smart") && bleService.getWorkMode()==0) {
                    foundDevice = device;
                    int threshold = Prefs.getIntWithDefault(PrefKeys.rssiMiddleKey, Defaults.defaultBand3);
                    // abs(rssi) above the stored threshold is too weak; with threshold 70, rssi
                    // -80 gives 80 > 70 and is rejected with reason 13, while -60 proceeds.
                    if (Math.abs(rssi) > threshold) {

                        bleService.retryCount =0;
                        LogUtil.logError(" mBluetoothGatt ","try to 主动断开88");
                        bleService.disconnectGatt();

                        if (connectCallback != null) connectCallback.onProgress(0, 13);
                        return;
                    }
                    // Matching results keep arriving while scanning, and startSession's 1000 ms
                    // debounce and connect-phase check keep this from opening a second connection.
                    // Code 0 sets scanModeFlag to 0.
                    startSession(0, bleService, bleService, device.getAddress(), deviceName, new ActionListener() {

                        @Override
                        public void onPause() {

                        }

                        @Override
                        public void onResume() {

                        }

                        @Override
                        public void onStart() {

                        }

                        // Services discovered: notification is enabled, and once it is ready the
                        // uninit packets go out with 20 ms gaps.
                        @Override
                        public void onStop() {
                            if (bleService.getWorkMode() == 0) {
                                BluetoothCardManager.this.enableNotification(new ReadyListener() {
                                    @Override
                                    public void onReady() {
                                        BluetoothCardManager.this.sendSetupChunks(new CharacteristicListener() {
                                            @Override
                                            public void onCharacteristicChanged(BluetoothGattCharacteristic arg0) {
                                            }
                                        });
                                        bleService.retryCount =2;
                                    }
                                });
                            }
                        }
                    });
                }


            }
        });


    }

    /**
     * Turns service broadcasts into gattListener calls and arms the work-mode-1 watchdog;
     * gattListener must be set by startSession before these arrive.
     */
    private final BroadcastReceiver gattEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_START_CONNECTED.equals(action)) {
                if (bleService != null) {
                    Logger.log("MyBluetoothManger 准备开始连接");
                    // Only work mode 1 arms the 3000 ms watchdog, replacing any earlier one.
                    if (bleService.getWorkMode() == 1) {

                        cancelConnectTimer();
                        connectTimeoutTimer =new Timer();
                        connectTimeoutTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (connectCallback == null) return;
                                int connectPhase = bleService.connectPhase;
                                // && binds before ||, so code 11 is reported when phase is not 1
                                // and retryCount is 1, or when phase is 2 and retryCount is 0. For
                                // example phase 0 with retry 1 reports, while phase 1 with retry 1
                                // does not.
                                if(connectPhase!=1&&bleService.retryCount == 1||connectPhase==2&& bleService.retryCount ==0){
                                    Logger.log("蓝牙连接超时 ： curConnectStatus" + bleService.connectPhase + " ;curReaderStatus " + bleService.retryCount);
                                    LogUtil.logError("fail"," 0008" + bleService.connectPhase+"--"+bleService.retryCount);
                                    connectCallback.onMessage(getDeviceId(),11);
                                }


                            }
                        }, 3000);

                    }

                }
            } else if (ACTION_GATT_CONNECTED.equals(action)) {
                Logger.log("MyBluetoothManger 连接上了");

                // Resets the command marker so stale read-init state from an earlier connection
                // does not route new notifications into pendingChunks.
                currentCommand = cmdConnect;
                gattListener.onStart();

            } else if (ACTION_GATT_DISCONNECTED.equals(action)) {
                LogUtil.logError(" mBluetoothGatt ", "ACTION_GATT_DISCONNECTED to 收到广播断开连接");
                Logger.log("MyBluetoothManger 收到广播断开连接");
                // The watchdog is cancelled here so a closed link does not also report a timeout.
                servicesDiscovered = false;
                cancelConnectTimer();

                gattListener.onPause();

            } else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Logger.log("MyBluetoothManger 发现服务");
                servicesDiscovered = true;
                // onStop is the signal that initApp and uninitApp use to enable notification and
                // send.
                gattListener.onStop();
            } else if (ACTION_DATA_AVAILABLE.equals(action)) {

            }
        }
    };


    /**
     * Shared by both scan callbacks to throttle results.
     */
    private long lastHandledTime = 0;
    private long lastScanTime = 0;
    /**
     * Used below API 26. It applies the same prefix filter and throttle as bleScanCallback.
     */
    private BluetoothAdapter.LeScanCallback legacyScanCallback = new BluetoothAdapter.LeScanCallback() {

        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            // The first result seen while no connection is in progress marks scanning as active.
            if (!scanning && bleService.connectPhase == 0) {

                scanning = true;
            }
            // Results whose first five bytes differ from this fixed prefix are dropped; a null
            // record passes.
            if (scanRecord != null && (scanRecord[0] != 0x02 || scanRecord[1] != 0x01 || scanRecord[2] != 0x06 || scanRecord[3] != 0x03 || scanRecord[4] != 0x03)) {
                return;
            }


            // results closer than 100 ms to the previous one are dropped
            lastScanTime = System.currentTimeMillis();
            // Only a handled result moves lastHandledTime. For example, with one handled at 1000,
            // 1050 is dropped and 1120 is handled.
            if (lastScanTime - lastHandledTime < 100) {
                return;
            }
            lastHandledTime = lastScanTime;

            // Listener work runs on the pool so the scan callback thread is released at once.
            ThreadPoolManager.getInstance().execute(() -> notifyLeScan(device, rssi, scanRecord));

        }

        private void notifyLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if(scanListener!=null) {
                scanListener.onScanResult(device, rssi, scanRecord);
            }

        }
    };

    /**
     * Used from API 26, together with the cached filters and settings.
     */
    private ScanCallback bleScanCallback = new ScanCallback() {
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            if (!scanning && bleService.connectPhase == 0) {

                scanning = true;
            }

            // The raw advertisement bytes get the same fixed-prefix check as in the legacy
            // callback.
            byte[] scanRecord = result.getScanRecord().getBytes();


            if (scanRecord != null && (scanRecord[0] != 0x02 || scanRecord[1] != 0x01 || scanRecord[2] != 0x06 || scanRecord[3] != 0x03 || scanRecord[4] != 0x03)) {
                return;
            }


            lastScanTime = System.currentTimeMillis();
            if (lastScanTime - lastHandledTime < 100) {
                return;
            }
            lastHandledTime = lastScanTime;

            ThreadPoolManager.getInstance().execute(() -> notifyScanResult(result));

        }

        private void notifyScanResult(ScanResult result) {
            if(scanListener!=null&&result!=null) {
                scanListener.onScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
        }

        // Batch results and scan failures are passed only to the base class; no listener hears of
        // them.
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }


    };


    /**
     * Starts pairing. It drops the current link, arms a 15000 ms timeout, shows a dialog and scans
     * for a BT_Smart reader; on services discovered it sends the init packets. The result goes to
     * listener as onCount(0) or onRange(0, reason).
     */
    public void initApp(BluetoothLeService service, final Context context, String vendorCode, CountListener listener) {

        bleService = service;
        // Reader state 0 makes a later disconnect frame save the pairing data.
        BluetoothLeService.setReaderState(0);

        bleService.resetMode();
        Log.e("we mBluetoothGatt ", "disConnect 7");
        Logger.log( "MyBluetoothManger：initApp()断开连接");
        bleService.disconnectGatt();

        try {
            Thread.sleep(300);
        }catch (Exception e){

        }

        stateCallback = listener;
        connectHelper = new ConnectionHelper(service);

        if (initTimer != null) {
            initTimer.cancel();
            initTimer = null;
        }

        initTimer = new Timer();
        TimerTask timeoutTask = new TimerTask() {

            @Override
            public void run() {
                if (messageDialog != null) {
                    messageDialog.dismissDialog();
                    messageDialog = null;
                }

                initTimer.cancel();
                if (foundDevice == null) {
                    connectHelper.notifyNoCompiler();
                    if (stateCallback != null)
                        stateCallback.onRange(0, 1);
                } else {
                    if (stateCallback != null) stateCallback.onRange(0, 2);
                    Logger.log( "MyBluetoothManger：initApp()：fail断开连接");
                    bleService.disconnectGatt();

                }
            }
        };

        initTimer.schedule(timeoutTask, connectTimeout, connectTimeout);
        foundDevice = null;
        if (messageDialog != null) {
            messageDialog.dismissDialog();
            messageDialog = null;
        }
        messageDialog = new MessageDialog(context, vendorCode);
        messageDialog.showDialog();

        setConnectCallback(new ProgressListener() {

            @Override
            public void onStart() {
                if (bleService.getWorkMode()==0) {
                    if (initTimer != null) {
                        initTimer.cancel();
                        initTimer = null;
                    }
                    if (messageDialog != null) {
                        messageDialog.dismissDialog();
                        messageDialog = null;
                    }

                    // Success is also reported to the helper before the count callback.
                    connectHelper.notifyAuthorized();
                    if (stateCallback != null) stateCallback.onCount(0);
                }
            }

            @Override
            public void onMessage(String deviceId, int code) {

            }

            @Override
            public void onProgress(int status, int reason) {
                if (bleService.getWorkMode()==0) {
                    if (initTimer != null) {
                        initTimer.cancel();
                        initTimer = null;
                    }
                    // The helper gets the status while the count callback gets the reason.
                    connectHelper.notifyError(status);
                    if (stateCallback != null) stateCallback.onRange(0, reason);

                }
                if (messageDialog != null) {
                    messageDialog.dismissDialog();
                    messageDialog = null;
                }
            }
        });
        startScan(new GattCallback() {
            @Override
            public void onDone() {

            }

            @Override
            public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (scanRecord != null && scanRecord[0] != (byte) 0x02) {
                    return;
                }
                BleUtil.ParsedAdData adData = BleUtil.parseAdvertisingData(scanRecord);

                String deviceName = "";
                try {
                    deviceName = device.getName();
                    if (deviceName == null) {
                        deviceName = adData.getLocalName();
                    }
                    if (!TextUtils.isEmpty(deviceName)) deviceName = deviceName.trim();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (deviceName == null) return;

                if (deviceName.startsWith("BT_Smart") && bleService.getWorkMode()==0) {
                    foundDevice = device;
                    int threshold = Prefs.getIntWithDefault(PrefKeys.rssiMiddleKey, Defaults.defaultBand3);
                    // Unlike uninitApp, a weak signal here only reports reason 13 and does not
                    // drop the link.
                    if (Math.abs(rssi) > threshold) {

                        bleService.retryCount =0;
                        if (connectCallback != null) connectCallback.onProgress(0, 13);
                        return;
                    }
                    startSession(0, bleService, bleService, device.getAddress(), deviceName, new ActionListener() {

                        @Override
                        public void onPause() {

                        }

                        @Override
                        public void onResume() {

                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onStop() {
                            // Services discovered: notification is enabled, and once it is ready
                            // the init packets go out with 20 ms gaps.
                            if (bleService.getWorkMode() == 0) {

                                BluetoothCardManager.this.enableNotification(new ReadyListener() {
                                    @Override
                                    public void onReady() {
                                        BluetoothCardManager.this.sendInitChunks(new CharacteristicListener() {
                                            @Override
                                            public void onCharacteristicChanged(BluetoothGattCharacteristic arg0) {
                                            }
                                        });
                                        bleService.retryCount =2;
                                    }
                                });
                            }
                        }
                    });
                }


            }
        });


    }


    /**
     * Builds the pairing start packets and writes them one per write callback with 20 ms pauses.
     */
    public void sendInitChunks(CharacteristicListener listener) {
        List<byte[]> packets = BleUtil.buildSeg3Packets();

        sendChunks(packets, 0);

    }


    /**
     * Linear search by address. A null list or a null address throws inside the try and yields
     * false; an entry with a null address just does not match.
     */
    public boolean containsDeviceName(List<? extends DeviceNameEntry> deviceNameList, String address) {
        try {
            for (DeviceNameEntry wrap : deviceNameList) {
                if (address.equals(wrap.address)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Synchronized read; stopScan, requestBluetoothEnable and the scan callbacks set the flag
     * directly.
     */
    public synchronized boolean isScanning() {
        return scanning;
    }

    /**
     * Asks the user to turn Bluetooth on with request code 1, only when an adapter exists and is
     * off; scanning is marked stopped.
     */
    public void requestBluetoothEnable(Activity act) {//请求蓝牙

        if (bluetoothAdapter!=null && !bluetoothAdapter.isEnabled()) {

            Intent enableIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            act.startActivityForResult(enableIntent, 1);
            scanning = false;

        }

    }

    /**
     * Entry for outside connection failures: the watchdog is stopped and the status and reason go
     * to the connect callback.
     */
    public void onConnectFailed(int status, int reason) {
        cancelConnectTimer();
        if (connectCallback != null) {
            LogUtil.logError("fail", " 0007");
            connectCallback.onProgress(status,reason);
        }
    }


    /**
     * Writes list[index]; when that write's callback fires, it sleeps delay ms and writes the next
     * one, so packets go out strictly one at a time. Any write that produces no callback ends the
     * chain.
     */
    public void sendChunksDelayed( final List<byte[]> list, final int index,final int delay) {
        // Ends the recursion, so an empty list sends nothing.
        if (index == list.size()) return;

        getInstance().writeCharacteristic(list.get(index), new CharacteristicListener() {
            @Override
            public void onCharacteristicChanged(BluetoothGattCharacteristic arg0) {
                try {
                    // The sleep blocks the thread that delivered the write callback for delay ms
                    // before the next write.
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendChunksDelayed(list, index + 1,delay);
            }
        });

    }


    /**
     * Same chaining as sendChunksDelayed but with a fixed 20 ms pause.
     */
    public void sendChunks(final List<byte[]> list, final int index) {
        if (index == list.size()) return;

        getInstance().writeCharacteristic(list.get(index), new CharacteristicListener() {
            @Override
            public void onCharacteristicChanged(BluetoothGattCharacteristic arg0) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendChunks(list, index + 1);
            }
        });

    }

    public void setBleService(BluetoothLeService bluetoothLeService){
        this.bleService = bluetoothLeService;

    }

    /**
     * Synchronized write, paired with isScanning.
     */
    public synchronized void setScanning(boolean scanFlag) {
        this.scanning = scanFlag;
    }


    public void setReadNameListener(Lifecycle listener) {
        this.readNameListener = listener;
    }

    /**
     * Setting a firmware listener clears readNameListener, so the two are not both active until
     * setReadNameListener is called again.
     */
    public void setFirmwareListener(DoorCallback listener) {
        this.firmwareListener = listener;
        readNameListener = null;
    }

    public void setConnectCallback(ProgressListener listener) {
        this.connectCallback = listener;
    }

    /**
     * Replaces the scan listener, calls its onDone before the scan starts, and starts a filtered
     * scan on API 26 and above or an unfiltered legacy scan below. Errors from the stack are
     * logged and not reported.
     */
    public void startScan(GattCallback callback) {

        this.scanListener = callback;
        if(bluetoothAdapter ==null){
            bluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
        }
        if(scanListener!=null) {
            scanListener.onDone();//开始搜索
        }

        try {
            // getBluetoothLeScanner can return null when Bluetooth is off; the resulting exception
            // is caught and logged below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                bluetoothAdapter.getBluetoothLeScanner().startScan(buildScanFilters(), buildScanSettings(), bleScanCallback);
            } else {
                bluetoothAdapter.startLeScan(legacyScanCallback);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * The flag is reset even when no receiver was registered; an unregister error is logged.
     */
    public void unregisterGattReceiver(Context context){
        try {

            if(receiverRegistered){
                context.unregisterReceiver(gattEventReceiver);
            }
            receiverRegistered= false;
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Builds the unpairing packets and writes them one per write callback with 20 ms pauses.
     */
    public void sendSetupChunks(CharacteristicListener listener) {

        List<byte[]> packets = BleUtil.buildUnInitPackets();

        sendChunks(packets, 0);

    }


}
