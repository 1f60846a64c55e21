package app.ids;

import com.bluetooth.lock_vanderbilt.R;

/**
 * The selected and unselected dots of ImageCountView.
 */
public final class DrawableIds {
    public static final int drawableIconOn = R.drawable.icon_dot_on;
    public static final int drawableIconOff = R.drawable.icon_dot_off;
}
