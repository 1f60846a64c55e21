/*
 * Button image view that can draw a progress ring itself. When powerCircleImage is true (the
 * default), onDraw decodes the current button bitmap, scales it to the layout size and clips it to
 * a ring sector that grows with percent. It can also draw centered text. Touches swap in a pressed
 * image for up to one second, and multi-read mode swaps in a separate image pair. When
 * powerCircleImage is false, the normal ImageView drawing is used.
 */
package com.bluetooth.lock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bluetooth.lock_vanderbilt.R;

import app.prefs.PrefKeys;

@SuppressLint("AppCompatCustomView")
public class SectorProgressView extends ImageView {

    private Paint bgPaint;
    private Paint fgPaint;

    int normalImageRes = R.mipmap.btn1;
    int pressedImageRes = R.mipmap.btn2;
    int multiReadImageRes = R.mipmap.multi_read;
    int multiReadDownImageRes = R.mipmap.multi_read_down;
    boolean pressed = false;
    boolean showText = false;
    String text = null;

    private int bgColor;
    private int fgColor;
    private float percent;
    private float startAngle;

    private boolean powerCircleImage = true;
    private boolean multiRead = false;
    private boolean multiReadEnabled = false;

    /**
     * Attribute indices 0 to 3 of ResourceIds.ids give the background color, foreground color,
     * percent and start angle; the start angle is stored with 270 added.
     */
    public SectorProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ResourceIds.ids, 0, 0);
        try {
            this.bgColor = a.getColor(0, 0xffe5e5e5);
            this.fgColor = a.getColor(1, 0xffff765c);
            this.percent = a.getFloat(2, 0.0f);
            this.startAngle = a.getFloat(3, 0.0f) + 270;
        } finally {
            a.recycle();
        }
        this.initPaints();
    }

    @SuppressLint("ClickableViewAccessibility")
	private void initTouchListener() {
        setOnTouchListener((v, event)-> this.handleTouch(v, event));
    }

    /**
     * Clips the canvas to a sector of a ring between radius and 0.84 * radius. Angles are in
     * degrees, 0 points right and angles grow clockwise on screen; for example, -90 to 0 covers
     * the ring from 12 to 3 o'clock.
     */
    private void drawSector(Canvas canvas, float x, float y, float radius,
            float startAngle, float finishAngle) {

        // 扇形起始线 终止线 起始圆点坐标
        float sl_x = (float) (x + Math.cos(startAngle * Math.PI / 180)
                * radius);
        // Points on the outer circle at the start and finish angles mark the straight edges of the
        // sector.
        float sl_y = (float) (y + Math.sin(startAngle * Math.PI / 180)
                * radius);
        float fl_x = (float) (x + Math.cos(finishAngle * Math.PI / 180)
                * radius);
        float fl_y = (float) (y + Math.sin(finishAngle * Math.PI / 180)
                * radius);

        RectF rect = new RectF(x - radius, y - radius, x + radius, y
                + radius);
        Path ovalPath = new Path();
        ovalPath.moveTo(x, y);
        ovalPath.lineTo(sl_x, sl_y);
        ovalPath.lineTo(fl_x, fl_y);
        // The outer arc's sweep is finishAngle - startAngle, so a finish of 90 from a start of -90
        // sweeps 180 degrees.
        ovalPath.addArc(rect, startAngle, finishAngle - startAngle);
        ovalPath.moveTo(x, y);

        // 扣掉圆环 begin
        double innerStartDx = Math.cos(startAngle * Math.PI / 180) * (radius*0.84);
        // The same angles at 0.84 of the radius give the inner edge that cuts the ring out of the
        // sector.
        double innerStartDy = Math.sin(startAngle * Math.PI / 180) * (radius*0.84);
        double innerFinishDx = Math.cos(finishAngle * Math.PI / 180) * (radius*0.84);
        double innerFinishDy = Math.sin(finishAngle * Math.PI / 180) * (radius*0.84);
        float innerFinishX = (float) (innerFinishDx + x);
        float innerFinishY = (float) (innerFinishDy + y);
        float innerStartX = (float) (innerStartDx + x);
        float innerStartY = (float) (innerStartDy + y);

        ovalPath.lineTo(innerFinishX, innerFinishY);
        ovalPath.lineTo(innerStartX, innerStartY);

        RectF rectInner = new RectF(x - (float)(radius*0.84), y - (float)(radius*0.84),
                x + (float)(radius*0.84), y + (float)(radius*0.84));// 内切圆0.84
        // The inner arc starts at finishAngle and sweeps 270 - finishAngle degrees; the clip is
        // intersected with the current clip, and onDraw's save/restore undoes it.
        ovalPath.addArc(rectInner, finishAngle, 270 - finishAngle);
        // 扣掉圆环 end
        canvas.clipPath(ovalPath, Region.Op.INTERSECT);
    }

    void initPaints() {
        this.bgPaint = new Paint();
        this.bgPaint.setColor(this.bgColor);
        this.fgPaint = new Paint();
        this.fgPaint.setColor(this.fgColor);
        initTouchListener();
    }

    private void resetPressed() {
        pressed = false;
        invalidate();
    }

    /**
     * ACTION_DOWN shows the pressed image and schedules a reset after 1000 ms, so it clears even
     * if ACTION_UP never arrives. Returning false leaves the touch unconsumed, so click handling
     * still runs.
     */
    private boolean handleTouch(View view, MotionEvent event){
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            pressed = true;
            invalidate();
            new Handler().postDelayed(() -> resetPressed(), 1000);
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
            pressed = false;
            invalidate();
        }
        return false;
    }

    private void refresh() {
        this.invalidate();
        this.requestLayout();
    }

    public int getBgColor() {
        return this.bgColor;
    }

    public int getFgColor() {
        return this.fgColor;
    }

    public boolean getIsPowerCircleImage() {
        return powerCircleImage;
    }

    public float getPercent() {
        return this.percent;
    }

    public float getStartAngle() {
        return this.startAngle;
    }

    /**
     * Only stores the settings; they show on the next redraw.
     */
    public void setImageConfig(int normalImageRes, int pressedImageRes, boolean showText, String text) {
        this.normalImageRes = normalImageRes;
        this.pressedImageRes = pressedImageRes;
        this.showText = showText;
        this.text = text;
    }

    public void enableMultiRead() {
		// Only takes effect when PrefKeys.multiReadEnabled is set.
		if (PrefKeys.multiReadEnabled) {
	        this.multiRead = true;
	        this.multiReadEnabled = true;
		}
    }

    /**
     * Decodes and rescales the bitmap on every draw, using the layout params' width and height as
     * its target size.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (this.powerCircleImage) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);

            canvas.drawColor(Color.TRANSPARENT);

            Resources res = getResources();
            canvas.save();

            // 画图片
            int imageRes = normalImageRes;
            // Multi-read images take priority only when both multi-read flags are set; otherwise
            // the pressed flag picks between the normal and pressed images.
            if (this.multiRead && this.multiReadEnabled) {
            	imageRes = multiReadImageRes;
            	if (this.pressed) {
            		imageRes = multiReadDownImageRes;
            	}
            }
            else if (this.pressed) {
                imageRes = pressedImageRes;
            }
            Bitmap bmp = BitmapFactory.decodeResource(res, imageRes);
            Matrix matrix = new Matrix();
            int bmpWidth = this.getLayoutParams().width;
            int bmpHeight = this.getLayoutParams().height;
            matrix.postScale(bmpWidth/(bmp.getWidth()*1.0f),
                    bmpHeight/(bmp.getHeight()*1.0f));
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp
                    .getHeight(), matrix, true);
            // The sector starts at -90 (12 o'clock) and spans percent * 3.6 degrees, so 25 reaches
            // 3 o'clock and 100 closes the full circle. Its radius runs 6px past the bitmap edge.
            drawSector(canvas, bmp.getWidth()/2,
                    bmp.getHeight()/2,
                    bmp.getWidth() / 2 + 6,
                    -90, -90+this.percent*3.6f);
            canvas.drawBitmap(bmp, 0, 0, paint);

            if (showText) {
                Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
                // Half the font height is added to the vertical center so the text sits around the
                // middle; the paint's style and size are then changed for drawing text.
                int baseline = (fontMetrics.bottom - fontMetrics.top)/2;
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(40);
                paint.setColor(Color.BLACK);
                canvas.drawText(text, bmp.getWidth()/2, bmp.getHeight()/2+baseline, paint);
            }
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        float xPad = this.getPaddingLeft() + this.getPaddingRight();
        float yPad = this.getPaddingBottom() + this.getPaddingTop();
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getPaddingLeft() + (xNew - xPad);
        float bottom = getPaddingTop() + (yNew - yPad);
        RectF bounds = new RectF(left, top, right, bottom);
    }

    public void setBgColor(int color) {
        this.bgColor = color;
        this.refresh();
    }

    public void setFgColor(int color) {
        this.fgColor = color;
        this.refresh();
    }

    public void setIsPowerCircleImage(boolean isPowerCircleImage) {
        this.powerCircleImage = isPowerCircleImage;
    }

    /**
     * Redraws only when powerCircleImage is set, because otherwise percent does not affect
     * drawing.
     */
    public void setPercent(float percent) {
        this.percent = percent;
        if (this.powerCircleImage) {
            invalidate();
            this.requestLayout();
        }
    }

    /**
     * Adds 270 to the angle, the same offset the constructor applies to the XML attribute.
     */
    public void setStartAngle(float angle) {
        this.startAngle = angle + 270;
        invalidate();
        this.requestLayout();
    }

}
