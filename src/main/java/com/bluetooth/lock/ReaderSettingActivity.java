/*
 * Reader settings menu that opens getFirmInfoListActivity in one of three modes chosen by the
 * SettingType extra. onClickView maps each entry to a mode and a request code from 1001 to 1003.
 * Any child returning result 1 makes this screen set result 1 and finish; the back arrow returns
 * RESULT_OK instead.
 */
package com.bluetooth.lock;

import android.content.Intent;
import android.view.View;

import com.base.customView.TitleBarView;
import com.bluetooth.lock_vanderbilt.R;

import lib.log.Logger;

/*读卡器参数设置界面
 */
public class ReaderSettingActivity extends ScreenStateActivity {

    private TitleBarView titleBar;

    private void onCloseClick(View v) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_reader_setting;
    }

    @Override
    public void initData() {
        try {
            // Turns the service's disconnect lock off on entry; if getting the service throws,
            // only the stack trace is printed.
            BluetoothAplication.getInstance().getBluetoothService().setDisconnectLock(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initView() {
        titleBar = TitleBarView.newInstance();
        titleBar.setTitle(this, this.getString(R.string.bt_reader_setting));
        titleBar.leftContainer.setOnClickListener(this::onCloseClick);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so result 1 from any of the three sub-screens ends this
        // screen with result 1.
        if (resultCode == 1) {
            this.setResult(1);
            this.finish();
        }
    }

    public void onClickView(View textView) {
        int id = textView.getId();
        if (id == R.id.tv_reader_setting_parm) {
            Intent intent = new Intent(this, getFirmInfoListActivity.class);
            // The SettingType value tells the child screen which task to run, so these strings
            // must match what getFirmInfoListActivity reads.
            intent.putExtra("SettingType", "SettingFirmware");
            startActivityForResult(intent, 1001);
            Logger.log("进入读头器选择界面");
        } else if (id == R.id.tv_reader_setting_osdp_parm) {
            Intent intent = new Intent(this, getFirmInfoListActivity.class);
            intent.putExtra("SettingType", "SettingOSDP");
            startActivityForResult(intent, 1002);
            Logger.log("进入OSDP参数设置界面");
        } else if (id == R.id.tv_reader_setting_firmware_update) {
            Intent intent = new Intent(this, getFirmInfoListActivity.class);
            intent.putExtra("SettingType", "SettingUpdateFirmware");
            startActivityForResult(intent, 1003);
            Logger.log("进入读卡器固件升级界面");
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        titleBar.release();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


}
