/*
 * Shows a disclaimer screen and, on creation, asks for runtime permissions. initData requests a
 * permission set chosen by Android version. When all of them are granted it sets up the Bluetooth
 * card manager's adapter and asks for Bluetooth to be enabled; otherwise it shows a toast. It then
 * reads the first-install flag from preferences and, if that flag is false, skips straight to
 * LoadingActivity. Otherwise the checkbox toggles whether the agree button is enabled, and a click
 * on the button opens LoadingActivity and closes this screen.
 */
package com.bluetooth.lock;

import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.lock_vanderbilt.R;

import app.util.ToastUtils;
import app.config.AppConfig;
import app.ble.util.LogUtil;

import com.tbruyelle.rxpermissions3.RxPermissions;

import io.reactivex.rxjava3.core.Observable;

//声明页面
public class DislaimerActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private CheckBox checkBox;
    private Button btn;
    private boolean firstInstall = true;

    @Override
    public int getLayoutId() {
        return R.layout.activity_disclaimer;
    }

    @Override
    public void initData() {
        RxPermissions rPermissions = new RxPermissions(this);
        Observable<Boolean> observables = null;
        // Android 12 (API 31, S) and later use dedicated Bluetooth scan, connect and advertise
        // permissions instead of location for scanning, so the requested set depends on the OS
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            observables = rPermissions.request(
                    "android.permission.BLUETOOTH_SCAN"
                    , "android.permission.BLUETOOTH_CONNECT"
                    , "android.permission.BLUETOOTH_ADVERTISE"
                    , "android.permission.CAMERA"
                    , "android.permission.READ_EXTERNAL_STORAGE"
                    , "android.permission.WRITE_EXTERNAL_STORAGE");
            // RxPermissions emits one combined value, true only when every permission in the list
            // is granted; the adapter is initialised before Bluetooth is asked to be enabled.
            observables.subscribe((granted -> {
                LogUtil.logError("RxPermissions", "RxPermissions11: " + granted);
                if (granted) {
                    //权限成功回调
                    BluetoothCardManager.getInstance().initAdapter(this);
                    BluetoothCardManager.getInstance().requestBluetoothEnable(this);
                } else {
                    //权限失败
                    ToastUtils.show(DislaimerActivity.this, getString(R.string.import_permissions_request));
                }
            }));
        } else {
            // Below Android 12 Bluetooth scanning needs location permission, so the coarse and
            // fine location pair replaces the three Bluetooth permissions.
            observables = rPermissions.request(
                    "android.permission.ACCESS_COARSE_LOCATION"
                    , "android.permission.ACCESS_FINE_LOCATION"
                    , "android.permission.CAMERA"
                    , "android.permission.READ_EXTERNAL_STORAGE"
                    , "android.permission.WRITE_EXTERNAL_STORAGE");
            observables.subscribe((granted -> {
                LogUtil.logError("RxPermissions", "RxPermissions22: " + granted);
                if (granted) {
                    //权限成功回调
                    BluetoothCardManager.getInstance().initAdapter(this);
                    BluetoothCardManager.getInstance().requestBluetoothEnable(this);
                } else {
                    //权限失败
                    ToastUtils.show(DislaimerActivity.this, getString(R.string.import_permissions_request));
                }
            }));
        }

        // Defaults to true when the key was never stored, so a fresh install shows the disclaimer;
        // when it is false, the permission request above has already started and the screen
        // immediately hands off to LoadingActivity.
        firstInstall = Prefs.getBoolean2(AppConfig.firstInstallKey, true);
        if (!firstInstall) {
            startActivity(LoadingActivity.class);
            finish();
        }
    }

    @Override
    public void initView() {
        // Lookup and listener wiring are wrapped so that an exception only prints a stack trace;
        // in that case checkBox and btn may stay null.
        try {
            checkBox = findViewById(R.id.checkBox_dislaimer_agrees);
            checkBox.setOnCheckedChangeListener(this);
            btn = findViewById(R.id.btn_dislaimer_agrees);
            btn.setOnClickListener(this);
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Ticking switches the button to its active drawable and white text and enables it;
        // unticking greys it out and disables it, so the button's look and enabled state follow
        // the checkbox.
        if (isChecked) {
            checkBox.setChecked(true);
            btn.setBackground(getResources().getDrawable(R.drawable.round_red_ex));
            btn.setTextColor(getResources().getColor(R.color.white));
            btn.setEnabled(true);
        } else {
            checkBox.setChecked(false);
            btn.setBackground(getResources().getDrawable(R.drawable.round_red_disable));
            btn.setTextColor(getResources().getColor(R.color.grey_text));
            btn.setEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        // Finishing removes the disclaimer from the back stack, so Back from the loading flow does
        // not return here.
        startActivity(LoadingActivity.class);
        finish();
    }

}
