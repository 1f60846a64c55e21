package app.listener;

import android.content.Context;

/**
 * The PIN popup's answer: 0 cancelled, 1 the PIN matched, 2 it did not.
 */
public interface OnContextCallback {

    void onCallback(int result, Context context);
}
