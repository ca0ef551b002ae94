/*
 * Reads the cell identity, MCC and MNC of an Android CellInfo. Each method picks one of two paths.
 * When both the app's target SDK from TargetSdkUtil and the device's SDK are at least P, it casts
 * to the runtime subclass and calls the platform identity getters. Otherwise it passes the whole
 * object and a name string to R2D2Reflect. On the typed path, CDMA cells, unmatched subclasses and
 * any thrown exception all give null, so callers must handle a null result.
 */
package com.meltara.flutter.plugins.cellular;

import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;

import com.meltara.flutter.plugins.utils.TargetSdkUtil;

/**
 *  CellInfo工具类
 */

public class CellInfoUtil {

    /**
     * 获取ci
     */
    public static Number getCellId(Context context, CellInfo cellInfo) {
        // Both checks must pass. An app targeting below P on a P device takes the reflection
        // branch, and so does a P-targeting app on an older device.
        if (TargetSdkUtil.getTargetSdkVersion(context) >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                if (cellInfo instanceof CellInfoGsm) {
                    CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
                    CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();
                    // GSM, WCDMA and LTE return an int that is boxed into the Number. The NR
                    // branch returns the long from getNci, so callers must not assume an Integer.
                    return cellIdentityGsm.getCid();

                } else if (cellInfo instanceof CellInfoWcdma) {
                    CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
                    CellIdentityWcdma cellIdentityNr = cellInfoWcdma.getCellIdentity();
                    return cellIdentityNr.getCid();

                } else if (cellInfo instanceof CellInfoCdma) {
                    // CDMA cells yield null on this path and never reach the later checks.
                    return null;
                } else if (cellInfo instanceof CellInfoLte) {
                    return ((CellInfoLte) cellInfo).getCellIdentity().getCi();
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && cellInfo instanceof CellInfoNr) {
                    CellInfoNr cellInfoNr = (CellInfoNr) cellInfo;
                    CellIdentity cellIdentity = cellInfoNr.getCellIdentity();
                    // CellInfoNr reports its identity as the general CellIdentity, so the cast is
                    // guarded. Any other identity type falls through to the null return.
                    if (cellIdentity instanceof CellIdentityNr) {
                        return ((CellIdentityNr) cellIdentity).getNci();
                    }
                }
            } catch (Exception e) {
                // Failures are only printed, and the method then returns null instead of
                // propagating.
                e.printStackTrace();
            }
            return null;
        } else {
            // This path does no subclass dispatch: the whole CellInfo goes to the helper with the
            // name "Ci", and its result is returned as is.
            return R2D2Reflect.getNumber(cellInfo, "Ci");
        }
    }

    /**
     * 获取mcc
     */
    public static String getMcc(Context context, CellInfo cellInfo) {
        // Same gate and dispatch as getCellId. The MCC comes back as a String, which
        // CellularCollector accepts only at exactly three characters.
        if (TargetSdkUtil.getTargetSdkVersion(context) >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                if (cellInfo instanceof CellInfoGsm) {
                    CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
                    CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();
                    return cellIdentityGsm.getMccString();

                } else if (cellInfo instanceof CellInfoWcdma) {
                    CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
                    CellIdentityWcdma cellIdentityNr = cellInfoWcdma.getCellIdentity();
                    return cellIdentityNr.getMccString();

                } else if (cellInfo instanceof CellInfoCdma) {
                    return null;
                } else if (cellInfo instanceof CellInfoLte) {
                    return ((CellInfoLte) cellInfo).getCellIdentity().getMccString();
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && cellInfo instanceof CellInfoNr) {
                    CellInfoNr cellInfoNr = (CellInfoNr) cellInfo;
                    CellIdentity cellIdentity = cellInfoNr.getCellIdentity();
                    if (cellIdentity instanceof CellIdentityNr) {
                        return ((CellIdentityNr) cellIdentity).getMccString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } else {
            return R2D2Reflect.getString(cellInfo, "Mcc");
        }
    }

    /**
     * 获取mnc
     */
    public static String getMnc(Context context, CellInfo cellInfo) {
        // The MNC stays a String because CellularCollector pads a one-character value with a
        // leading zero and accepts only one to three characters.
        if (TargetSdkUtil.getTargetSdkVersion(context) >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                if (cellInfo instanceof CellInfoGsm) {
                    CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
                    CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();
                    return cellIdentityGsm.getMncString();

                } else if (cellInfo instanceof CellInfoWcdma) {
                    CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
                    CellIdentityWcdma cellIdentityNr = cellInfoWcdma.getCellIdentity();
                    return cellIdentityNr.getMncString();

                } else if (cellInfo instanceof CellInfoCdma) {
                    return null;
                } else if (cellInfo instanceof CellInfoLte) {
                    return ((CellInfoLte) cellInfo).getCellIdentity().getMncString();
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && cellInfo instanceof CellInfoNr) {
                    CellInfoNr cellInfoNr = (CellInfoNr) cellInfo;
                    CellIdentity cellIdentity = cellInfoNr.getCellIdentity();
                    if (cellIdentity instanceof CellIdentityNr) {
                        return ((CellIdentityNr) cellIdentity).getMncString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } else {
            return R2D2Reflect.getString(cellInfo, "Mnc");
        }
    }
}
