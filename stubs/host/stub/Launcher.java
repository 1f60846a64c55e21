package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bluetooth.btcardsdk.bluetoothutils.BleUtil;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothLeService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command's host (stubs/start.sh): Robolectric plays the phone's system. It starts the manifest's
 * Application and launcher activity with Bluetooth on, one door reader near the phone and the cloud and
 * firmware servers running, taps the disclaimer's agree box and button, follows the loading screen to the main
 * screen, prints each screen's visible texts and saves a PNG of each under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /** This try's own SDK key: the app's key setting is empty, so the app starts unregistered. */
    private static final String TRY_KEY = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";
    private final Application app = RuntimeEnvironment.getApplication();
    private int shown;

    @Test
    public void start() throws Exception {
        Host.phone(app);
        BleUtil.registerSdk(TRY_KEY);
        byte[] key = HexFormat.of().parseHex(TRY_KEY);
        Cloud.start(key);
        FirmwareServer.start();
        DoorReader front = new DoorReader(key, "C0:FF:EE:00:00:01", "BR#Front");
        front.offersService = true;
        front.near();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // what the system does for the main screen's startForegroundService and bindService
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.onBind(null));

        Activity disclaimer = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        disclaimer.findViewById(com.bluetooth.lock_vanderbilt.R.id.checkBox_dislaimer_agrees).performClick();
        disclaimer.findViewById(com.bluetooth.lock_vanderbilt.R.id.btn_dislaimer_agrees).performClick();
        Activity loading = open(next());
        Peripheral.run(2500, () -> false);
        open(next());
    }

    /** The next screen the app started, skipping system screens (permission and Bluetooth requests). */
    private Intent next() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                return intent;
            }
        }
        throw new IllegalStateException("the app started no further screen");
    }

    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen.getSimpleName());
        print(root);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            print(popup.getContentView());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens", ++shown + "-" + screen.getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + png.getPath());
        return activity;
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
