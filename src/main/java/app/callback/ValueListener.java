/*
 * Declares a single callback that receives one int value per call.
 */
package app.callback;

public interface ValueListener {

    void onValue(int value);
}
