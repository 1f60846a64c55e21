/*
 * Shows and edits the settings of one Bluetooth card reader. initView wires the widgets and at
 * once calls requestFirmwareInfo, whose callback takes the reply buffer, checks three marker bytes
 * and hands it to applyFirmwareInfo. That method saves most values twice, once as the read
 * baseline and once as a copy the controls then edit, and fills the widgets. The set button is
 * enabled only after a valid read. buildSetPayload then packs a 48-byte block, marking in bytes
 * 34, 35 and 38 which values differ from the baseline, and startWriteCard sends it. Work started
 * from Bluetooth callbacks reaches the widgets through View.post.
 */
package com.bluetooth.lock;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.BleUtil;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.lock_vanderbilt.R;
import com.bluetooth.utils.PopupHelper;

import app.callback.Lifecycle;
import app.listener.OnIntSelectedListener;
import app.model.ConnectOptions;
import app.util.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * Finishes with RESULT_OK from the back arrow and with result 1 after a successful write.
 */
public class GetFirmwareInfoActivity extends ScreenStateActivity implements View.OnClickListener{

    private TitleBarView titleBar;

    Button commitButton,commitSetButton, antipassMinusButton, antipassAddButton, rssiMinusButton, rssiAddButton;
    private SeekBar rssiSeekBar;
    private SeekBar antipassSeekBar;

    EditText readerNameEdit, readerEucEdit;

    TextView readerCcText, antipassTimeText, firmVerText, rssiText;

    private RadioGroup demoRadioGroup,inoutRadioGroup;
    private CheckBox carParkTypeCheck, resetCheck, phoneEucCheck, showToGoCheck, shakeToGoCheck, freeHandCheck, menuButtonCheck;
    CheckBox.OnCheckedChangeListener checkListener;

    RadioGroup.OnCheckedChangeListener radioListener;

    LinearLayout demoFlagLayout, surplusTimeLayout, firmVerLayout;
    TextView surplusTimeText;
    private TextView inoutStatusText;

    String readerAddr, readerName;
    /**
     * Apart from initView's defaults for flagBytes, the fields from here to statusByte are written
     * only by applyFirmwareInfo and act as the baseline that buildSetPayload compares against.
     */
    private byte protocolType = 1;//读卡器协议版本
    private byte[] nameBytes = new byte[16];//读卡器名称
    private byte[] flagBytes = new byte[2];
    private byte[] eucBytes = new byte[2];//读卡器EUC码 低字节在前
    private byte[] ccBytes = new byte[3];//站点码
    private byte demoMode = 1;//0 正式卡 1 演示卡
    private byte carParkFlag = 0;//0 出入口模式（默认）1 车场模式
    private byte inoutMode = 0;//0 常规（默认） 1 入端设备 其他值 出端设备
    private byte[] antipassBytes = new byte[2];//防反模式时间 单位（秒）
    private byte[] firmVersionBytes = new byte[2];//固件版本
    private byte statusByte = 0;
    /**
     * Menu bit (bit 7) and RSSI value (bits 0-6) split out of statusByte. Both stay 0 unless the
     * reader's version supports those controls.
     */
    private int bit7Flag = 0;
    private int lastProgress = 0;
    /**
     * From here down, the fields hold the values the controls edit. applyFirmwareInfo seeds most
     * of them from the same reply bytes as the baseline fields above.
     */
    private byte protocolMode = 1;
    private byte[] typeBytes = new byte[2];
    private byte[] eucCopy = new byte[2];
    private byte[] ccCopy = new byte[3];
    private byte demoTokenMode = 1;
    private byte carParkMode = 0;
    private byte inoutState = 0;
    private byte[] antipassTimeBytes = new byte[2];
    /**
     * Anti-passback time in seconds, as shown in antipassTimeText. The slider holds the same time
     * in whole minutes.
     */
    int antipassTime;
    /**
     * Byte 38 of the payload: bit 7 comes from menuFlag and bits 0-6 from the RSSI slider.
     */
    private byte statusFlags = 0;
    /**
     * 0 when the menu button box is checked and 1 when it is not, matching the reader's bit 7,
     * where 0 means the button is on.
     */
    private int menuFlag = 0;
    private int lastSliderProgress = 0;
    /**
     * Byte 34 of the payload. Each bit marks one setting that differs from the read baseline;
     * buildSetPayload sets bits 1-7 and buildNameBytes sets bit 0.
     */
    private byte flagBits = 0;
    /**
     * Byte 35 of the payload. Bit 0 marks a changed anti-passback time and bits 1-3 mark changes
     * in the status byte.
     */
    private byte changeBits = 2;

    /**
     * These mirror the four mode check boxes. checkListener keeps them current, and
     * updateDemoFlags turns them into typeBytes and menuFlag.
     */
    private boolean showToGo = false;
    private boolean shakeToGo = false;
    private boolean freeHand = false;
    private boolean menuButton = false;



    /**
     * Caps the reader name at 14 UTF-8 bytes, the same limit buildNameBytes enforces before a
     * write.
     */
    TextWatcher readerNameWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // Counts bytes, not characters: a CJK character takes three UTF-8 bytes, so fewer
                // such characters fit.
                int bytesLength = s.toString().getBytes("UTF-8").length;
                if(bytesLength > 14){
                    String content = readerNameEdit.getText().toString();
                    if (!TextUtils.isEmpty(content) && content.length() > 1) {
                        // Drops the last character. setText fires this watcher again, so text
                        // several bytes over the limit is cut one character per call until it
                        // fits. A one-character text is left unchanged.
                        content = content.substring(0, content.length() - 1);
                        readerNameEdit.setText(content);
                        // The cursor moves to the end only when the over-long text was under 17
                        // bytes, for example a 14-byte name plus one 2-byte character.
                        if (bytesLength < 17) {
                            readerNameEdit.setSelection(content.length());
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * One listener serves both sliders, and the view id tells them apart.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        // 触发操作，拖动
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // The anti-passback slider counts minutes, clamped here to 0..300, so a drag to 5
            // stores 300 seconds.
            if(seekBar.getId() == R.id.sbAntipass){
                if(progress > 300) progress = 300;
                if(progress < 0) progress = 0;
                // An in or out reader (inoutState 1 or 3) needs a non-zero time. buildSetPayload
                // refuses to build a payload without one, and this warns while the slider is still
                // being dragged.
                if(inoutState != 0 && progress == 0) {
                    showMessage(getResources().getString(R.string.notice_inout_antipassback));
                }
                // false keeps updateAntipassTime from setting the progress of the slider that is
                // reporting it. Only the user's drag sets the time: a progress set from the code
                // would round the time it shows to whole minutes.
                if (fromUser) updateAntipassTime(progress * 60, false);
            } else if (seekBar.getId() == R.id.sb_reader_rssi){
                // The RSSI value is shown as progress divided by 10, so 25 reads "2.5" and 0 shows
                // the off text. The clamp to 50 changes only the text; the payload reads the
                // slider itself.
                if(progress > 50) progress = 50;
                if(progress <= 0) rssiText.setText(getResources().getString(R.string.reader_anti_pass_close));
                else rssiText.setText("" + (float)progress/10.0F);
                protocolMode = 2;
            }
        }
        // 表示进度条刚开始拖动，开始拖动时候触发的操作
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        // 停止拖动时候
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_get_firmware_info;
    }

    @Override
    public void initData(){
        super.initData();

    }
    @Override
    public void initView() {
        titleBar = TitleBarView.newInstance();
        titleBar.setTitle(this, getString(R.string.bt_reader_setting));
        titleBar.leftContainer.setOnClickListener(this);

        readerNameEdit = findViewById(R.id.readerName);
        readerNameEdit.addTextChangedListener(readerNameWatcher);
        surplusTimeLayout = findViewById(R.id.liner_surplus_time);
        surplusTimeText = findViewById(R.id.surplus_time);
        firmVerLayout = findViewById(R.id.liner_firm_ver);
        firmVerLayout.setOnClickListener(this);
        firmVerText = findViewById(R.id.reader_firmver);
        antipassMinusButton = findViewById(R.id.btn_Antipass_minus);
        antipassMinusButton.setOnClickListener(this);
        antipassAddButton = findViewById(R.id.btn_Antipass_add);
        antipassAddButton.setOnClickListener(this);
        rssiMinusButton = findViewById(R.id.btn_rssi_minus);
        rssiMinusButton.setOnClickListener(this);
        rssiAddButton = findViewById(R.id.btn_rssi_add);
        rssiAddButton.setOnClickListener(this);
        commitButton = findViewById(R.id.btn_commit);
        commitButton.setOnClickListener(this);
        commitSetButton = findViewById(R.id.btn_commit_set);
        commitSetButton.setOnClickListener(this);

        // A "BR#" prefix on the name extra is stripped, and a bare "BR#" gives an empty name.
        // Without the prefix, readerName stays null until a read supplies a name.
        Intent intent = getIntent();
        String instructionsNameFull = intent.getStringExtra("READERNAME");
        if(instructionsNameFull.startsWith("BR#")){
            if (instructionsNameFull.length() > 3) readerName = instructionsNameFull.substring(3);
            else readerName = "";
        }
        try {
            updateSurplusTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        readerAddr = intent.getStringExtra("READERADDR");
        readerCcText = findViewById(R.id.reader_cc);
        readerEucEdit = findViewById(R.id.reader_euc);
        // Type bytes before any read. The first byte, 2, is the value updateDemoFlags uses for
        // shake-to-go.
        flagBytes[0] = 2;
        flagBytes[1] = 0;
        typeBytes[0] = 2;
        typeBytes[1] = 0;

        // Keeps demoTokenMode and inoutState in step with the two radio groups. This listener
        // fires only when a group's selection changes.
        radioListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(group.getId() == R.id.demoRadioGroup){
                    if(checkedId == R.id.reader_original_token){
                        demoTokenMode = 0;
                    } else if(checkedId == R.id.reader_demo_token){
                        demoTokenMode = 1;
                    }
                } else if(group.getId() == R.id.inoutRadioGroup){
                    // A normal reader turns car park mode off. Unchecking the box fires
                    // checkListener, which sets carParkMode to 0, and the box is disabled 100 ms
                    // later.
                    if(checkedId == R.id.reader_normal){
                        inoutStatusText.setVisibility(View.GONE);
                        inoutState = 0;
                        carParkMode = 0;
                        carParkTypeCheck.setChecked(false);
                        carParkTypeCheck.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                carParkTypeCheck.setEnabled(false);
                            }
                        },100);
                    } else {
                        // In is stored as 1 and out as 3. applyFirmwareInfo shows any read value
                        // other than 0 or 1 as out.
                        if(checkedId == R.id.reader_in){
                            inoutStatusText.setVisibility(View.VISIBLE);
                            inoutState = 1;
                        } else {
                            inoutStatusText.setVisibility(View.VISIBLE);
                            inoutState = 3;
                        }
                        carParkTypeCheck.setEnabled(true);

                    }
                }
            }
        };
        demoFlagLayout = findViewById(R.id.liner_demo_flag);
        demoRadioGroup = findViewById(R.id.demoRadioGroup);
        demoRadioGroup.setOnCheckedChangeListener(radioListener);
        inoutRadioGroup = findViewById(R.id.inoutRadioGroup);
        inoutRadioGroup.setOnCheckedChangeListener(radioListener);
        inoutStatusText = findViewById(R.id.reader_inout_statue);

        // Points the shared Bluetooth service at this reader before the first read.
        BluetoothAplication.getInstance().getBluetoothService().setSelectedAddress(readerAddr);

        checkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Phone EUC and reset are mutually exclusive: checking one unchecks the other.
                // These two boxes and the car park box return before updateDemoFlags.
                if(compoundButton.getId() == R.id.reader_ckb_modify_phoneeuc){
                    if(isChecked){
                        resetCheck.setChecked(false);
                    }
                    return;
                }else if(compoundButton.getId() == R.id.reader_ckb_modify_reset){
                    if(isChecked){
                        phoneEucCheck.setChecked(false);
                    }
                    return;
                }else if(compoundButton.getId() == R.id.reader_car_park_type){
                    carParkMode = isChecked ? (byte)1 :0;
                    return;
                }else if(compoundButton.getId() == R.id.reader_type_show_to_go){
                    showToGo = isChecked;

                }else if(compoundButton.getId() == R.id.reader_type_shake_to_go){
                    shakeToGo = isChecked;
                    if(isChecked){
                        freeHand = false;
                        freeHandCheck.setChecked(false);
                    }
                }else if(compoundButton.getId() == R.id.reader_type_free_hand){
                    freeHand = isChecked;
                    if(isChecked){
                        shakeToGo = false;
                        shakeToGoCheck.setChecked(false);
                    }
                }else if(compoundButton.getId() == R.id.reader_type_menubutton){
                    menuButton = isChecked;
                } else {
                    return;
                }
                // Only the four mode boxes reach this point, so typeBytes and menuFlag are rebuilt
                // from their current state.
                updateDemoFlags();
            }
        };
        phoneEucCheck = findViewById(R.id.reader_ckb_modify_phoneeuc);
        phoneEucCheck.setOnCheckedChangeListener(checkListener);
        resetCheck = findViewById(R.id.reader_ckb_modify_reset);
        resetCheck.setOnCheckedChangeListener(checkListener);
        carParkTypeCheck = findViewById(R.id.reader_car_park_type);
        carParkTypeCheck.setOnCheckedChangeListener(checkListener);
        showToGoCheck = findViewById(R.id.reader_type_show_to_go);
        showToGoCheck.setOnCheckedChangeListener(checkListener);
        shakeToGoCheck = findViewById(R.id.reader_type_shake_to_go);
        shakeToGoCheck.setOnCheckedChangeListener(checkListener);
        freeHandCheck = findViewById(R.id.reader_type_free_hand);
        freeHandCheck.setOnCheckedChangeListener(checkListener);
        menuButtonCheck = findViewById(R.id.reader_type_menubutton);
        menuButtonCheck.setOnCheckedChangeListener(checkListener);
        antipassSeekBar = findViewById(R.id.sbAntipass);
        antipassSeekBar.setOnSeekBarChangeListener(seekBarListener);
        rssiSeekBar = findViewById(R.id.sb_reader_rssi);
        rssiSeekBar.setOnSeekBarChangeListener(seekBarListener);
        antipassTimeText = findViewById(R.id.anti_passback_time_text);
        rssiText = findViewById(R.id.reader_rssi_text);

        // The reader's settings are read as soon as the screen is built.
        antipassTime = 0;
        requestFirmwareInfo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_back://左上角返回
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.btn_commit:
                // Reads the settings again and refreshes every control from the reply.
                requestFirmwareInfo();
                break;

            case R.id.btn_commit_set:
                try {
                    // A null payload means one of the checks failed, and its notice is already
                    // shown.
                    byte[] settings = buildSetPayload(v);
                    if(null==settings){
                        return;
                    }
                    // The write callback is created on the first tap and reused after that.
                    // Success shows a popup that finishes with result 1, and failure shows a
                    // notice.
                    if(null==setCallback) {
                        setCallback = new Lifecycle() {
                            @Override
                            public void onOpen() {
                                showSuccessAndFinish(getResources().getString(R.string.set_firminfo_succeed));
                            }

                            @Override
                            public void onClose() {
                                showMessage(getResources().getString(R.string.set_firminfo_failed));
                            }
                        };
                    }
                    BluetoothAplication.getInstance().getBluetoothService().startWriteCard(readerAddr, settings, setCallback);
                } catch (Exception e){
                    e.printStackTrace();
                }
                break;
            // Steps one minute down. At slider position 0 the time becomes 0 rather than going
            // negative: 30 s at position 0 becomes 0, and 90 s at position 1 becomes 30 s.
            case R.id.btn_Antipass_minus: {
                int antipassSeekBarPro = antipassSeekBar.getProgress();
                int time = 0;
                if (antipassSeekBarPro > 0) {
                    time = antipassTime - 60;
                }
                updateAntipassTime(time, true);
                break;
            }
            // Steps one minute up, and updateAntipassTime moves the slider to match.
            case R.id.btn_Antipass_add:{
                int time = antipassTime + 60;
                updateAntipassTime(time, true);
                break;
            }
            // Steps move the RSSI slider by one. setProgress fires seekBarListener, which updates
            // the shown value.
            case R.id.btn_rssi_minus:
                if(rssiSeekBar.getProgress() > 0){
                    int seekBarPro =rssiSeekBar.getProgress() - 1;
                    rssiSeekBar.setProgress(seekBarPro);
                }
                break;
            case R.id.btn_rssi_add:
                int seekBarPro =rssiSeekBar.getProgress() + 1;
                rssiSeekBar.setProgress(seekBarPro);
                break;
            case R.id.liner_firm_ver://连续点击5次
                handleVersionTap();
                break;
        }
    }

    /**
     * State for the five-tap gesture on the version row. clickTimes holds the last five tap times,
     * oldest first, and clickCount counts the taps in the current run that met the timing.
     */
    int maxClicks = 5;
    long[] clickTimes = new long[maxClicks];
    int clickCount = 1;

    /**
     * Toggles the hidden demo settings row after five quick taps. It shows a count toast on taps 3
     * and 4, and any slow tap restarts the count.
     */
    private void handleVersionTap() {
        // Shifts the stored times one slot left and appends the current tap, so clickTimes[0] is
        // the fifth tap back.
        System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
        clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();

        // Compares the run's first tap against a window that grows 500 ms per tap: 1000 ms at tap
        // 2, 1500 ms at tap 3, up to 2500 ms at tap 5. At tap 1 the check compares the new time
        // with itself and always passes.
        if (clickTimes[clickTimes.length - clickCount] >= (SystemClock.uptimeMillis() - clickCount * 500)){
            if(clickCount > 2 && clickCount < maxClicks){
                ToastUtils.show(this, String.format(getString(R.string.click_times), clickCount));
            }
            clickCount++;
            // clickTimes[0] is still 0 until a run has stored five taps. With taps 400 ms apart,
            // the fifth comes 1600 ms after the first, inside 3000 ms, so the row toggles and the
            // count restarts.
            if (clickTimes[0] >= SystemClock.uptimeMillis() - 3000) {
                ToastUtils.cancel();
                clickCount = 1;
                clickTimes = new long[maxClicks];
                if (demoFlagLayout.getVisibility() == View.VISIBLE)
                    demoFlagLayout.setVisibility(View.GONE);
                else
                    demoFlagLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // A slow tap ends the run and clears the stored times, including its own, so the next
            // tap starts a new count at 1.
            clickCount = 1;
            clickTimes = new long[maxClicks];
        }
    }

    /**
     * Starts a read. On success the callback takes the reply from getBufferA, checks its marker,
     * applies it, enables the set button and shows a notice. A closed session or a bad marker
     * shows the failure notice instead.
     */
    private void requestFirmwareInfo() {
        try {
            BluetoothAplication.getInstance().getBluetoothService().startSwipe(readerAddr, new Lifecycle() {
                @Override
                public void onOpen() {
                    byte[] responseValues = BluetoothAplication.getInstance().getBluetoothService().getBufferA();
                    if (isValidResponse(responseValues)) {
                        applyFirmwareInfo(responseValues);
                        enableSetButton();
                        showMessage(getResources().getString(R.string.get_firminfo_succeed));
                    } else {
                        showMessage(getResources().getString(R.string.get_firminfo_failed));
                    }
                }

                @Override
                public void onClose() {
                    showMessage(getResources().getString(R.string.get_firminfo_failed));
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 使“提交设置”按钮可用
     */
    private void enableSetButton() {
        // Posted so the button changes run on the UI thread, because this is called from the read
        // callback.
        commitSetButton.post(new Runnable() {
            @Override
            public void run() {
                try {
                    commitSetButton.setEnabled(true);
                    commitSetButton.setTextColor(getResources().getColor(R.color.white));
                    commitSetButton.setBackground(getResources().getDrawable(R.drawable.round_red_ex));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * EUC source in priority order: phone EUC when checked, then "0" when reset is checked,
     * otherwise the edit text. Returns 0..65535 low byte first, so 4660 gives {0x34, 0x12}. A
     * parse failure returns null with the range notice.
     */
    private byte[] buildEucBytes(View v) {
        int eucValue;
        byte[] eucByte = new byte[2];
        String euc = readerEucEdit.getText().toString().trim();

        // Hides the soft keyboard using the tapped view's window token.
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(),0);
        if(phoneEucCheck.isChecked()){
            // The card id text must parse as a decimal number in 0..65535; otherwise the range
            // notice is shown.
            euc = BluetoothAplication.getInstance().getBluetoothService().getCardId();
        } else if(resetCheck.isChecked()){
            euc = "0";
        }
        try {
            eucValue = Integer.valueOf(euc);
            if (eucValue >= 0 && eucValue <= 65535) {
                eucByte[0] = (byte) ((eucValue)&0xff);
                eucByte[1] = (byte) ((eucValue>>8)&0xff);
            } else {
                showMessage(getResources().getString(R.string.notice_1to65535));
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMessage(getResources().getString(R.string.notice_1to65535));
            return null;
        }
        return eucByte;
    }

    /**
     * Sets bit 0 of flagBits when the trimmed name differs from readerName, then returns the name
     * as 16 bytes of UTF-8 padded with zeros. For example, "Gate" gives 4 bytes followed by 12
     * zeros. A name over 14 bytes returns null with a notice, and bit 0 is still updated in that
     * case.
     */
    private byte[] buildNameBytes(View v) {
        String nameValue = readerNameEdit.getText().toString().trim();

        // A null readerName always counts as a changed name.
        if (!nameValue.equals(readerName)) {
            flagBits = (byte) (flagBits & 0xFE);
            flagBits = (byte) (flagBits | 0x01);
        } else {
            flagBits = (byte) (flagBits & 0xFE);
        }

        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(),0);
        try
        {
            int bytes = nameValue.getBytes("UTF-8").length;
            if(bytes > 14){
                showMessage(getResources().getString(R.string.notice_14bytes));
                return null;
            }
            byte[] nameByte = new byte[16];
            int len=0;
            byte[] nameUtf8=nameValue.getBytes("UTF-8");
            if(bytes > 16){
                len = 16;
            }else len = bytes;

            for(int j=0;j<len;j++){
                nameByte[j] = nameUtf8[j];
            }
            if(len < 16){
                for (int j = len; j < 16; j++) {
                    nameByte[j] = 0;
                }
            }
            return nameByte;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Builds the 48-byte block: 0-15 name, 16-18 marker, 19 protocol, 20-21 type, 22-23 read EUC,
     * 24-26 site code, 27 demo, 28 car park, 29 in/out, 30-31 anti-passback seconds high byte
     * first, 34 flagBits, 35 changeBits, 36-37 new EUC low byte first, 38 status. Bytes 32-33 and
     * 39-47 are 0. It returns null after a notice when the name, EUC, mode or anti-passback check
     * fails.
     */
    private byte[] buildSetPayload(View v) {
        byte[] settings = new byte[48];
        byte[] nameByte = buildNameBytes(v);
        if(null==nameByte){
            return null;
        }
        System.arraycopy(nameByte, 0, settings, 0, 16);
        // Bit 4 is always cleared. Bytes 36-37 stay 0 unless the EUC changed.
        flagBits &= ~(1 << 4);
        settings[36] = 0;
        settings[37] = 0;

        byte[] euc  = buildEucBytes(v);

        if(null==euc){
            return null;
        }

        // Bit 3 marks an EUC that differs from the read eucBytes. Only then is the new value
        // written to bytes 36-37, while bytes 22-23 keep the read value. For example, read 4660
        // {0x34, 0x12} and entered 4661 give {0x35, 0x12} there.
        flagBits &= ~(1 << 3);
        if(euc[0] != eucBytes[0] || euc[1] != eucBytes[1])
        {
            flagBits = (byte) (flagBits | (1 << 3));
            settings[36] = euc[0];
            settings[37] = euc[1];
        }

        // This is the same marker isValidResponse checks on a reply.
        settings[16] = 0x53;
        settings[17] = 0x46;
        settings[18] = 0x44;

        // Byte 19 is always written as 2, and bit 1 flags a reader that reported any other
        // protocol.
        flagBits = (byte) (flagBits & ~(1 << 1));
        protocolMode = 2;
        if (protocolType != 2){
            flagBits = (byte) (flagBits | (1 << 1));
        }
        settings[19] = 2;

        // At least one of the four mode boxes must be on; otherwise a notice is shown and null is
        // returned.
        if(showToGo || freeHand || shakeToGo ||menuButton ){
            flagBits = (byte) (flagBits & ~(1 << 2));
            settings[20] = typeBytes[0];
            // Bit 2 marks type bytes that differ from the read flagBytes.
            if(typeBytes[0] != flagBytes[0] || typeBytes[1] != flagBytes[1])
                flagBits = (byte) (flagBits | (1 << 2));
            settings[21] = typeBytes[1];
            settings[22] = eucBytes[0];
            settings[23] = eucBytes[1];

            flagBits &= ~(1 << 4);
            settings[24] = ccBytes[0];
            settings[25] = ccBytes[1];
            settings[26] = ccBytes[2];

            // Bits 5, 6 and 7 mark changes from the read demo, car park and in/out values. The
            // payload bytes always carry the edited values.
            flagBits &= ~(1 << 5);
            settings[27] = demoTokenMode;
            if(demoMode != demoTokenMode) flagBits |= (1 << 5);

            flagBits &= ~(1 << 6);
            settings[28] = carParkMode;
            if(carParkFlag != carParkMode) flagBits |= (1 << 6);

            flagBits &= ~(1 << 7);
            settings[29] = inoutState;
            if(inoutMode != inoutState) flagBits |= (1 << 7);
            // changeBits starts again at 0 on each build. flagBits needs no reset because every
            // bit from 0 to 7 is cleared and recomputed here or in buildNameBytes.
            changeBits = 0;
        } else {
            showMessage(getResources().getString(R.string.notice_punch_mode));
            return null;
        }

        // A normal reader may use time 0 (off), but an in or out reader must have a time. The time
        // is stored high byte first, so 300 s is {0x01, 0x2C}, and bit 0 of changeBits marks a
        // change from the read bytes.
        if(inoutState == 0 || antipassTime != 0){
            antipassTimeBytes[1] = (byte)((antipassTime)&0xff);
            antipassTimeBytes[0] = (byte)((antipassTime>>8)&0xff);
            settings[30] = antipassTimeBytes[0];
            settings[31] = antipassTimeBytes[1];
            if(antipassTimeBytes[0] != antipassBytes[0] || antipassTimeBytes[1] != antipassBytes[1])
                changeBits = 1;
            // When isDirect reports true, the time is also handed to the service's
            // setAntipassTime.
            if(BluetoothAplication.getInstance().getBluetoothService().isDirect()){
                BluetoothAplication.getInstance().getBluetoothService().setAntipassTime(readerAddr, antipassTime);
            }
        } else {
            showMessage(getResources().getString(R.string.notice_inout_antipassback));
            return null;
        }
        // Status byte: bit 7 is menuFlag and bits 0-6 are the RSSI slider. With the menu box off
        // (menuFlag 1) and RSSI at 25, the byte is 0x80 | 25 = 0x99.
        lastSliderProgress = rssiSeekBar.getProgress();
        statusFlags = (byte) (menuFlag<<7 & 0x80);
        statusFlags |= (byte) (lastSliderProgress & 0x7F);
        settings[38]= statusFlags;
        // Bit 3 marks any change in the status byte. Bit 1 marks a changed menu bit and bit 2 a
        // changed RSSI value, both compared with the values split out at read time.
        if(settings[38] != statusByte){
            if(bit7Flag != menuFlag) changeBits |= (1 << 1);
            if(lastProgress != lastSliderProgress) changeBits |= (1<<2);
            changeBits |= (1 << 3);
        }
        settings[32] = 0;
        settings[33] = 0;
        settings[34] = flagBits;
        settings[35] = changeBits;
        settings[39] = 0;
        settings[40] = 0;
        settings[41] = 0;
        settings[42] = 0;
        settings[43] = 0;
        settings[44] = 0;
        settings[45] = 0;
        settings[46] = 0;
        settings[47] = 0;
        return settings;
    }

    /**
     * Accepts a reply only when bytes 16-18 hold the marker buildSetPayload writes.
     * applyFirmwareInfo then reads up to byte 34, so a valid reply has at least 35 bytes.
     */
    private boolean isValidResponse(byte[] values) {
        return values[16] == 83 && values[17] == 70 && values[18] == 68;
    }

    /**
     * Copies the reply into the baseline fields and the edited copies, then posts the widget
     * updates to the UI thread. Those updates may fire the check, radio and slider listeners,
     * which rewrite the edited copies from the widgets' new state.
     */
    private void applyFirmwareInfo(byte[] values) {
        protocolType = values[19];
        for(int i=0;i<16;i++){
            nameBytes[i] = values[i];
        }
        flagBytes[0] = values[20];
        flagBytes[1] = values[21];

        eucBytes[0] = values[22];
        eucBytes[1] = values[23];
        ccBytes[0] = values[24];
        ccBytes[1] = values[25];
        ccBytes[2] = values[26];
        demoMode = values[27];
        carParkFlag = values[28];
        inoutMode = values[29];
        antipassBytes[0] = values[30];
        antipassBytes[1] = values[31];
        firmVersionBytes[0] = values[32];
        firmVersionBytes[1] = values[33];
        statusByte = values[34];
        protocolMode = values[19];
        typeBytes[0] = values[20];
        typeBytes[1] = values[21];
        eucCopy[0] = values[22];
        eucCopy[1] = values[23];
        ccCopy[0] = values[24];
        ccCopy[1] = values[25];
        ccCopy[2] = values[26];
        demoTokenMode = values[27];
        carParkMode = values[28];
        inoutState = values[29];
        antipassTimeBytes[0] = values[30];
        antipassTimeBytes[1] = values[31];
        statusFlags = values[34];

        commitButton.post(new Runnable() {
            @Override
            public void run() {
                // In the second type byte, 0x01 is show-to-go, 0x02 is free hand and 0x04 is
                // shake-to-go, the same layout updateDemoFlags builds.
                if(flagBytes[1] != 0){
                    showToGoCheck.setChecked((flagBytes[1] & 0x01) == 0x01);

                    freeHandCheck.setChecked((flagBytes[1] & 0x02) == 0x02);

                    shakeToGoCheck.setChecked((flagBytes[1] & 0x04) == 0x04);
                }  else {
                    showToGoCheck.setChecked(false);
                    shakeToGoCheck.setChecked(false);
                    freeHandCheck.setChecked(false);
               }
                ConnectOptions option = BluetoothAplication.getInstance().getBluetoothService().findDevice(readerAddr).options;
                // The menu button and RSSI controls apply only to readers with version 21 or higher
                // and subVersion above 2. Otherwise bit7Flag and lastProgress stay 0.
                if (option.version >= 21 && option.subVersion > 2){
                    // Bit 7 is 0 when the menu button is on. The byte is signed, so 0x99 (-103) >>
                    // 7 gives -1, and & 1 turns that into 1.
                    bit7Flag = statusByte >> 7 &1;
                    if(bit7Flag == 0){
                        menuButtonCheck.setChecked(true);
                    } else if(bit7Flag == 1){
                        menuButtonCheck.setChecked(false);
                    }
                    try {
                        lastProgress = statusByte & 0x007F;
                        rssiSeekBar.setProgress(lastProgress);
                        rssiSeekBar.setEnabled(true);
                        rssiMinusButton.setEnabled(true);
                        rssiAddButton.setEnabled(true);
                        rssiMinusButton.setBackground(getResources().getDrawable(R.drawable.round_red_ex));
                        rssiAddButton.setBackground(getResources().getDrawable(R.drawable.round_red_ex));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if(option.version < 21 || option.subVersion < 3){
                    try {
                        menuButtonCheck.setEnabled(false);
                        rssiSeekBar.setProgress(0);
                        rssiSeekBar.setEnabled(false);
                        rssiMinusButton.setEnabled(false);
                        rssiAddButton.setEnabled(false);
                        rssiMinusButton.setBackground(getResources().getDrawable(R.drawable.round_red_disable));
                        rssiAddButton.setBackground(getResources().getDrawable(R.drawable.round_red_disable));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The site code bytes are shown as three characters, last byte first. The fourth
                // char is not shown.
                char[] ccChars = {(char) ccBytes[2],(char) ccBytes[1],(char) ccBytes[0],(char) 0x00};
                readerCcText.setText(ccChars,0,3);
                 // A reply whose name starts with a zero byte keeps the name taken from the
                 // intent.
                 if(nameBytes[0] != 0){
                    readerName = BleUtil.bytesToUtf8(nameBytes).trim();
                }
                readerNameEdit.setText(readerName);
                readerNameEdit.setSelection(readerNameEdit.getText().length());
                // The EUC is read low byte first, so {0x34, 0x12} shows 4660.
                int readerEuc = (eucBytes[0] & 0x00ff) +(eucBytes[1] <<8 & 0xff00);
                readerEucEdit.setText(String.valueOf(readerEuc));

                if(demoMode > 0){
                    demoRadioGroup.check(R.id.reader_demo_token);
                    phoneEucCheck.setEnabled(false);
                    resetCheck.setEnabled(false);
                } else {
                    demoRadioGroup.check(R.id.reader_original_token);
                }

                // The time is read high byte first, so {0x01, 0x2C} is 300 s. It shows as 5
                // minutes and puts the slider at 5.
                int antipassTime = (antipassBytes[1] & 0x00ff) +(antipassBytes[0] <<8 & 0xff00);
                updateAntipassTime(antipassTime, true);
                if(BluetoothAplication.getInstance().getBluetoothService().isDirect()){
                    BluetoothAplication.getInstance().getBluetoothService().setAntipassTime(readerAddr, antipassTime);
                }
                // The car park box is set before the in/out group. Selecting normal then unchecks
                // it through radioListener, but only when that selection actually changes.
                carParkTypeCheck.setChecked(carParkFlag == 1);
                if(inoutMode == 0){
                    inoutRadioGroup.check(R.id.reader_normal);
                    carParkTypeCheck.setEnabled(false);
                } else {
                    if(inoutMode == 1){
                        inoutRadioGroup.check(R.id.reader_in);
                    } else {
                        inoutRadioGroup.check(R.id.reader_out);
                    }
                }
                // Both version bytes are shown as signed decimal numbers, so {1, 5} shows "1.5".
                firmVerText.setText(Byte.toString(firmVersionBytes[0]) + "." + Byte.toString(firmVersionBytes[1]));
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        BluetoothAplication.getInstance().getBluetoothService().resetSession();
        BluetoothCardManager.getInstance().setReadNameListener(null);
        titleBar.release();

    }

    /**
     * 提示信息
     * @param message 简答提示的信息
     */
    private void showMessage(final String message) {
        if(null!=commitButton){
            commitButton.post(new Runnable() {
                @Override
                public void run() {
                    PopupHelper.showNotice(GetFirmwareInfoActivity.this,R.id.btn_commit, message);
                }
            });
        }
    }


    /**
     * Shows the message anchored at the commit button. Choosing in the popup sets result 1 and
     * closes the screen.
     */
    private void showSuccessAndFinish(final String message) {
        if(null!=commitButton){
            commitButton.post(new Runnable() {
                @Override
                public void run() {
                    PopupHelper.showNoticeWithCallback(GetFirmwareInfoActivity.this,R.id.btn_commit, message, new OnIntSelectedListener() {
                        @Override
                        public void onSelected(int selected) {
                            setResult(1);
                            finish();
                        }
                    });
                }
            });
        }
    }




    /**
     * Formats seconds as text. 0 shows the off text; under an hour shows minutes and seconds (90
     * gives 1 min 30 s); an hour or more shows hours and minutes and drops seconds (3930 gives 1 h
     * 5 min). It stores the time in antipassTime and, when setProgress is true, moves the slider
     * to whole minutes.
     */
    private void updateAntipassTime(int time, boolean setProgress){
        String text;
        if (time == 0) {
            text = getResources().getString(R.string.reader_anti_pass_close);
        } else {
            int h = time / 3600;
            int m = (time - h * 60 * 60) / 60;
            int s = time % 60;
            if(h==0){
                text = "";
                if(m > 0) text += m + getResources().getString(R.string.unit_minute);
                if(s > 0) text += s + getResources().getString(R.string.unit_sec);
            } else {
                text = h + " " + getResources().getString(R.string.unit_hour);
                if(m > 0) text += " " + m + " " + getResources().getString(R.string.unit_minute);
            }
        }
        antipassTime = time;
        antipassTimeText.setText(text);

        if (setProgress) {
            antipassSeekBar.setProgress(time / 60);
        }
    }

    /**
     * Hides the remaining-time row in primary list mode or when the card date fails
     * BleUtil.isValidDate; otherwise shows the formatted remaining time.
     */
    private void updateSurplusTime() {
        try{
            if (BleUtil.isPrimaryListMode()) {
                surplusTimeLayout.setVisibility(View.GONE);
            } else {
                Date validDate = BluetoothAplication.getInstance().getBluetoothService().getCardDate();
                if (BleUtil.isValidDate(validDate)) {
                    surplusTimeLayout.setVisibility(View.VISIBLE);
                    surplusTimeText.setText("" + BleUtil.formatRemainingTime(this, R.string.show_surplus_time, validDate));
                } else {
                    surplusTimeLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the first type byte to 2 for shake-to-go, 1 for free hand and 0 otherwise. The second
     * byte is a bit mask, so show-to-go plus free hand gives {1, 0x03}. menuFlag is the inverse of
     * the menu box.
     */
    private void updateDemoFlags() {
        if(freeHand || shakeToGo) {
            if (shakeToGo) {
                typeBytes[0] = 2;
                typeBytes[1] = 0;
            } else {
                typeBytes[0] = 1;
                typeBytes[1] = 0;
            }
        } else {
            typeBytes[0] = 0;//点动
            typeBytes[1] = 0;
        }
        // The second byte is cleared again here and rebuilt only from the three flags below.
        typeBytes[1] = 0;
        if(showToGo){
            typeBytes[1] = (byte)(typeBytes[1] | 0x01);
        }
        if(freeHand){
            typeBytes[1] = (byte)(typeBytes[1] | 0x02);
        }
        if(shakeToGo){
            typeBytes[1] = (byte)(typeBytes[1] | 0x04);
        }
        if(menuButton){
            menuFlag = 0;
        } else { menuFlag = 1; }
    }

    /**
     * Created on the first set tap and reused for later writes.
     */
    Lifecycle setCallback;
}
