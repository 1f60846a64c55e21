/*
 * Shows a live list of nearby devices reported by the Bluetooth service and hands the one the user
 * taps back to the calling screen. initView turns off the service's auto mode, installs a
 * DoorEventListener and turns on RSSI reporting. The listener updates or appends entries in the
 * shared devices list and posts each adapter refresh through the ListView, so the adapter is
 * updated on the UI thread. A tap returns the device address with result 1 and closes the screen,
 * and onDestroy undoes the service settings and turns auto mode back on.
 */
package com.bluetooth.lock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.lock.adapter.DeviceListAdapter;
import com.bluetooth.lock_vanderbilt.R;

import app.callback.DoorEventListener;
import app.config.AppConfig;
import appcore.ble.data.listener.DeviceListCallback;
import appcore.ble.data.model.DeviceInfo;
import lib.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙选择开门
 */
public class SelectOpenActivity extends ScreenStateActivity implements View.OnClickListener, DeviceListCallback {
    private TitleBarView titleBar; //标题栏
    private ListView listView; //列表
    private DeviceListAdapter deviceAdapter; //蓝牙设备列表适配器
    /**
     * Shared by the listener and the adapter: the listener changes or appends entries here, and a
     * tapped row position is used directly as an index into this list, so the adapter must show it
     * in the same order.
     */
    private List<DeviceInfo> devices;  // 搜索到的设备信号

    /**
     * The position from the ListView indexes devices; the chosen entry is returned to the caller
     * at once.
     */
    private void onDeviceItemClick(AdapterView<?> parent, View view, int position, long id) {   //选择开门
        returnSelectedDevice(devices.get(position));
    }
    @Override
    public int getLayoutId() {
        return R.layout.activity_select_open;
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void initView() {

        try {
            // Auto mode stays off while the user picks a device by hand, and onDestroy turns it
            // back on; any exception, such as from a missing service, is only printed.
            BluetoothAplication.getInstance().getBluetoothService().setAutoMode(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        titleBar = TitleBarView.newInstance();  //使用标题栏
        titleBar.setTitle(this, getString(R.string.select_open));
        titleBar.leftContainer.setOnClickListener(this);
        listView = findViewById(R.id.listview);

        devices = new ArrayList<DeviceInfo>();
        deviceAdapter = new DeviceListAdapter(SelectOpenActivity.this,SelectOpenActivity.this, devices);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {  //设置点击事件
            SelectOpenActivity.this.onDeviceItemClick(parent, view, position, id);
        });
        // Both handlers change devices in place, then post an adapter refresh through
        // listView.post so the adapter is redrawn on the UI thread.
        DoorEventListener listener = new DoorEventListener() {

            private void refreshDeviceList() {
                deviceAdapter.setDevices(devices);
                deviceAdapter.notifyDataSetChanged();
            }

            private void refreshDeviceListOnUi() {
                deviceAdapter.setDevices(devices);
                deviceAdapter.notifyDataSetChanged();
            }

            @Override
            public void onSwipeIn(String name, String addr, int type, boolean isLockStatusNulll, int rssi, int battery) {   //刷新设备信号
                // Until AppConfig.initialized is set, only names starting with "BR#" are accepted.
                // Example: before initialization a device named "X1" is dropped here and "BR#1"
                // passes; after initialization both pass.
                if (!AppConfig.initialized && !name.startsWith("BR#")) { //判断是否初始化
                    return; //如果没有初始化就不作处理
                }
                boolean found = false;
                int count = devices.size();
                // Linear search by address; the first match gets the new signal strength, and the
                // loop stops there.
                for (int i = 0; i < count; i++) {
                    DeviceInfo item = devices.get(i);
                    if(addr.equals(item.address)){  //判断地址是否相同
                        found = true;
                        item.rssi = rssi; //信号强度
                        // The name is replaced only when it differs, so a device that reports a
                        // new name shows it on the next refresh.
                        if(!item.name.equals(name)) {
                            item.name = name; //蓝牙名称
                        }
                        //如果List视图存在，则更新视图中的值
                        if(listView != null) {
                            listView.post(() -> {
                                refreshDeviceListOnUi();  //刷新
                            });
                        }
                        break;
                    }
                }

                //如果没有找到，则调用onSwipeOut方法
                if(!found) {
                    // An address not yet listed goes to onSwipeOut, which applies the same filter
                    // and appends the device.
                    this.onSwipeOut(name, addr, type, isLockStatusNulll, rssi, battery);
                }
            }

            @Override
            public void onSwipeOut(String name, String addr, int type, boolean isLockStatusNulll, int rssi, int battery) { //刷新请输出设备
                if (!AppConfig.initialized && !name.startsWith("BR#")) {
                    return;
                }
                //添加
                DeviceInfo item = new DeviceInfo();
                item.name = name;
                item.address = addr;
                item.rssi = rssi;
                item.type = type;

                // The duplicate check is by address, so a device reported twice is listed once;
                // the refresh below is posted either way.
                if (!BluetoothCardManager.getInstance().containsDeviceName(devices, addr)) {
                    devices.add(item);
                }
                //如果List视图存在，则更新视图中的值
                if(listView != null) {
                    listView.post(() -> {
                        refreshDeviceList(); //刷新
                    });
                }
            }
        };
        try {
            BluetoothAplication.getInstance().getBluetoothService().setDoorEventListener(listener);
            BluetoothAplication.getInstance().getBluetoothService().setRssiEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void returnSelectedDevice(DeviceInfo item) { //选择刷卡
        Intent intent = new Intent(this, BluetoothMainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("deviceAddress", item.address);
        intent.putExtras(bundle);
        // Result 1 carries the chosen address under "deviceAddress"; the back button returns -1
        // with no data, which lets the caller tell a choice from a cancel.
        setResult(1, intent);

        Logger.log("选择刷卡：" + item.name +  ":信号强度：" + item.rssi);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_back){
            setResult(-1);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors initView: RSSI reports stop and the listener is cleared, so the service no
        // longer holds this screen's listener. The session is then reset and auto mode restored,
        // and any failure is only printed.
        try {
            BluetoothAplication.getInstance().getBluetoothService().setRssiEnabled(false);
            BluetoothAplication.getInstance().getBluetoothService().setDoorEventListener(null);
            BluetoothAplication.getInstance().getBluetoothService().resetSessionNoData();
            BluetoothAplication.getInstance().getBluetoothService().setAutoMode(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        titleBar.release();

        super.onDestroy();
    }
}
