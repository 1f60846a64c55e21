/*
 * Edits the signal-strength limit for the Bluetooth service. The stored value is shown as its
 * absolute value. On commit, the number is made negative, saved in Prefs and applied to the
 * running service at once, then the screen closes with result 1.
 */
package com.bluetooth.lock;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.lock_vanderbilt.R;

import app.prefs.PrefKeys;

public class RssiLimitSetActivity extends ScreenStateActivity implements OnClickListener {
	
    TextView rssiCurrent;
    EditText rssiInput;
    Button commitButton;
    
    private TitleBarView titleBar;
	
	@Override
	public int getLayoutId() {
		return R.layout.activity_rssi_limit_set;
	}

	@Override
	public void initData() {
		super.initData();
	}

	/**
	 * Shows the stored limit, or -78 from the default 0-72-6, as the positive text "78" in both
	 * the field and the label.
	 */
	@Override
	public void initView() {
        this.titleBar = TitleBarView.newInstance();
        this.titleBar.setTitle(this, this.getString(R.string.rssi_limit_setting));
        
        this.titleBar.leftContainer.setOnClickListener(this);
        this.rssiInput = this.findViewById(R.id.edit_rssi_limit);
        this.rssiCurrent = this.findViewById(R.id.rssi_cur_value);
        this.commitButton = findViewById(R.id.btn_commit);
        this.commitButton.setOnClickListener(this);
		int rssi = Prefs.getIntWithDefault(PrefKeys.rssiLimitKey, 0-72-6);
		String rssiStr = Integer.toString(Math.abs(rssi));
		rssiInput.setText(rssiStr);
		rssiCurrent.setText(rssiStr);
		// The phone input type brings up a numeric keypad, which is then toggled open for the
		// focused field.
		rssiInput.setInputType(InputType.TYPE_CLASS_PHONE);
		rssiInput.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) rssiInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

    @Override
	public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ll_back:
        	setResult(-1);
        	finish();
            break;
        case R.id.btn_commit:
        	String rssi = rssiInput.getText().toString();
        	// Empty input, or input that is no int (the phone keypad also types * # + and the like),
        	// does nothing and keeps the screen open.
        	if (rssi.length() <= 0) {
        		return;
        	}
        	int rssiInt;
        	try {
        		rssiInt = Integer.parseInt(rssi);
        	} catch (NumberFormatException e) {
        		return;
        	}
        	// Positive input is negated, so 80 is stored as -80; 0 and negative numbers are kept
        	// as typed.
        	if (rssiInt > 0) {
        		rssiInt = 0 - rssiInt;
        	}
        	Prefs.putInt(PrefKeys.rssiLimitKey, rssiInt);
            // Saving to Prefs keeps the limit for the next start, and the service call applies it
            // now.
            BluetoothAplication.getInstance().getBluetoothService().setRssiThreshold(rssiInt);
        	setResult(1);
           	finish();
            break;
        }
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		this.titleBar.release();
	}
}
