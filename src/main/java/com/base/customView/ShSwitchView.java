/*
 * The logical state lives in on and changes at once, while thumbPosition, a float from 0 to 1,
 * drives the drawing. setOn either jumps it to its end or animates it over 200 ms, and onDraw
 * reads it for both the track colour and the thumb's place.
 */
package com.base.customView;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch: a rounded track, green when on and grey when off, with a white thumb at the
 * right or the left. A tap flips it and tells the state-change listener; after
 * setCanClick(false) a tap only performs the click, and the OnClickListener decides with setOn.
 */
public class ShSwitchView extends View {

    public interface OnSwitchStateChangeListener {
        void onSwitchStateChange(boolean isOn);
    }

    private static final int ON_COLOR = 0xFF4CAF50;
    private static final int OFF_COLOR = 0xFF9E9E9E;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    private boolean on;
    private boolean canClick = true;
    /** 0 = thumb at the left (off), 1 = at the right (on). */
    private float thumbPosition;
    private ValueAnimator animator;
    private OnSwitchStateChangeListener listener;

    public ShSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        setOn(on, false);
    }

    public void setOn(boolean on, boolean animated) {
        this.on = on;
        // A running animation is stopped first, so a quick second toggle does not leave two
        // animators writing thumbPosition; the new one starts from wherever the thumb is.
        if (animator != null) {
            animator.cancel();
        }
        float target = on ? 1f : 0f;
        if (animated) {
            animator = ValueAnimator.ofFloat(thumbPosition, target).setDuration(200);
            animator.addUpdateListener(a -> {
                thumbPosition = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            thumbPosition = target;
            invalidate();
        }
    }

    public void setCanClick(boolean canClick) {
        this.canClick = canClick;
    }

    public void setOnSwitchStateChangeListener(OnSwitchStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        if (canClick) {
            setOn(!on, true);
            // The listener gets the new state at once, before the thumb finishes moving;
            // super.performClick then runs any OnClickListener, whether or not the tap flipped the
            // switch.
            if (listener != null) {
                listener.onSwitchStateChange(on);
            }
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // The default size is 52 by 32 dp unless the parent's spec limits it; at density 2 that is
        // 104 by 64 px.
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
                resolveSize((int) (32 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = h / 2;
        paint.setColor((Integer) colorEvaluator.evaluate(thumbPosition, OFF_COLOR, ON_COLOR));
        canvas.drawRoundRect(0, 0, w, h, r, r, paint);
        paint.setColor(Color.WHITE);
        // The thumb's centre runs from r to w - r: with w 52, h 32 and r 16, position 0 puts it at
        // 16 and 1 at 36, and its radius of 12.8 leaves a rim of track around it.
        canvas.drawCircle(r + thumbPosition * (w - h), r, r * 0.8f, paint);
    }
}
