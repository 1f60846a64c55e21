/*
 * Lets the user confirm an email address and send the activation text to it through any installed
 * mail app. The address and text arrive as the "PhoneNumber" and "SmsContent" extras and are shown
 * in editable and read-only fields. A valid send stores the address and the done flag through
 * BleUtil before closing the screen.
 */
package com.bluetooth.lock;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.BleUtil;
import com.bluetooth.lock_vanderbilt.R;
import com.bluetooth.utils.PopupHelper;

import app.ble.util.LogUtil;

public class RemoteAuthEmailActivity extends ScreenStateActivity implements OnClickListener{
    
    EditText phoneInput;
    TextView smsContentView;
    Button sendButton;
    private String smsContent;
    private String phoneNumber;
    private TitleBarView titleBar;
    
	/**
	 * EXTRA_EMAIL takes an array of recipients; here there is one. The chooser lets the user pick
	 * the app, and this method returns as soon as the chooser is launched.
	 */
	private void sendMail(String phone, String sms) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{ phone });
		i.putExtra(Intent.EXTRA_SUBJECT, "BTAuthorization");
		i.putExtra(Intent.EXTRA_TEXT, sms);
		i.setType("plain/text");
		startActivity(Intent.createChooser(i, "Mail Chooser"));
	}
	

	@Override
	public int getLayoutId() {
		return R.layout.activity_send_sms;
	}

	@Override
	public void initData() {
		super.initData();
		LogUtil.logError("SendMailMessage", this.phoneNumber+" ------------ "+smsContent);
		
	}

    /**
     * Either extra may be absent; it then arrives as null, and the field shows empty text.
     */
    @Override
    public void initView() {
        this.titleBar = TitleBarView.newInstance();
        this.titleBar.setTitle(this, this.getString(R.string.send_sms_title));
        
        this.titleBar.leftContainer.setOnClickListener(this);
        
        Intent intent = this.getIntent();
        this.phoneNumber = intent.getStringExtra("PhoneNumber");
        this.smsContent = intent.getStringExtra("SmsContent");
        
        this.phoneInput     = findViewById(R.id.sms_telNo);
        this.phoneInput.setText(this.phoneNumber);
        this.smsContentView = findViewById(R.id.sms_content);
        this.smsContentView.setText(this.smsContent);
        this.sendButton     = findViewById(R.id.sms_btn);
        this.sendButton.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ll_back:
			setResult(-1);
        	this.finish();
            break;
        case R.id.sms_btn:
        	// Spaces are removed anywhere in the address, so " a @b " becomes "a@b", which passes
        	// both checks below.
        	this.phoneNumber = phoneInput.getText().toString();
        	this.phoneNumber = this.phoneNumber.replace(" ", "").trim();
        	// Fewer than three characters shows a notice; text without '@' does nothing, and the
        	// screen stays open.
        	if (this.phoneNumber.length() < 3) {
        		this.phoneInput.post(new Runnable() {

					@Override
					public void run() {
		                PopupHelper.showNotice(RemoteAuthEmailActivity.this, R.id.sms_telNo, RemoteAuthEmailActivity.this.getString(R.string.input_telno));
					}
        			
        		});
        		break;
        	}
        	if (this.phoneNumber.indexOf('@') <= -1) {
        		break;
        	}
            // The body is the activation code followed by the localized mail_context text.
            sendMail(this.phoneNumber, this.smsContent+getString(R.string.mail_context));
            // The done flag and address are stored once the chooser opens, whether or not the user
            // completes the mail.
            BleUtil.markInitDone();
            BleUtil.setStoredToken(this.phoneNumber);
			// Send returns 1, which RemoteAuthActivity waits for to show "request sent"; back returns -1.
			setResult(1);
        	this.finish();
            break;
        }
	}

	@Override
    public void onDestroy() {
		super.onDestroy();
	}
}
