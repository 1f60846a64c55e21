/*
 * Splash screen that forwards to BluetoothMainActivity. On first install it goes there
 * immediately, after setting primary-list mode off and clearing the first-install flag; otherwise
 * it goes there after a 2000 ms delay that onDestroy cancels.
 */
package com.bluetooth.lock;

import android.os.Handler;

import com.bluetooth.btcardsdk.bluetoothutils.BleUtil;
import com.bluetooth.lock_vanderbilt.R;

import app.config.AppConfig;

/*启动页
 */
public class LoadingActivity extends BaseActivity {
    Handler handler;

    private void startMainAndFinish() {
        startActivity(BluetoothMainActivity.class);
        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_loading;
    }

    @Override
    public void initView() {
    }

    @Override
    public void initData() {
        // The flag is cleared before leaving, so every later launch takes the delayed path below.
        if (AppConfig.isFirstInstall()) {//第一次启动。给是否需要主列表密钥标志位置初始值
            BleUtil.setPrimaryListMode(false);
            AppConfig.setFirstInstall(false);
            startActivity(BluetoothMainActivity.class);
            finish();
            return;
        }
        handler = new Handler();
        handler.postDelayed(this::startMainAndFinish, 2000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving during the splash cancels the pending start of the main screen.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

}
