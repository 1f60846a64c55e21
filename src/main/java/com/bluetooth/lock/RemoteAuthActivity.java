/*
 * Runs remote authorization of the card in two ways. Tapping the scan row opens CaptureActivity
 * under request 2001, and tapping the submit row opens RemoteAuthEmailActivity under request 2002
 * to mail the activation code. onActivityResult branches on the scanner's result code: code 2
 * decodes a long QR payload against the activation code, and code 3 parses a short "BTAN#" code
 * and passes its digits to the email screen. The fields qrContent, smsContent, requestSent and
 * phoneNumber hold the state shared by these steps. Popups are posted through views so they run on
 * the UI thread, and a success popup ends the screen with result 1.
 */
package com.bluetooth.lock;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.BleUtil;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.lock_vanderbilt.R;
import com.bluetooth.utils.PopupHelper;
import com.google.zxing.activity.CaptureActivity;

import app.callback.ToggleListener;
import app.config.AppConfig;
import app.listener.OnIntSelectedListener;
import app.model.CardData;
import app.prefs.PrefKeys;
import lib.log.Logger;

/**
 * The title-bar right icon appears only after a successful QR authorization; tapping it asks for
 * confirmation and then opens CancleRemoteActivity.
 */
public class RemoteAuthActivity extends ScreenStateActivity implements OnClickListener {

	
	LinearLayout qrcodeScanLayout;
	LinearLayout phoneCodeSubmitLayout;
	TextView qrcodeStatus;
	TextView submitStatus;
	String phoneNumber;
	Boolean requestSent = false;
    String qrContent;
    String smsContent;
    Button commitButton;
    
    private TitleBarView titleBar;

	@Override
	public int getLayoutId() {
		return R.layout.activity_remote_auth;
	}

	@Override
	public void initData() {
		super.initData();
	}

	/**
	 * Request code 2003 has no branch in onActivityResult, so whatever that screen returns is
	 * ignored here.
	 */
	private void startCancelActivity() {
		Intent intent = new Intent(this, CancleRemoteActivity.class);
		this.startActivityForResult(intent, 2003);
	}
	
	/* remote control QrCode checksum
	 * QrCode:
	 *   1 . BTAN# CardNumber # checksum
	 * */
	private boolean checkChecksum(String cardNumber, String recvChecksum) {
		// XORs every byte of the card number and compares the result with the two hex digits sent
		// with it; for "123", 0x31 ^ 0x32 ^ 0x33 = 0x30, so the checksum must be "30".
		boolean checkPass = false;
        byte currentXOR = 0;
        byte[] cardNoData = cardNumber.getBytes();
        // Integer.parseInt throws on non-hex text; parseScanCode checks isHexString before calling
        // this method.
        byte oldChecksum = (byte) Integer.parseInt(recvChecksum, 16);
        if (cardNoData != null) {
            for (int i = 0; i < cardNoData.length; i++) {
                currentXOR = (byte) ((byte) cardNoData[i] ^ currentXOR);
            }
            if (currentXOR == oldChecksum) {
            	checkPass = true;
            }
        }
        return checkPass;
	}
	
	private boolean parseQrAndAuthorize() {
        // Payloads shorter than 480 characters are not treated as remote-auth data; the user only
        // gets a prompt to scan again.
        if (this.qrContent.length() >= 480) {
            try {
                // The payload is decoded together with the activation code held in smsContent, so
                // smsContent must already be set by initView.
                CardData cmdGroup = BleUtil.decodeRemoteAuth(this.qrContent, this.smsContent);
              
                // A flag of 0 means success; flags 1, 2 and any other value each log their own
                // message, but the user sees the same error popup for all of them.
                if (cmdGroup.flag == 0) {
                    Logger.log("通过远程授权二维码，授权成功！");
                	AppConfig.setAuthType("0");
                    Prefs.putString(PrefKeys.cloudBtanKey, this.smsContent);
                    // Passes the decoded blocks to the card manager, stores the activation code,
                    // resets the swipe count and then shows the uninit icon.
                    BluetoothCardManager.getInstance().onRemoteAuthSuccess(cmdGroup.blocks);
                    BleUtil.recordCurrentTime();
                  	
                  	showMessage(this.getResources().getString(R.string.init_success), true);
                  	Prefs.putInt(PrefKeys.swipeCountKey, 0);
                    updateIcon(0);
                    return true;
                }
                else {
                	showMessage(this.getResources().getString(R.string.remote_data_error), false);
                	updateIcon(1);
                	if (cmdGroup.flag == 1) {
                		Logger.log("二维码数据解析 002：二维码数据协议错误（乱码） ; 解析错误码：%s", cmdGroup.flag);
                	}
                	else if (cmdGroup.flag == 2) {
        				Logger.log("二维码数据解析 003：二维码有效期错误 ; 解析错误码：%s", cmdGroup.flag);
                	}
                	else {
                		Logger.log("二维码数据解析 004：校验错误 ; 解析错误码：%s", cmdGroup.flag);
                	}
                }
            }
            catch(Exception e) {
            	e.printStackTrace();
            }
        }
        else {
            showMessage(getString(R.string.remote_scan_scan), false);
        }
        return false;
	}
	
	private void openEmailActivity() {
		Intent intent = new Intent(this, RemoteAuthEmailActivity.class);
		intent.putExtra("PhoneNumber", this.phoneNumber);
		intent.putExtra("SmsContent", this.smsContent);
		startActivityForResult(intent, 2002);
	}
	
	/* remote control QrCode checksum
	 * QrCode:
	 *   1 . BTAN# CardNumber # checksum
	 * */
	private String parseScanCode(String qrCode) {
		// Accepts only "BTAN#" + digits + "#" + two hex digits; for example "BTAN#123#30" (length
		// 11) yields "123", and a bad header, separator, digit run or checksum gives null.
		String cardNumber = null;
		String checkXOR = null;
		int qrLen = qrCode.length();
		// The 11-character minimum leaves at least three characters for the card number, so the
		// substring below is never empty.
		if (qrLen < 11) {
			return cardNumber;
		}
		// with fixed header "BTAN#" and fixed tail "#"+CHKXOR
		if (!qrCode.startsWith("BTAN#") || (qrCode.charAt(qrLen - 3) != '#')) {
			return cardNumber;
		}
		// The card number lies between the 5-character header and the 3-character "#XX" tail.
		cardNumber = qrCode.substring(5, qrLen - 3);
		if (!isAllDigits(cardNumber)) {
			return null;
		}
		checkXOR = qrCode.substring(qrLen - 2);
		if (!BleUtil.isHexString(checkXOR)) {
			return null;
		}
		if (!checkChecksum(cardNumber, checkXOR)) {
			return null;
		}
		return cardNumber;
	}

	/**
	 * Runs when the notice popup is dismissed. The activity closes with result 1 only for a
	 * success message; after an error it stays open so the user can rescan.
	 */
	private class ResultCallback implements OnIntSelectedListener
	{
		final ShowMessageTask task;
		
		ResultCallback(ShowMessageTask task)
		{
			this.task = task;
		}

		@Override
		public void onSelected(int selection)
		{
			if (this.task.success)
			{
				this.task.activity.setResult(1);
				this.task.activity.finish();
			}
		}
	}
	
	/**
	 * Shows a notice popup anchored at the phone-code row, and hands itself to ResultCallback so
	 * the callback can read its success flag.
	 */
	private class ShowMessageTask implements Runnable
	{
		final RemoteAuthActivity activity;
		final String  message;
		final boolean success;

		ShowMessageTask(RemoteAuthActivity activity, String message, boolean success)
		{
			this.activity = activity;
			this.message  = message;
			this.success  = success;
		}

		@Override
		public void run()
		{
			PopupHelper.showNoticeWithCallback(this.activity, R.id.liner_phone_code_submit, this.message, new ResultCallback(this));
		}
	}
	
	/**
	 * Posting through commitButton lets callers on any thread show a popup; a message sent before
	 * initView has set commitButton is dropped.
	 */
	private void showMessage(String msg, boolean success)
	{
		if (this.commitButton != null)
		{
			this.commitButton.post(new ShowMessageTask(this, msg, success));
		}
	}

	private void hideUninitIcon() {
		titleBar.rightIcon.setVisibility(View.INVISIBLE);
	}
	
	private void showUninitIcon() {
		titleBar.rightIcon.setVisibility(View.VISIBLE);
		titleBar.rightIcon.setImageResource(R.mipmap.uninit);
		titleBar.rightIcon.setOnClickListener(this);
	}
	
	/**
	 * A cardFlag of 0 shows the uninit icon and wires its clicks to onClick; any other value hides
	 * it.
	 */
	private void updateIcon(int cardFlag) {
		if (this.titleBar.rightIcon != null) {
			this.titleBar.rightIcon.post(new Runnable() {

				@Override
				public void run() {
		        	if (cardFlag == 0) {
		        		showUninitIcon();
		        	}
		        	else {
		        		hideUninitIcon();
		        	}
				}
			});
		}
	}
	
	/**
	 * An empty string returns true; Character.isDigit also accepts non-ASCII digits.
	 */
	public static boolean isAllDigits(String param) {
	   for (int index = 0; index < param.length(); ++index) {
	       if (!Character.isDigit(param.charAt(index))) {
	          return false;
	       }
	   }
	   return true;
	}
	
	/**
	 * Used when a request was already sent, so reopening the email screen needs confirmation.
	 */
	private void showResendDialog() {
		PopupHelper.showConfirm(this, R.id.liner_phone_code_submit,
				this.getString(R.string.remote_reg_code_resend), new ToggleListener() {

					@Override
					public void onToggle(boolean newState) {
						if (newState == true) {
							openEmailActivity();
						}
					}
			
		});
	}
	
	private void showUninitConfirm() {
		if (this.commitButton != null) {
			this.commitButton.post(new Runnable() {

				private void handleConfirm(boolean confirm) {
					if (confirm == true) {
						startCancelActivity();
					}
				}
				
				@Override
				public void run() {
					PopupHelper.showConfirm(RemoteAuthActivity.this, R.id.liner_phone_code_submit,
							RemoteAuthActivity.this.getString(R.string.confirm_uninit),
							confirm -> {
								handleConfirm(confirm);
							});
				}
				
			});
		}
	}
	
	/**
	 * Restores state from storage so the screen reflects earlier runs: requestSent and phoneNumber
	 * are values RemoteAuthEmailActivity writes after a send.
	 */
	@Override
	public void initView() {
        this.titleBar = TitleBarView.newInstance();
        this.titleBar.setTitle(this, this.getString(R.string.init_remote_title));
        
        this.titleBar.leftContainer.setOnClickListener(this);
        
        this.qrcodeScanLayout = findViewById(R.id.liner_qrcode_scan);
		
        this.qrcodeScanLayout.setOnClickListener(this);
		
        this.phoneCodeSubmitLayout = findViewById(R.id.liner_phone_code_submit);
        this.phoneCodeSubmitLayout.setOnClickListener(this);
        
        EditText editremote = findViewById(R.id.edit_gsm);
        // The activation code is upper-cased before it is shown, mailed or used to decode QR
        // payloads.
        this.smsContent = BleUtil.getActivateCode().toUpperCase();
        
        this.requestSent = BleUtil.isInitDone();
        this.phoneNumber = BleUtil.getStoredToken();
        this.qrcodeStatus = findViewById(R.id.qrcode_status);
        this.submitStatus = findViewById(R.id.remote_submit_status);
        if (this.requestSent) {
        	submitStatus.setText(this.getString(R.string.remote_request_sended));
        }
        this.commitButton = findViewById(R.id.btn_commit);
        this.commitButton.setOnClickListener(this);
        
		BleUtil.getStoredKeyList();
	}


	/**
	 * For request 2001, result 1 is passed up and closes this screen, result 2 carries a full
	 * remote-auth payload, and result 3 carries a short code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2001) {
			if (resultCode == 1) {
				this.setResult(1);
				this.finish();
			}
			else if (resultCode == 2) {
				// The status text is updated before decoding, so it reads "scanned" even when
				// parsing later fails.
				this.qrContent = data.getStringExtra("SCANRESULT");
				this.qrcodeStatus.post(new Runnable() {

					@Override
					public void run() {
						qrcodeStatus.setText(RemoteAuthActivity.this.getString(R.string.remote_scan));
					}
					
				});
				parseQrAndAuthorize();
			}
            else if (resultCode == 3) {
                this.qrContent = data.getStringExtra("SCANRESULT");
                // Trimming matters because parseScanCode tests exact positions counted from the
                // end of the string.
                this.qrContent = this.qrContent.trim();
                Logger.log("二维码扫描错误; "+" 001：二维码数据长度错误");
                String phoneNumber = parseScanCode(this.qrContent);
                if (phoneNumber != null) {
            		Intent intent = new Intent(this, RemoteAuthEmailActivity.class);
            		// The parsed card number is sent under the "PhoneNumber" key, which the email
            		// screen shows in its address field.
            		intent.putExtra("PhoneNumber", phoneNumber);
            		intent.putExtra("SmsContent", this.smsContent);
            		startActivityForResult(intent, 2002);
                }
                else {
                	// Clearing qrContent discards the rejected code, and the status then asks the
                	// user to rescan.
                	this.qrContent = "";
					this.qrcodeStatus.post(new Runnable() {

						@Override
						public void run() {
							qrcodeStatus.setText(RemoteAuthActivity.this.getString(R.string.remote_rescan));
						}
					
					});
                }
             }
		}
		else if (requestCode == 2002) {
			if (resultCode == 1) {
				// Result 1 means the email screen recorded a send, so both flags are read back
				// from storage rather than from the intent.
				this.requestSent = BleUtil.isInitDone();
				this.phoneNumber = BleUtil.getStoredToken();
		        if (this.requestSent) {
		        	submitStatus.setText(this.getString(R.string.remote_request_sended));
		        }
			}
		}
	}


	/**
	 * Handles the scan row, submit row, back button and title-bar icon; back returns -1 to the
	 * caller.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.liner_qrcode_scan:
            // From API 23 the camera permission is checked at run time; if it is missing, it is
            // requested with code 20 and the scanner does not open on this tap.
            if (Build.VERSION.SDK_INT >= 23) {
				// check availablity
				if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
	                String[] permissionList = { Manifest.permission.CAMERA };
					requestPermissions(permissionList, 20);
					break;
				}
            }
			// open Qrcode scanner camera
	        intent = new Intent(this, CaptureActivity.class);
	        // The "ScanType" extra tells CaptureActivity which kind of scan to run; its results
	        // come back in onActivityResult under 2001.
	        intent.putExtra("ScanType", "ScanQrcode");
	        this.startActivityForResult(intent, 2001);
			break;
		case R.id.liner_phone_code_submit:
			if (this.requestSent) {
				runOnUiThread(() -> showResendDialog());
			}
			else {
				openEmailActivity();
			}
			break;
		case R.id.ll_back:
			setResult(-1);
        	this.finish();
			break;
		case R.id.user_righticon:
			showUninitConfirm();
			break;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Releases the title bar obtained in initView.
		this.titleBar.release();
	}
}
