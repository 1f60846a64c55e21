/*
 * A horizontal row of dot images that serves as an indicator: setCountNum rebuilds the dots, all
 * unselected, and setSelectOrder then marks one of them by index.
 */
package com.base.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bluetooth.lock_vanderbilt.R;

/**
 * 封装的图片指示器
 */
public class ImageCountView extends LinearLayout {

	private int selectedImageRes = R.drawable.icon_dot_on;
	private int unselectedImageRes = R.drawable.icon_dot_off;
	private ImageView dots[];

	public ImageCountView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setOrientation(HORIZONTAL);
	}

	/**
	 * Removes only the dots this view added earlier, so other children stay; the padding of 8 is
	 * in pixels.
	 */
	public void setCountNum(int count) {
		if (dots != null) {
			for (int i = 0; i < dots.length; i++) {
				removeView(dots[i]);
			}
		}
		dots = new ImageView[count];

		for (int i = 0; i < count; i++) {
			dots[i] = new ImageView(getContext());
			dots[i].setImageResource(unselectedImageRes);
			dots[i].setPadding(8, 0, 8, 0);

			this.addView(dots[i]);
		}
	}

	public void setSelectOrder(int i) {
		// Needs setCountNum to have run first, since dots is null before it; an index at or past
		// the count changes nothing, and a negative one leaves every dot unselected.
		if (i >= dots.length)
			return;

		int count = 0;
		for (ImageView dot : dots) {
			dot.setImageResource(count == i ? selectedImageRes
					: unselectedImageRes);
			count++;
		}
	}
}
