/*
 * Shows a message in an inflated layout as a dialog two thirds of the screen wide, keeping it so
 * dismissDialog can close it later.
 */
package app.ble.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.res.ResIdGroupB;
import app.res.ResIdGroupC;

public class MessageDialog {
    private Context context;
    private String message;
    private Dialog dialog = null;

    public MessageDialog(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    /**
     * Closes only the dialog from the last showDialog call and does nothing before the first.
     */
    public void dismissDialog() {
        if (this.dialog != null)
            this.dialog.dismiss();
    }

    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        View dialogView = ((LayoutInflater) this.context.getSystemService(this.context.LAYOUT_INFLATER_SERVICE)).inflate(ResIdGroupC.dialogLayout, null);
        int width = this.context.getResources().getDisplayMetrics().widthPixels;
        if (message != null) {
            TextView messageText = dialogView.findViewById(ResIdGroupB.messageText);
            messageText.setText(message);
        }
        this.dialog = builder.create();
        // The dialog stays open on outside touches and closes through dismissDialog or the back
        // key.
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.show();
        Window window = dialog.getWindow();
        // -2 is WRAP_CONTENT, so on a 1080-pixel-wide screen the dialog is 720 pixels wide and as
        // tall as its content.
        window.setLayout(2 * width / 3, -2);
        window.setContentView(dialogView);
    }
}
