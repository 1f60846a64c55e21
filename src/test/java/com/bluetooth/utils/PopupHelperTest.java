/*
 * Checks PopupHelper's notice on a plain Activity. The popup shows the given text, and OK passes
 * index 0 to the callback and then dismisses the popup.
 */
package com.bluetooth.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bluetooth.lock_vanderbilt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PopupHelperTest {

    @Test
    public void noticeShowsItsTextAndOkCallsBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // -1 is a sentinel, so the assertion below proves the callback actually ran with index 0.
        int[] selected = {-1};
        // The popup is anchored on the activity's content view, which exists for any Activity
        // after setup.
        PopupHelper.showNoticeWithCallback(activity, android.R.id.content, "Reader renamed", index -> selected[0] = index);

        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View view = popup.getContentView();
        assertEquals("Reader renamed", ((TextView) view.findViewById(R.id.text_content)).getText().toString());
        view.findViewById(R.id.text_ok).performClick();
        assertEquals(0, selected[0]);
        assertFalse(popup.isShowing());
    }
}
