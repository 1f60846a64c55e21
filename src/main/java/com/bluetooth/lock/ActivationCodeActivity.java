/*
 * Trades a user-typed activation code for a cloud credential and stores the outcome. Submitting
 * shows a loading popup and rejects an empty code. Otherwise it posts the code with the BTAN from
 * BleUtil.getActivateCode on a pool thread. A reply carrying credentialToken is decoded with that
 * same BTAN. Flag 0 stores the code and BTAN, sets auth type "1", hands the blocks to the card
 * manager, records the time and ends with result 1. Other flags and unusable replies show an error
 * dialog, and back returns -1.
 */
package com.bluetooth.lock;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.BleUtil;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.lock_vanderbilt.R;
import com.bluetooth.utils.ApiConstants;
import com.bluetooth.utils.HttpClient;
import com.bluetooth.utils.PopupHelper;

import app.util.CrashHandler;
import app.model.CardData;
import app.prefs.PrefKeys;
import app.ble.util.LogUtil;
import app.ble.util.ThreadPoolManager;
import app.config.AppConfig;

import lib.log.Logger;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationCodeActivity extends ScreenStateActivity implements View.OnClickListener {
	EditText codeInput;
	Button submitButton;

	@Override
	public int getLayoutId() {
		return R.layout.activity_activation_code;
	}

	@Override
	public void initData() {
		super.initData();
	}

	@Override
	public void initView() {
		TitleBarView titleBar = TitleBarView.newInstance();
		titleBar.setTitle(this, getString(R.string.auth_activation_code_title));
		titleBar.leftContainer.setOnClickListener(this);
		codeInput = findViewById(R.id.edt_auth_activation_code);
		submitButton = findViewById(R.id.btn_auth_cloud);
		submitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int viewID = v.getId();
		if (viewID == R.id.ll_back) {
			// Back returns -1, unlike the success path, which returns 1.
			setResult(-1);
			finish();
		} else if (viewID == R.id.btn_auth_cloud) {
			submitActivationCode();
		}
	}

	private void finishWithResult(int result) {
		setResult(1);
		finish();
	}

	private void showSuccessAndFinish() {
		try {
			PopupHelper.showNoticeWithCallback(ActivationCodeActivity.this,
					R.id.btn_auth_cloud,
					getResources().getString(R.string.init_success),
					result -> finishWithResult(result));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showError(String error) {
		runOnUiThread(() -> showErrorDialog(error));
	}

	private void showErrorDialog(String error) {
		try {
			PopupHelper.showInit(ActivationCodeActivity.this,
					R.id.btn_auth_cloud,
					error,
					getResources().getString(R.string.sure),
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void submitActivationCode() {
		PopupHelper.showDownload(ActivationCodeActivity.this, getString(R.string.init_loading));
		String activationCode = codeInput.getText().toString();
		// An empty code shows an error and sends nothing.
		if (TextUtils.isEmpty(activationCode)) {
			showError(getString(R.string.auth_activation_code_empty_tip));
		}else {
			try {
				// The same BTAN string travels with the request, so the reply is decoded against
				// the value that was sent.
				String btanStr = BleUtil.getActivateCode();
				JSONObject object = new JSONObject();
				object.put("UniqueActivationCode", activationCode);
				object.put("BTAN", btanStr);
				String sendAuthData = object.toString();
				LogUtil.logError("CloudAuthorization", "sendAuthData: " + sendAuthData);
				submitAuthRequest(sendAuthData, btanStr);
			} catch (JSONException e) {
				e.printStackTrace();
				PopupHelper.dismissPopup();
			}
		}
	}

	private void submitAuthRequest(String sendAuthData, String mBtanStr) {
		LogUtil.logError("sendDataRequestAuth", "httpResult: " + sendAuthData);
		ThreadPoolManager.getInstance().execute(() -> {
			requestAuth(sendAuthData, mBtanStr);
		});
	}

	private void requestAuth(String sendAuthData, String mBtanStr) {
		Logger.log("云授权请求数据：%s", sendAuthData);
		String httpResult = HttpClient.getInstance().postForString(ApiConstants.CLOUD_AUTH_URL, sendAuthData.trim());
		// The reply is logged only after its token value is masked.
		Logger.log("云授权请求返回结果：%s", maskToken(httpResult));
		LogUtil.logError("CloudAuthorization", "httpResult: " + maskToken(httpResult));
		// A null or empty reply shows the no-echo message.
		if (TextUtils.isEmpty(httpResult)) {
			showError(getResources().getString(R.string.init_noEcho));
		} else {
			try {
				// A body without a non-null credentialToken is shown verbatim as the error. A
				// body that is no JSON shows the data error.
				if (httpResult.contains("credentialToken")) {
					JSONObject jo = new JSONObject(httpResult);
					if (!(jo.isNull("credentialToken"))) {
						String key = jo.getString("credentialToken");
						handleAuthResponse(key, mBtanStr);
						return;
					}
				}
				showError(httpResult);
			} catch (JSONException e) {
				e.printStackTrace();
				showError(getResources().getString(R.string.remote_data_error));
			}
		}
	}

	// 日志中隐藏凭证令牌
	private static String maskToken(String text) {
		// Null passes through unchanged. Otherwise the quoted value after "credentialToken": is
		// replaced by *** and the key is kept, so {"credentialToken":"abc"} becomes
		// {"credentialToken":"***"}. Only a string value matches.
		if (text == null) {
			return null;
		}
		return text.replaceAll("(\"credentialToken\"\\s*:\\s*\")[^\"]*", "$1***");
	}

	private void handleAuthResponse(String key, String mBtanStr) {
		// Runs on the pool thread; only the success dialog is posted to the UI thread. Flag 0 is
		// the sole success. Flags 1 and 2 and any other value each get their own log line, then
		// the decoded blocks are saved to the crash log and the same data-error dialog is shown.
		CardData cardData = BleUtil.decodeRemoteAuth(key, mBtanStr);
		if (cardData.flag == 0) {
			Prefs.putString(PrefKeys.cloudActivationCodeKey, codeInput.getText().toString());
			Prefs.putString(PrefKeys.cloudBtanKey, mBtanStr);
			Logger.log("云授权激活授权成功！");
			AppConfig.setAuthType("1");
			BluetoothCardManager.getInstance().onRemoteAuthSuccess(cardData.blocks);
			BleUtil.recordCurrentTime();
			runOnUiThread(() -> showSuccessAndFinish());
		} else {
			if (cardData.flag == 1) {
				Logger.log("云授权数据解析 002：二维码数据协议错误（乱码） ; 解析错误码：%s", cardData.flag);
			} else if (cardData.flag == 2) {
				Logger.log("云授权数据解析 003：二维码有效期错误 ; 解析错误码：%s", cardData.flag);
			} else {
				Logger.log("云授权数据解析 004：校验错误 ; 解析错误码：%s", cardData.flag);
			}
			CrashHandler.getInstance().saveLog("云授权--授权信息解析内容: " + Arrays.toString(cardData.blocks.toArray()));
			showError(getResources().getString(R.string.remote_data_error));
		}
	}
}
