/*
 * Gates Android log output on one process-wide level: e, d and v write only when the level set by
 * updateLogLevel reaches their own, prefixing the tag with "Listener->" and the message with the
 * current thread's name.
 */
package com.obbetro.listener.tracker;

import android.util.Log;

public class MLogger {

    /**
     * Starts at 0 (OFF), so nothing is logged before updateLogLevel is first called.
     */
    private static int level;

    public static void e(String tag, String m, Object... o) {
        if (level >= LogLevel.ERROR.getLevel()) {
            Log.e(getTag(tag), getMessage(m, o));
        }
    }

    public static void d(String tag, String m, Object... o) {
        if (level >= LogLevel.DEBUG.getLevel()) {
            Log.d(getTag(tag), getMessage(m, o));
        }
    }

    public static void v(String tag, String m, Object... o) {
        if (level >= LogLevel.VERBOSE.getLevel()) {
            Log.v(getTag(tag), getMessage(m, o));
        }
    }

    /**
     * Example: on thread "main", ("Sent %s", "x") gives "main|Sent x"; a message holding a % with
     * no matching argument makes String.format throw.
     */
    private static String getMessage(String m, Object... o) {
        return getThread() + "|" + String.format(m, o);
    }

    private static String getTag(String tag) {
        return "Listener->" + tag;
    }

    private static String getThread() {
        return Thread.currentThread().getName();
    }

    // Log levels (levels are inclusive of level before)
    // -------------------------------------------------
    // OFF (0)
    // ERROR (1)
    // DEBUG (2)
    // VERBOSE (3)
    public enum LogLevel {
        OFF(0),
        ERROR(1),
        DEBUG(2),
        VERBOSE(3);

        private int level;

        LogLevel(int l) {
            this.level = l;
        }

        public int getLevel() {
            return this.level;
        }
    }

    public static void updateLogLevel(LogLevel level) {
        MLogger.level = level.getLevel();
    }
}
