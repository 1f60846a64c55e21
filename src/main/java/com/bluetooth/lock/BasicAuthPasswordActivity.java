/*
 * Edits the cloud Basic-auth password stored under PrefKeys.cloudPasswordKey. The field starts
 * with the saved value, and confirm saves any non-empty text and closes the screen. Empty input
 * shows a dialog anchored to the confirm button and keeps the screen open.
 */
package com.bluetooth.lock;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.prefs.PrefKeys;
import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.lock_vanderbilt.R;
import com.bluetooth.utils.PopupHelper;

public class BasicAuthPasswordActivity extends ScreenStateActivity implements
		View.OnClickListener {
	EditText passwordEdit;
	Button confirmButton;
	
	@Override
	public int getLayoutId() {
		return R.layout.activity_basic_auth_password;
	}

	@Override
	public void initData() {
		super.initData();
	}

	@Override
	public void initView() {
		// 标题
		TitleBarView titleBar = TitleBarView.newInstance();
		titleBar.setTitle(this, getString(R.string.auth_cloud_basic_auth_password));
		titleBar.leftContainer.setOnClickListener(this);

		passwordEdit = findViewById(R.id.edt_basic_auth_passworde);
		confirmButton = findViewById(R.id.btn_basic_auth_confirm);
		confirmButton.setOnClickListener(this);
		passwordEdit.setText(Prefs.getString2(PrefKeys.cloudPasswordKey));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ll_back) {
			setResult(RESULT_OK);
			finish();
		} else if (v.getId() == R.id.btn_basic_auth_confirm) {
			confirmPassword();
		}
	}

	/**
	 * Text is saved as typed, without trimming, so a value made only of spaces is stored. finish
	 * is called without setResult.
	 */
	private void confirmPassword() {
		String value = passwordEdit.getText().toString();
		if (TextUtils.isEmpty(value)) {
			showDialogOnUiThread(getString(R.string.auth_enter_basic_auth_password));
		} else {
			Prefs.putString(PrefKeys.cloudPasswordKey, value);
			finish();
		}
	}

	/**
	 * runOnUiThread runs the popup at once when already on the UI thread and queues it otherwise.
	 */
	private void showDialogOnUiThread(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showMessageDialog(text);
			}
		});
	}

	private void showMessageDialog(String msg) {
		// Any exception from showing the popup is printed, and the screen stays as it was.
		try {
			PopupHelper.showInit(BasicAuthPasswordActivity.this, R.id.btn_basic_auth_confirm, msg, getResources().getString(R.string.sure),
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
