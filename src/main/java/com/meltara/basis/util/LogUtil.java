package com.meltara.basis.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The SDK's logger: shows lines in logcat while isShowLog is set and appends them to
 * log/sdk.log in the app's external files folder while isWriteLog is set (both off by default).
 */
public class LogUtil {

    /**
     * Public and not volatile: a change made on one thread may be seen late on others.
     */
    public static boolean isShowLog = false;

    public static boolean isWriteLog = false;

    private static File logFile;

    public static void init(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable; logFile then stays
        // null, and nothing is written even with isWriteLog set.
        File dir = context.getExternalFilesDir("log");
        if (dir != null) {
            logFile = new File(dir, "sdk.log");
        }
    }

    public static void setShow(boolean show) {
        isShowLog = show;
    }

    public static void setWrite(boolean write) {
        isWriteLog = write;
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    /**
     * The same as d(tag, msg): the context is not needed once init has found the log file.
     */
    public static void d(Context context, String tag, String msg) {
        d(tag, msg);
    }

    /**
     * The same as i(tag, msg): the context is not needed once init has found the log file.
     */
    public static void i(Context context, String tag, String msg) {
        i(tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    private static void log(int level, String tag, String msg) {
        if (isShowLog) {
            // valueOf turns a null msg into "null", since Log.println throws on a null message.
            Log.println(level, tag, String.valueOf(msg));
        }
        if (isWriteLog && logFile != null) {
            write(level, tag, msg);
        }
    }

    /**
     * Synchronized so that lines from several threads don't interleave in the file.
     */
    private static synchronized void write(int level, String tag, String msg) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        // The file is opened in append mode and closed again for every line.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            // Log levels run from VERBOSE 2 to ERROR 6, so charAt(level) maps 2 to 'V' and 6 to
            // 'E'; the two leading characters only fill indexes 0 and 1.
            writer.write(time + " " + "??VDIWE".charAt(level) + "/" + tag + ": " + msg + "\n");
        } catch (Exception e) {
            // a log line that can't be written is dropped
        }
    }
}
