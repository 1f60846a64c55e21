/*
 * Closes the show-to-go screen with result 1 when its notice popup reports a selection, but only
 * for result-1 notices.
 */
package com.bluetooth.lock;

import app.listener.OnIntSelectedListener;

class ShowToGoNoticeCallback implements OnIntSelectedListener {
    final ShowToGoNoticeTask task;

    ShowToGoNoticeCallback(ShowToGoNoticeTask task) {
        this.task = task;
    }

    @Override
    public void onSelected(int position) {
        if (task.result == 1) {
            task.activity.setResult(1);
            task.activity.finish();
        }
    }
}
