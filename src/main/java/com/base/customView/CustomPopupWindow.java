package com.base.customView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A full-width popup showing the given layout; it takes the focus (so its fields can be typed in)
 * and a touch outside it closes it.
 */
public class CustomPopupWindow extends PopupWindow {
    private final View popupView;

    public CustomPopupWindow(Context context, View parent, int layoutRes) {
        super(context);
        popupView = LayoutInflater.from(context).inflate(layoutRes, (ViewGroup) parent, false);
        setContentView(popupView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public View getPopupView() {
        return popupView;
    }
}
