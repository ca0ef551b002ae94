/*
 * Static helpers that each fetch the TelephonyManager from the given Context and read one piece of
 * phone, SIM, operator or cell data; no state is kept between calls. Getters for identifiers check
 * a runtime permission first and return null without it, while the location readers return a fixed
 * text or a partial string instead. getMobileDbm walks the full cell list for a signal strength,
 * and getCellInfo joins the split operator code with the current cell location into one
 * dash-separated string. getInfo and isDisturb return fixed values.
 */
package com.meltara.basis.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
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

import androidx.core.app.ActivityCompat;

import java.util.List;

/**
 * 手机信息工具类
 */
public class TelephoneUtil {

    /**
     * 手机基本信息（当前返回空字符串）
     *
     * @return sbf
     */
    public static String getInfo(Context ctx) {
        // Nothing is ever appended, so the result is always the empty string.
        StringBuffer sbf = new StringBuffer();
        return sbf.toString();
    }

    // 状态数组
    public final static String[] simState = new String[]{"状态未知", "无SIM卡", "被PIN加锁", "被PUK加锁", "被NetWork PIN加锁", "已准备好"};

    // 获取手机号码
    public static String getPhoneNum(Context context) {
        // Null comes back only when all three permissions are denied; holding any one of them is
        // enough to reach the query.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        TelephonyManager tem = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The platform returns null when the number is unavailable, so callers need a null check
        // even when permission was granted.
        return tem.getLine1Number();
    }

    // 获取IMEI(唯一标识),针对GSM
    public static String getDeviceID(Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        TelephonyManager tem = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Level 26 is the first that offers getImei, so earlier releases use getDeviceId instead.
        if (Build.VERSION.SDK_INT >= 26) {
            return tem.getImei();
        } else {
            return tem.getDeviceId();
        }
    }

    // 获取SIM卡ID
    public static String getSim(Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        TelephonyManager tem = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tem.getSimSerialNumber();
    }

    // 获取IMSI(唯一标识),针对GSM
    public static String getIMSI(Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        TelephonyManager tem = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tem.getSubscriberId();
    }

    // 获取网络运营商代码
    public static String getNetworkOperator(Context context) {
        // No permission check is made here, unlike the identifier getters above; the value is the
        // numeric MCC followed by the MNC.
        TelephonyManager tem = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tem.getNetworkOperator();
    }

    // 获取网络运营商名称
    public static String getNetworkOperatorName(Context context) {
        TelephonyManager tem = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tem.getNetworkOperatorName();
    }

    // 获取第一位置信息
    public static String getCellLocation(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Either fine or coarse location is enough; without both the caller gets a Chinese message
        // rather than null, so this method never returns null.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return "无定位权限";
        } else if (tm.getCellLocation() != null) {
            return tm.getCellLocation().toString();
        } else {
            return "未知位置";
        }
    }

    // 获取SIM卡的状态
    public static int getSimState(Context context) {
        TelephonyManager tem = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The raw TelephonyManager code is returned as is; it is not mapped to the simState texts
        // here.
        return tem.getSimState();
    }

    // 获取手机基站信号强度（取列表中最后一个匹配的基站）
    public static int getMobileDbm(Context context) {
        // -1 stays the result when permission is missing, the list is null, no cell type matches,
        // or the API level is below 17.
        int dbm = -1;
        try {
            TelephonyManager tem = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            List<CellInfo> cellInfoList = null;
            // getAllCellInfo needs level 17, so older releases skip straight to returning -1.
            if (Build.VERSION.SDK_INT >= 17) {
                if (ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Only coarse location is checked; without it the list stays null and the loop
                    // is skipped.
                    cellInfoList = tem.getAllCellInfo();
                }
                if (cellInfoList != null) {
                    // Each matching cell overwrites dbm, so the last GSM, CDMA, WCDMA or LTE entry
                    // in the list decides the result, whether or not it is the serving cell; other
                    // cell types leave the value unchanged.
                    for (CellInfo cellInfo : cellInfoList) {
                        if (cellInfo instanceof CellInfoGsm) {
                            dbm = ((CellInfoGsm) cellInfo).getCellSignalStrength().getDbm();
                        } else if (cellInfo instanceof CellInfoCdma) {
                            dbm = ((CellInfoCdma) cellInfo).getCellSignalStrength().getDbm();
                        } else if (Build.VERSION.SDK_INT >= 18) {
                            if (cellInfo instanceof CellInfoWcdma) {
                                dbm = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getDbm();
                            } else if (cellInfo instanceof CellInfoLte) {
                                dbm = ((CellInfoLte) cellInfo).getCellSignalStrength().getDbm();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Exceptions are swallowed, so a failure part-way through the loop returns whatever
        // strength had been set before it.
        return dbm;
    }

    /**
     * 返回值：是否为免打扰模式（当前始终返回 false）
     */
    public static boolean isDisturb(Context context) {
        return false;
    }

    /**
     * 获取基站信息：运营商代码与基站位置
     * 该信息需要定位权限才能获取
     *
     * @return 基站信息, 如果网络运营商代码为空则返回null
     */
    public static String getCellInfo(Context context) {
        TelephonyManager systemService =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String netOperator = systemService.getNetworkOperator();
        // An empty operator code ends the method with null before any parsing.
        if (TextUtils.isEmpty(netOperator)) {
            return null;
        }
        // The first three digits and the rest are parsed separately; for "46000" mnc becomes 460
        // and mcc becomes 0, since the leading zeros of the tail are lost.
        int mnc = Integer.parseInt(netOperator.substring(0, 3));
        int mcc = Integer.parseInt(netOperator.substring(3));
        String cellInfo = null;
        try {
            CellLocation cellLocation = null;
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Lacking both location permissions is treated like an absent location and yields
                // the "-null" suffix.
                cellLocation = null;
            } else {
                cellLocation = systemService.getCellLocation();
            }
            if (cellLocation != null) {
                // A location of any other subclass leaves cellInfo null, so the method returns
                // null.
                if (cellLocation instanceof GsmCellLocation) {
                    // Example: operator "46000" with LAC 4567 and CID 1234 gives
                    // "460-0-4567-1234".
                    cellInfo = mnc + "-" + mcc + "-" + ((GsmCellLocation) cellLocation).getLac()
                            + "-" + ((GsmCellLocation) cellLocation).getCid();
                } else if (cellLocation instanceof CdmaCellLocation) {
                    // CDMA output has five fields: the two code parts, then network ID, system ID
                    // and base station ID.
                    cellInfo = mnc + "-" + mcc + "-" + ((CdmaCellLocation) cellLocation).getNetworkId()
                            + "-" + ((CdmaCellLocation) cellLocation).getSystemId()
                            + "-" + ((CdmaCellLocation) cellLocation).getBaseStationId();
                }
            } else {
                cellInfo = mnc + "-" + mcc + "-" + "null";
            }
        } catch (Exception e) {
            // A failure while reading the location falls back to the same "-null" form as an
            // absent location.
            cellInfo = mnc + "-" + mcc + "-" + "null";
        }
        return cellInfo;
    }
}
