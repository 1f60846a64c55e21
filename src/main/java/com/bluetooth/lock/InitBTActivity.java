/*
 * Runs local authorization (init) and de-authorization of the Bluetooth lock through
 * BluetoothCardManager. While this screen is open, the Bluetooth service is in programmer mode
 * with disconnect lock on; onDestroy turns both off and restarts polling. The init button shows a
 * confirmation popup whose wording depends on whether a stored key list exists, and answering it
 * calls initApp; a click on user_righticon goes through its own confirmation to uninitApp. Both
 * operations report through a CountListener. Its callbacks post dialogs onto the UI thread via the
 * init button: a success dialog sets result 1 and finishes, and a failure maps an error code to a
 * message.
 */
package com.bluetooth.lock;

import android.view.View;
import android.widget.Button;

import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.BleUtil;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.lock_vanderbilt.R;
import com.bluetooth.utils.PopupHelper;

import app.util.CrashHandler;
import app.callback.CountListener;
import app.prefs.PrefKeys;
import lib.log.Logger;

public class InitBTActivity extends ScreenStateActivity implements View.OnClickListener {

    private Button initButton;
    /**
     * True when a stored key list exists; it picks the confirmation wording and is set to true
     * after any successful init or uninit callback.
     */
    private boolean initState = false;

    private TitleBarView titleBar;

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void initView() {
        titleBar = TitleBarView.newInstance();
        titleBar.setTitle(this, this.getString(R.string.init_title));
        titleBar.leftContainer.setOnClickListener(this);
        // Programmer mode and disconnect lock are switched on here and switched off in onDestroy;
        // if getting the service throws, only the stack trace is printed.
        try {
            BluetoothAplication.getInstance().getBluetoothService().setProgrammerMode(true);
            BluetoothAplication.getInstance().getBluetoothService().setDisconnectLock(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        initButton = findViewById(R.id.btn_init);
        // 判断蓝牙锁是否已经授权
        initState = BleUtil.getStoredKeyList() != null;
        initButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        try {
            // Any exception thrown while handling a click is printed instead of propagating out of
            // the listener.
            switch (v.getId()) {
                case R.id.ll_back:
                    finish();
                    break;
                case R.id.user_righticon:
                    onUninitClick();
                    break;
                case R.id.btn_init:
                    // Wording for an already-authorized lock; when initState is false only the
                    // first text changes to the local-init prompt, and the second stays
                    // start_init.
                    String first_init_text = getResources().getString(R.string.init_already);
                    String second_init_text = getResources().getString(R.string.start_init);
                    if (!initState) {
                        first_init_text = getResources().getString(R.string.prompt_init_local);
                        second_init_text = getResources().getString(R.string.start_init);
                    }
                    showInitConfirm(first_init_text, second_init_text);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onUninitClick() {
        // Posts the confirmation onto the UI thread, so the popup is built on the main thread
        // whatever thread calls this.
        this.runOnUiThread(() -> {
            confirmUninit();
        });
    }

    private void confirmUninit() {
        // The popup is anchored to btn_init, and startUninit acts only when the answer is
        // positive.
        PopupHelper.showConfirm(this,
                R.id.btn_init,
                getString(R.string.confirm_uninit),
                (isOked) -> {
                    startUninit(isOked);
                });
    }

    private void startUninit(boolean isOked) {
        if (isOked) {
            // uninitApp shows the uninit_loading text while it runs and answers through
            // CountListener: onCount on success, or onRange with an error code that is turned into
            // a message below.
            BluetoothCardManager.getInstance().uninitApp(BluetoothAplication.getInstance().getBluetoothService(), this, getString(R.string.uninit_loading), new CountListener() {
                @Override
                public void onCount(int i) {
                    initState = true;
                    showSuccessOnUi(getResources().getString(R.string.uninit_success));
                }

                @Override
                public void onRange(int i, final int error) {
                    String errorMsg = "";
                    // Codes 3 and 7 share the init_fail text; any unlisted code, e.g. 9, leaves
                    // errorMsg as the empty string passed to the dialog.
                    switch (error) {
                        case 1:
                            errorMsg = getString(R.string.bt_smart_not_find);
                            break;
                        case 2:
                            errorMsg = getString(R.string.init_time_out);
                            break;
                        case 3:
                            errorMsg = getString(R.string.init_fail);
                            break;
                        case 4:
                            errorMsg = getString(R.string.error_data);
                            break;
                        case 5:
                            errorMsg = getString(R.string.init_auth_notReady);
                            break;
                        case 6:
                            errorMsg = getString(R.string.init_initlimit);
                            break;
                        case 7:
                            errorMsg = getString(R.string.init_fail);
                            break;
                        case 8:
                            errorMsg = getString(R.string.init_noEcho);
                            break;
                        case 13:
                            errorMsg = getString(R.string.init_distance_too_far);
                            break;
                        default:
                            break;
                    }

                    showMessageOnUi(errorMsg, getResources().getString(R.string.sure));
                }
            });
        }
    }

    /**
     * Reuses the init popup with a null callback, so dismissing it starts nothing from this class.
     */
    private void showMessageDialog(String title, String confirmText) {
        PopupHelper.showInit(this,
                R.id.btn_init,
                title,
                confirmText,
                null);
    }

    private void showInitConfirm(String first_init_text, String second_init_text) {
        PopupHelper.showInit(this,
                R.id.btn_init,
                first_init_text,
                second_init_text,
                (isOked) -> {
                    // startInit does not look at isOked, so every invocation of this callback
                    // starts initialisation whatever value the popup passes.
                    startInit(isOked);
                });
    }

    private void startInit(Object isOked) {
        // initApp shows init_loading during the exchange; on success the stored swipe count is
        // reset to 0 before the dialog appears.
        BluetoothCardManager.getInstance().initApp(BluetoothAplication.getInstance().getBluetoothService(), this, getString(R.string.init_loading), new CountListener() {
            @Override
            public void onCount(int i) {
                String message = "";
                initState = true;
                // 重置计数值
                Prefs.putInt(PrefKeys.swipeCountKey, 0);// 重置刷卡次数
                // When onCount receives 0, the current time is recorded via BleUtil and
                // init_success is shown; any other value, e.g. 1, shows uninit_success without
                // recording the time.
                if (i == 0) {
                    BleUtil.recordCurrentTime();
                    message = getResources().getString(R.string.init_success);
                } else {
                    message = getResources().getString(R.string.uninit_success);
                }
                showSuccessOnUi(message);
            }

            @Override
            public void onRange(int i, final int error) {
                String errorMsg = "";
                switch (error) {
                    case 1:
                        errorMsg = getString(R.string.bt_smart_not_find);
                        break;
                    case 2:
                        errorMsg = getString(R.string.init_time_out);
                        break;
                    case 3:
                        errorMsg = getString(R.string.init_fail);
                        break;
                    case 4:
                        errorMsg = getString(R.string.error_data);
                        break;
                    case 5:
                        errorMsg = getString(R.string.init_auth_notReady);
                        break;
                    case 6:
                        errorMsg = getString(R.string.init_initlimit);
                        break;
                    case 7:
                        errorMsg = getString(R.string.init_fail);
                        break;
                    case 8:
                        errorMsg = getString(R.string.init_noEcho);
                        break;
                    case 13:
                        errorMsg = getString(R.string.init_distance_too_far);
                        break;
                    default:
                        break;
                }

                // The raw code goes to both the crash-handler log and the app log, e.g. code 13 is
                // logged together with the distance-too-far text.
                CrashHandler.getInstance().saveLog(error + " -- 授权识别返回结果：" + errorMsg);
                Logger.log("本地授权错误代码：" + error + " " + errorMsg);

                showMessageOnUi(errorMsg, getResources().getString(R.string.sure));
            }
        });
    }

    private void showMessageOnUi(String errorMsg, String confirmText) {
        // Posting through initButton runs the dialog on the UI thread; if the button was never
        // assigned, the message is dropped.
        if (null != initButton) {
            initButton.post(() -> showMessageDialog(errorMsg, confirmText));
        }
    }

    private void showSuccessOnUi(String msg) {
        if (null != initButton) {
            initButton.post(() -> showSuccessDialog(msg));
        }
    }

    private void showSuccessDialog(String successMsg) {
        // Closing the success notice sets result 1, which InitMenuActivity (request 1001) also
        // treats as a reason to finish.
        PopupHelper.showNoticeWithCallback(this, R.id.btn_init, successMsg, (index) -> {
            setResult(1);
            finish();
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_init;
    }

    @Override
    protected void onDestroy() {
        // Reverses the settings made in initView and then resumes polling; a failure is only
        // printed, and the title bar is released afterwards either way.
        super.onDestroy();
        try {
            BluetoothAplication.getInstance().getBluetoothService().setProgrammerMode(false);
            BluetoothAplication.getInstance().getBluetoothService().setDisconnectLock(false);
            BluetoothAplication.getInstance().getBluetoothService().startPolling();
        } catch (Exception e) {
            e.printStackTrace();
        }
        titleBar.release();
    }
}
