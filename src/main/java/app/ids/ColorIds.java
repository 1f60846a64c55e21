package app.ids;

import com.bluetooth.lock_vanderbilt.R;

public final class ColorIds {
    /** Default ripple colour of RippleBackground. */
    public static final int colorAccent = R.color.colorAccent;
}
