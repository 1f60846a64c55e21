/*
 * Checks that a Timber line and a crash passed through CrashHandler both land in the log folder
 * that AboutActivity zips.
 */
package app.util;

import static org.junit.Assert.assertTrue;

import android.app.Application;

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
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // the crash is handed on to a no-op here, not to the crash-report SDK's handler, which ends the process
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        try {
            Timber.d("reader %s opened", "BR#A1");
            // init captures the no-op handler set above as the one to forward to, so the crash
            // below is logged without ending the test.
            CrashHandler.getInstance().init();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }

        // This is the folder getLogDir gives from Android 11 on, so the test assumes an emulated
        // SDK of at least that level.
        File[] files = new File(app.getExternalCacheDir(), "Logs").listFiles();
        String text = new String(Files.readAllBytes(files[0].toPath()));
        assertTrue(text, text.contains("reader BR#A1 opened"));
        assertTrue(text, text.contains("IllegalStateException: boom"));
    }
}
