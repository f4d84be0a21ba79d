package com.tallevo;

import android.util.Log;

/**
 * Logs through android.util.Log under one tag. Each message is a format whose {} placeholders take
 * the arguments in order; a Throwable given as the last argument fills no placeholder and is logged
 * with its stack trace.
 */
public class Logger {

    private static final String TAG = "TalleVo";

    public void trace(String format, Object... args) {
        log(Log.VERBOSE, format, args);
    }

    public void debug(String format, Object... args) {
        log(Log.DEBUG, format, args);
    }

    public void info(String format, Object... args) {
        log(Log.INFO, format, args);
    }

    public void warn(String format, Object... args) {
        log(Log.WARN, format, args);
    }

    public void error(String format, Object... args) {
        log(Log.ERROR, format, args);
    }

    private void log(int priority, String format, Object... args) {
        int count = args == null ? 0 : args.length;
        Throwable throwable = null;
        if (count > 0 && args[count - 1] instanceof Throwable) {
            throwable = (Throwable) args[count - 1];
            count--;
        }
        String message = format(format, args, count);
        if (throwable != null) {
            message = message + '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(priority, TAG, message);
    }

    /** Replaces each {} in format with the next of the first count arguments; extra {} stay. */
    static String format(String format, Object[] args, int count) {
        if (format == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder(format.length() + 16 * count);
        int from = 0;
        int next = 0;
        int at;
        while (next < count && (at = format.indexOf("{}", from)) >= 0) {
            out.append(format, from, at).append(args[next++]);
            from = at + 2;
        }
        return out.append(format, from, format.length()).toString();
    }
}
