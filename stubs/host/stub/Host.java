package stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.provider.Settings;

/**
 * The host's part under Robolectric: what the phone's system gives the app (its ANDROID_ID, which the
 * credential is bound to, and Bluetooth switched on).
 */
public final class Host {
    public static final String ANDROID_ID = "5f3a9c21d4e8b706";

    private Host() {
    }

    public static void phone(Context context) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }
}
