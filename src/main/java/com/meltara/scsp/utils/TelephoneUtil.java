/*
 * Reads phone, SIM and cell details from the TelephonyManager fetched on each call with
 * getSystemService("phone"). Methods that expose identifiers or location first ask PermissionUtil
 * and return null when the check fails. getCellInfo, getDeviceID and getMobileDbm catch exceptions
 * and fall back to a partial string, null or -1; the other methods let TelephonyManager exceptions
 * reach the caller.
 */
package com.meltara.scsp.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import java.util.List;

public class TelephoneUtil {
    /**
     * Indexes 0 to 5 follow TelephonyManager's SIM_STATE constants from UNKNOWN through READY;
     * getSimState values above 5 have no entry here.
     */
    public static final String[] simState = {"状态未知", "无SIM卡", "被PIN加锁", "被PUK加锁", "被NetWork PIN加锁", "已准备好"};

    /**
     * Builds "mcc-mnc-lac-cid" for GSM and "mcc-mnc-networkId-systemId-baseStationId" for CDMA. It
     * gives "mcc-mnc-null" without permission, without a location or on an exception, null for
     * another location type, and null when there is no operator.
     */
    public static String getCellInfo(Context mContext) {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService("phone");
        String operator = telephonyManager.getNetworkOperator();
        String cellInfo = null;
        if (TextUtils.isEmpty(operator)) {
            return null;
        }
        // Runs outside the try, so an operator string that is shorter than three characters or
        // non-numeric throws to the caller. parseInt also drops leading zeros; for example,
        // "12305" splits into 123 and 5.
        int mcc = Integer.parseInt(operator.substring(0, 3));
        int mnc = Integer.parseInt(operator.substring(3));
        try {
            if (PermissionUtil.checkLocationPermission(mContext)) {
                CellLocation location = telephonyManager.getCellLocation();
                if (location != null) {
                    if (location instanceof GsmCellLocation) {
                        cellInfo = mcc + "-" + mnc + "-" + ((GsmCellLocation) location).getLac() + "-" + ((GsmCellLocation) location).getCid();
                    } else if (location instanceof CdmaCellLocation) {
                        cellInfo = mcc + "-" + mnc + "-" + ((CdmaCellLocation) location).getNetworkId() + "-" + ((CdmaCellLocation) location).getSystemId() + "-" + ((CdmaCellLocation) location).getBaseStationId();
                    }
                } else {
                    cellInfo = mcc + "-" + mnc + "-null";
                }
            } else {
                cellInfo = mcc + "-" + mnc + "-null";
            }
            return cellInfo;
        } catch (Exception e) {
            String cellInfo2 = mcc + "-" + mnc + "-null";
            return cellInfo2;
        }
    }

    public static String getDeviceID(Context mContext) {
        try {
            if (PermissionUtil.checkReadPhoneStatePermission(mContext)) {
                TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService("phone");
                if (telephonyManager != null) {
                    // From API 26 it uses getImei, and before that getDeviceId; any exception,
                    // such as a SecurityException, is turned into null.
                    if (Build.VERSION.SDK_INT >= 26) {
                        return telephonyManager.getImei();
                    }
                    return telephonyManager.getDeviceId();
                }
                return null;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getSim(Context mContext) {
        if (PermissionUtil.checkReadPhoneStatePermission(mContext)) {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService("phone");
            return telephonyManager.getSimSerialNumber();
        }
        return null;
    }

    public static String getIMSI(Context mContext) {
        if (PermissionUtil.checkReadPhoneStatePermission(mContext)) {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService("phone");
            return telephonyManager.getSubscriberId();
        }
        return null;
    }

    public static String getPhoneNum(Context mContext) {
        if (PermissionUtil.checkReadPhoneStatePermission(mContext)) {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService("phone");
            return telephonyManager.getLine1Number();
        }
        return null;
    }

    public static String getNetworkOperator(Context mContext) {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService("phone");
        return telephonyManager.getNetworkOperator();
    }

    public static String getNetworkOperatorName(Context mContext) {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService("phone");
        return telephonyManager.getNetworkOperatorName();
    }

    public static String getCellLocation(Context mContext) {
        if (PermissionUtil.checkLocationPermission(mContext)) {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService("phone");
            // Returns "未知位置" when permission is granted but no location is reported, and null when
            // permission is missing.
            return telephonyManager.getCellLocation() != null ? telephonyManager.getCellLocation().toString() : "未知位置";
        }
        return null;
    }

    public static int getSimState(Context mContext) {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService("phone");
        return telephonyManager.getSimState();
    }

    /**
     * Returns -1 below API 17, without the phone-state permission, when there is no cell list or
     * on an exception. Otherwise each recognized cell overwrites dbm, so the value comes from the
     * last GSM, CDMA, WCDMA or LTE entry in the list, and WCDMA entries are read only from API 18.
     */
    public static int getMobileDbm(Context context) {
        int dbm = -1;
        try {
            TelephonyManager localTelephonyManager = (TelephonyManager) context.getSystemService("phone");
            List<CellInfo> cellInfoList = null;
            if (Build.VERSION.SDK_INT >= 17) {
                if (PermissionUtil.checkReadPhoneStatePermission(context)) {
                    cellInfoList = localTelephonyManager.getAllCellInfo();
                }
                if (cellInfoList != null) {
                    for (CellInfo cellInfo : cellInfoList) {
                        if (cellInfo instanceof CellInfoGsm) {
                            dbm = ((CellInfoGsm) cellInfo).getCellSignalStrength().getDbm();
                        } else if (cellInfo instanceof CellInfoCdma) {
                            dbm = ((CellInfoCdma) cellInfo).getCellSignalStrength().getDbm();
                        } else if (cellInfo instanceof CellInfoWcdma) {
                            if (Build.VERSION.SDK_INT >= 18) {
                                dbm = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getDbm();
                            }
                        } else if (cellInfo instanceof CellInfoLte) {
                            dbm = ((CellInfoLte) cellInfo).getCellSignalStrength().getDbm();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dbm;
    }
}
