package app.ids;

import com.bluetooth.lock_vanderbilt.R;

/**
 * The rotate animations of PullToRefreshLayout.
 */
public final class AttrIds {
    /** Arrow flip, 0 to 180 degrees, kept at the end. */
    public static final int attrPrimary = R.anim.pull_arrow_flip;
    /** Endless spin of the refreshing and loading icons. */
    public static final int attrSecondary = R.anim.refresh_spin;
}
