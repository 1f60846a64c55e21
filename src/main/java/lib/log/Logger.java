package lib.log;

import timber.log.Timber;

/**
 * The app's one logger: every line goes to Timber, whose planted tree writes the log files.
 */
public final class Logger {
    private Logger() {
    }

    public static void log(String format, Object... args) {
        Timber.d(format, args);
    }
}
