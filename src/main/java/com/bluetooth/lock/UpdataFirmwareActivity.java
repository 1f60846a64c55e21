/*
 * Reads a Bluetooth reader's firmware details, lists firmware files for that reader, and drives an
 * upgrade of the reader. initData starts a reader-info read for the address taken from the intent.
 * On success the version and model are shown, and the files in the reader's firmwareName
 * subdirectory are listed on a shared background executor and placed into the spinner. Pressing
 * update either downloads the chosen file or reuses a local copy, then switches the reader into
 * upgrade state, waits, and sends the firmware while progress callbacks refresh a popup and a
 * 2-second watchdog. Dialogs are PopupHelper popups anchored on the update button.
 */
package com.bluetooth.lock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.lock_vanderbilt.R;
import com.bluetooth.utils.FirmwareFileUtils;
import com.bluetooth.utils.PopupHelper;
import com.bluetooth.utils.SpinnerHelper;

import app.config.AppConfig;
import app.callback.DoorCallback;
import app.callback.Lifecycle;
import app.model.Credentials;
import app.ble.core.util.FileUtil;
import app.ble.util.FirmwareUtil;
import app.ble.util.LogUtil;
import lib.log.Logger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.ftp.FTPFile;

public class UpdataFirmwareActivity extends BaseActivity implements View.OnClickListener {
    /**
     * This handler posts and cancels timeoutTask. It is created in initData, so it exists before
     * any upgrade callback can use it.
     */
    Handler handler;
    /**
     * The watchdog only dismisses the popup. onAttempt pushes it back by 2 s on each progress
     * step.
     */
    Runnable timeoutTask = this::onTimeout;
    private String readerAddress;
    private Credentials readerInfo;

    TextView infoText;
    Spinner fileSpinner;
    /**
     * Entries from the last listing, in the same order as the spinner items, so a spinner position
     * indexes straight into this array. It stays null until a listing succeeds.
     */
    private FTPFile[] firmwareFiles;
    Button getInfoButton;
    Button updateButton;
    /**
     * Static, so one pool is shared by every instance of this screen. initData creates it only
     * when it is still null.
     */
    public static ExecutorService executor = null;

    /**
     * Reader and download callbacks may run off the main thread, so these wrappers post each
     * dialog change to the UI thread.
     */
    private void showLoading(String msg) {
        runOnUiThread(() -> showLoadingDialog(msg));
    }

    private void showSuccess(String msg) {
        runOnUiThread(() -> showSuccessDialog(msg));
    }

    private void showError(String msg) {
        runOnUiThread(() -> showErrorDialog(msg));
    }

    private void showProgress(String msg) {
        runOnUiThread(() -> showProgressDialog(msg));
    }

    private void startUpgrade() {
        try {
            LogUtil.logError("readyUpdataFirmData ", " 发送升级固件信息 准备升级 ");
            // Sends the prepared firmware to the reader at readerAddress. The callbacks report
            // completion, per-item progress and failure codes.
            BluetoothAplication.getInstance().getBluetoothService().startSwipeWithCallback(readerAddress,new DoorCallback() {
                @Override
                public void onReset() {
                    try {
                        LogUtil.logError("updataSendFirmVerData ", "success 显示");
                        runOnUiThread(() -> stopTimeoutAndHideDialog());
                        // Clears FirmwareUtil's stored firmware once the reader reports
                        // completion.
                        FirmwareUtil.setFirmware("", 0, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // This runs in finally, so the success dialog still appears if the cleanup
                        // above throws.
                        showSuccess(getResources().getString(R.string.updata_firmware_success));
                    }
                }

                @Override
                public void onAttempt(int item, int totalItem) {
                    try {
                        int percent = (int) (Float.parseFloat(formatPercent(totalItem, item)) * 100);
                        // Each progress step cancels and re-posts the watchdog, so the popup is
                        // dismissed only after 2 s pass with no further progress.
                        handler.removeCallbacks(timeoutTask);
                        handler.postDelayed(timeoutTask, 2000);
                        showProgress(percent + " / 100");
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(PopupHelper::dismissPopup);
                    }
                }

                @Override
                public void onFailure(String msg) {
                    try {
                        LogUtil.logError("updataSendFirmVerData ", "fail 显示： " + msg);
                        runOnUiThread(() -> hideDialogAndStopTimeout());
                        String text;
                        // Reader codes "00" to "07" map to specific messages, and any other code
                        // falls back to the generic failure text.
                        switch (msg) {
                            case "00":
                                text = getString(R.string.updata_firmware_error_reader_disconnect);
                                break;
                            case "01":
                                text = getString(R.string.updata_firmware_error_complete_checksum_error);
                                break;
                            case "02":
                                text = getString(R.string.updata_firmware_error_upgradeflash_error);
                                break;
                            case "03":
                                text = getString(R.string.updata_firmware_error_version_format_error);
                                break;
                            case "04":
                                text = getString(R.string.updata_firmware_error_product_name_error);
                                break;
                            case "05":
                                text = getString(R.string.updata_firmware_error_image_size_error);
                                break;
                            case "06":
                                text = getString(R.string.updata_firmware_error_checksum_error);
                                break;
                            case "07":
                                text = getString(R.string.updata_firmware_error_encryption_type_error);
                                break;
                            default:
                                text = getString(R.string.updata_firmware_fail);
                                break;
                        }
                        showError(text);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // Only a failure to start the transfer lands here. The popup is closed and no message
            // is shown.
            PopupHelper.dismissPopup();
            e.printStackTrace();
        }
    }

    /**
     * Divides a by b as floats and formats the quotient with two decimals. Root-locale symbols
     * keep a dot separator that Float.parseFloat accepts. For example, a=3 and b=4 give "0.75".
     */
    public static String formatPercent(int a, int b) {
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return df.format((float) a / (float) b);
    }

    private void downloadFirmware(int firmLength, String firmName) {
        // The download and the preparation that follows it both run on the shared executor, off
        // the main thread.
        executor.execute(() -> downloadFirmwareFile(firmLength, firmName));
    }

    private void loadReaderInfo() {
        try {
            // Reads the firmware details of the reader whose address came from the READERADDR
            // extra read in initView.
            BluetoothAplication.getInstance().getBluetoothService().startReadData2(readerAddress,new Lifecycle() {
                @Override
                @SuppressLint("SetTextI18n")
                public void onOpen() {
                    try {
                        // readerInfo is set here before showReaderInfo reads it on the UI thread.
                        readerInfo = FirmwareUtil.parseFirmwareInfo();
                        runOnUiThread(() -> showReaderInfo());

                        Logger.log("获取升级读卡器固件信息参数成功");
                    } catch (Exception e) {
                        PopupHelper.dismissPopup();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onClose() {
                    runOnUiThread(() -> dismissAndCancelTimeout());
                    showError(getResources().getString(R.string.updata_firmware_getreaderver_fail));
                }
            });
        } catch (Exception e) {
            // If the read cannot even be started, the screen closes with RESULT_CANCELED.
            PopupHelper.dismissPopup();
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void dismissAndCancelTimeout() {
        PopupHelper.dismissPopup();
        handler.removeCallbacks(timeoutTask);
    }

    private void showReaderInfo() {
        PopupHelper.dismissPopup();
        // Creates the local folder AppConfig.updataPath before the file list is loaded.
        FileUtil.createDir(AppConfig.updataPath);
        // A model of "03" is shown as "BLUE"; any other value is shown unchanged.
        infoText.setText(readerInfo.version + " [ " + (readerInfo.model.equals("03") ? "BLUE" : readerInfo.model) + " ]");
        // showError only shows a plain notice, so it carries this success message too.
        showError(getResources().getString(R.string.updata_firmware_getreaderver_success));

        // The reader's firmwareName names the subdirectory whose files are listed.
        loadFirmwareList(readerInfo.firmwareName);
    }

    private void loadFirmwareList(String subDir) {
        executor.execute(() -> fetchFirmwareList(subDir));
    }

    private void downloadFirmwareFile(int firmLength, String firmName) {
        // A false result shows a failure notice, and the upgrade is not attempted.
        boolean downloaded = FirmwareFileUtils.downloadFile(firmLength, firmName);
        LogUtil.logError("downUpdataFrimList", "ftpFiles: " + downloaded);
        if (downloaded) {
            try {
                prepareUpgrade();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showError(getResources().getString(R.string.updata_firmware_tip_failinfo));
        }
    }

    private void fillFileSpinner(String[] fileNames) {
        SpinnerHelper.fillSpinner(this, fileNames, fileSpinner);
    }

    private void fetchFirmwareList(String subDir) {
        // Any open connection is closed before a new listing is made.
        FirmwareFileUtils.closeConnection();
        firmwareFiles = FirmwareFileUtils.listFiles(subDir);
        // A null listing leaves firmwareFiles null and the spinner unchanged, so pressing update
        // then does nothing.
        if (firmwareFiles != null) {
            String[] data = new String[firmwareFiles.length];
            int i = 0;
            for (FTPFile ff : firmwareFiles) {
                data[i++] = ff.getName();
            }
            // The names are collected off the main thread and handed to the UI thread, because the
            // spinner may only be touched there.
            runOnUiThread(() -> fillFileSpinner(data));

            LogUtil.logError("getUpdataFrimList", "ftpFiles: " + firmwareFiles.length);
        }
    }

    private void onCancel(View v) {
        // The title-bar back reports RESULT_OK. A confirmed successful upgrade reports
        // RESULT_FIRST_USER instead, so the caller can tell the two apart.
        setResult(RESULT_OK);
        finish();
    }

    private void onTimeout() {
        // Posted through the handler, so this is moved to the UI thread explicitly before touching
        // the popup.
        runOnUiThread(() -> PopupHelper.dismissPopup());
    }

    private void showLoadingDialog(String msg) {
        PopupHelper.showDownloadAt(this, R.id.btn_updata_get, msg);
    }

    private void showSuccessDialog(String msg) {
        PopupHelper.showNoticeWithCallback(this, R.id.btn_updata_get, msg, this::onSuccessConfirmed);
    }

    private void onSuccessConfirmed(int i) {
        PopupHelper.dismissPopup();
        setResult(RESULT_FIRST_USER);
        finish();
    }

    private void showErrorDialog(String msg) {
        // Any open popup is closed first so the notice replaces it.
        PopupHelper.dismissPopup();
        PopupHelper.showNotice(this, R.id.btn_updata_get, msg);
    }

    private void showProgressDialog(String msg) {
        PopupHelper.updateMessage(this, R.id.btn_updata_get, msg);
    }

    private void stopTimeoutAndHideDialog() {
        PopupHelper.dismissPopup();
        handler.removeCallbacks(timeoutTask);
    }

    private void hideDialogAndStopTimeout() {
        PopupHelper.dismissPopup();
        handler.removeCallbacks(timeoutTask);

    }

    private void prepareUpgrade() {
        try {
            showLoading(getString(R.string.updata_firmware_ready_loading));
            LogUtil.logError("readyUpdataFirmData ", "预备升级 读卡器切换升级状态准备中 ");
            // Per its log text, this read switches the reader into upgrade state. startUpgrade
            // follows only from onOpen, while onClose reports that preparation failed.
            BluetoothAplication.getInstance().getBluetoothService().startReadName(readerAddress,new Lifecycle() {

                @Override
                public void onOpen() {
                    try {
                        //切换升级状态准备需要等待一会
                        Thread.sleep(5000);
                        // This runs only after the 5 s pause. An interruption skips the upgrade
                        // and closes the popup.
                        startUpgrade();
                    } catch (Exception e) {
                        PopupHelper.dismissPopup();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onClose() {
                    runOnUiThread(() -> dismissAndCancelTimeout());
                    showError(getResources().getString(R.string.updata_firmware_ready_fail));
                }
            });
        } catch (Exception e) {
            PopupHelper.dismissPopup();
            e.printStackTrace();
        }
    }

    @Override
    public int getLayoutId() {
        // Keeps the screen on while this screen is shown, as a side effect of supplying the
        // layout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        return R.layout.activity_update_firmware;
    }

    @Override
    public void initData() {
        handler = new Handler();
        if (executor == null) {
            // With no core threads and a SynchronousQueue, each task goes straight to an idle
            // thread or to a new one, the thread count is effectively unbounded, and idle threads
            // end after 60 s.
            executor = new ThreadPoolExecutor(
                    0, Integer.MAX_VALUE,
                    60L, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6.0 and later, storage write permission is requested at runtime with
            // request code 1000.
            int REQUEST_CODE_STORAGE = 1000;
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            //申请权限
            requestPermissions(permissions, REQUEST_CODE_STORAGE);
        }
        try {
            // Auto-connect is left to the reader list that opened this screen.
            loadReaderInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initView() {
        TitleBarView titleBarView = TitleBarView.newInstance();
        titleBarView.setTitle(this, getString(R.string.bt_reader_firmware_update));
        titleBarView.leftContainer.setOnClickListener(v -> onCancel(v));
        infoText = findViewById(R.id.tv_updata_frim_info);
        fileSpinner = findViewById(R.id.spn_updata_donw_list);
        getInfoButton = findViewById(R.id.btn_updata_get_friminfo);
        updateButton = findViewById(R.id.btn_updata_get);
        updateButton.setOnClickListener(this);
        getInfoButton.setOnClickListener(this);
        readerAddress = getIntent().getStringExtra("READERADDR");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_back://返回
                finish();
                break;
            case R.id.btn_updata_get_friminfo://获取升级固件信息
                showLoading(getString(R.string.data_loading));
                loadReaderInfo();
                break;
            case R.id.btn_updata_get://更新

                try {
                    // Before a listing exists, the update button does nothing.
                    if (firmwareFiles != null) {
                        int firmLength =
                                (int) firmwareFiles[fileSpinner.getSelectedItemPosition()].getSize();
                        String firmName = fileSpinner.getSelectedItem().toString();
                        // needsUpdate decides whether the file must be downloaded first. Otherwise
                        // the upgrade is prepared from the copy already on hand.
                        boolean needsDownload = FirmwareUtil.needsUpdate(firmLength, firmName);
                        if (needsDownload) {
                            downloadFirmware(firmLength, firmName);
                        } else {
                            LogUtil.logError("downUpdataFrimList", "固件数据已下载");
                            prepareUpgrade();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    @Override
    protected void onDestroy() {
        // Sets the shared card manager's firmware listener to null before the base teardown runs.
        BluetoothCardManager.getInstance().setFirmwareListener(null);
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The back key first closes any popup, then the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                PopupHelper.dismissPopup();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }



    @Override
    protected void onStart() {
        super.onStart();

        // The saved "language" preference wins, with the device language as the fallback. It is
        // reapplied on every start.
        String language = Prefs.getStringWithDefault("language", Locale.getDefault().getLanguage());
        setLocale(language);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Leaving the screen closes the FirmwareFileUtils connection and any popup, and
            // failures are only logged.
            FirmwareFileUtils.closeConnection();
            PopupHelper.dismissPopup();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
