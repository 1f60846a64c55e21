package lib.base.res.ids;

import com.bluetooth.lock_vanderbilt.R;

/**
 * Views of the pull-to-refresh header (layout refresh_head) and footer (layout load_more).
 */
public final class ViewIds {
    public static final int headerArrow = R.id.pull_icon;
    public static final int headerLabel = R.id.state_tv;
    public static final int headerLoadingView = R.id.refreshing_icon;
    public static final int headerSuccessView = R.id.state_iv;

    public static final int footerArrow = R.id.pullup_icon;
    public static final int footerLabel = R.id.loadstate_tv;
    public static final int footerLoadingView = R.id.loading_icon;
    public static final int footerSuccessView = R.id.loadstate_iv;
}
