/*
 * Declares a status callback taking an int and an error callback with message and code.
 */
package app.callback;

public interface StatusListener {

    void onStatus(int status);

    void onError(String msg, int code);
}
