package com.meltara.scsp.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.meltara.basis.util.EquipmentInfoUtil;
import com.meltara.scsp.SCSP;

/**
 * The device: its kind (getEquipmentType, from basis EquipmentInfoUtil) and how much of its
 * memory is in use.
 */
public class EQPUtil extends EquipmentInfoUtil {

    /**
     * The share of the device's memory in use, in percent (0 when the total is unknown).
     */
    public static int getUsedMemPercent() {
        ActivityManager am = (ActivityManager) SCSP.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // Done in long arithmetic, multiplying by 100 before dividing, then truncated. With
        // 8,000,000,000 total and 2,000,000,000 free: 6,000,000,000 * 100 / 8,000,000,000 = 75.
        return info.totalMem > 0 ? (int) ((info.totalMem - info.availMem) * 100 / info.totalMem) : 0;
    }
}
