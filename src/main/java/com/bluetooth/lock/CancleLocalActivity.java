/*
 * Cancels local initialization. While the screen is open the Bluetooth service is in programmer
 * mode with disconnect lock set, and onDestroy turns both off and restarts polling. The button
 * asks for confirmation, then passes the service to BluetoothCardManager.uninitApp with a
 * CountListener. onRange turns an error code into a message dialog, and onCount shows a success
 * notice that returns result 1 and closes. Each popup is posted to initButton, so it is shown on
 * the UI thread.
 */
package com.bluetooth.lock;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.callback.CountListener;
import app.callback.ToggleListener;
import app.listener.OnIntSelectedListener;
import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.BleUtil;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.lock_vanderbilt.R;
import com.bluetooth.utils.PopupHelper;

public class CancleLocalActivity extends ScreenStateActivity implements
		View.OnClickListener {
	Button initButton;
	TextView descriptionText;
	private TitleBarView titleBar;
	private boolean uninitDone;

	@Override
	public int getLayoutId() {
		// Reuses the initialization layout; initView replaces the button text and the description.
		return R.layout.activity_init;
	}

	@Override
	public void initData() {
		super.initData();
	}

	@Override
	public void initView() {
		// 标题
		titleBar = TitleBarView.newInstance();
		titleBar.setTitle(this, getString(R.string.cancel_init_title));
		titleBar.leftContainer.setOnClickListener(this);
		
		// Both setters share one try, so if the first throws, the second is skipped and the error
		// is only printed.
		try {
			BluetoothAplication.getInstance().getBluetoothService()
					.setProgrammerMode(true);
			BluetoothAplication.getInstance().getBluetoothService()
					.setDisconnectLock(true);			
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		descriptionText = findViewById(R.id.text_lacal_description);
		descriptionText.setText(getResources().getString(R.string.local_auth_cancle));
		initButton = findViewById(R.id.btn_init);
		initButton.setText(getString(R.string.cancel_init));
		BleUtil.getStoredKeyList();
		initButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back closes without setResult, unlike the success path, which returns 1.
		case R.id.ll_back:
			finish();
			break;
		case R.id.btn_init:
			try {
				uninitLocal();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Reverses the modes set in initView and restarts polling. If the service is missing, the
		// exception is printed, and titleBar.release below still runs.
		try {
			BluetoothAplication.getInstance().getBluetoothService()
					.setProgrammerMode(false);
			BluetoothAplication.getInstance().getBluetoothService()
					.setDisconnectLock(false);
			BluetoothAplication.getInstance().getBluetoothService()
			.startPolling();
		} catch (Exception e) {
			e.printStackTrace();
		}
		titleBar.release();
	}

	/**
	 * Does nothing if initButton is null. Uninit only starts when the confirmation reports
	 * selected as true.
	 */
	private void uninitLocal() {
		if (initButton != null) {
			initButton.post(new Runnable() {

				@Override
				public void run() {
					PopupHelper.showConfirm(CancleLocalActivity.this,
							R.id.btn_init, CancleLocalActivity.this
									.getString(R.string.confirm_uninit),new ToggleListener() {
		
												@Override
												public void onToggle(boolean selected) {
													if (selected) {
														BluetoothCardManager
																.getInstance()
																.uninitApp(
																		BluetoothAplication
																				.getInstance()
																				.getBluetoothService(),
																		CancleLocalActivity.this,
																		CancleLocalActivity.this
																				.getString(R.string.uninit_loading),
																		new CountListener() {
																			@Override
																			public void onRange(
																					int mode,
																					int i) {
																				// Maps the code to a message by resource: 1
																				// bt_smart_not_find, 2 init_time_out, 3 and 7
																				// init_fail, 4 error_data, 5 init_auth_notReady, 6
																				// init_initlimit, 8 init_noEcho, 13
																				// init_distance_too_far. Any other code shows the
																				// dialog with an empty message.
																				String message = "";
																				if (i == 1) {
																					message = CancleLocalActivity.this
																							.getString(R.string.bt_smart_not_find);
																				} else if (2 == i) {
																					message = CancleLocalActivity.this
																							.getString(R.string.init_time_out);
																				} else if (3 == i) {
																					message = CancleLocalActivity.this
																							.getString(R.string.init_fail);
																				} else if (4 == i) {
																					message = CancleLocalActivity.this
																							.getString(R.string.error_data);
																				} else if (5 == i) {
																					message = CancleLocalActivity.this
																							.getString(R.string.init_auth_notReady);
																				} else if (6 == i) {
																					message = CancleLocalActivity.this
																							.getString(R.string.init_initlimit);
																				} else if (7 == i) {
																					message = CancleLocalActivity.this
																							.getString(R.string.init_fail);
																				} else if (8 == i) {
																					message = CancleLocalActivity.this
																							.getString(R.string.init_noEcho);
																				} else if (13 == i) {
																					message = CancleLocalActivity.this
																							.getString(R.string.init_distance_too_far);
																				}
																				showMessageDialog(
																						message,
																						getResources()
																								.getString(
																										R.string.sure));
																			}
		
																			@Override
																			public void onCount(
																					int i) {
																				// Records completion; success comes through this
																				// callback, not through onRange.
																				uninitDone = true;
																				showSuccessDialog(getResources().getString(R.string.uninit_success));
																			}
																		});
													}
												}			
									});
				}
			});
		}
	}

	/**
	 * Posting lets callbacks on any thread call this; the dialog gets no callback.
	 */
	private void showMessageDialog(final String text,final String sure) {
		if (initButton != null) {
			initButton.post(new Runnable() {

				@Override
				public void run() {
					PopupHelper.showInit(CancleLocalActivity.this,
							R.id.btn_init, text, sure, null);
				}
			});
		}
	}

	/**
	 * Result 1 and finish happen only after the user picks in the notice, so the caller sees 1
	 * only after a successful uninit.
	 */
	private void showSuccessDialog(final String message) {
		if (initButton != null) {
			initButton.post(new Runnable() {
				@Override
				public void run() {
					PopupHelper.showNoticeWithCallback(
							CancleLocalActivity.this, R.id.btn_init, message,
							new OnIntSelectedListener() {
								@Override
								public void onSelected(int index) {
									setResult(1);
									finish();
								}
							});
				}
			});
		}
	}
}
