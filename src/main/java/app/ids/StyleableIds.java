package app.ids;

import com.bluetooth.lock_vanderbilt.R;

/**
 * Styleables of CircleProgressBar (group A, mode*) and RippleBackground (group B, state*) with
 * the indices of their attributes.
 */
public final class StyleableIds {
    public static final int[] styleableGroupA = R.styleable.CircleProgressBar;
    public static final int modeFirst = R.styleable.CircleProgressBar_activeStrokeWidth;
    public static final int modeSecond = R.styleable.CircleProgressBar_endColor;
    public static final int modeThird = R.styleable.CircleProgressBar_progressColor;
    public static final int modeFourth = R.styleable.CircleProgressBar_ringStrokeWidth;
    public static final int modeFifth = R.styleable.CircleProgressBar_segmentLength;
    public static final int modeSixth = R.styleable.CircleProgressBar_trackColor;
    public static final int modeSeventh = R.styleable.CircleProgressBar_unitGap;

    public static final int[] styleableGroupB = R.styleable.RippleBackground;
    public static final int stateFirst = R.styleable.RippleBackground_rb_color;
    public static final int stateSecond = R.styleable.RippleBackground_rb_duration;
    public static final int stateThird = R.styleable.RippleBackground_rb_radius;
    public static final int stateFourth = R.styleable.RippleBackground_rb_rippleAmount;
    public static final int stateFifth = R.styleable.RippleBackground_rb_scale;
    public static final int stateSixth = R.styleable.RippleBackground_rb_strokeWidth;
    public static final int stateSeventh = R.styleable.RippleBackground_rb_type;
}
