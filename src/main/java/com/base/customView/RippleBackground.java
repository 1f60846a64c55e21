/*
 * Centres a set of equal-sized circle views and animates each one from half size up to scale while
 * it fades out. The animations repeat forever, with starts staggered so the rings leave the centre
 * one after another. The constructor reads the colour, sizes, count, duration and scale from
 * attributes and builds every view and animator up front. startRippleAnimation and
 * stopRippleAnimation only start or end the one shared AnimatorSet, and the circles draw with a
 * Paint owned by the outer class.
 */
package com.base.customView;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.bluetooth.lock_vanderbilt.R;

import java.util.ArrayList;

public class RippleBackground extends RelativeLayout {
    /**
     * These defaults apply when an attribute is absent; a type of 0 means filled circles, and any
     * other value means outlined ones.
     */
    private static final int DEFAULT_RIPPLE_COUNT = 6;
    private static final int DEFAULT_DURATION_TIME = 3000;
    private static final float DEFAULT_SCALE = 6.0f;
    private static final int DEFAULT_FILL_TYPE = 0;

    private Paint paint;
    private int rippleColor;
    private float borderWidth;
    private float baseRadius;
    private int rippleCount;
    private int animationDuration;
    private int delayBetweenRipples;
    private float scale;
    private int style;

    private boolean isRippling = false;
    private AnimatorSet animatorSet;
    private RelativeLayout.LayoutParams layoutParams;
    private ArrayList<RippleView> ripples = new ArrayList<>();
    private ArrayList<Animator> animators;


    public RippleBackground(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initAttributes(context,attributeSet);
    }

    private void initAttributes(Context context,AttributeSet attrs) {
        // In the layout editor nothing is built, so the view stays empty.
        if (isInEditMode()) {
            return;
        }

        // The constructor throws without attributes, so the view needs an attribute set, as
        // inflation from XML gives.
        if (attrs == null) {
            throw new IllegalArgumentException("Attributes should be provided to this view,");
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RippleBackground);

        rippleColor = typedArray.getColor(R.styleable.RippleBackground_rb_color,
                getResources().getColor(R.color.colorAccent));
        borderWidth = typedArray.getDimension(R.styleable.RippleBackground_rb_strokeWidth,
                getResources().getDimension(R.dimen.ripple_stroke_width));
        baseRadius = typedArray.getDimension(R.styleable.RippleBackground_rb_radius,
                getResources().getDimension(R.dimen.ripple_radius));
        animationDuration = typedArray.getInt(R.styleable.RippleBackground_rb_duration,DEFAULT_DURATION_TIME);
        rippleCount = typedArray.getInt(R.styleable.RippleBackground_rb_rippleAmount,DEFAULT_RIPPLE_COUNT);
        scale = typedArray.getFloat(R.styleable.RippleBackground_rb_scale,DEFAULT_SCALE);
        style = typedArray.getInt(R.styleable.RippleBackground_rb_type, DEFAULT_FILL_TYPE);

        typedArray.recycle();

        // rippleCount must be above zero since it divides here; the defaults give 3000 / 6 = 500
        // ms, so ripple i starts after i * 500 ms.
        delayBetweenRipples = animationDuration / rippleCount;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // Filled circles ignore the stroke width, so it is zeroed and neither shrinks the radius
        // nor enlarges the views.
        if(style == DEFAULT_FILL_TYPE) {
            borderWidth = 0;
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }
        paint.setColor(rippleColor);

        // Each ripple is a centred square of side 2 * (radius + border), for example 132 px for
        // radius 64 and border 2, and all of them share this params object.
        layoutParams = new LayoutParams((int) (2 * (baseRadius + borderWidth)),
                (int) (2 * (baseRadius + borderWidth)));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);

        animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

        animators = new ArrayList<>();

        for (int i = 0; i < rippleCount; i++) {
            RippleView rippleView = new RippleView(getContext());

            // Only the first ripple is visible before start; the rest stay invisible until
            // startRippleAnimation.
            if(i == 0) {
                rippleView.setVisibility(View.VISIBLE);
            }

            addView(rippleView, layoutParams);
            ripples.add(rippleView);

            // Each ripple gets three animators with the same delay and duration, so one cycle
            // grows it from 0.5 to scale while alpha falls from 1 to 0; the start delay applies
            // only before the first cycle.
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(rippleView,"ScaleX",0.5f,scale);
            scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleXAnimator.setStartDelay(i*delayBetweenRipples);
            scaleXAnimator.setDuration(animationDuration);
            animators.add(scaleXAnimator);

            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(rippleView,"ScaleY",0.5f,scale);
            scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleYAnimator.setStartDelay(i*delayBetweenRipples);
            scaleYAnimator.setDuration(animationDuration);
            animators.add(scaleYAnimator);

            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rippleView,"Alpha",1.0f,0.0f);
            alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
            alphaAnimator.setStartDelay(i*delayBetweenRipples);
            alphaAnimator.setDuration(animationDuration);
            animators.add(alphaAnimator);

        }

        // All animators go into one set, so start and end act on every ripple together.
        animatorSet.playTogether(animators);
    }

    public boolean isRippling() {
        return isRippling;
    }

    public void startRippleAnimation() {
        // The flag makes a call while the set is already running do nothing.
        if(!isRippling()){
            for (RippleView ripple : ripples) {
                ripple.setVisibility(View.VISIBLE);
            }
            animatorSet.start();
            isRippling = true;
        }
    }

    public void stopRippleAnimation() {
        if(isRippling()){
            animatorSet.end();
            // Clearing the flag lets a later start run the set again.
            isRippling = false;
        }
    }

    private class RippleView extends View {

        public RippleView(Context context) {
            super(context);
            this.setVisibility(INVISIBLE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Turns on antialiasing and bitmap filtering for everything drawn on this canvas.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            // The circle is centred with half the shorter side as its base and a radius reduced by
            // borderWidth, so a stroked outline stays inside the view.
            int radius = Math.min(getWidth(),getHeight()) / 2;
            canvas.drawCircle(radius,radius, radius - borderWidth, paint);
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
        }
    }
}
