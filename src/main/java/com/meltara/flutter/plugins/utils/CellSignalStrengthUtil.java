/*
 * Reads LTE signal values (RSRQ, RSSNR and signal strength) from a CellSignalStrengthLte. Where
 * the OS level allows, it uses the public getters. Otherwise it reads private fields by reflection
 * through ReflectUtils. getSignalStrength also takes the app's target SDK from TargetSdkUtil into
 * account. On newer systems it tries getRssi first and then the first int that writeToParcel
 * writes. Each method is static and keeps no state.
 */
package com.meltara.flutter.plugins.utils;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.telephony.CellSignalStrengthLte;

import com.blankj.utilcode.util.ReflectUtils;

import java.lang.reflect.Method;

public class CellSignalStrengthUtil {

    /**
     * Returns null for null input. On API 26 and up it returns the int getter's value boxed as an
     * Integer; below that it returns whatever Number the field holds.
     */
    public static Number getRsrq(CellSignalStrengthLte cellSignalStrengthLte) {
        if (cellSignalStrengthLte == null) {
            return null;
        } else {
            // From API 26 the getter exists; below it the field "mRsrq" is read by reflection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return cellSignalStrengthLte.getRsrq();
            }
            Number n = ReflectUtils.reflect(cellSignalStrengthLte).field("mRsrq").get();
            return n;
        }
    }

    public static Number getRssnr(CellSignalStrengthLte cellSignalStrengthLte) {
        if (cellSignalStrengthLte == null) {
            return null;
        } else {
            // Same split as getRsrq: getter from API 26, reflection on "mRssnr" below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return cellSignalStrengthLte.getRssnr();
            }
            Number n = ReflectUtils.reflect(cellSignalStrengthLte).field("mRssnr").get();
            return n;
        }
    }

    /**
     * The reflection path is chosen when either the app's target SDK or the device level is below
     * 28. On the other path, null input returns null and the two readings below are tried in
     * order.
     */
    public static Number getSignalStrength(Context ctx, CellSignalStrengthLte cellSignalStrengthLte) {
        /**
         * targetSdk或系统版本低于28时通过反射获取
         */
        if (TargetSdkUtil.getTargetSdkVersion(ctx) < 28 || Build.VERSION.SDK_INT < 28) {
            Number n = ReflectUtils.reflect(cellSignalStrengthLte).field("mSignalStrength").get();
            return n;
        } else {
            if (cellSignalStrengthLte == null) {
                return null;
            }

            // 方法一 通过getRssi
            try {
                // getMethod throws instead of returning null when getRssi is absent, so the catch
                // below is what passes control on to the parcel reading.
                Method getRssi = CellSignalStrengthLte.class.getMethod("getRssi");
                if (getRssi != null) {
                    return cellSignalStrengthLte.getRssi();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // 方法二 通过writeToParcel写入后用readInt读取第一个字段
                Parcel p = Parcel.obtain();
                cellSignalStrengthLte.writeToParcel(p, 0);
                p.setDataPosition(0);
                int value = p.readInt();
                return value;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
