package com.bluetooth.utils;

import app.util.CrashHandler;
import timber.log.Timber;

/**
 * The planted Timber tree: each log line goes to logcat and to the day's file in the log folder.
 */
public class LogTree extends Timber.DebugTree {

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        super.log(priority, tag, message, t);
        CrashHandler.getInstance().saveLog(tag + ": " + message);
    }
}
