/*
 * Lets the user pick an anti-passback interval of 0 to 600 seconds with a seek bar or minus and
 * plus buttons, then saves it to Prefs and sends it to the Bluetooth service. The seek bar drives
 * the pending value. The buttons only move the bar, and its listener copies the progress into
 * seconds and refreshes the time label. Back returns RESULT_OK, and a successful commit returns 1
 * once the notice is answered.
 */
package com.bluetooth.lock;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import app.listener.OnIntSelectedListener;
import app.prefs.PrefKeys;
import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.lock_vanderbilt.R;
import com.bluetooth.utils.PopupHelper;

public class AntiPassbackActivity extends ScreenStateActivity implements View.OnClickListener {
	
	private TitleBarView titleBar;
	private SeekBar seekBar;
	TextView currentValueText;
	Button commitButton;
	TextView timeText;
	/**
	 * Pending interval in seconds. Only seekBarListener writes it; the buttons and commit read it.
	 */
	int seconds;

	@Override
	public int getLayoutId() {
		return R.layout.activity_anti_passback;
	}

	@Override
	public void initData() {
		super.initData();
	}

	@Override
	public void initView() {		
		//标题
		titleBar=TitleBarView.newInstance();
		titleBar.setTitle(this, getString(R.string.antipassback));
		titleBar.leftContainer.setOnClickListener(this);
		
		currentValueText = findViewById(R.id.antipassback_cur_value);
		findViewById(R.id.btn_anti_passback_minus).setOnClickListener(this);
		findViewById(R.id.btn_anti_passback_add).setOnClickListener(this);	
		commitButton = findViewById(R.id.btn_commit);
		commitButton.setOnClickListener(this);
		// The saved interval, or 0 when none is stored, seeds both the current-value label and the
		// bar.
		int value = Prefs.getIntWithDefault(PrefKeys.antipassbackKey, 0);		
		currentValueText.setText(formatDuration(value));
		
		seekBar = findViewById(R.id.anti_passback_sbAntipass);
		seekBar.setOnSeekBarChangeListener(seekBarListener);
		timeText = findViewById(R.id.anti_passback_time_text);
		// seconds starts at 0 and only changes when setProgress below reaches the listener, which
		// copies the new progress in.
		seconds = 0;
		updateTimeDisplay(value, true);
	}
	
	/**
	 * Converts seconds to text. For example, 0 gives the closed string, 45 gives "45" plus the
	 * seconds unit with no space, 125 gives 2 minutes and 125 - 120 = 5 seconds, and 120 leaves
	 * out the zero seconds part.
	 */
	private String formatDuration(int value) {
		String result;
		if (value == 0) {
			result = getResources().getString(R.string.reader_anti_pass_close);
		} else {
			int minute = value / 60;
			int sec = value - minute * 60;
			if (minute == 0) {
				result = String.valueOf(value)
						+ getResources().getString(R.string.unit_sec);
			} else {

				result = String.valueOf(minute) + " " + getResources().getString(R.string.unit_minute);
				if (sec > 0) {
					result += " " + String.valueOf(sec) + " "
							+ getResources().getString(R.string.unit_sec);
				}
			}
		}
		return result;
	}
	
	/**
	 * Builds the same text as formatDuration for the time label. updateProgress is false when the
	 * seek bar listener calls it, so setProgress is not called again from inside the bar's own
	 * callback.
	 */
	private void updateTimeDisplay(int value, boolean updateProgress) {
		String text;
		if (value == 0) {
			text = getResources().getString(R.string.reader_anti_pass_close);
		} else {
			int minute = value / 60;
			int sec = value - minute * 60;
			if (minute == 0) {
				text = String.valueOf(value)
						+ getResources().getString(R.string.unit_sec);
			} else {

				text = String.valueOf(minute) + " "
						+ getResources().getString(R.string.unit_minute);
				if (sec > 0) {
					text += " " + String.valueOf(sec) + " "
							+ getResources().getString(R.string.unit_sec);
				}
			}
		}
		timeText.setText(text);

		if (updateProgress) {
			seekBar.setProgress(value);
		}
	}

	@Override
	public void onClick(View v) {
		// seconds itself is only updated by seekBarListener when the progress changes
		int value;
		switch (v.getId()) {
		case R.id.ll_back:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.btn_anti_passback_minus:
			// At progress 0 the value stays 0; otherwise it steps one below seconds, e.g. 30 to
			// 29.
			if (seekBar.getProgress() > 0) {
				value = seconds - 1;
			} else {
				value = 0;
			}
			updateTimeDisplay(value, true);
			break;
		case R.id.btn_anti_passback_add:
			// Capped at the bar's 600, so the text never shows more than is saved.
			value = Math.min(seconds + 1, 600);
			updateTimeDisplay(value, true);
			break;
		case R.id.btn_commit:
			try {	
				// The value is stored before the service call. If that call throws, for example
				// because getBluetoothService returns null, the value stays saved, but the label
				// and success notice are skipped.
				Prefs.putInt(PrefKeys.antipassbackKey, seconds);
				BluetoothAplication.getInstance().getBluetoothService()
				.setAntipassbackInterval(seconds);
				currentValueText.setText(formatDuration(seconds));
				showSuccessAndFinish(getString(R.string.rssi_setted));
			} catch (Exception e) {
				e.printStackTrace();
			}	
			break;
		default:
			break;
		}		
	}
	
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (seekBar.getId() == R.id.anti_passback_sbAntipass) {
				// Clamps the progress to 0..600 before it becomes seconds.
				if (progress > 600) {
					progress = 600;
				}
				if (progress < 0) {
					progress = 0;
				}
				seconds = progress;

				updateTimeDisplay(progress, false);
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};
	
	/**
	 * The popup is posted to the label's view so it is shown on the UI thread. Result 1 and finish
	 * happen only after the user picks an option in the notice.
	 */
	private void showSuccessAndFinish(final String message) {
		if (timeText != null) {
			timeText.post(new Runnable() {
				@Override
				public void run() {
					PopupHelper.showNoticeWithCallback(
							AntiPassbackActivity.this,
							R.id.anti_passback_time_text, message,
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the title bar created in initView.
		titleBar.release();		
	}	
	
}
