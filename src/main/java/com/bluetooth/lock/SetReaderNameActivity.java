/*
 * Edits a card reader's name and writes it to the reader over Bluetooth. The address and current
 * name arrive as intent extras, and a name with the "BR#" prefix is shown without that prefix. A
 * text watcher keeps the field within 14 UTF-8 bytes, and commit checks the limit again before
 * asking the Bluetooth service to write the bytes to that address. The write's Lifecycle callback
 * shows a success or failure popup whose confirmation finishes with result 1; the back button
 * finishes with RESULT_OK.
 */
package com.bluetooth.lock;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.lock_vanderbilt.R;
import com.bluetooth.utils.PopupHelper;

import app.callback.Lifecycle;
import app.listener.OnIntSelectedListener;

import java.io.UnsupportedEncodingException;

public class SetReaderNameActivity extends ScreenStateActivity implements View.OnClickListener {
    private TitleBarView titleBar;
    EditText nameEdit;
    Button commitButton;
    TextView nameView;
    TextView addrView;
    String readerAddr;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Scanning, the GATT link and the read-name listener are released; errors are printed and
        // swallowed so titleBar.release still runs.
        try {
            BluetoothCardManager.getInstance().stopScan();
            BluetoothAplication.getInstance().getBluetoothService().disconnectGatt();
            BluetoothCardManager.getInstance().setReadNameListener(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        titleBar.release();
    }

    // Limits the reader name to 14 UTF-8 bytes
    TextWatcher byteLimitWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // Measured in UTF-8 bytes, not characters, so 14 ASCII letters fit but only 7
                // two-byte letters do.
                int length = s.toString().getBytes("UTF-8").length;

                if (length > 14) {
                    String editorText = nameEdit.getText().toString();
                    // Removes the final character wherever the edit happened. setText fires this
                    // watcher again, so over-long text is trimmed one character per nested call
                    // until it is within 14 bytes; 14 letters plus a typed two-byte letter measure
                    // 16 and drop back to 14.
                    nameEdit.setText(editorText.subSequence(0, editorText.length() - 1));
                    // The cursor is moved to the end only when the measured length was 15 or 16
                    // bytes.
                    if(length < 17)
                        nameEdit.setSelection(nameEdit.getText().length());
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void showResult(String text) {
        // Shown through the button's message queue, so the popup goes up on the UI thread; if the
        // button is not bound, nothing is shown.
        if (commitButton != null) {
            commitButton.post(new Runnable() {
                @Override
                public void run() {
                    PopupHelper.showNoticeWithCallback(SetReaderNameActivity.this, R.id.reader_newnametitle, text, new OnIntSelectedListener() {
                        @Override
                        public void onSelected(int arg0) {
                            // Result 1 makes SetReadNameListActivity close as well.
                            setResult(1);
                            finish();
                        }
                    });
                }
            });
        }
    }

    private void showLengthError(String text) {
        if (commitButton != null) {
            commitButton.post(new Runnable() {
                @Override
                public void run() {
                    PopupHelper.showNotice(SetReaderNameActivity.this, R.id.reader_newnametitle, text);
                }
            });
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_set_reader_name;
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void initView() {
        titleBar = TitleBarView.newInstance();
        titleBar.setTitle(this, getString(R.string.rdname_setting));
        titleBar.leftContainer.setOnClickListener(this);
        nameEdit = findViewById(R.id.edit_rdname);
        nameEdit.addTextChangedListener(byteLimitWatcher);
        nameView = findViewById(R.id.reader_name);
        addrView = findViewById(R.id.reader_addr);
        commitButton = findViewById(R.id.btn_commit);
        commitButton.setOnClickListener(this);
        Intent intent = getIntent();
        String namestr = intent.getStringExtra("READERNAME");
        // Only names with the "BR#" prefix prefill the field and the label. A name of exactly
        // "BR#" gives an empty name; any other name leaves both blank.
        if (namestr.startsWith("BR#")) {
            String showName = "";

            if (namestr.length() > 3) {
                showName = namestr.substring(3);
            }

            nameEdit.setText(showName);
            nameEdit.setSelection(nameEdit.getText().length());
            nameView.setText(showName);
        }
        // The same address is displayed, marked as selected and used as the write target on
        // commit.
        readerAddr = intent.getStringExtra("READERADDR");
        addrView.setText(readerAddr);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_commit: {
                String newName = nameEdit.getText().toString();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before any popup appears.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                try {
                    // A second guard on the 14-byte limit; if it fails, a notice is shown and
                    // nothing is written.
                    if (newName.getBytes("UTF-8").length > 14) {
                        showLengthError(getResources().getString(R.string.notice_14bytes));
                        return;
                    }


                    // The address is marked as selected in the service before the write is started
                    // for it.
                    BluetoothAplication.getInstance()
                            .getBluetoothService()
                            .setSelectedAddress(readerAddr);

                    BluetoothAplication.getInstance()
                            .getBluetoothService()
                            .startWriteBlock(newName.getBytes("UTF-8"), readerAddr, new Lifecycle() {
                                @Override
                                public void onOpen() {
                                    showResult(getResources().getString(R.string.rdname_setting_succeed));
                                }

                                @Override
                                public void onClose() {
                                    showResult(getResources().getString(R.string.rdname_setting_failed));
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }
            case R.id.ll_back: {
                // RESULT_OK makes the reader list reset and rescan instead of closing.
                setResult(RESULT_OK);
                finish();
                break;
            }
            default:
                break;
        }
    }
}
