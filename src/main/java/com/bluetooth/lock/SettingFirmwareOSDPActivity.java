/*
 * Reads and writes one reader's OSDP settings: address, baud rate, AES on or off, and key.
 * initView wires the form and takes the reader address from "READERADDR". initData starts a read
 * at once through startReadKey, whose onOpen parses the device info into the static deviceToken
 * and, on success, enables the set button and fills the form. The set button does nothing until
 * deviceToken is set; saveOsdpParams checks the form, drops values equal to those read, builds the
 * parameters with OsdpUtil and sends them through startReadData. Messages are shown with
 * PopupHelper on the UI thread, and confirming the success notice ends the screen with result 1.
 */
package com.bluetooth.lock;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.base.customView.ShSwitchView;
import com.base.customView.TitleBarView;
import com.bluetooth.lock_vanderbilt.R;
import com.bluetooth.utils.PopupHelper;
import com.bluetooth.utils.SpinnerHelper;

import app.ble.util.LogUtil;
import app.ble.util.OsdpUtil;
import app.callback.Lifecycle;
import app.listener.OnIntSelectedListener;
import app.model.Token;
import timber.log.Timber;

public class SettingFirmwareOSDPActivity extends ScreenStateActivity implements View.OnClickListener {

    /**
     * Static, so it outlives one instance of this screen; each read's onOpen overwrites it, with
     * null when parsing fails.
     */
    private static Token deviceToken;
    /**
     * Address of the reader to talk to; both the read and the write use it.
     */
    private String readerAddress;

    EditText addressInput;
    Spinner baudrateSpinner;
    TextView secretKeyLabel;
    EditText secretKeyInput;
    ShSwitchView aesSwitch;
    Button getButton, settingButton;

    @Override
    public int getLayoutId() {
        return R.layout.activity_setting_firmware_osdp;
    }

    @Override
    public void initData() {
        try {
            // Auto mode is left to the reader list that opened this screen.
            // The set button is enabled only in onParamsFetched, after a read has succeeded.
            settingButton.setFocusable(false);
            readOsdpParams();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initView() {
        TitleBarView titleBarView = TitleBarView.newInstance();
        titleBarView.setTitle(this, getString(R.string.bt_setting_osdp_parm));
        titleBarView.leftContainer.setOnClickListener(v -> onBackClick(v));
        addressInput = findViewById(R.id.edt_setting_osdp_addr);
        baudrateSpinner = findViewById(R.id.spn_setting_osdp_baudrate);
        secretKeyLabel = findViewById(R.id.tv_osdp_secretkey);
        secretKeyInput = findViewById(R.id.edt_setting_osdp_secretkey);
        aesSwitch = findViewById(R.id.switch_osdp_parm_aes);
        aesSwitch.setOnSwitchStateChangeListener(on -> toggleSecretKeyVisibility(on));
        getButton = findViewById(R.id.btn_osdp_get);
        getButton.setOnClickListener(this);
        settingButton = findViewById(R.id.btn_osdp_setting);
        settingButton.setOnClickListener(this);
        // Sets an initial spinner choice with an empty value before any read; fillFormFromParams
        // selects again with the value read from the device.
        SpinnerHelper.selectBaudRate(this,"",baudrateSpinner);
        Intent intent = getIntent();
        readerAddress = intent.getStringExtra("READERADDR");

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_osdp_get) {
            readOsdpParams();
        } else if (id == R.id.btn_osdp_setting) {
            // saveOsdpParams compares the form with deviceToken's fields, so a save is ignored
            // until a read has produced a token.
            if (deviceToken != null) {
                saveOsdpParams();
            }
        }
    }

    /**
     * 读取读头OSDP参数
     */
    private void readOsdpParams() {
        try {
            // The outcome arrives through the Lifecycle callbacks: onOpen parses the result and
            // onClose reports failure. Screen changes from them are posted with runOnUiThread.
            BluetoothAplication.getInstance().getBluetoothService().startReadKey(readerAddress, new Lifecycle() {
                @Override
                public void onOpen() {
                    try {
                        // A null result only shows the failure message, leaving the set button and
                        // the form as they were.
                        deviceToken = OsdpUtil.parseDeviceInfo();
                        if (deviceToken != null) {
                            runOnUiThread(() -> onParamsFetched());
                            Timber.d("获取固件OSDP参数成功");
                        } else {
                            showMessage(getResources().getString(R.string.osdp_firmware_getreader_fail));
                            Timber.d("获取固件OSDP参数失败");
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                private void onParamsFetched(){
                    settingButton.setEnabled(true);
                    settingButton.setTextColor(getResources().getColor(R.color.white));
                    settingButton.setBackground(getResources().getDrawable(R.drawable.round_red_ex));
                    fillFormFromParams();
                    showMessage(getResources().getString(R.string.osdp_firmware_getreader_success));
                }

                @Override
                public void onClose() {
                    showMessage(getResources().getString(R.string.osdp_firmware_getreader_fail));
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 设置读头OSDP参数
     */
    private void saveOsdpParams(){
        try {
            String addrStr = addressInput.getText().toString();
            String baudStr = baudrateSpinner.getSelectedItem().toString();
            String keyStr = secretKeyInput.getText().toString().trim();
            if (TextUtils.isEmpty(addrStr)) {
                showMessage(getString(R.string.osdp_parm_no_empty));
                return;
            }
            // Text that is not a number of at most 9 digits counts as out of range.
            int addr = addrStr.matches("\\d{1,9}") ? Integer.parseInt(addrStr) : -1;
            LogUtil.logError("showReaderFrimOsdpData", "addr " + addr);
            // The checks run in this order, so the user sees the first failing one: empty address,
            // empty key with AES on, address range, then key length.
            if (aesSwitch.isOn() && TextUtils.isEmpty(keyStr)) {
                showMessage(getString(R.string.osdp_parm_no_empty));
                return;
            }
            //判断数字是否在0-126之间
            if (addr < 0 || addr > 126) {
                showMessage(getString(R.string.osdp_parm_addr_rang));
                return;
            }
            // With AES off the key length is not checked; with AES on the key must be exactly 32
            // characters, so a 31-character key shows the key-length message.
            if (!aesSwitch.isOn() || keyStr.length() == 32) {
                // Address and baud rate are replaced by null when their text equals what was read.
                // For example, read address "5" with form "5" gives null, but form "05" differs as
                // text and is passed on.
                if (deviceToken.address.equals(addrStr)) {
                    addrStr = null;
                }
                if (deviceToken.baudRate.equals(baudStr)) {
                    baudStr = null;
                }
                // The key is upper-cased here, whether AES is on or not. startReadData is then
                // called with the reader address; its onOpen counts as success and its onClose as
                // failure.
                OsdpUtil.buildFrimParams(aesSwitch.isOn(), addrStr, baudStr, keyStr.toUpperCase());
                try {
                    BluetoothAplication.getInstance().getBluetoothService().startReadData(readerAddress, new Lifecycle() {
                        @Override
                        public void onOpen() {
                            showSettingSuccess(getResources().getString(R.string.osdp_firmware_setting_success));
                        }

                        @Override
                        public void onClose() {
                            showMessage(getResources().getString(R.string.osdp_firmware_setting_fail));
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                showMessage(getString(R.string.osdp_parm_key_len));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void onBackClick(View v) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Hiding the key field leaves its text in place.
     */
    private void toggleSecretKeyVisibility(boolean aesEnabled) {
        int visibility = aesEnabled ? View.VISIBLE : View.GONE;
        secretKeyLabel.setVisibility(visibility);
        secretKeyInput.setVisibility(visibility);
    }

    @Override
    protected void onStop() {
        // Closes any open popup when the screen stops, so no notice or message stays up after it.
        super.onStop();
        try {
            PopupHelper.dismissPopup();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showSettingSuccess(final String tip) {
        runOnUiThread(() -> showSuccessAndExit(tip));
    }

    private void showSuccessAndExit(String successTip) {
        // The notice is anchored at the get button. Its callback returns 1, not RESULT_OK, which
        // makes the reader list that opened this screen finish as well.
        PopupHelper.showNoticeWithCallback(this,R.id.btn_osdp_get,successTip, new OnIntSelectedListener() {
            @Override
            public void onSelected(int resId) {
                PopupHelper.dismissPopup();
                setResult(1);
                SettingFirmwareOSDPActivity.this.finish();
            }
        });
    }

    /**
     * Can be called from any thread, since the popup update is posted to the UI thread.
     */
    private void showMessage(final String message) {
        runOnUiThread(() -> displayMessage(message));
    }

    private void displayMessage(String message){
        PopupHelper.updateMessage(this,R.id.btn_osdp_get,message);
    }

    /**
     * Copies deviceToken into the form; the baud rate read from the device selects the matching
     * spinner entry through SpinnerHelper.
     */
    private void fillFormFromParams() {
        try {
            LogUtil.logError("showReaderFrimOsdpData", "OSDPAddress " + deviceToken.address);
            addressInput.setText(deviceToken.address);

            LogUtil.logError("showReaderFrimOsdpData", "LSB " + deviceToken.baudRate);
            SpinnerHelper.selectBaudRate(this,deviceToken.baudRate, baudrateSpinner);

            secretKeyInput.setText(deviceToken.osdpKey);

            // An aesEnabled of "00" means AES is off; any other value shows the key field and turns the
            // switch on.
            if (deviceToken.aesEnabled.equals("00")) {
                secretKeyLabel.setVisibility(View.GONE);
                secretKeyInput.setVisibility(View.GONE);
                aesSwitch.setOn(false);
            } else {
                secretKeyLabel.setVisibility(View.VISIBLE);
                secretKeyInput.setVisibility(View.VISIBLE);
                aesSwitch.setOn(true);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
