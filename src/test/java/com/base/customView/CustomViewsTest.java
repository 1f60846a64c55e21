/*
 * Drives three custom views under Robolectric without a screen: a pull-to-refresh layout fed
 * synthetic touches, a dot row that marks one selected image, and a progress ring whose
 * main-looper work must end with its activity. Each test builds its view from the application
 * context or a built activity, acts on it, then checks child views, drawables or the main looper's
 * queue. The touch helper stamps every event with the current uptime, so the events of one gesture
 * arrive in time order.
 */
package com.base.customView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bluetooth.lock_vanderbilt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pullPastThresholdRefreshesUntilFinished() throws InterruptedException {
        PullToRefreshLayout layout = new PullToRefreshLayout(context, null);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Header, pullable list and load-more footer are added in this order before measuring, so
        // the layout holds all three children when it is laid out.
        layout.addView(inflater.inflate(R.layout.refresh_head, layout, false));
        PullableListView list = new PullableListView(context, null);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new String[] {"A", "B"}));
        layout.addView(list, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(inflater.inflate(R.layout.load_more, layout, false));
        // An exact 480 by 800 measure and layout gives the views real sizes; views that are never
        // measured have zero size, so no pull could reach the refresh threshold.
        layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 480, 800);
        // A one-element array lets the anonymous listener count calls, since a local int cannot be
        // changed from inside it.
        int[] refreshes = new int[1];
        layout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshes[0]++;
            }

            @Override
            public void onLoadMore() {
            }
        });

        // Gesture: down at y 10, moves to 70, 130, 190 and 250, up at 250, which is a raw pull of
        // 240 px in four 60 px steps and must pass the refresh threshold.
        touch(layout, MotionEvent.ACTION_DOWN, 10);
        for (int y = 70; y <= 250; y += 60) {
            touch(layout, MotionEvent.ACTION_MOVE, y);
        }
        touch(layout, MotionEvent.ACTION_UP, 250);

        // One release gives exactly one refresh, and the layout reports state 2 while the header
        // label shows the refreshing string.
        assertEquals(1, refreshes[0]);
        assertEquals(2, layout.getState());
        TextView label = layout.findViewById(R.id.state_tv);
        assertEquals(context.getString(R.string.refreshing), label.getText().toString());

        layout.refreshFinish();
        // The header slides back on the main looper; each pass sleeps 1 ms and runs the tasks now
        // due, for at most 2000 passes, until headerOffset reaches 0.
        for (int i = 0; i < 2000 && layout.headerOffset > 0; i++) {
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Afterwards the offset is exactly 0, the state is back to 0 and the spinner icon is
        // hidden.
        assertEquals(0f, layout.headerOffset, 0f);
        assertEquals(0, layout.getState());
        assertEquals(View.GONE, layout.findViewById(R.id.refreshing_icon).getVisibility());
    }

    @Test
    public void imageCountViewShowsTheSelectedDot() {
        ImageCountView dots = new ImageCountView(context, null);
        dots.setCountNum(3);
        dots.setSelectOrder(1);

        assertEquals(3, dots.getChildCount());
        // Drawables loaded from one resource share a ConstantState, so comparing it tells which
        // dot shows the on image; with count 3 and selection 1, only the middle child does.
        Drawable.ConstantState on = context.getDrawable(R.drawable.icon_dot_on).getConstantState();
        assertNotSame(on, ((ImageView) dots.getChildAt(0)).getDrawable().getConstantState());
        assertSame(on, ((ImageView) dots.getChildAt(1)).getDrawable().getConstantState());
        assertNotSame(on, ((ImageView) dots.getChildAt(2)).getDrawable().getConstantState());
    }

    @Test
    public void ringStopsTickingOnceItsScreenIsGone() {
        // setup() takes the activity through create, start and resume before the ring is set as
        // its content.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.get().setContentView(new CircleProgressBar(screen.get(), null));

        // After destroy, two seconds of main-looper time run; a next scheduled time of zero means
        // nothing is left queued, so the ring posts no further ticks.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    private static void touch(View view, int action, float y) {
        // Down time and event time are both now; x stays 100 and meta state 0, and only y and the
        // action vary. The event is recycled after dispatch because obtain takes it from a pool.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
