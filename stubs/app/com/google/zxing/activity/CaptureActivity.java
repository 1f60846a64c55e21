// Stand-in for the bundled zxing camera scanner (a camera screen, a device): the code's text is typed into a
// field instead of scanned, and OK hands it back as its callers read it; back cancels (RESULT_CANCELED).
package com.google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {
    /** Ids of the field and the OK button (the stand-in has no layout). */
    public static final int FIELD = 1, OK = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText field = new EditText(this);
        field.setId(FIELD);
        Button ok = new Button(this);
        ok.setId(OK);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> finish(field.getText().toString().trim()));
        layout.addView(field);
        layout.addView(ok);
        setContentView(layout);
    }

    /**
     * ScanType "ScanQrcode": 3 for a short "BTAN#" request code, 2 for an authorization answer;
     * "serialnumber": 3, a decimal serial as read. The text goes in the extra SCANRESULT.
     */
    private void finish(String text) {
        if (text.isEmpty()) {
            return;
        }
        boolean qr = "ScanQrcode".equals(getIntent().getStringExtra("ScanType"));
        int code = qr && !text.startsWith("BTAN#") ? 2 : 3;
        setResult(code, new Intent().putExtra("SCANRESULT", text));
        finish();
    }
}
