/*
 * Base screen that closes itself when the device screen turns off. initData registers a receiver
 * for screen-on, screen-off and user-present broadcasts, and onDestroy unregisters it. Only
 * screen-off acts: it dismisses any PopupHelper popup, sets RESULT_OK and finishes. The back key
 * also dismisses the popup before the default handling runs.
 */
package com.bluetooth.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.bluetooth.utils.PopupHelper;

public abstract class ScreenStateActivity extends BaseActivity {

    private ScreenReceiver mScreenReceiver = new ScreenReceiver();


    private void registerScreenReceiver() {
        //实例化过滤器并设置要过滤的广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        this.registerReceiver(mScreenReceiver, intentFilter);
    }






    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException, so the
     * failure is caught and only logged, for example when initData never ran.
     */
    private void unregisterScreenReceiver() {
        try {
            this.unregisterReceiver(mScreenReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    private class ScreenReceiver extends BroadcastReceiver {

        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // 屏幕亮

            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // 屏幕灭
                PopupHelper.dismissPopup();
                // The result is set before finish so the caller receives RESULT_OK for a
                // screen-off close.
                ScreenStateActivity.this.setResult(RESULT_OK);
                finish();
            }else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                // 解锁
            }

        }

    }


    @Override
    public void initData() {
        registerScreenReceiver();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterScreenReceiver();
    }







    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Any open popup is closed first, then the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                PopupHelper.dismissPopup();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

}
