/*
 * Settings hub with switches for background running, notifications and power saving, plus rows
 * that open language, authorization, reader name, advanced, reader and about screens. Each switch
 * flips a field, updates its view and writes the matching preference; the notify and power save
 * switches also tell the Bluetooth service. Rows that need a PIN go through checkPwdAndGo, which
 * first requires the service to hold data packets and then asks for the service's id string.
 * Sub-screens opened for a result close this one when they return 1, and a screen-off broadcast
 * closes it too. Auto mode is off while this screen is open.
 */
package com.bluetooth.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.base.customView.ShSwitchView;
import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.BleUtil;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothLeService;
import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.lock_vanderbilt.R;
import com.bluetooth.utils.PopupHelper;
import app.prefs.PrefKeys;
import app.listener.OnIntSelectedListener;
import lib.log.Logger;

import java.text.ParseException;
import java.util.Date;

/**
 * 设置页面
 */
public class SetActivity extends BaseActivity implements View.OnClickListener {

    private TitleBarView titleBar; //标题栏
    private LinearLayout languageLayout; //语言
    private LinearLayout initMenuLayout; //授权
    private LinearLayout rdNameLayout;
    private LinearLayout advanceLayout; //高级设置
    private LinearLayout aboutLayout; //关于
    /**
     * Mirrors the runKey preference; read in initView and changed only by toggleBackview. The
     * notification switch can only change while this is true.
     */
    private boolean backviewEnabled = false;	// 前台，后台
    /**
     * Mirrors notifyKey and is also passed to the service's setAutoScan.
     */
    private boolean notifyEnabled = false;	// 后台，前台
    /**
     * Mirrors powerSaveKey and is also passed to the service's setPowerSave.
     */
    private boolean powerSaveEnabled = false;	// 省电，活动
    private ShSwitchView backviewSwitch; //后台
    private ShSwitchView notifySwitch; //前台
    private ShSwitchView powerSaveSwitch; //省电
    private LinearLayout readerSettingLayout; //读卡器设置


    /**
     * Registered in initData and unregistered in onDestroy. Only screen off acts: it dismisses any
     * open popup and closes this screen; screen on and user present do nothing.
     */
    private class ScreenReceiver extends BroadcastReceiver {

        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) { // 开屏
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) { // 锁屏
                PopupHelper.dismissPopup();
                SetActivity.this.finish();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) { // 解锁
            }
        }
    }

    private ScreenReceiver screenReceiver = new ScreenReceiver();

    /**
     * 密码验证
     * @param isStartActivity 是否开始活动
     * @param cls 类
     * @param resultId id
     */
    private void checkPwdAndGo(final boolean isStartActivity, final Class<?> cls, final int resultId) {
        // Without data packets the init prompt is shown instead and no screen opens.
        if (!checkInitialized()) {
            return;
        }
        // The service's id string is the PIN. When it is null or empty the prompt is skipped and
        // the screen opens for a result directly, whatever isStartActivity says.
        String password = BluetoothAplication.getInstance().getBluetoothService().getIdString();
        if (TextUtils.isEmpty(password)) {
           //密码为空
            startActivityForResult(new Intent(SetActivity.this, cls), resultId);
        } else {
            // select 1 means the PIN matched and select 2 means it did not. Any other value does
            // nothing. With isStartActivity false, startActivity is used and no result comes
            // back.
            PopupHelper.showInput(this, R.id.image_about, getString(R.string.prompt_input_psd), password, (select, context) -> {
                if (1 == select) { //如果select是1
                    if(isStartActivity){
                        startActivityForResult(new Intent(context, cls), resultId); //开启活动
                    }else{
                        startActivity(cls);
                    }
                } else if (2 == select) {  //pin码错误
                    showPinIncorrect(getResources().getString(R.string.pin_incorrect), getResources().getString(R.string.sure));
                }

            });
        }
    }

    /**
     * A null getDataPackets() counts as not initialized; the prompt it posts leads to
     * InitMenuActivity with request code 1000.
     */
    private boolean checkInitialized() {
        if (BluetoothAplication.getInstance().getBluetoothService().getDataPackets() == null) {
            showInitPrompt(getResources().getString(R.string.prompt_init));
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_set;
    }

    @Override
    public void initData() {
        // Must stay paired with unregisterScreenReceiver in onDestroy, because unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        registerScreenReceiver();
    }

    @Override
    public void initView() {
        BluetoothLeService bluetoothService = BluetoothAplication.getInstance().getBluetoothService();
        // Auto mode is turned off only when a service exists; onDestroy makes the same check
        // before turning it back on.
        if (bluetoothService != null) {
            bluetoothService.setAutoMode(false);
        }
        titleBar = TitleBarView.newInstance();

        titleBar.setTitle(this, getString(R.string.set));
        titleBar.leftContainer.setOnClickListener(this);

        backviewSwitch = findViewById(R.id.switch_backview);
        notifySwitch = findViewById(R.id.switch_activate_notify);
        powerSaveSwitch = findViewById( R.id.switch_power_save);

        // Each switch gets setCanClick(false) and this activity as its click listener; in this
        // class its state changes only through the setOn calls in the toggle methods.
        notifySwitch.setCanClick(false);
        notifySwitch.setOnClickListener(this);

        powerSaveSwitch.setCanClick(false);
        powerSaveSwitch.setOnClickListener(this);

        backviewSwitch.setCanClick(false);
        backviewSwitch.setOnClickListener(this);

        // Initial states come from preferences, defaulting to off, so the switches show the last
        // saved choice.
        backviewEnabled = Prefs.getBoolean2(PrefKeys.runKey, false);

        notifyEnabled = Prefs.getBoolean2(PrefKeys.notifyKey, false);
        powerSaveEnabled = Prefs.getBoolean2(PrefKeys.powerSaveKey, false);
        backviewSwitch.setOn(backviewEnabled);
        notifySwitch.setOn(notifyEnabled);
        powerSaveSwitch.setOn(powerSaveEnabled);

        languageLayout = findViewById(R.id.liner_setLanguage);  //语言
        languageLayout.setOnClickListener(this);

        initMenuLayout = findViewById(R.id.liner_init_menu); //授权
        initMenuLayout.setOnClickListener(this);
        rdNameLayout = findViewById(R.id.liner_setRdname);
        rdNameLayout.setOnClickListener(this);
        advanceLayout = findViewById(R.id.liner_advance); //高级设置
        advanceLayout.setOnClickListener(this);
        aboutLayout = findViewById(R.id.liner_about);  //关于
        aboutLayout.setOnClickListener(this);
        readerSettingLayout = findViewById(R.id.liner_reader_setting); //读卡器设置
        readerSettingLayout.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 is the init menu, 1001 the reader settings, 1002 the advanced settings and 1003 the reader names. Only
        // result 1 closes this screen, and for 1001 result 1 is also passed up to the caller.
        // Unknown request codes leave the screen open.
        if (requestCode == 1000) {
            if (resultCode == RESULT_CANCELED || resultCode != 1) {
                return;
            }
        } else if (requestCode == 1001) {
            if (resultCode == RESULT_CANCELED || resultCode != 1) {
                return;
            }
            // Result 1 from reader settings is passed on to whoever opened this screen, which then
            // closes.
            setResult(1);
        } else if (requestCode == 1002) {
            if (resultCode == RESULT_CANCELED || resultCode != 1) {
                return;
            }
        } else if (requestCode == 1003) {
            if (resultCode == RESULT_CANCELED || resultCode != 1) {
                return;
            }
        } else {
            return;
        }
        finish();
    }

    //根据不同的id点击不同的动作
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.liner_setLanguage: //语言
                startActivity(SetLanguageActivity.class);
                Logger.log("进入语言设置界面");
                break;
            case R.id.liner_init_menu:
                startActivityForResult(new Intent(SetActivity.this, InitMenuActivity.class), 1000);
                Logger.log("进入授权界面");
                break;
            case R.id.liner_advance:
                try {
                    // With the service's type flag set, advanced settings need the PIN; otherwise
                    // they open directly. Both paths use request code 1002, and an exception from
                    // reaching bleService is only printed.
                    boolean isFlag = BluetoothCardManager.getInstance().bleService.isTypeFlag();
                    if (isFlag) {
                        checkPwdAndGo(true, AdvanceSettingActivity.class, 1002);
                    } else {
                        Logger.log("进入高级设置界面");
                        startActivityForResult(new Intent(this, AdvanceSettingActivity.class), 1002);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();                }
                break;
            case R.id.liner_about:
                Logger.log("进入关于界面");
                startActivity(AboutActivity.class);
                break;
            case R.id.liner_reader_setting:
                Logger.log("进入读卡器设置界面");
                // Reader settings always go through the initialization and PIN checks, with
                // request code 1001.
                checkPwdAndGo(true, ReaderSettingActivity.class, 1001);
                break;
            case R.id.liner_setRdname:
                startActivityForResult(new Intent(SetActivity.this, SetReadNameListActivity.class), 1003);
                break;
            case R.id.switch_backview:
                // Turning background running off needs confirmation; turning it on happens at
                // once.
                if (backviewEnabled) {
                    // 关闭后台功能前先请用户确认
                    PopupHelper.showConfirm(this, R.id.switch_backview, getString(R.string.run_dsc_close), isConfirm -> onBackviewConfirmed(isConfirm));
                } else {
                    toggleBackview();
                }
                break;
            case R.id.switch_activate_notify:
                // Notifications cannot change while background running is off; a notice is shown
                // and the flag stays as it is.
                if (!backviewEnabled) {
                    showNotifyCloseTip(getString(R.string.run_close_notificatio));
                } else {
                    toggleNotify();
                }
                break;
            case R.id.switch_power_save:
                // Power save changes at once, with no check: the field, the switch, the preference
                // and the service are all updated.
                powerSaveEnabled = !powerSaveEnabled;
                powerSaveSwitch.setOn( powerSaveEnabled, true);
                Prefs.putBoolean(PrefKeys.powerSaveKey, powerSaveEnabled);
                BluetoothAplication.getInstance().getBluetoothService().setPowerSave(powerSaveEnabled);
                break;

            case R.id.ll_back:
                finish();
                break;

        }

    }

    /**
     * A declined confirmation leaves the switch and the runKey preference unchanged.
     */
    private void onBackviewConfirmed(boolean isConfirm) {
        if (isConfirm) {
            toggleBackview();
        }
    }

    @Override
    protected void onDestroy() {
        // Restores auto mode cleared in initView, where there is a service. Nulling backviewSwitch
        // afterwards makes later posted popups do nothing.
        BluetoothLeService bluetoothService = BluetoothAplication.getInstance().getBluetoothService();
        if (bluetoothService != null) {
            bluetoothService.setAutoMode(true);
            bluetoothService.setDisconnectLock(false);
        }
        super.onDestroy();
        backviewSwitch = null;
        titleBar.release();

        unregisterScreenReceiver();
    }

    // 注册开锁、锁屏的广播
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, filter);
    }

    private void unregisterScreenReceiver() {
        unregisterReceiver(screenReceiver);
    }
    /**
     * Flips and saves the notification flag and passes it to setAutoScan, so the service's auto
     * scan follows the switch.
     */
    private void toggleNotify() {
        notifyEnabled = !notifyEnabled;
        Logger.log("设置功能： 后台通知功能 " + notifyEnabled);
        notifySwitch.setOn(notifyEnabled, true);
        Prefs.putBoolean(PrefKeys.notifyKey, notifyEnabled);
        BluetoothAplication.getInstance().getBluetoothService().setAutoScan(notifyEnabled);
    }
    /**
     * Flips the flag, animates the switch and saves runKey; unlike the other switches, nothing is
     * sent to the Bluetooth service.
     */
    private void toggleBackview() {
        if (backviewEnabled) {
            backviewEnabled = false;
            Logger.log("设置功能： 后台功能关闭");
        } else {
            Logger.log("设置功能： 后台功能开启");
            backviewEnabled = true;
        }
        backviewSwitch.setOn(backviewEnabled, true);
        Prefs.putBoolean(PrefKeys.runKey, backviewEnabled);
    }
    /**
     * Shown after a wrong PIN, anchored to the switch_backview view, with no callback.
     */
    private void showPinIncorrect(final String text, final String button) {
        if (backviewSwitch != null) {
            backviewSwitch.post(new Runnable() {
                @Override
                public void run() {
                    PopupHelper.showInit(SetActivity.this, R.id.switch_backview, text, button,
                            null);
                }
            });
        }
    }
    private void showInitPrompt(final String text) {
        if (backviewSwitch != null) {
            backviewSwitch.post(new Runnable() {

                @Override
                public void run() {
                    // Whatever the user selects, the init menu opens with request code 1000, and
                    // its result 1 then closes this screen.
                    PopupHelper.showNoticeWithCallback(SetActivity.this, R.id.text_setLanguage, text, new OnIntSelectedListener() {
                        @Override
                        public void onSelected(int select) {
                            Intent intent = new Intent(SetActivity.this, InitMenuActivity.class);
                            startActivityForResult(intent, 1000);
                        }
                    });
                }
            });
        }
    }
    private void showNotifyCloseTip(final String text) {
        if (notifySwitch != null) {
            notifySwitch.post(new Runnable() {
                @Override
                public void run() {
                    PopupHelper.showNotice(SetActivity.this, R.id.text_setLanguage, text);
                }
            });
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Visibility is worked out again on every resume, so coming back from a sub-screen picks
        // up a changed flag or card date.
        refreshReaderSettingVisibility();
    }

    private void refreshReaderSettingVisibility() {
        boolean advanceFlag = false;
        BluetoothLeService bluetoothService = null;
        try {
            bluetoothService = BluetoothAplication.getInstance().getBluetoothService();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // With no service the reader settings row keeps its current visibility.
        if (bluetoothService == null) {
            return;
        }
        // The row shows only when isFlagSet is true and, for a reader that is not unlimited,
        // isExpiredDate returns true for the card date. Example: flag set, limited reader,
        // isExpiredDate false gives a hidden row. A ParseException leaves advanceFlag at true.
        advanceFlag = bluetoothService.isFlagSet();
        if (advanceFlag) {
            try {
                Date cardDate = bluetoothService.getCardDate();
                boolean unlimitedUser = BleUtil.isReaderUnlimited();
                if (!unlimitedUser) {
                    advanceFlag = BleUtil.isExpiredDate(cardDate);
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        readerSettingLayout.setVisibility(advanceFlag ? View.VISIBLE : View.GONE);
        final ImageView readerSetImage = (ImageView) findViewById(R.id.reader_setting);
        if (readerSetImage != null) {
            readerSetImage.setVisibility(advanceFlag ? View.VISIBLE : View.GONE);
        }
    }
}
