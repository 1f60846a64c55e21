/*
 * Declares a single callback that reports a boolean on or off state.
 */
package app.callback;

public interface ToggleListener {

    void onToggle(boolean on);
}
