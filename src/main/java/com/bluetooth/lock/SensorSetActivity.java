/*
 * Lets the user pick a sensor value on a seek bar and stores it both in preferences and as the
 * Bluetooth service's shake threshold. initView reads the stored value, turns it into 10000 minus
 * that value, places the result on the bar and sends it to the service. The seek bar listener
 * keeps sensorDelay in step with the thumb. The commit button saves the value, posts a notice
 * whose answer closes the screen with result 1, and sends the threshold again.
 */
package com.bluetooth.lock;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.lock_vanderbilt.R;
import com.bluetooth.utils.PopupHelper;
import app.prefs.PrefKeys;
import app.listener.OnIntSelectedListener;

/**
 * 蓝牙传感器设置
 */
public class SensorSetActivity extends ScreenStateActivity implements View.OnClickListener {
    /**
     * Always 10000 minus the bar position once the user drags; 5000 only until initView replaces
     * it from preferences.
     */
    private int sensorDelay = 5000;
    private TextView sensorLabel; //传感器说明
    private SeekBar sensorSeekBar; //传感器拖动条
    private TitleBarView titleBar;
    Button confirmButton; // 保存按钮

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int viewId = seekBar.getId();  //进度条id
            if(viewId == R.id.sbSensor) { //判断是否是sbSensor拖动条
                // The position is clamped to 100..9900 before conversion, so sensorDelay stays
                // within 100..9900. Example: progress 50 is treated as 100 and gives 9900;
                // progress 9950 is treated as 9900 and gives 100.
                if(progress < 100) {
                    progress = 100;
                }
                if(progress > 9900) {
                    progress = 9900;
                }
                sensorDelay = 10000 - progress;
            }


        }

        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        public void onStopTrackingTouch(SeekBar seekBar) {

        }

    };

    private void showSavedAndFinish(final String text) {
        if (sensorLabel != null) {
            // The notice is posted to the label's queue and the screen closes only after the user
            // answers it; with no label nothing is shown and the screen stays open.
            sensorLabel.post(new Runnable() {
                @Override
                public void run() {
                    PopupHelper.showNoticeWithCallback(SensorSetActivity.this, R.id.text_sensor_lable, text, new OnIntSelectedListener() {
                        @Override
                        public void onSelected(int select) {
                            setResult(1);
                            finish();
                        }
                    });
                }
            });
        }
    }
    @Override
    public int getLayoutId() {
        return R.layout.activity_sensor_set;
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void initView() {
        titleBar = TitleBarView.newInstance();
        titleBar.setTitle(this, getString(R.string.sensor_setting));
        titleBar.leftContainer.setOnClickListener(this);
        sensorLabel = findViewById(R.id.text_sensor_lable);
        confirmButton = findViewById(R.id.btn_sensor_commit);
        confirmButton.setOnClickListener(this);

        sensorSeekBar = this.findViewById(R.id.sbSensor);
        sensorSeekBar.setOnSeekBarChangeListener(seekBarListener);
        // The stored value defaults to 4000 when absent. The same 10000 - val result becomes the
        // bar position and the threshold sent to the service: 4000 gives 6000 for both.
        int val = Prefs.getIntWithDefault(PrefKeys.sensorKey, 4000);
        sensorDelay = 10000 - val;
        sensorSeekBar.setProgress(sensorDelay);

        BluetoothAplication.getInstance().getBluetoothService().setShakeThreshold(sensorDelay); //蓝牙服务设置扫描间隔
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_sensor_commit:
                try {
                    // The value is saved before the notice is shown. The shake threshold is applied
                    // right after.
                    Prefs.putInt(PrefKeys.sensorKey, sensorDelay);
                    showSavedAndFinish(getString(R.string.rssi_setted));
                    BluetoothAplication.getInstance().getBluetoothService().setShakeThreshold(sensorDelay);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case R.id.ll_back:
                // Back returns -1 without saving, so the stored value and threshold keep what
                // initView set.
                setResult(-1);
                finish();
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        titleBar.release();
    }
}
