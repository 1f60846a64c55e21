package lib.base.res.ids;

import com.bluetooth.lock_vanderbilt.R;

/**
 * Labels of PullToRefreshLayout and the countdown formats of CircleProgressBar.
 */
public final class StringIds {
    public static final int pullDownLabel = R.string.pull_to_refresh;
    public static final int headerReleaseLabel = R.string.release_to_refresh;
    public static final int refreshingLabel = R.string.refreshing;
    public static final int pullUpLabel = R.string.pullup_to_load;
    public static final int footerReleaseLabel = R.string.release_to_load;
    public static final int loadingLabel = R.string.loading;

    /** Hours, minutes, seconds. */
    public static final int timeHoursFormat = R.string.time_hours_format;
    /** Minutes, seconds. */
    public static final int timeMinutesFormat = R.string.time_minutes_format;
    /** Seconds. */
    public static final int timeSecondsFormat = R.string.time_seconds_format;
}
