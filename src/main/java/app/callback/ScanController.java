package app.callback;

import app.model.ConnectionState;

/**
 * onDeviceInfo has eight positional parameters; callers must keep this order.
 */
public interface ScanController {

    void onMultipleNearby(boolean multipleNearby);

    void onTimeoutChanged(boolean timedOut);

    void onNoDeviceFound();

    void onDeviceInfo(String name, String address, ConnectionState connectionState, boolean selectable, int interval, int remaining, double scale, int keyIndex);

    ValueListener getCallback();
}
