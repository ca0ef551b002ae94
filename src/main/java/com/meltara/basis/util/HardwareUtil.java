package com.meltara.basis.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

/**
 * Memory and storage sizes of the device, in bytes.
 */
public class HardwareUtil {

    public static long getRamSize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem;
    }

    /**
     * The size of the internal data partition.
     */
    public static long getRomSize() {
        // getTotalBytes counts the whole partition, used or free; it needs API 18.
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }
}
