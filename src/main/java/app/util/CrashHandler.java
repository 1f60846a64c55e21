package app.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.bluetooth.btcardsdk.bluetoothutils.Prefs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the app's log lines (saveLog, LogTree) and uncaught crashes to a file a day in the log
 * folder, the folder AboutActivity zips and shares.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * Installs this handler; the crash is logged, then handed on to the handler it replaces.
     */
    public void init() {
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        saveLog("Crash in thread " + thread.getName() + ": " + Log.getStackTraceString(e));
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, e);
        }
    }

    /**
     * Appends the message, time-stamped, to today's file. A failure is only printed.
     */
    public synchronized void saveLog(String message) {
        Date now = new Date();
        try {
            File dir = getLogDir(Prefs.appContext);
            dir.mkdirs();
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
            try (Writer writer = new FileWriter(new File(dir, day + ".log"), true)) {
                writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + message + "\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The log folder, as AboutActivity finds it: &lt;external cache&gt;/Logs from Android 11 (R),
     * else &lt;external storage&gt;/BTCardLog.
     */
    public static File getLogDir(Context context) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new File(context.getExternalCacheDir().getCanonicalPath(), "Logs");
        }
        return new File(Environment.getExternalStorageDirectory().getPath(), "BTCardLog");
    }
}
