package app.ids;

import com.bluetooth.lock_vanderbilt.R;

public final class DimenIds {
    /** Default ripple stroke width of RippleBackground. */
    public static final int dimenPadding = R.dimen.ripple_stroke_width;
    /** Default ripple radius of RippleBackground. */
    public static final int dimenMargin = R.dimen.ripple_radius;
}
