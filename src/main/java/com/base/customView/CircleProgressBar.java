/*
 * Draws a ring of short arc segments that fills in proportion to progress over maxProgress, shows
 * a centred countdown label, and lowers progress by one every second. The constructor reads sizes
 * and colours from attributes, works out the segment count and starts a one-second tick that
 * reposts itself. Each tick and each setProgress call ask for a redraw, with postInvalidate off
 * the creating thread and invalidate on it. onMeasure must run before onDraw, because it builds
 * the arc bounds and the colour evaluator that drawing uses.
 */
package com.base.customView;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.bluetooth.lock_vanderbilt.R;

public class CircleProgressBar extends View {

    /**
     * Divisor for the filled fraction; setProgress skips a zero value, so this stays non-zero.
     */
    private float maxProgress = 100f;
    /**
     * Remaining count, shown as seconds by getDateStr; the tick lowers it to zero and stops there.
     */
    private int progress;
    private int startColor, endColor, inactiveColor;
    private float normalStrokeWidth, highlightStrokeWidth;
    private float gap;
    private float arcWidth;
    private Paint paint;
    private RectF arcRect;
    /**
     * Arcs around 360 degrees, fixed at construction; the cast truncates, so gap 1 and arcWidth 1
     * give 180 while gap 2 and arcWidth 5 give 360 / 7 = 51.
     */
    private int segmentCount;
    private int size;
    private ArgbEvaluator colorEvaluator;
    /**
     * Monitor held only around the thread check that picks postInvalidate or invalidate.
     */
    private Object lock = new Object();

    /**
     * 创建视图的线程
     */
    private Thread uiThread;
    /**
     * 每秒递减进度并刷新UI
     */
    private Handler handler;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar, defStyleAttr, 0);
        initAttributes(typedArray);
    }

    private void initAttributes(TypedArray typedArray) {
        // 分割圆弧的宽度
        gap = typedArray.getDimension(R.styleable.CircleProgressBar_unitGap, 1f);
        // 普通圆弧宽度
        normalStrokeWidth = typedArray.getDimension(R.styleable.CircleProgressBar_ringStrokeWidth, 20f);
        // 高亮显示圆弧宽度
        highlightStrokeWidth = typedArray.getDimension(R.styleable.CircleProgressBar_activeStrokeWidth, 35f);
        // 圆弧的长度
        arcWidth = typedArray.getDimension(R.styleable.CircleProgressBar_segmentLength, 1f);
        // 圆弧的颜色，可以赋值为渐变
        startColor = typedArray.getColor(R.styleable.CircleProgressBar_progressColor, 0xFF00ff00);
        endColor = typedArray.getColor(R.styleable.CircleProgressBar_endColor, 0xFF00ff00);
        // 未激活（就是刻度盘上还没开始背景色）的色值
        inactiveColor = typedArray.getColor(R.styleable.CircleProgressBar_trackColor, 0xFFFFFFFF);
        typedArray.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // 需要显示多少块 = 总的弧度(360) / （弧的长度 + 块的间隔）
        segmentCount = (int) (360 / (gap + arcWidth));

        //初始化UI线程，用来刷新
        uiThread = Thread.currentThread();
        // A Handler made without a Looper binds to the constructing thread's looper, so this view
        // must be created on a looper thread. The tick reposts itself every 1000 ms until the view
        // is detached from its window.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check at 1 keeps the count from going below zero, though the tick keeps
                // reposting and redrawing after that.
                if (progress >= 1) {
                    progress -= 1;
                }
                // The Handler runs this on the constructing thread's looper, so this check
                // normally picks invalidate.
                synchronized (lock) {
                    if (Thread.currentThread() != uiThread) {
                        postInvalidate();
                    } else {
                        invalidate();
                    }
                }
                handler.postDelayed(this, 1000);
            }
        }, 1000);

    }

    /**
     * 测量自定义view大小
     *
     * @param spec The actual spec coming from parent measure().
     */
    private int measureSize(int spec) {
        int result = 0;
        int mode = MeasureSpec.getMode(spec);
        int size = MeasureSpec.getSize(spec);

        // Only EXACTLY and AT_MOST give a size; UNSPECIFIED leaves 0, so a parent that measures
        // without a limit gets a zero-size view.
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else if (mode == MeasureSpec.AT_MOST) {
            result = Math.max(0, size);
        }
        return result;
    }

    /**
     * Splits progress as seconds and picks the format by its leading non-zero unit: 3725 gives 1
     * h, (3725 - 3600) / 60 = 2 min, 3725 % 60 = 5 s, while 125 uses the minutes format with 2 and
     * 5.
     */
    private String getDateStr() {
        int hours = progress / (60 * 60);
        int minutes = (progress - hours * 60 * 60) / 60;
        int seconds = progress % 60;
        if (hours != 0) {
            return String.format(getResources().getString(R.string.time_hours_format), hours, minutes, seconds);
        } else if (minutes != 0) {
            return String.format(getResources().getString(R.string.time_minutes_format), minutes, seconds);
        } else {
            return String.format(getResources().getString(R.string.time_seconds_format), seconds);
        }
    }

    /**
     * 初始化进度和最大进度
     *
     * @param maxProgress 进度条最大进度
     * @param progress    初始进度
     */
    public void setProgress(float maxProgress, int progress) {
        // Progress is stored as given, with no clamp to the maximum.
        if (maxProgress != 0)
            this.maxProgress = maxProgress;
        this.progress = progress;
        synchronized (lock) {
            if (Thread.currentThread() != uiThread) {
                postInvalidate();
            } else {
                invalidate();
            }
        }
    }

    /**
     * Arcs below the filled count take the gradient, the last filled one gets the wider stroke,
     * and the rest use the track colour; progress 30 of 100 with 180 arcs gives (int)(0.3 * 180) =
     * 54, so arc 53 is highlighted, and progress above the maximum fills every arc with none
     * highlighted.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        //progress/maxProgress = （0，1）百分比，* 块数
        int activeSegmentCount = (int) ((progress / maxProgress) * segmentCount);
        int segmentColor = 0;
        for (int i = 0; i < segmentCount; i++) {
            if (i == activeSegmentCount - 1) {
                paint.setStrokeWidth(highlightStrokeWidth);
                // The gradient position is the arc's start angle over 360, so arc 90 of 180 with a
                // step of 2 sits at 0.5, halfway between the two colours.
                segmentColor = (Integer) colorEvaluator.evaluate(i * (gap + arcWidth) / 360f, startColor, endColor);
                paint.setColor(segmentColor);
            } else if (i < activeSegmentCount) {
                paint.setStrokeWidth(normalStrokeWidth);
                segmentColor = (Integer) colorEvaluator.evaluate(i * (gap + arcWidth) / 360f, startColor, endColor);
                paint.setColor(segmentColor);
            } else {
                paint.setStrokeWidth(normalStrokeWidth);
                paint.setColor(inactiveColor);
            }
            // Angles start at 3 o'clock and run clockwise; the gap and arcWidth dimension values
            // serve directly as degrees here.
            canvas.drawArc(arcRect, i * (gap + arcWidth), arcWidth, false, paint);
        }

        Paint tvPaint = new Paint();
        tvPaint.setAntiAlias(true);
        tvPaint.setTextSize(24);
        Paint.FontMetricsInt fontMetrics = tvPaint.getFontMetricsInt();
        // Half the font's top-to-bottom height is added to the centre y, which puts the baseline
        // below the middle so the text sits roughly centred.
        int dy = (fontMetrics.bottom - fontMetrics.top) / 2;
        tvPaint.setTextAlign(Paint.Align.CENTER);
        tvPaint.setColor(Color.WHITE);
        canvas.drawText(getDateStr(), size / 2, size / 2 + dy, tvPaint);

    }

    /**
     * 动态确定自定义view的宽高
     *
     * @param widthMeasureSpec  The horizontal space requirements as imposed by the parent.
     * @param heightMeasureSpec The vertical space requirements as imposed by the parent.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureSize(widthMeasureSpec);
        int height = measureSize(heightMeasureSpec);

        size = (width < height) ? width : height;
        setMeasuredDimension(size, size);

        float halfHStrokeWidth = highlightStrokeWidth / 2f;

        // The inset of half the highlight stroke on each side keeps the widest arc inside the
        // view: size 300 with stroke 35 gives a rect from 17.5 to 282.5.
        arcRect = new RectF(halfHStrokeWidth, halfHStrokeWidth, size - halfHStrokeWidth, size - halfHStrokeWidth);
        colorEvaluator = new ArgbEvaluator();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the pending tick so it stops reposting; nothing restarts it on reattach.
        handler.removeCallbacksAndMessages(null);
    }

}
