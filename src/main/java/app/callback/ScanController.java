package app.callback;

import app.model.ConnectionState;

/**
 * connect has eight positional parameters; callers must keep this order.
 */
public interface ScanController {

    void setEnabled(boolean enabled);

    void setScanning(boolean scanning);

    void stop();

    void connect(String address, String name, ConnectionState state, boolean autoConnect, int timeout, int retries, double scale, int type);

    ValueListener getCallback();
}
