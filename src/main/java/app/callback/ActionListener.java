/*
 * Declares four no-argument callbacks: start, stop, pause and resume notifications.
 */
package app.callback;

public interface ActionListener {

    void onStart();

    void onStop();

    void onPause();

    void onResume();
}
