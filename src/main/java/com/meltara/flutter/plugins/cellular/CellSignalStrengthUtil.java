/*
 * Reads RSRQ, RSSNR and RSSI from an LTE signal-strength object. It uses the platform getter when
 * the SDK allows it and otherwise R2D2Reflect with a name string; RSSI also has a Parcel fallback.
 */
package com.meltara.flutter.plugins.cellular;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.telephony.CellSignalStrengthLte;

import com.meltara.flutter.plugins.utils.TargetSdkUtil;

public class CellSignalStrengthUtil {

    /**
     * 获取rsrq
     */
    public static Number getRsrq(CellSignalStrengthLte cellSS) {
        // A null input returns null before either path is tried.
        if (cellSS == null) {
            return null;
        } else {
            // The getter is used from API 26 (O); older devices go to reflection with the name
            // "Rsrq".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return cellSS.getRsrq();
            } else {
                return R2D2Reflect.getNumber(cellSS, "Rsrq");
            }
        }
    }

    /**
     * 获取rssnr
     */
    public static Number getRssnr(CellSignalStrengthLte cellSS) {
        if (cellSS == null) {
            return null;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return cellSS.getRssnr();
            } else {
                return R2D2Reflect.getNumber(cellSS, "Rssnr");
            }
        }
    }

    /**
     * 获取rssi
     */
    public static Number getRssi(Context context, CellSignalStrengthLte cellSS) {
        // This gate is tested before the null check, so on the older path a null cellSS is still
        // passed to the helper.
        if (TargetSdkUtil.getTargetSdkVersion(context) < Build.VERSION_CODES.P || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return R2D2Reflect.getNumber(cellSS, "mSignalStrength");
        } else if (cellSS == null) {
            return null;
        } else {
            try {
                Class<CellSignalStrengthLte> cls = CellSignalStrengthLte.class;
                // getMethod throws NoSuchMethodException when the method is absent instead of
                // returning null, so the catch below handles that case and the Parcel read
                // follows.
                if (cls.getMethod("getRssi") != null) {
                    return cellSS.getRssi();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 无 getRssi 时从 Parcel 的首个整数读取
            try {
                Parcel obtain = Parcel.obtain();
                cellSS.writeToParcel(obtain, 0);
                // Writing leaves the position at the end, so it must be rewound to 0 before
                // readInt can read the first value.
                obtain.setDataPosition(0);
                return obtain.readInt();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return null;
        }
    }
}
