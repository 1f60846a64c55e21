package com.base.customView;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bluetooth.lock_vanderbilt.R;

/**
 * Binds the title bar that an activity's layout includes (layout_title_bar). Not a View: one
 * object per activity, since a screen keeps its own after it opens others.
 */
public class TitleBarView {
    /** The back/left container, R.id.ll_back. */
    public View leftContainer;
    public ImageView leftIcon;
    /** R.id.user_righticon, hidden until a screen shows it. */
    public ImageView rightIcon;
    private TextView titleText;

    public static TitleBarView newInstance() {
        return new TitleBarView();
    }

    public void setTitle(Activity activity, String title) {
        leftContainer = activity.findViewById(R.id.ll_back);
        leftIcon = activity.findViewById(R.id.title_bar_left_icon);
        rightIcon = activity.findViewById(R.id.user_righticon);
        titleText = activity.findViewById(R.id.title_bar_text);
        titleText.setText(title);
    }

    /**
     * Drops the views, and with them the activity.
     */
    public void release() {
        leftContainer = null;
        leftIcon = null;
        rightIcon = null;
        titleText = null;
    }
}
