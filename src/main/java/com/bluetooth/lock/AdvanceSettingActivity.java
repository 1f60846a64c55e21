/*
 * Hub for advanced settings that opens one sub-page per row and closes itself when the screen
 * turns off. initData registers the screen broadcast receiver and onDestroy unregisters it, so the
 * two stay paired. initView turns the Bluetooth service's auto mode off. Each row starts its
 * sub-page for request code 2001. A sub-page that returns 1 makes this screen return 1 and finish
 * as well, passing the result up the chain. Back and screen-off both return -1.
 */
package com.bluetooth.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.LinearLayout;

import com.base.customView.TitleBarView;
import com.bluetooth.lock_vanderbilt.R;
import com.bluetooth.utils.PopupHelper;

import lib.log.Logger;

public class AdvanceSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created with the activity, so the receiver exists before initData registers it and until
     * onDestroy unregisters it.
     */
    private ScreenStateReceiver screenReceiver = new ScreenStateReceiver();

    private TitleBarView titleBar;
    private LinearLayout showToGoRow, antiPassbackRow;
    private LinearLayout sensorRow, rssiLimitRow;
    private LinearLayout rssiRow;

    @Override
    public int getLayoutId() {
        return R.layout.activity_advance_setting;
    }
    @Override
    public void initData() {
        registerScreenReceiver();
    }

    @Override
    public void initView() {
        // Auto mode is switched off on entry, and this screen never switches it back on.
        BluetoothAplication.getInstance().getBluetoothService().setAutoMode(false);

        titleBar = TitleBarView.newInstance();
        titleBar.setTitle(this,getString(R.string.advance_setting));
        titleBar.leftContainer.setOnClickListener(this);

        showToGoRow = findViewById(R.id.liner_showtogoset);
        showToGoRow.setOnClickListener(this);
        rssiRow = findViewById(R.id.liner_setRssi);
        rssiRow.setOnClickListener(this);
        sensorRow = findViewById(R.id.liner_setSensor);
        sensorRow.setOnClickListener(this);
        rssiLimitRow = findViewById(R.id.liner_setRssi_limit);
        rssiLimitRow.setOnClickListener(this);
        antiPassbackRow = findViewById(R.id.liner_setAntiPassback);
        antiPassbackRow.setOnClickListener(this);
    }

    private void openSubPage(Class<?> clazz) {
        Intent intent = new Intent(this, clazz);
        // Every sub-page shares request code 2001, so onActivityResult treats them all alike.
        startActivityForResult(intent, 2001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request or result code leaves this screen open.
        if (requestCode == 2001 && resultCode == 1) {
            setResult(1);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case  R.id.ll_back:
                setResult(-1);
                finish();
                break;

            case R.id.liner_showtogoset://近距离刷卡距离设定
                openSubPage(SetShowToGoActivity.class);
                Logger.log("进入近距离刷卡距离设定界面");
                break;

            case R.id.liner_setRssi://信号强度校准
                openSubPage(SetRssiActivity.class);
                Logger.log("进入信号强度校准界面");
                break;

            case R.id.liner_setSensor://摇一摇灵敏度调节
                openSubPage(SensorSetActivity.class);
                Logger.log("进入摇一摇灵敏度调节界面");
                break;

            case R.id.liner_setRssi_limit://信号强度下限设定
                openSubPage(RssiLimitSetActivity.class);
                Logger.log("进入信号强度下限设定界面");
                break;

            case R.id.liner_setAntiPassback:
                openSubPage(AntiPassbackActivity.class);
                Logger.log("进入App防反传时间设置界面");
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        titleBar.release();

        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this depends on initData having run.
        unregisterScreenReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 注册监听Android系统的锁屏事件广播
     *  用于锁屏时退出此Activity
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, filter);
    }

    /**
     * 取消监听Android系统的锁屏事件广播
     */
    private void unregisterScreenReceiver() {
        unregisterReceiver(screenReceiver);
    }

    private class ScreenStateReceiver extends BroadcastReceiver {
        /**
         * Holds the last action received and is read only inside onReceive.
         */
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            // Only screen-off acts. It dismisses any open popup and returns -1 before finishing,
            // the same code a back press gives.
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // 开屏
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // 锁屏
                PopupHelper.dismissPopup();
                AdvanceSettingActivity.this.setResult(-1);
                finish();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                // 解锁
            }
        }
    }
}
