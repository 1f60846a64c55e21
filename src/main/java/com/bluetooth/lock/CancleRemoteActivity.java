/*
 * Builds a deactivation email. The address field starts with BleUtil's stored token, and the body
 * with the deactivation code taken from the service's data packets. Sending opens the system mail
 * chooser, marks init done, stores the entered address, clears saved card data and returns result
 * 1. Back returns RESULT_OK, and both paths end at the finish call after the switch.
 */
package com.bluetooth.lock;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.BleUtil;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothLeService;
import com.bluetooth.lock_vanderbilt.R;
import com.bluetooth.utils.PopupHelper;

public class CancleRemoteActivity extends ScreenStateActivity implements View.OnClickListener {
	EditText telNoEdit;
	Button sendButton;
	TextView descriptionText;
	TextView contentText;
	private String telNo = "";
	private String mailContent = "";
	private TitleBarView titleBar;

	@Override
	public int getLayoutId() {
		return R.layout.activity_send_sms;
	}

	@Override
	public void initData() {
		super.initData();
	}

	@Override
	public void initView() {
		//标题
		titleBar = TitleBarView.newInstance();
		titleBar.setTitle(this,getString(R.string.cancel_remote_title));
		titleBar.leftContainer.setOnClickListener(this);
		
		telNo = BleUtil.getStoredToken();
		try {
			BluetoothLeService service = BluetoothAplication.getInstance()
					.getBluetoothService();
			// A missing service gives an empty code. An exception from getDeactivateCode is
			// printed and leaves mailContent as "".
			mailContent = null == service ? "" : BleUtil
					.getDeactivateCode(service.getDataPackets());
		} catch (Exception e) {
			e.printStackTrace();
		}
		descriptionText = findViewById(R.id.text_remote_description);
		descriptionText.setText(getString(R.string.cancel_send_sms_note));
		telNoEdit = findViewById(R.id.sms_telNo);
		telNoEdit.setText(telNo);
		contentText = findViewById(R.id.sms_content);
		contentText.setText(mailContent);
		sendButton = findViewById(R.id.sms_btn);
		sendButton.setOnClickListener(this);
	}

	private void sendMail(String email,String content) {
		// 调用系统发送邮件的方法
		Intent intent = new Intent(Intent.ACTION_SEND);
		// 设置邮件主题和邮件内容
		String[] array = { email };
		// One recipient, the fixed subject "BTDeactive", and the code followed by
		// R.string.mail_context as the text. createChooser lets the user pick the mail app.
		intent.putExtra(Intent.EXTRA_EMAIL, array);
		intent.putExtra(Intent.EXTRA_SUBJECT, "BTDeactive");
		intent.putExtra(Intent.EXTRA_TEXT, content);
		intent.setType("plain/text");
		// 把包含邮件主题和邮件内容的intent传给mail程序，让程序调用手机系统的发送邮件方法去发送
		startActivity(Intent.createChooser(intent, "Mail Chooser"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			setResult(RESULT_OK);
			break;
		case R.id.sms_btn:
			telNo = telNoEdit.getText().toString().trim();
			// Input shorter than 3 characters after trimming shows a notice, and input without '@'
			// returns silently. For example, "a@b" passes both checks.
			if (telNo.length() < 3) {
				telNoEdit.post(new Runnable() {
					@Override
					public void run() {
						PopupHelper
								.showNotice(
										CancleRemoteActivity.this,
										R.id.sms_telNo,
										CancleRemoteActivity.this
												.getString(R.string.input_telno));
					}
				});
				return;
			}
			boolean validate = telNo.indexOf('@') > -1;
			
			if (!validate) {
				return;
			}

			sendMail(telNo,mailContent+getString(R.string.mail_context));
			// These steps run as soon as the chooser is started, whether or not the mail is
			// actually sent.
			BleUtil.markInitDone();
			BleUtil.setStoredToken(telNo);
			BluetoothCardManager.getInstance().clearSavedData();
			setResult(1);
			break;
		default:
			// Other views return before finish, so only back and a valid send close the screen.
			return;
		}
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
