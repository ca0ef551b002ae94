/*
 * Reads app and device state from Android system services, looking each service up from the given
 * Context on every call. isPlayingVideo combines the audio manager's music-active flag with the
 * package of the foreground task from getTopApp, checking it against the static players list. The
 * other methods report this process's id, name, package and version, or log the running tasks.
 * Nothing is cached between calls.
 */
package com.meltara.scsp.utils;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.AudioManager;

import java.util.List;

public class AppUtil {
    private static final String TAG = "AppUtil";
    /**
     * Package names that isPlayingVideo treats as players; a top package counts only if it equals
     * one of these entries exactly.
     */
    private static String[] players = new String[] {
            "","",
    };
    /**
     * Returns true only when audio is active and the foreground package is in players; the task
     * lookup is skipped entirely while no music plays.
     */
    public static boolean isPlayingVideo(Context context) {

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager.isMusicActive()) {
            String topApp = getTopApp(context);
            for (String appName : players) {
                if (appName.equals(topApp)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public static String getTopApp(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Service.ACTIVITY_SERVICE);
        if (null != am) {
            // Takes the first of at most one running task and reports its base (root) activity's
            // package, not its top activity's.
            ComponentName cn = ((ActivityManager.RunningTaskInfo) am.getRunningTasks(1).get(0)).baseActivity;
            return cn.getPackageName();
        }
        return null;
    }


    public static int getMyPid() {
        int mpid = android.os.Process.myPid();
        SLog.d(TAG, "myPid:" + mpid);

        return mpid;
    }

    /**
     * Only logs up to 50 running tasks, with each task's base and top activity, description and
     * activity counts; nothing is returned.
     */
    public static void getAppList(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Service.ACTIVITY_SERVICE);
        if (null != am) {
            List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(50);
            for (ActivityManager.RunningTaskInfo info:list) {
                SLog.d("VideoManagerService", "appName:" + info.baseActivity.getPackageName()
                        + ",baseActivity:" + info.baseActivity.getClassName()
                        + ",topActivity:" + info.topActivity.getClassName()
                        + ",desc:" + info.description
                        + ",numActivities:" + info.numActivities
                        + ",numRunning:" + info.numRunning
                );
            }
        }
    }


    /**
     * 获取应用包名
     */
    public static String getPackageName(Context context) {
        if (context != null) {
            return context.getPackageName();
        }
        return null;
    }

    /**
     * 获取应用版本号
     */
    public static String getVersionName(Context context) {
        String appVersionName = null;
        try {
            // Flags 0 request no extra package data; any failure, such as an unknown package, is
            // printed and yields null.
            PackageInfo versionInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionName = versionInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appVersionName;
    }

    /**
     * Finds this process by matching its pid among the running app processes; returns an empty
     * string, not null, when none matches or the list is null.
     */
    public static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = activityMgr.getRunningAppProcesses();
        if (null != processInfos) {
            for (ActivityManager.RunningAppProcessInfo appProcess : processInfos) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        }
        return "";
    }
}
