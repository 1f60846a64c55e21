package app.listener;

/**
 * What PullToRefreshLayout asks its content view before a drag moves the header or the footer.
 */
public interface StateCheck {
    /** True when the content is at its top, so a downward drag pulls the refresh header. */
    boolean canPullDown();

    /** True when the content is at its bottom, so an upward drag pulls the load footer. */
    boolean canPullUp();
}
