/*
 * Robolectric tests that fixed resource constants still name the expected entries in the app's
 * resources, and that MessageDialog puts its text in the view that the ResIdGroupB constant names.
 */
package app.res;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.TextView;

import app.ble.util.MessageDialog;
import com.bluetooth.lock.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PinnedResourcesTest {

    @Test
    public void pinnedNumbersNameTheirResources() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("ic_notification", res.getResourceEntryName(ResIdGroupA.icon));
        assertEquals("notification_foreground", res.getResourceEntryName(ResIdGroupC.notificationLayout));
        assertEquals("channel_alert", res.getResourceEntryName(ResIdGroupE.channelNameSecondary));
        // Index 3 of ResourceIds.ids must resolve to the entry startAngle.
        assertEquals("startAngle", res.getResourceEntryName(ResourceIds.ids[3]));
    }

    @Test
    public void messageDialogShowsItsMessageInThePinnedLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new MessageDialog(activity, "Searching programmer").showDialog();
        // The dialog is found through Robolectric's record of the last shown dialog, so showDialog
        // must really show one.
        TextView text = ShadowDialog.getLatestDialog().findViewById(ResIdGroupB.messageText);
        assertEquals("Searching programmer", text.getText().toString());
    }
}
