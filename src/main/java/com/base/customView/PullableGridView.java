/*
 * A GridView that tells a pull layout, through StateCheck, whether it sits at its top or bottom
 * edge; setters can turn off either check.
 */
package com.base.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import app.listener.StateCheck;

public class PullableGridView extends GridView implements StateCheck {

	public PullableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean canRefresh = true;
	private boolean canLoadMore = true;

	@Override
	public boolean canPullDown() {
		if(!canRefresh) return false;

		// An empty grid allows pulling both ways; otherwise item 0 must be the first child and its
		// top must not be scrolled above the view.
		if (getCount() == 0) {
			return true;
		} else
			return getFirstVisiblePosition() == 0
					&& getChildAt(0).getTop() >= 0;
	}

	@Override
	public boolean canPullUp() {
		if(!canLoadMore) return false;

		if (getCount() == 0) {
			return true;
		} else {
			// The last item's child, at index last minus first visible, must exist and end within
			// the measured height.
			return getLastVisiblePosition() == (getCount() - 1)
					&& getChildAt(getLastVisiblePosition()
							- getFirstVisiblePosition()) != null
					&& getChildAt(
							getLastVisiblePosition() - getFirstVisiblePosition())
							.getBottom() <= getMeasuredHeight();
		}
	}

	public void setCanLoadMore(boolean canLoadMore) {
		this.canLoadMore = canLoadMore;
	}

	public void setCanRefresh(boolean canRefresh) {
		this.canRefresh = canRefresh;
	}
}
