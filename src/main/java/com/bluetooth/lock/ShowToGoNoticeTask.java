/*
 * Runnable that SetShowToGoActivity posts onto its notice view; it shows the message as a popup
 * and hands itself to ShowToGoNoticeCallback, which reads result to decide whether to close.
 */
package com.bluetooth.lock;

import com.bluetooth.lock_vanderbilt.R;
import com.bluetooth.utils.PopupHelper;

class ShowToGoNoticeTask implements Runnable {
    final SetShowToGoActivity activity;
    final String message;
    final int result;

    ShowToGoNoticeTask(SetShowToGoActivity activity, String message, int result) {
        this.activity = activity;
        this.message = message;
        this.result = result;
    }

    @Override
    public void run() {
        PopupHelper.showNoticeWithCallback(activity, R.id.text_rssi_notice, message, new ShowToGoNoticeCallback(this));
    }
}
