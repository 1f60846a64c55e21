/*
 * Lists a nearby card reader so the user can rename it. Each scan callback from the Bluetooth
 * service updates readerList, which keeps the accepted readers with their latest status.
 * getNearbyDoor then rebuilds scanList so it holds only a copy of the strongest one, and the
 * adapter renders scanList, so at most one reader is shown. Tapping it opens
 * SetReaderNameActivity. When that screen returns, the lists are reset and scanning resumes, or
 * this screen closes as well. initView registers the listener and turns RSSI reporting on;
 * onDestroy turns both off, stops scanning and disconnects.
 */
package com.bluetooth.lock;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.lock.adapter.DeviceListAdapter;
import com.bluetooth.lock_vanderbilt.R;

import app.config.AppConfig;
import app.callback.DoorEventListener;
import app.callback.Marker;
import app.model.DeviceConfig;

import java.util.ArrayList;
import java.util.List;

public class SetReadNameListActivity extends ScreenStateActivity implements View.OnClickListener, Marker {
    private TitleBarView titleBar;
    private DeviceListAdapter readerAdapter;
    private ListView readerListView;
    /**
     * Readers accepted by the listener; onSwipeIn updates an entry in place when its address is
     * already present.
     */
    private List<DeviceConfig> readerList;
    /**
     * Holds zero or one copy of the strongest reader; the adapter renders this same list object,
     * so it is cleared and refilled rather than replaced.
     */
    private List<DeviceConfig> scanList;
    private DoorEventListener readerScanListener;

    @Override
    public int getLayoutId() {
        return R.layout.activity_set_read_name_list;
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void initView() {
        titleBar = TitleBarView.newInstance();
        titleBar.setTitle(this, getString(R.string.rdname_setting));
        titleBar.leftContainer.setOnClickListener(this);
        readerListView = findViewById(R.id.listview);
        readerList = new ArrayList();
        scanList = new ArrayList();
        readerAdapter = new DeviceListAdapter(this, this, scanList);
        readerListView.setAdapter(readerAdapter);
        readerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes scanList, the adapter's list, not readerList.
                DeviceConfig reader = scanList.get(position);
                openReaderNameEditor(reader);
            }
        });
        readerScanListener = new DoorEventListener() {

            // Keeps only the reader with the strongest signal in scanList
            private boolean getNearbyDoor() {
                // -90 is a floor: a reader wins only if its status is strictly greater. With
                // statuses -95, -70 and -60 the -60 reader is chosen; with only -95 none is, and
                // false is returned.
                int strongestStatus = -90;
                int readerSize = readerList.size();
                int nearByIndex = -1;

                // scanList is cleared first, so a false return leaves the list empty, and the
                // adapter is told so at once.
                scanList.clear();

                if (readerSize > 0) {
                    for (int i = 0; i < readerSize; i++) {
                        DeviceConfig reader = readerList.get(i);
                        // The strict comparison means that on a tie the earlier entry keeps the
                        // spot.
                        if (strongestStatus < reader.status) {
                            strongestStatus = reader.status;
                            nearByIndex = i;
                        }
                    }

                    if (nearByIndex >= 0) {
                        DeviceConfig reader = readerList.get(nearByIndex);
                        // A copy is shown, so later status changes in readerList do not alter the
                        // row until the next rebuild.
                        DeviceConfig newReader = new DeviceConfig();
                        newReader.copyFrom(reader);
                        scanList.add(newReader);
                        // On true the caller posts setDevices and notifyDataSetChanged to the list
                        // view, so the adapter refresh runs on the UI thread.
                        return true;
                    }
                }

                readerAdapter.notifyDataSetChanged();
                return false;
            }

            @Override
            public void onSwipeIn(String name, String address, int threshold, boolean isLock, int status, int category) {
                // Readers whose name does not start with "BR#" are ignored unless
                // AppConfig.initialized is set.
                if (AppConfig.initialized || name.startsWith("BR#")) {
                    int readerSize = readerList.size();
                    boolean founded = false;
                    for (int i = 0; i < readerSize; i++) {
                        DeviceConfig mReader = readerList.get(i);
                        // A known address is updated in place, and the first match ends the loop.
                        if (address.equals(mReader.address)) {
                            founded = true;
                            mReader.status = status;
                            if (!mReader.name.equals(name))
                                mReader.name = name;
                            mReader.rssiThreshold = threshold;
                            if (getNearbyDoor()) {
                                if (readerListView != null) {
                                    readerListView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            readerAdapter.setDevices(scanList);
                                            readerAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                            break;
                        }
                    }
                    // An address not yet in readerList goes to onSwipeOut, which appends it.
                    if (!founded) {
                        onSwipeOut(name, address, threshold, isLock, status, category);
                    }
                }
            }

            @Override
            public void onSwipeOut(String name, String address, int threshold, boolean isLock, int status, int category) {
                if (AppConfig.initialized || name.startsWith("BR#")) {
                    DeviceConfig newreader = new DeviceConfig();
                    newreader.name = name;
                    newreader.address = address;
                    newreader.status = status;
                    newreader.rssiThreshold = threshold;
                    // Appended without an address check; onSwipeIn performs that check before it
                    // delegates here.
                    readerList.add(newreader);
                    if (getNearbyDoor()) {
                        if (readerListView != null) {
                            readerListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    readerAdapter.setDevices(scanList);
                                    readerAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            }
        };

        // Service errors are printed and swallowed, so the screen still opens, just without scan
        // updates.
        try {
            BluetoothAplication.getInstance().getBluetoothService().setDoorEventListener(readerScanListener);
            BluetoothAplication.getInstance().getBluetoothService().setRssiEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openReaderNameEditor(DeviceConfig reader){
        // SetReaderNameActivity.initView reads the READERNAME and READERADDR extras; the request
        // code 500 is matched in onActivityResult.
        Intent intent = new Intent(SetReadNameListActivity.this, SetReaderNameActivity.class);
        intent.putExtra("READERNAME", reader.name);
        intent.putExtra("READERADDR", reader.address);
        startActivityForResult(intent, 500);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (500 == requestCode) {
            // The editor's back button returns RESULT_OK. Both lists are emptied and RSSI
            // reporting is turned on again, so later callbacks rebuild them.
            if (RESULT_OK == resultCode) {
                readerList.clear();
                scanList.clear();
                readerAdapter.setDevices(scanList);
                readerAdapter.notifyDataSetChanged();
                BluetoothAplication.getInstance().getBluetoothService().setRssiEnabled(true);
            } else {
                // Any other result, such as the 1 set after a rename popup or a cancel, closes
                // this screen too with result 1.
                setResult(1);
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back: {
                // Back reports RESULT_OK to the screen that opened this one.
                setResult(RESULT_OK);
                finish();
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Reporting is turned off and the listener cleared before scanning stops and GATT
        // disconnects. Exceptions are swallowed so titleBar.release and super.onDestroy still run.
        try {
            BluetoothAplication.getInstance().getBluetoothService().setRssiEnabled(false);
            BluetoothAplication.getInstance().getBluetoothService().setDoorEventListener(null);
            BluetoothCardManager.getInstance().stopScan();
            BluetoothAplication.getInstance().getBluetoothService().disconnectGatt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        titleBar.release();
        super.onDestroy();
    }
}
