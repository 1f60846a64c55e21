/*
 * Declares two no-argument callbacks, onOpen and onClose, neither returning a value.
 */
package app.callback;

public interface Lifecycle {

    void onOpen();

    void onClose();
}
