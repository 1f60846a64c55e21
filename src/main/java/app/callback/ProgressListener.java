/*
 * Declares a start callback, a status-and-progress callback and a message-with-code callback.
 */
package app.callback;

public interface ProgressListener {

    void onStart();

    void onProgress(int status, int progress);

    void onMessage(String msg, int code);
}
