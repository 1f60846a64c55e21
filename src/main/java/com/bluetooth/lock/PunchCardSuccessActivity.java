/*
 * Success screen that shows the device id from BluetoothCardManager followed by the open_success
 * text. It closes itself 2000 ms later via a Timer or on a back click, and onDestroy cancels the
 * timer and releases the title bar.
 */
package com.bluetooth.lock;

import android.view.View;
import android.widget.TextView;

import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.lock_vanderbilt.R;

import java.util.Timer;
import java.util.TimerTask;

/*打卡成功界面
 */
public class PunchCardSuccessActivity extends BaseActivity {

    private TitleBarView titleBar;
    private Timer closeTimer;

    @Override
    public int getLayoutId() {
        return R.layout.activity_punch_card_success;
    }

    @Override
    public void initData() {
        closeTimer = new Timer();
        closeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling from inside the task stops the Timer's thread after this one run;
                // finish is then called from that background thread.
                if (closeTimer != null)
                    closeTimer.cancel();
                finish();
            }
        }, 2000);
    }

    @Override
    public void initView() {
        // 设置标题
        titleBar = TitleBarView.newInstance();
        titleBar.setTitle(this, this.getString(R.string.punch_ok));
        titleBar.leftContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView deviceIdText = findViewById(R.id.door_open_success);
        // The text is set only if the layout contains door_open_success.
        if (null != deviceIdText) {
            String deviceid = "";
            // The device id is read only when the Bluetooth service exists; otherwise the text is
            // just a space followed by open_success.
            if (BluetoothAplication.getInstance().getBluetoothService() != null) {
                deviceid = BluetoothCardManager.getInstance().getDeviceId();
            }
            deviceIdText.setText(deviceid + " "+getString(R.string.open_success));
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        titleBar.release();
        if (null != closeTimer)
            closeTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
