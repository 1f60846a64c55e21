/*
 * Sends a cloud deactivation request and, on success, wipes the local cloud authorization. A
 * button tap checks the network, shows a loading popup and builds a JSON body holding the
 * deactivate code derived from the stored keys. The POST then runs on a pool thread. A 200 reply
 * sets auth type "0", clears the stored BTAN, the activation code and the card manager's saved
 * data, then shows a notice whose callback finishes with result 1. Errors from the worker reach
 * the UI through showError.
 */
package com.bluetooth.lock;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.BleUtil;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.lock_vanderbilt.R;
import com.bluetooth.utils.ApiConstants;
import com.bluetooth.utils.HttpClient;
import com.bluetooth.utils.PopupHelper;

import app.util.PackageUtils;
import app.prefs.PrefKeys;
import app.ble.util.LogUtil;
import app.ble.util.ThreadPoolManager;
import app.config.AppConfig;

import okhttp3.Response;
import okhttp3.ResponseBody;

import lib.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationCanclActivity extends ScreenStateActivity implements View.OnClickListener{
    private TitleBarView titleBar;
    TextView descriptionView;
    @Override
    public int getLayoutId() {
        return R.layout.activity_init;
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void initView() {
        titleBar = TitleBarView.newInstance();
        titleBar.setTitle(this,getString(R.string.cancel_activation_title));
        titleBar.leftContainer.setOnClickListener(this);
        descriptionView = findViewById(R.id.text_lacal_description);
        descriptionView.setText(getResources().getString(R.string.cancel_auth_cloud_note));
        Button button = findViewById(R.id.btn_init);
        button.setText(getString(R.string.cancel_init));
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // ll_back is the title bar's back container. btn_init is the init layout's button,
        // relabelled here as cancel.
        int viewID = v.getId();
        if (viewID == R.id.ll_back){
            finish();
        } else if (viewID == R.id.btn_init){
            if (PackageUtils.isNetworkAvailable(ActivationCanclActivity.this)) {
                startDeactivation();
            }else {
                showError(getString(R.string.http_network_error));
            }
        }
    }

    private void startDeactivation(){
        try {
            PopupHelper.showDownload(ActivationCanclActivity.this,getString(R.string.data_loading));
            JSONObject object = new JSONObject();
            // A JSONException is only printed, and no request is sent.
            object.put("BTDA", BleUtil.getDeactivateCode(BleUtil.getStoredKeyList()));
            String sendAuthData=object.toString();
            submitDeactivation(sendAuthData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void submitDeactivation(String sendDeactivationData) {
        LogUtil.logError("CloudDeactive", "sendAuthData: " + sendDeactivationData);
        // The network call runs off the UI thread, and everything it shows goes back through
        // runOnUiThread.
        ThreadPoolManager.getInstance().execute(() -> {
            requestDeactivation(sendDeactivationData);
        });
    }
    private void requestDeactivation(String sendDeactivationData){
        Logger.log("取消激活授权请求数据："+sendDeactivationData);
        Response httpResult = HttpClient.getInstance().postForResponse(ApiConstants.CLOUD_DEACTIVATE_URL, sendDeactivationData.trim());
        Logger.log("取消激活授权请求返回结果："+httpResult);
        LogUtil.logError("CloudDeactive", "httpResult: " + httpResult);
        // A null Response means no reply arrived, so the no-echo message is shown.
        if (httpResult==null){
            showError(getResources().getString(R.string.init_noEcho));
        }else {
            // try-with-resources closes the body on every branch. An exception while reading it is
            // only printed, and no dialog appears.
            try (ResponseBody body = httpResult.body()) {
                // Only status 200 counts as success. Any other status shows the body's text as the error.
                if (httpResult.code()==200){
                    AppConfig.setAuthType("0");
                    Prefs.putString(PrefKeys.cloudBtanKey,null);
                    Prefs.putString(PrefKeys.cloudActivationCodeKey,null);
                    BluetoothCardManager.getInstance().clearSavedData();
                    runOnUiThread(() -> showSuccessAndFinish());
                }else {
                    showError(body.string());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        titleBar.release();
    }
    /**
     * Callable from the worker thread because the dialog is posted to the UI thread.
     */
    private void showError(String error){
        runOnUiThread(() -> showErrorDialog(error));
    }

    private void showErrorDialog(String error){
        try{
            PopupHelper.showInit(ActivationCanclActivity.this,
                    R.id.btn_init,
                    error,
                    getResources().getString(R.string.sure),
                    null);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    private void showSuccessAndFinish(){
        PopupHelper.showNoticeWithCallback(ActivationCanclActivity.this,
                R.id.btn_init,
                getResources().getString(R.string.uninit_success),
                result -> finishWithResult(result));
    }
    private void finishWithResult(int result) {
        // The dialog's result value is ignored, and the caller always receives 1.
        setResult(1);
        finish();
    }
}
