/*
 * Declares a single no-argument onReady callback that returns no value.
 */
package app.callback;

public interface ReadyListener {

    void onReady();
}
