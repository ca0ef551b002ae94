/*
 * Becomes the process-wide default uncaught-exception handler. On a crash it writes build and app
 * details plus the stack traces to a ".cr" file under the external cache dir's "error" folder,
 * then passes the crash to the handler it replaced. init must be called once with a Context before
 * any crash, because handleException and the file name use mContext. init also starts a thread
 * that lists existing ".cr" files and hands each one to postReport.
 */
package com.meltara.scsp.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.meltara.scsp.SCSP;

import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 错误收集类
 * 错误日志保存在外部缓存目录的 error 目录下.
 */
public class UncatchException implements Thread.UncaughtExceptionHandler {
    private static final String CRASH_REPORTER_EXTENSION = ".cr";
    public static final boolean DEBUG = true;
    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static UncatchException INSTANCE = null;
    public static final String TAG = "getUncatchException";
    private Context mContext;
    /**
     * Captured by init before this instance is installed. init must run only once, because a
     * second call would store this instance here and uncaughtException would then call itself.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private UncatchException() {
    }

    public static UncatchException getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UncatchException();
        }
        return INSTANCE;
    }

    public void init(Context context) {
        this.mContext = context;
        this.mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        sendPreviousReportsToServer();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Writes the report before delegating, since the previous handler normally ends the
        // process.
        handleException(throwable);
        this.mDefaultHandler.uncaughtException(thread, throwable);
    }

    public boolean handleException(Throwable ex) {
        if (ex == null) {
            return true;
        }
        String crashReport = ex.getLocalizedMessage();
        StringBuffer info = new StringBuffer();
        collectCrashDeviceInfo(this.mContext, info);
        saveCrashInfoToFile(info, ex);
        return true;
    }

    /**
     * Each Build field is read separately, so a field that fails to read is logged and skipped
     * without stopping the rest.
     */
    public void collectCrashDeviceInfo(Context ctx, StringBuffer info) {
        try {
            info.append("Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT + "\n");
            info.append("appPprocessName" + AppUtil.getCurProcessName(SCSP.getContext()) + "\n");
            info.append("appPackageName" + AppUtil.getPackageName(SCSP.getContext()) + "\n");
            info.append("appVersionName" + AppUtil.getVersionName(SCSP.getContext()) + "\n");
            info.append("sdkVersionName2.5.1\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (Field field : Build.class.getDeclaredFields()) {
            try {
                field.setAccessible(true);
                // get(null) reads static fields; an instance field throws here and is caught
                // below.
                info.append(field.getName() + ":" + field.get(null) + "\n");
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    private String saveCrashInfoToFile(StringBuffer info, Throwable ex) {
        String crashReport;
        Writer stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        try {
            ex.printStackTrace(printWriter);
            for (Throwable cause = ex.getCause(); cause != null; cause = cause.getCause()) {
                cause.printStackTrace(printWriter);
            }
            info.append(stringWriter.toString() + "\n");
            long timestamp = System.currentTimeMillis();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            Date date = new Date(timestamp);
            String time = format.format(date);
            // The file name is "crash-", then the time down to seconds, then the ANDROID_ID, then
            // ".cr"; the ".cr" suffix is what getCrashReportFiles filters on. The full path is
            // returned, or null on failure.
            String fileName = "crash-" + time + "-" + getUuid(this.mContext) + CRASH_REPORTER_EXTENSION;
            crashReport = this.mContext.getExternalCacheDir() + "/error/" + fileName;
            FileUtil.writeFile(crashReport, info.toString());
            return crashReport;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            printWriter.close();
            try {
                stringWriter.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs on the thread started by sendPreviousReportsToServer and hands each ".cr" file to
     * postReport in turn.
     */
    private void sendCrashReportsToServer(Context ctx) {
        SLog.d(TAG, "上传错误日志");
        File[] crFiles = getCrashReportFiles(ctx);
        if (crFiles != null && crFiles.length > 0) {
            for (File cr : crFiles) {
                postReport(cr);
            }
        }
    }

    private void postReport(File cr) {
    }

    /**
     * Can return null when there is no external cache dir or the error directory does not exist;
     * the caller checks for that.
     */
    private File[] getCrashReportFiles(Context ctx) {
        File cacheDir = ctx.getExternalCacheDir();
        if (cacheDir == null) {
            return null;
        }
        return new File(cacheDir.getAbsolutePath() + "/error/").listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(UncatchException.CRASH_REPORTER_EXTENSION);
            }
        });
    }

    private String getUuid(Context ctx) {
        // Reads Settings.Secure ANDROID_ID, which can be null, and in that case the file name
        // contains "null".
        return Settings.Secure.getString(ctx.getContentResolver(), "android_id");
    }

    public void sendPreviousReportsToServer() {
        // Listing files on a new thread keeps init from blocking its caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UncatchException.this.sendCrashReportsToServer(UncatchException.this.mContext);
            }
        }).start();
    }
}
