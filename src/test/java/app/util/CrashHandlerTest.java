package app.util;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.utils.LogTree;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void logLinesAndCrashesGoToTheFolderAboutZips() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Prefs.appContext = app;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Timber.plant(new LogTree());
        try {
            Timber.d("reader %s opened", "BR#A1");
            CrashHandler.getInstance().init();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            Timber.uprootAll();
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }

        File[] files = new File(app.getExternalCacheDir(), "Logs").listFiles();
        String text = new String(Files.readAllBytes(files[0].toPath()));
        assertTrue(text, text.contains("reader BR#A1 opened"));
        assertTrue(text, text.contains("IllegalStateException: boom"));
    }
}
