/*
 * Shows the Bluetooth readers the service reports and sends a tapped reader to a settings screen.
 * initView turns the service's auto mode off, registers this screen as its door event listener and
 * turns RSSI reporting on; onDestroy undoes all three and resets the session. Both swipe callbacks
 * feed the shared mReaderList. onSwipeIn updates the entry whose address matches and otherwise
 * hands off to onSwipeOut, which adds an entry for an address not yet listed; each then pushes the
 * list to the adapter on the UI thread. A tap opens a screen chosen by the reader's version and
 * the "SettingType" extra under request code 500, and onActivityResult either clears the list so
 * readers are found again or finishes this screen too.
 */
package com.bluetooth.lock;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.lock.adapter.ReaderListAdapter;
import com.bluetooth.lock_vanderbilt.R;

import app.callback.DoorEventListener;
import app.config.AppConfig;
import app.model.DeviceConfig;
import app.recycler.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * 固件信息列表
 */

public class SettingFirmwareListActivity extends ScreenStateActivity implements DoorEventListener {


    /**
     * Renders mReaderList; setData is handed the same list object after every change.
     */
    private ReaderListAdapter mAdapter;
    /**
     * Readers seen so far, one per address; onReaderClick uses an adapter position as an index
     * here, so order must match what the adapter shows.
     */
    private List<DeviceConfig> mReaderList;
    private TitleBarView titleBarView;
    /**
     * Taken from the "SettingType" extra and used only for readers of version 20 or higher; a
     * value matching none of the three names leaves the intent without a target class.
     */
    private String settingType;

    @Override
    public int getLayoutId() {
        return R.layout.activity_setting_firminfo_list;
    }

    @Override
    public void initView() {
        titleBarView = TitleBarView.newInstance();
        titleBarView.setTitle(this, getString(R.string.bt_reader_setting_param_reader_select));
        titleBarView.leftContainer.setOnClickListener(v -> onBackClick(v));
        RecyclerView mReaderRecycleView = findViewById(R.id.rcv_seeting_firmware);
        settingType = getIntent().getStringExtra("SettingType");

        mReaderList = new ArrayList<>();
        mAdapter = new ReaderListAdapter(this);
        mReaderRecycleView.setLayoutManager(new LinearLayoutManager(this, OrientationHelper.VERTICAL, false));
        mReaderRecycleView.addItemDecoration(new DividerItemDecoration(this, 0, 1, R.color.grey_line));
        mReaderRecycleView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(position -> onReaderClick(position));
        // The service can be null, and then nothing is registered, so this screen gets no swipe
        // callbacks and its list stays empty.
        try {
            if (BluetoothAplication.getInstance().getBluetoothService() != null) {
                BluetoothAplication.getInstance().getBluetoothService().setAutoMode(false);
                BluetoothAplication.getInstance().getBluetoothService().setDoorEventListener(SettingFirmwareListActivity.this);
                BluetoothAplication.getInstance().getBluetoothService().setRssiEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSwipeIn(String readerName, String readerAddr, int readerState, boolean isSupportAD, int rssi, int version) {
        // Until AppConfig.initialized is set, only readers whose name starts with "BR#" are
        // accepted; after that every name passes.
        if (!AppConfig.initialized && !readerName.startsWith("BR#")) {
            return;
        }
        boolean isIn = false;
        // Linear search by address; the first match is updated and the loop stops.
        for (int idx = 0, size = mReaderList.size(); idx < size; idx++) {
            DeviceConfig reader = mReaderList.get(idx);
            if (reader != null && reader.address.equals(readerAddr)) {
                reader.status = readerState;
                // version holds the reader version here, and onReaderClick reads it back from this
                // field.
                reader.version = version;
                reader.rssiThreshold = rssi;
                reader.name = readerName;
                // The list is changed and the adapter refreshed on the UI thread.
                runOnUiThread(() -> refreshReadersOnUi());
                isIn = true;
                break;
            }
        }
        // An unknown address is passed on to onSwipeOut with every argument, so new entries are
        // created in one place.
        if (!isIn) {
            onSwipeOut(readerName, readerAddr, readerState, isSupportAD, rssi, version);
        }
    }

    private void refreshReadersOnUi() {
        mAdapter.setData(mReaderList);
    }

    @Override
    public void onSwipeOut(String readerName, String readerAddr, int readerState, boolean isSupportAD, int rssi, int version) {
        if (!AppConfig.initialized && !readerName.startsWith("BR#")) {
            return;
        }
        // Adds an entry only when containsDeviceName does not find this address in the list, so
        // repeated reports of one reader give one row; version is kept for the test in
        // onReaderClick.
        if (!BluetoothCardManager.getInstance().containsDeviceName(mReaderList, readerAddr)) {
            DeviceConfig reader = new DeviceConfig();
            reader.name = readerName;
            reader.address = readerAddr;
            reader.status = readerState;
            reader.rssiThreshold = rssi;
            reader.version = version;
            mReaderList.add(reader);
        }
        // The adapter is refreshed even when no entry was added.
        runOnUiThread(() -> refreshReaders());
    }

    private void refreshReaders() {
        mAdapter.setData(mReaderList);
    }

    private void onBackClick(View v) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * position indexes mReaderList directly.
     */
    private void onReaderClick(int position) {
        DeviceConfig reader = mReaderList.get(position);
        // Version 20 or higher goes to the screen picked by settingType, e.g. version 25 with
        // "SettingOSDP" opens SettingFirmwareOSDPActivity; version 19 always opens
        // SetReaderNameActivity, whatever settingType is.
        if (reader.version >= 20) {//固件
            Intent intent = new Intent();
            if ("SettingFirmware".equals(settingType)) {
                intent.setClass(SettingFirmwareListActivity.this, GetFirmwareInfoActivity.class);
            } else if ("SettingOSDP".equals(settingType)) {
                intent.setClass(SettingFirmwareListActivity.this, SettingFirmwareOSDPActivity.class);
            } else if ("SettingUpdateFirmware".equals(settingType)) {
                intent.setClass(SettingFirmwareListActivity.this, UpdataFirmwareActivity.class);
            }
            intent.putExtra("READERNAME", reader.name);
            intent.putExtra("READERADDR", reader.address);
            // The version goes to the next screen as "AD_VER".
            intent.putExtra("AD_VER", reader.version);
            startActivityForResult(intent, 500);
            Timber.d("进入读头设置界面");

        } else {
            Intent intent = new Intent(SettingFirmwareListActivity.this, SetReaderNameActivity.class);
            intent.putExtra("READERNAME", reader.name);
            intent.putExtra("READERADDR", reader.address);
            startActivityForResult(intent, 500);
            Timber.d("进入读头名称设置界面");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK, which the child screens return from their back button, clears the list so
        // readers are found again, and turns RSSI back on. Any other code ends this screen with
        // result 1 as well; e.g. the OSDP screen returns 1 after a successful write, which is not
        // RESULT_OK, so the list closes too.
        if (500 == requestCode) {
            if (RESULT_OK == resultCode) {
                mReaderList.clear();
                mAdapter.setData(mReaderList);
                BluetoothAplication.getInstance().getBluetoothService().setRssiEnabled(true);
            } else {
                setResult(1);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Wrapped in a try block so that a null service or a failing call still lets
        // titleBarView.release and super.onDestroy run.
        try {
            BluetoothAplication.getInstance().getBluetoothService().setAutoMode(true);
            BluetoothAplication.getInstance().getBluetoothService().setRssiEnabled(false);
            BluetoothAplication.getInstance().getBluetoothService().setDoorEventListener(null);
            BluetoothAplication.getInstance().getBluetoothService().resetSession();
        } catch (Exception e) {
            e.printStackTrace();
        }
        titleBarView.release();
        super.onDestroy();
    }

}
