/*
 * Shows the live reader signal and lets the user adjust the stored signal offsets. The Bluetooth
 * service pushes readings to rssiListener, which keeps their absolute value in rssi and drives the
 * sector progress view; the text view shows rssi plus the saved far offset. Submitting the edit
 * field stores a new far offset. Tapping the progress view recalibrates the near, middle and far
 * offsets from the current reading, for whichever level the service reports. Each successful save
 * posts a notice whose confirmation closes the screen with result 1.
 */
package com.bluetooth.lock;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.btcardsdk.bluetoothutils.Defaults;
import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.lock_vanderbilt.R;

import app.callback.ValueListener;
import app.prefs.PrefKeys;
import timber.log.Timber;

public class SetRssiActivity extends ScreenStateActivity implements View.OnClickListener {
    private TitleBarView titleBar;
    private TextView noticeView;//提示控件
    private TextView valueView;//信号强度值
    private SectorProgressView rssiProgress;//信号进度

    private Button commitButton;//提交按钮
    private EditText offFarEdit;//离最远距离信号编辑值

    private ValueListener rssiListener;
    /**
     * Absolute value of the latest reading; until the first callback it holds the saved rssiKey
     * value, or 56 if none is saved.
     */
    private int rssi = 0;

    private void showNotice(int result, String text) {
        if (noticeView != null) {
            // Posted on noticeView so the popup goes through its queue; result 1 lets the callback
            // finish the activity.
            noticeView.post(new RssiNoticeTask(this, text, result));
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_set_rssi;
    }

    @Override
    public void initData() {
        super.initData();
        // Writes into offFarEdit, which initView binds, so initView must run first.
        int offRssiFarDistance =  Prefs.getIntWithDefault(PrefKeys.setOffRssiFarKey, 0);
        offFarEdit.setText(String.valueOf(offRssiFarDistance));
    }

    @Override
    public void initView() {

        titleBar = TitleBarView.newInstance();
        titleBar.setTitle(this, getString(R.string.rssi_setting));
        titleBar.leftContainer.setOnClickListener(this);
        noticeView = findViewById(R.id.text_rssi_notice);
        valueView = findViewById(R.id.text_rssi_value);
        offFarEdit = findViewById(R.id.edt_offfar_value);
        commitButton = findViewById(R.id.btn_offfar_value_commit);
        commitButton.setOnClickListener(this);
        rssiProgress = findViewById(R.id.btn_rssi);
        rssiProgress.setImageConfig(R.mipmap.btn1, R.mipmap.btn2, true,
                getString(R.string.rssi_set_text));

        rssiProgress.setOnClickListener(this);
        rssiListener = new ValueListener() {
            @Override
            public void onValue(final int value) {
                //获取读卡器蓝牙信号强度
                rssiProgress.post(new Runnable() {
                    @Override
                    public void run() {
                        // The absolute value is kept, so a reading of -72 is stored as 72 and
                        // passed to getSignalPercent as 72.
                        rssi = Math.abs(value);
                        rssiProgress.setPercent(
                                BluetoothAplication.getInstance()
                                        .getBluetoothService()
                                        .getSignalPercent(Math.abs(value)));
                        Timber.d("信号校准时读卡器信号强度: " + rssi);
                        Timber.d("实际信号强度和默认的偏移值 " + BluetoothAplication.getInstance()
                                .getBluetoothService()
                                .getSignalPercent(Math.abs(value)));
                        // This already runs on the UI thread through post, so runOnUiThread
                        // performs the text update at once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Shows the reading plus the saved far offset; a reading of 72
                                // with an offset of 5 shows "Rssi :77".
                                valueView.setText("Rssi :" + (rssi + Prefs
                                        .getIntWithDefault(
                                                PrefKeys.setOffRssiFarKey,
                                                0)) +"\n OffFarValue: "+  Prefs.getIntWithDefault(PrefKeys.setOffRssiFarKey, 0) );
                            }
                        });
                    }
                });
            }
        };

        // Registered with true here and removed with null and false in onDestroy.
        BluetoothAplication.getInstance().getBluetoothService().setRssiListener(rssiListener, true);
        //读取保存的信号强度
        this.rssi = Prefs.getIntWithDefault(PrefKeys.rssiKey, 56);
        valueView.setText("Rssi :" + (this.rssi + Prefs.getIntWithDefault(PrefKeys.setOffRssiFarKey, 0)) +"\n OffFarValue: "+  Prefs.getIntWithDefault(PrefKeys.setOffRssiFarKey, 0));
    }


    //离极限距离信号强度校准
    public void calibrateRssi(int distance, int rssi) {
        //校准信号强度偏移量SET_OFF_RSSI_NEAR
        Prefs.putInt(PrefKeys.setOffRssiNearKey,
                rssi - Math.abs(Defaults.band1Values[1]));

        // The parameter rssi shadows the field. Each offset is this passed-in reading minus a
        // reference: near uses |band1Values[1]|, middle uses |band3Values[1]| and far uses 30.
        Timber.d("信号校准信号强度偏移量SET_OFF_RSSI_NEAR: " + Prefs.getInt2(
                PrefKeys.setOffRssiNearKey));
        //校准信号强度偏移量SET_OFF_RSSI_MIDDLE
        Prefs.putInt(PrefKeys.setOffRssiMiddleKey,
                rssi - Math.abs(Defaults.band3Values[1]));
        Timber.d("信号校准信号强度偏移量SET_OFF_RSSI_MIDDLE: " + Prefs.getInt2(
                PrefKeys.setOffRssiMiddleKey));
        //校准信号强度偏移量SET_OFF_RSSI_FAR
        Prefs.putInt(PrefKeys.setOffRssiFarKey,
                rssi - 30);
        // For a passed-in reading of 65, the far offset written just above is 35.
        Timber.d("信号校准信号强度偏移量SET_OFF_RSSI_FAR: " + Prefs.getInt2(
                PrefKeys.setOffRssiFarKey));
        // Uses the field this.rssi, not the parameter: with the field at 60 and a new far offset
        // of 35, the label reads Rssi :95.
        valueView.setText("Rssi :" + (this.rssi + Prefs.getIntWithDefault(PrefKeys.setOffRssiFarKey, 0)) +"\n OffFarValue: "+  Prefs.getIntWithDefault(PrefKeys.setOffRssiFarKey, 0));

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_offfar_value_commit://点选提交按钮
                String offFarValueStr = offFarEdit.getText().toString();
                // Empty input, or input that is no int (a lone minus sign, too many digits), saves
                // nothing.
                if (TextUtils.isEmpty(offFarValueStr)) {
                    return;
                }

                int offFarValue;
                try {
                    offFarValue = Integer.valueOf(offFarValueStr);
                } catch (NumberFormatException e) {
                    return;
                }
                //保存输入值
                Prefs.putInt(PrefKeys.setOffRssiFarKey, offFarValue);
                // Refreshes the label so it reflects the offset just saved.
                valueView.setText("Rssi :" + (this.rssi + Prefs.getIntWithDefault(PrefKeys.setOffRssiFarKey, 0)) +"\n OffFarValue: "+  Prefs.getIntWithDefault(PrefKeys.setOffRssiFarKey, 0));
                // Result 1 closes the screen once the popup reports a selection.
                showNotice(1, getString(R.string.rssi_setted));
                break;
            case R.id.btn_rssi:
                // The level string from the service is compared with the near, middle and far
                // preference keys.
                String rssiLevel = BluetoothAplication.getInstance().
                        getBluetoothService().getRssiLevel();

                if (rssiLevel.equals(PrefKeys.rssiNearKey)) {
                    // The argument is the live reading plus the offset currently saved for that
                    // level; for example, 60 with a near offset of 4 gives 64.
                    calibrateRssi(1, rssi + Prefs.getIntWithDefault(PrefKeys.setOffRssiNearKey, 0));
                } else if (rssiLevel.equals(PrefKeys.rssiMiddleKey)) {
                    calibrateRssi(3, rssi + Prefs.getIntWithDefault(PrefKeys.setOffRssiMiddleKey, 0));
                } else if (rssiLevel.equals(PrefKeys.rssiFarKey)) {
                    calibrateRssi(5, rssi + Prefs.getIntWithDefault(PrefKeys.setOffRssiFarKey, 0));
                } else {
                    // Any other level returns with no save and no notice.
                    return;
                }

                showNotice(1, getString(R.string.rssi_setted));
                break;
            case R.id.ll_back:
                // Back finishes without setting a result.
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared with null and false; errors are printed and swallowed.
        super.onDestroy();
        titleBar.release();
        try {
            BluetoothCardManager.getInstance().dismissMessageDialog();
            BluetoothAplication.getInstance().getBluetoothService().setRssiListener(null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
