/*
 * Declares callbacks for an attempt with status and type, a failure message, and a reset.
 */
package app.callback;

public interface DoorCallback {

    void onAttempt(int status, int type);

    void onFailure(String msg);

    void onReset();
}
