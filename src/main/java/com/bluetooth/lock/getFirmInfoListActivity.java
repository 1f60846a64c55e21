/*
 * Lists nearby Bluetooth readers and opens the settings screen chosen by the "SettingType" extra
 * for the reader the user taps. initView takes the shared BluetoothLeService, turns off its auto
 * mode and enables RSSI reporting. It also installs a listener whose events add readers to the
 * list or update them by address. Tapping a reader routes on its advertised version and threshold:
 * to a name screen, straight to settings, or through a camera scan of a serial number. That serial
 * is converted in onActivityResult and checked against the reader's firmware info in
 * fetchFirmInfo. onDestroy restores auto mode and detaches the listener.
 */
package com.bluetooth.lock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothLeService;
import com.bluetooth.lock.adapter.DeviceListAdapter;
import com.bluetooth.lock_vanderbilt.R;
import com.bluetooth.utils.PopupHelper;
import com.google.zxing.activity.CaptureActivity;

import app.ble.util.FirmwareUtil;
import app.ble.util.HexUtil;
import app.ble.util.LogUtil;
import app.callback.DoorEventListener;
import app.callback.Lifecycle;
import app.callback.Marker;
import app.config.AppConfig;
import app.model.Credentials;
import app.model.DeviceConfig;
import lib.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class getFirmInfoListActivity extends ScreenStateActivity implements View.OnClickListener, Marker {
    private TitleBarView titleBar;
    private ListView listView;

    /**
     * The same list instance is handed to the adapter, so item positions in the ListView index
     * directly into it.
     */
    private List<DeviceConfig> readers;
    private DeviceListAdapter adapter;
    private BluetoothLeService bluetoothService = null;
    /**
     * Set when a version 20+ reader is tapped; onActivityResult and fetchFirmInfo later read its
     * name, address and version.
     */
    private DeviceConfig selectedReader;
    /**
     * Read once from the intent; holds "SettingFirmware", "SettingOSDP" or
     * "SettingUpdateFirmware", and decides both event filtering and which settings screen opens.
     */
    private String settingType;
    Handler handler = new Handler();
    /**
     * Posted with a 4-second delay by fetchFirmInfo; it only closes the loading popup and does not
     * stop the pending read.
     */
    Runnable timeoutTask = () -> PopupHelper.dismissPopup();
    @Override
    public int getLayoutId() {
        return R.layout.activity_get_firm_info_list;
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void initView() {
        titleBar = TitleBarView.newInstance();
        titleBar.setTitle(this, this.getString(R.string.bt_reader_setting_prompt));
        titleBar.leftContainer.setOnClickListener(this);

        listView = findViewById(R.id.listview);
        settingType = getIntent().getStringExtra("SettingType");

        readers = new ArrayList<DeviceConfig>();
        adapter = new DeviceListAdapter(this, this, readers);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent,view,position,id)->onReaderItemClick(parent,view,position,id));

        DoorEventListener alertListener = new DoorEventListener() {
            @Override
            public void onSwipeIn(String readername, String address, int threshold, boolean rssiEnable, int rssi, int adType) {
                // OSDP and firmware-update modes accept only events reported with RSSI enabled.
                if (("SettingOSDP".equals(settingType) || "SettingUpdateFirmware".equals(settingType)) && !rssiEnable) {
                    return;
                }
                // Until AppConfig is initialized, only readers whose name starts with "BR#" are
                // listed.
                if (!AppConfig.initialized && !readername.startsWith("BR#")) {
                    return;
                }

                boolean foundLocal = false;
                // Matches on address, not name, so a reader that changes its advertised name keeps
                // its row and gets the new name.
                for (int i = 0, m = readers.size(); i < m; i++) {
                    DeviceConfig localReader = readers.get(i);
                    if (localReader == null) {
                        continue;
                    }
                    if (address.equals(localReader.address)) {
                        // status, rssiThreshold and version hold rssi, threshold and adType;
                        // openReaderSettings branches on version and rssiThreshold.
                        localReader.status = rssi;
                        localReader.rssiThreshold = threshold;
                        localReader.version = adType;
                        if (!localReader.name.equals(readername)) {
                            localReader.name = readername;
                        }
                        if (!(listView == null)) {
                            // post runs the adapter update on the list's UI thread, whatever
                            // thread delivered the event.
                            listView.post(()-> {refreshListOnUi();});
                        }
                        foundLocal = true;
                        break;
                    }
                }
                if (!foundLocal) {
                    // An event for an unknown address is handed to onSwipeOut, which creates the
                    // entry.
                    onSwipeOut(readername, address, threshold, rssiEnable, rssi, adType);
                }

            }

            @Override
            public void onSwipeOut(String readername, String address, int threshold, boolean rssiEnable, int rssi, int adType) {
                if (("SettingOSDP".equals(settingType) || "SettingUpdateFirmware".equals(settingType)) && !rssiEnable) {
                    return;
                }
                if (!AppConfig.initialized && !readername.startsWith("BR#")) {
                    return;
                }
                DeviceConfig reader = new DeviceConfig();
                reader.name = readername;
                reader.address = address;
                reader.status = rssi;
                reader.rssiThreshold = threshold;
                reader.version = adType;
                // The new entry is added only when containsDeviceName returns false for this
                // address; the list is refreshed either way.
                if (!BluetoothCardManager.getInstance().containsDeviceName(readers, address)) {
                    readers.add(reader);
                }
                if (!(listView == null)) {
                    listView.post(()-> {refreshList();});
                }
            }

            private void refreshList() {
                adapter.setDevices(readers);
                adapter.notifyDataSetChanged();
            }

            private void refreshListOnUi() {
                adapter.setDevices(readers);
                adapter.notifyDataSetChanged();
            }
        };

        // A failure here leaves bluetoothService null, so no events arrive and onDestroy skips its
        // cleanup.
        try {
            bluetoothService = BluetoothAplication.getInstance().getBluetoothService();
            if (bluetoothService != null) {
                bluetoothService.setAutoMode(false);
                bluetoothService.setDoorEventListener(alertListener);
                bluetoothService.setRssiEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routing by version (adType): below 20 opens the name setup screen. At 20 or above,
     * rssiThreshold 0 opens the chosen settings screen directly; any other value first asks for a
     * scanned serial number, checked in fetchFirmInfo.
     */
    public void openReaderSettings(DeviceConfig deviceConfig) {

        if (deviceConfig.version >= 20){
            selectedReader = deviceConfig;
            if (deviceConfig.rssiThreshold == 0) {
                Intent intent = new Intent();
                Class clazz = null;
                if ("SettingFirmware".equals(settingType)) {
                    clazz = GetFirmwareInfoActivity.class;
                }else if("SettingOSDP".equals(settingType)) {
                    clazz = SettingFirmwareOSDPActivity.class;
                }else if("SettingUpdateFirmware".equals(settingType)) {
                    clazz = UpdataFirmwareActivity.class;
                }
                if (clazz != null) {
                    intent.setClass(this, clazz);
                }
                intent.putExtra("READERNAME", selectedReader.name);
                intent.putExtra("READERADDR", selectedReader.address);
                intent.putExtra("AD_VER", selectedReader.version);
                // Request code 500 is shared with the name screen; onActivityResult handles it
                // only when the result is not RESULT_OK.
                startActivityForResult(intent, 500);
                Logger.log("进入读头设置界面");

            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (checkSelfPermission(Manifest.permission.CAMERA) !=
                            PackageManager.PERMISSION_GRANTED) {
                        // Returns here, so the scanner is not opened while the camera permission
                        // is still pending.
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 20);
                        return;
                    }
                }
                Intent intent = new Intent(this, CaptureActivity.class);
                intent.putExtra("ScanType", "serialnumber");
                // Request code 3001 marks a serial-number scan; the scanner's resultCode (3, 4 or
                // 5) picks how the decimal text is converted.
                startActivityForResult(intent, 3001);
            }

        } else {
            Intent intent = new Intent(this, SetReaderNameActivity.class);
            intent.putExtra("READERNAME", deviceConfig.name);
            intent.putExtra("READERADDR", deviceConfig.address);
            startActivityForResult(intent, 500);
            Logger.log("进入读头名称设置界面");
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode) {
            try {
                // Any successful child result empties the list, so readers reappear only as new
                // events arrive; RSSI reporting is re-enabled for those events.
                readers.clear();
                adapter.setDevices(readers);
                adapter.notifyDataSetChanged();

                if (bluetoothService != null) {
                    bluetoothService.setRssiEnabled(true);
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        }else if (requestCode == 3001 && data != null){
            String stringExtra = data.getStringExtra("SCANRESULT");
            LogUtil.logError("onActivityResult", "strScanResult " + stringExtra);
            if (!TextUtils.isEmpty(stringExtra)) {
                if (selectedReader != null) {
                    String strScanResult = null;
                    try {
                        if (resultCode == 3) {
                            // "%8s" left-pads to eight characters and the spaces become zeros,
                            // e.g. hex "1A2B" becomes "00001A2B".
                            strScanResult = String.format("%8s", HexUtil.decimalToHex(stringExtra)).replace(' ', '0');
                        } else if (resultCode == 4) {
                            strScanResult = String.format("%8s", HexUtil.decimalToHex(stringExtra)).replace(' ', '0');
                            // Code 4 also reverses byte order by inserting each two-character pair
                            // at the front: "00001A2B" builds "00", "0000", "1A0000", then
                            // "2B1A0000".
                            String tmpBlockSN = strScanResult;
                            StringBuilder builder = new StringBuilder();
                            try {
                                // Reverse the byte order of the hex string
                                for (int i = 0, n = tmpBlockSN.length(); i < n; i += 2) {
                                    builder.insert(0, tmpBlockSN.substring(i, i + 2));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            strScanResult = builder.toString();
                        } else if (resultCode == 5) {

                            strScanResult = String.format("%8s", HexUtil.decimalToHex(stringExtra)).replace(' ', '0');
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    LogUtil.logError("onActivityResult", "AnalyzeScanData " + strScanResult);
                    // A scan that is not a decimal number (or an unknown code) matches no serial
                    if (strScanResult == null) {
                        showErrorTip(getResources().getString(R.string.sn_mn_error_tips));
                        return;
                    }
                    // Upper-casing lets the comparison with the firmware serial in fetchFirmInfo
                    // ignore letter case from the hex conversion.
                    fetchFirmInfo(selectedReader.address,strScanResult.toUpperCase());
                    Logger.log("进入读头设置界面");

                }

            }
        }
        else if (requestCode == 500) {
            if (1 == resultCode) {
                // Result 1 from a child screen is passed up to this screen's caller and this
                // screen closes.
                setResult(1);
                finish();
                return;
            }

        }

    }

    // Reads the reader's firmware info and opens the settings screen when its serial number matches the scanned one
    private void fetchFirmInfo(String address,String scanResult) {
        try {
            // Fetches the service again rather than using the field; a null service makes the call
            // below throw, and the outer catch closes the popup and cancels the timeout.
            BluetoothLeService bluetoothService = BluetoothAplication.getInstance().getBluetoothService();
            // The timeout is posted before the popup opens, so the popup cannot stay up longer
            // than 4 seconds even if neither callback fires.
            handler.postDelayed(timeoutTask, 4000L);
            showLoading(getString(R.string.data_loading));
            bluetoothService.startReadData2(address, new Lifecycle() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onOpen() {
                    try {
                        // Parsing runs on the callback thread; only the popup and navigation work
                        // is moved to the UI thread.
                        Credentials credentials = FirmwareUtil.parseFirmwareInfo();
                        runOnUiThread(() -> {
                            PopupHelper.dismissPopup();
                            handler.removeCallbacks(timeoutTask);
                            LogUtil.logError("getReaderFirmInfo", "strScanResult: " + scanResult + " -SerialNumber: " + credentials.serial);
                            // A match opens the same settings screen that openReaderSettings opens
                            // directly for readers whose threshold is 0.
                            if(credentials.serial.equals(scanResult)){
                                Intent intent = new Intent();
                                Class clazz = null;
                                if ("SettingFirmware".equals(settingType)) {
                                    clazz = GetFirmwareInfoActivity.class;
                                }else if("SettingOSDP".equals(settingType)) {
                                    clazz = SettingFirmwareOSDPActivity.class;
                                }else if("SettingUpdateFirmware".equals(settingType)) {
                                    clazz = UpdataFirmwareActivity.class;
                                }
                                if (clazz != null) {
                                    intent.setClass(getFirmInfoListActivity.this, clazz);
                                }
                                intent.putExtra("READERNAME", selectedReader.name);
                                intent.putExtra("READERADDR", selectedReader.address);
                                intent.putExtra("AD_VER", selectedReader.version);
                                startActivityForResult(intent, 500);
                            }else{
                                showErrorTip(getResources().getString(R.string.sn_mn_error_tips));
                            }

                        });

                        Logger.log("获取读卡器固件信息参数成功");
                    } catch (Exception e) {
                        // A parse failure only closes the popup and cancels the timeout; no error
                        // tip is shown, unlike onClose.
                        PopupHelper.dismissPopup();
                        handler.removeCallbacks(timeoutTask);
                        e.printStackTrace();
                    }

                }

                @Override
                public void onClose() {

                    PopupHelper.dismissPopup();
                    handler.removeCallbacks(timeoutTask);
                    // onClose is treated as a failed read, so it shows the version-read error.
                    showErrorTip(getResources().getString(R.string.updata_firmware_getreaderver_fail));
                }
            });

        } catch (Exception e) {
            PopupHelper.dismissPopup();
            handler.removeCallbacks(timeoutTask);
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ll_back:
                // Going back returns RESULT_OK, which the caller receives as a normal close.
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {

        try {
            if (bluetoothService != null) {
                // Undoes initView's setup in reverse: auto mode back on, RSSI off, and the
                // listener removed so later events no longer reach this finished activity's list.
                bluetoothService.setAutoMode(true);
                bluetoothService.setRssiEnabled(false);
                bluetoothService.setDoorEventListener(null);
                bluetoothService.resetSession();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
        // The title bar is released after super.onDestroy, once this activity's own teardown has
        // run.
        titleBar.release();
    }

    private void showLoadingMessage(String message) {
        PopupHelper.showDownloadAt(this, R.id.listview, message);
    }

    private void showLoading(final String message) {

        // Posting to the UI thread lets Bluetooth callbacks call this from any thread.
        this.runOnUiThread(() -> showLoadingMessage(message));
    }

    private void showErrorTip(final String message) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The notice is anchored to the list view, in the same spot as the loading popup.
                PopupHelper.showNotice(getFirmInfoListActivity.this, R.id.listview, message);
            }
        });
    }

    private void onReaderItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions match readers because the adapter was given this same list.
        DeviceConfig reader = readers.get(position);
        openReaderSettings(reader);
    }
}
