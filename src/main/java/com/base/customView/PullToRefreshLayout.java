/*
 * Stacks three children, a header, a content view that must implement StateCheck, and a footer,
 * and slides them vertically so the header shows on pull-down and the footer on pull-up.
 * dispatchTouchEvent turns finger movement into headerOffset or footerOffset, steps the state
 * through the pull and release stages, and calls the listener on release past a threshold. A Timer
 * then sends messages every 5 ms to updateHandler, which eases the offsets back to the threshold
 * while a refresh or load runs, or to zero otherwise. onLayout places the children from the
 * offsets, and refreshFinish lets the offsets return to zero.
 */
package com.base.customView;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.listener.StateCheck;
import com.bluetooth.lock_vanderbilt.R;

import java.util.Timer;
import java.util.TimerTask;

public class PullToRefreshLayout extends RelativeLayout {

	/**
	 * States 1 and 3 mean pulled past the threshold but not yet released; 2 and 4 mean the
	 * listener was called and the spinner runs.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_PULL_DOWN_TO_REFRESH = 1;
	private static final int STATE_RELEASE_TO_REFRESHING = 2;
	private static final int STATE_PULL_UP_TO_LOAD = 3;
	private static final int STATE_RELEASE_TO_LOADING = 4;
	private int state = STATE_NORMAL;
	private View headerView;
	private View footerView;
	private View contentView;

	public float headerOffset = 0f;
	private float footerOffset = 0f;

	/**
	 * On first layout these are replaced by the measured heights of the first child of the header
	 * and of the footer.
	 */
	private float headerThreshold = 200f;
	private float footerThreshold = 200f;
	public float scrollStep = 8f;

	private boolean initialized = false;
	private boolean isMoving = false;
	private RotateAnimation rotateUpAnimation;
	private RotateAnimation spinAnimation;
	private float lastY;
	private float downY;
	/**
	 * Divides finger movement; it is recomputed on each move, so pulling gets stiffer as the
	 * offset grows.
	 */
	private float dampFactor = 2f;
	/**
	 * Cleared when a pull returns past zero, so the rest of that gesture can go the other way;
	 * both are reset on each down.
	 */
	private boolean canPullDown = true;
	private boolean canPullUp = true;

	private View headerArrow;
	private TextView headerLabel;
	private View headerLoadingView;
	private View headerSuccessView;
	private View footerArrow;
	private TextView footerLabel;
	private View footerLoadingView;
	private View footerSuccessView;

	private RefreshTimer updateTimer;
	/**
	 * Timer ticks arrive here on the thread that built the view, so every offset change from the
	 * timer happens on that thread.
	 */
	Handler updateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The step grows with the total offset: 8 at offset 0, 8 + 5 * tan(pi/4) = 13 at half
			// the height, and very large near the full height.
			scrollStep = (float) (8f + 5 * Math.tan(Math.PI / 2
					/ getMeasuredHeight()
					* (headerOffset + Math.abs(footerOffset))));

			// While a refresh or load runs and no finger is dragging, reaching the threshold sets
			// the offset to it and cancels the timer.
			if (!isMoving) {
				if (state == STATE_RELEASE_TO_REFRESHING
						&& headerOffset <= headerThreshold) {
					headerOffset = headerThreshold;
					updateTimer.cancelTask();
				} else if (state == STATE_RELEASE_TO_LOADING
						&& -footerOffset <= footerThreshold) {
					footerOffset = -footerThreshold;
					updateTimer.cancelTask();
				}
			}

			// Only one side moves per tick, the header first.
			if (headerOffset > 0) {
				headerOffset -= scrollStep;
			} else if (footerOffset < 0) {
				footerOffset += scrollStep;
			}

			// Passing zero ends the return: the offset is clamped, the timer stops and, unless a
			// refresh or load is running, labels and arrows reset.
			if (headerOffset < 0) {
				headerOffset = 0;
				headerArrow.clearAnimation();
				if (state != STATE_RELEASE_TO_REFRESHING
						&& state != STATE_RELEASE_TO_LOADING) {
					setState(STATE_NORMAL);
				}
				updateTimer.cancelTask();
			}
			if (footerOffset > 0) {
				footerOffset = 0;
				footerArrow.clearAnimation();
				if (state != STATE_RELEASE_TO_REFRESHING
						&& state != STATE_RELEASE_TO_LOADING) {
					setState(STATE_NORMAL);
				}
				updateTimer.cancelTask();
			}
			requestLayout();
		}
	};
	private int lastRawY;
	private int lastRawX;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Uses the widgets found by initViews, so a first layout must have run before any state
	 * change.
	 */
	private void setState(int state) {
		this.state = state;
		switch (state) {
		case STATE_NORMAL:
			headerSuccessView.setVisibility(View.GONE);
			headerLabel.setText(R.string.pull_to_refresh);
			headerArrow.clearAnimation();
			headerArrow.setVisibility(View.VISIBLE);
			footerSuccessView.setVisibility(View.GONE);
			footerLabel.setText(R.string.pullup_to_load);
			footerArrow.clearAnimation();
			footerArrow.setVisibility(View.VISIBLE);
			headerLoadingView.clearAnimation();
			headerLoadingView.setVisibility(View.GONE);
			footerLoadingView.clearAnimation();
			footerLoadingView.setVisibility(View.GONE);
			break;
		case STATE_PULL_DOWN_TO_REFRESH:
			headerLabel.setText(R.string.release_to_refresh);
			headerArrow.startAnimation(rotateUpAnimation);
			break;
		case STATE_RELEASE_TO_REFRESHING:
			headerArrow.clearAnimation();
			headerLoadingView.setVisibility(View.VISIBLE);
			headerArrow.setVisibility(View.INVISIBLE);
			headerLoadingView.startAnimation(spinAnimation);
			headerLabel.setText(R.string.refreshing);
			break;
		case STATE_PULL_UP_TO_LOAD:
			footerLabel.setText(R.string.release_to_load);
			footerArrow.startAnimation(rotateUpAnimation);
			break;
		case STATE_RELEASE_TO_LOADING:
			footerArrow.clearAnimation();
			footerLoadingView.setVisibility(View.VISIBLE);
			footerArrow.setVisibility(View.INVISIBLE);
			footerLoadingView.startAnimation(spinAnimation);
			footerLabel.setText(R.string.loading);
			break;
		}
	}

	private void startAutoUpdate() {
		// Replaces any running task; the first message goes at once, then one every 5 ms.
		updateTimer.scheduleTask(5);
	}

	private void initViews() {
		headerArrow = headerView
				.findViewById(R.id.pull_icon);
		headerLabel = headerView
				.findViewById(R.id.state_tv);
		headerLoadingView = headerView
				.findViewById(R.id.refreshing_icon);
		headerSuccessView = headerView
				.findViewById(R.id.state_iv);

		footerArrow = footerView
				.findViewById(R.id.pullup_icon);
		footerLabel = footerView
				.findViewById(R.id.loadstate_tv);
		footerLoadingView = footerView
				.findViewById(R.id.loading_icon);
		footerSuccessView = footerView
				.findViewById(R.id.loadstate_iv);
	}

	/**
	 * Both resources must define rotations because of the casts; the linear interpolator keeps the
	 * spin at a steady speed.
	 */
	private void init(Context context) {
		updateTimer = new RefreshTimer(updateHandler);
		rotateUpAnimation = (RotateAnimation) AnimationUtils.loadAnimation(
				context, R.anim.pull_arrow_flip);
		spinAnimation = (RotateAnimation) AnimationUtils
				.loadAnimation(context, R.anim.refresh_spin);

		LinearInterpolator lir = new LinearInterpolator();
		rotateUpAnimation.setInterpolator(lir);
		spinAnimation.setInterpolator(lir);
	}

	/**
	 * 0 while one pointer is tracked; -1 after a second pointer goes down or up, so the next move
	 * only resyncs lastY and the offset does not jump.
	 */
	private int activePointer;

	/**
	 * Handles every event before the children and always returns true, so this layout takes the
	 * whole gesture while still passing it on through super.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			lastY = downY;
			// A new touch stops any running return, so the finger takes over from the current
			// offset.
			updateTimer.cancelTask();
			activePointer = 0;
			resetFlags();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			activePointer = -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (activePointer == 0) {
				// Pull-down is tried first and only while no load runs; pull-up only while no
				// refresh runs.
				if (((StateCheck) contentView).canPullDown() && canPullDown
						&& state != STATE_RELEASE_TO_LOADING) {
					// A 40 px move with dampFactor 2 adds 20 px.
					headerOffset += (ev.getY() - lastY) / dampFactor;
					if (headerOffset < 0) {
						headerOffset = 0;
						canPullDown = false;
						canPullUp = true;
					}
					if (headerOffset > getMeasuredHeight()) {
						headerOffset = getMeasuredHeight();
					}
					// Dragging during a refresh keeps the handler from pinning the offset until
					// release.
					if (state == STATE_RELEASE_TO_REFRESHING) {
						isMoving = true;
					}
				} else if (((StateCheck) contentView).canPullUp() && canPullUp
						&& state != STATE_RELEASE_TO_REFRESHING) {
					footerOffset += (ev.getY() - lastY) / dampFactor;
					if (footerOffset > 0) {
						footerOffset = 0;
						canPullDown = true;
						canPullUp = false;
					}
					if (footerOffset < -getMeasuredHeight()) {
						footerOffset = -getMeasuredHeight();
					}
					if (state == STATE_RELEASE_TO_LOADING) {
						isMoving = true;
					}
				} else {
					resetFlags();
				}
			} else {
				activePointer = 0;
			}

			lastY = ev.getY();
			// 2 at offset 0, and 2 + 2 * tan(pi/4) = 4 at half the view height.
			dampFactor = (float) (2 + 2 * Math.tan(Math.PI / 2
					/ getMeasuredHeight()
					* (headerOffset + Math.abs(footerOffset))));
			requestLayout();

			if (headerOffset <= headerThreshold
					&& state == STATE_PULL_DOWN_TO_REFRESH) {
				setState(STATE_NORMAL);
			}
			if (headerOffset >= headerThreshold && state == STATE_NORMAL) {
				setState(STATE_PULL_DOWN_TO_REFRESH);
			}
			if (-footerOffset <= footerThreshold
					&& state == STATE_PULL_UP_TO_LOAD) {
				setState(STATE_NORMAL);
			}
			if (-footerOffset >= footerThreshold && state == STATE_NORMAL) {
				setState(STATE_PULL_UP_TO_LOAD);
			}

			// Once the content has moved more than 8 px, children get this event as a cancel, so
			// they drop any press in progress.
			if (headerOffset + Math.abs(footerOffset) > 8) {
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (headerOffset > headerThreshold || -footerOffset > footerThreshold) {
				isMoving = false;
			}

			if (state == STATE_PULL_DOWN_TO_REFRESH) {
				setState(STATE_RELEASE_TO_REFRESHING);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == STATE_PULL_UP_TO_LOAD) {
				setState(STATE_RELEASE_TO_LOADING);
				if (refreshListener != null) {
					refreshListener.onLoadMore();
				}
			}

			// Every release starts the timer, which eases toward the threshold or toward zero.
			startAutoUpdate();

			break;
		}
		super.dispatchTouchEvent(ev);

		return true;
	}

	public int getState() {
		return state;
	}

	private OnRefreshListener refreshListener;

	/**
	 * Every branch returns false, so this layout never takes events from its children this way.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int y = (int) ev.getRawY();
		int x = (int) ev.getRawX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastRawY = y;
			lastRawX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs((x - lastRawX) * 3) > Math.abs(y - lastRawY)) {
				return false;
			} else {
				return false;
			}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		default:
			break;
		}
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are bound by index on the first layout only; the threshold lookups need the
		// header and footer to be ViewGroups.
		if (!initialized) {
			headerView = getChildAt(0);
			contentView = getChildAt(1);
			footerView = getChildAt(2);
			initialized = true;

			initViews();

			headerThreshold = ((ViewGroup) headerView).getChildAt(0)
					.getMeasuredHeight();
			footerThreshold = ((ViewGroup) footerView).getChildAt(0)
					.getMeasuredHeight();
		}

		// All three are stacked from the combined offset: with headerOffset 120 the content top is
		// at 120, the header ends there and the footer starts at the content's bottom.
		headerView.layout(0, (int) (headerOffset + footerOffset)
				- headerView.getMeasuredHeight(), headerView.getMeasuredWidth(),
				(int) (headerOffset + footerOffset));
		contentView.layout(0, (int) (headerOffset + footerOffset),
				contentView.getMeasuredWidth(),
				(int) (headerOffset + footerOffset)
						+ contentView.getMeasuredHeight());
		footerView.layout(0, (int) (headerOffset + footerOffset)
				+ contentView.getMeasuredHeight(), footerView
				.getMeasuredWidth(), (int) (headerOffset + footerOffset)
				+ contentView.getMeasuredHeight()
				+ footerView.getMeasuredHeight());
	}

	/**
	 * Ends a refresh or a load started through the listener: the spinner stops and the header or
	 * footer returns.
	 */
	public void refreshFinish() {
		// With the state back to normal the timer no longer pins the offset, so it runs down to
		// zero.
		setState(STATE_NORMAL);
		startAutoUpdate();
	}

	public void setCanPullUp(boolean canPullUp) {
		this.canPullUp = canPullUp;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.refreshListener = listener;
	}

	private void resetFlags() {
		canPullDown = true;
		canPullUp = true;
	}

	public interface OnRefreshListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/**
	 * Holds one Timer and at most one repeating task, which sends an empty message to the handler
	 * each period.
	 */
	class RefreshTimer {

		private Handler handler;
		private Timer timer;// 定时器
		private TimerMessageTask task;// 任务

		public RefreshTimer(Handler handler) {
			this.handler = handler;
			this.timer = new Timer();
		}

		public void cancelTask() {
			if (task != null) {
				task.cancel();
				task = null;
			}
		}

		public void scheduleTask(long period) {
			if (task != null) {
				task.cancel();
				task = null;
			}
			task = new TimerMessageTask(this.handler);
			timer.schedule(task, 0, period);
		}

		class TimerMessageTask extends TimerTask {

			private Handler handler;

			public TimerMessageTask(Handler handler) {
				this.handler = handler;
			}

			@Override
			public void run() {
				// Runs on the Timer thread; sending through the Handler moves the work to the
				// Handler's thread.
				handler.obtainMessage().sendToTarget();
			}
		}
	}
}
