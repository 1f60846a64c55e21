/*
 * A ListView that reports its top and bottom edges through StateCheck for a pull layout; an empty
 * list allows pull-down but refuses pull-up.
 */
package com.base.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import app.listener.StateCheck;

public class PullableListView extends ListView implements StateCheck {

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean canRefresh = true;
	private boolean canLoadMore = true;

	@Override
	public boolean canPullDown() {
		if(!canRefresh) return false;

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
			return false;
		} else {
			// The last item must be visible, and its child, at index last minus first visible,
			// must end within the measured height.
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
