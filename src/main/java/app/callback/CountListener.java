/*
 * Declares callbacks for a single int count and for a min-max range.
 */
package app.callback;

public interface CountListener {

    void onCount(int count);

    void onRange(int min, int max);
}
