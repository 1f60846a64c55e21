/*
 * Sets the signal thresholds that decide when a reader counts as in range, reusing the rssi
 * layout. A ValueListener keeps the absolute latest reading in rssi and updates the progress view.
 * Tapping that view stores the reading according to the level string the Bluetooth service
 * reports. For rssiKey, the single threshold is saved and also passed to the service; for near,
 * middle or far, saveRssiLevels writes all three levels. A reading at or past that level's limit
 * shows a result-0 notice and the screen stays open; a successful save shows a result-1 notice
 * that closes it.
 */
package com.bluetooth.lock;

import android.view.View;
import android.widget.TextView;

import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.btcardsdk.bluetoothutils.Defaults;
import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.lock_vanderbilt.R;

import app.callback.ValueListener;
import app.prefs.PrefKeys;

public class SetShowToGoActivity extends ScreenStateActivity implements View.OnClickListener{
    private TitleBarView titleBar;
    private TextView noticeView;//提示控件
    private SectorProgressView rssiProgress;//信号进度

    private ValueListener rssiListener;
    /**
     * Holds the saved rssiKey value, or 56, until the first reading arrives, so a tap before any
     * callback stores that value.
     */
    private int rssi = 0;

    private void showNotice(int result, String text) {
        if (noticeView != null) {
            // Posts a ShowToGoNoticeTask; result 0 keeps the screen open and result 1 closes it
            // after the popup.
            noticeView.post(new ShowToGoNoticeTask(this, text, result));
        }
    }

    @Override
    public int getLayoutId() {
        // Shares SetRssiActivity's layout; only the notice view and the progress view are bound
        // here.
        return R.layout.activity_set_rssi;
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void initView() {

        titleBar = TitleBarView.newInstance();
        titleBar.setTitle(this, getString(R.string.showtogo_setting));
        titleBar.leftContainer.setOnClickListener(this);
        noticeView = findViewById(R.id.text_rssi_notice);

        rssiProgress = findViewById(R.id.btn_rssi);
        rssiProgress.setImageConfig(R.mipmap.btn1, R.mipmap.btn2, true,
                getString(R.string.rssi_set_text));

        rssiProgress.setOnClickListener(this);
        rssiListener = new ValueListener() {
            @Override
            public void onValue(final int value) {
                //获取读卡器蓝牙信号强度
                rssiProgress.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stored as an absolute value, so -58 becomes 58 for both the limit checks
                        // and saving.
                        rssi = Math.abs(value);
                        rssiProgress.setPercent(
                                BluetoothAplication.getInstance()
                                        .getBluetoothService().getSignalPercent(Math.abs(value)));
                    }
                });
            }
        };

        // Registered with true here and removed with null and false in onDestroy.
        BluetoothAplication.getInstance().getBluetoothService().setRssiListener(rssiListener, true);
        //读取保存的信号强度
        this.rssi = Prefs.getIntWithDefault(PrefKeys.rssiKey, 56);
    }


    //距离校准
    public void saveRssiLevels(int band, int rssi) {
        // band 1, 3 or 5 selects near, middle or far. The reading is stored for that level, and
        // lookupThresholds fills the other two. For example, band 3 with 60 sets middle to 60.
        Defaults.SignalThresholds defaults = Defaults.lookupThresholds(band, rssi);
        Prefs.putInt(PrefKeys.rssiNearKey, band == 1 ? rssi : defaults.band1);
        Prefs.putInt(PrefKeys.rssiMiddleKey, band == 3 ? rssi : defaults.band3);
        Prefs.putInt(PrefKeys.rssiFarKey, band == 5 ? rssi : defaults.band5);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_rssi:
                String rssiLevel = BluetoothAplication.getInstance()
                        .getBluetoothService().getRssiLevel();

                // For rssiKey, the reading is saved and sent to the service with setThreshold, and
                // saveRssiLevels is not used.
                if (rssiLevel.equals(PrefKeys.rssiKey)) {
                    Prefs.putInt(PrefKeys.rssiKey,rssi);
                    BluetoothAplication.getInstance().getBluetoothService().setThreshold(rssi);
                } else if (rssiLevel.equals(PrefKeys.rssiNearKey)) {
                    // A reading whose absolute value is at or above |band1Values[6]| is refused
                    // with a result-0 notice, so nothing is saved and the screen stays open.
                    if (rssi >= Math.abs(Defaults.band1Values[6])) {
                        showNotice(0, getString(R.string.init_distance_too_far));
                        return;
                    }
                    saveRssiLevels(1, rssi);
                } else if (rssiLevel.equals(PrefKeys.rssiMiddleKey)) {
                    if (rssi >= Math.abs(Defaults.band3Values[6])) {
                        showNotice(0, getString(R.string.init_distance_too_far));
                        return;
                    }
                    saveRssiLevels(3, rssi);
                } else if (rssiLevel.equals(PrefKeys.rssiFarKey)) {
                    if (rssi >= Math.abs(Defaults.band5Values[6])) {
                        showNotice(0, getString(R.string.init_distance_too_far));
                        return;
                    }
                    saveRssiLevels(5, rssi);
                } else {
                    // An unrecognized level returns with no save and no notice.
                    return;
                }

                // Reached only after a save; result 1 closes the screen once the popup reports a
                // selection.
                showNotice(1, getString(R.string.rssi_setted));
                break;
            case R.id.ll_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared with null and false; errors are printed and swallowed.
        super.onDestroy();
        titleBar.release();
        try {
            BluetoothCardManager.getInstance().dismissMessageDialog();
            BluetoothAplication.getInstance().getBluetoothService().setRssiListener(null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
