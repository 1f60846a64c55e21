/*
 * Holds a smoothed device rotation angle. As an OrientationEventListener it receives raw angles in
 * onOrientationChanged and stores a filtered value that getOrientation returns. getInstance keeps
 * one shared instance.
 */
package com.bluetooth.btcardsdk.bluetoothutils;

import android.content.Context;
import android.view.OrientationEventListener;

public class CardReader extends OrientationEventListener {
    private static CardReader instance;
    private int orientation;

    public CardReader(Context context) {
        super(context);
        orientation = 0;
    }

    /**
     * Returns the first instance ever built, and ignores the context passed on later calls.
     */
    public static CardReader getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        instance = new CardReader(context);
        return instance;
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Angles above 180 become negative, so 350 gives -10. With a stored 20 the gap of 30
        // exceeds 15, so the stored value steps to 5. A gap of 15 or less leaves the stored value
        // unchanged.
        if (orientation > 180) {
            orientation = orientation - 360;
            // Move towards the new angle in steps of at most 15 degrees
            if (Math.abs(this.orientation - orientation) > 15)
                if (orientation < this.orientation)
                    this.orientation -= 15;
                else
                    this.orientation += 15;
        } else {
            this.orientation = orientation;
        }
    }
}
