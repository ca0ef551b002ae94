/*
 * Classifies the current mobile connection. getNetworkGeneration maps the TelephonyManager network
 * type to a 2G, 3G or 4G label, and getNormalizedNetworkType maps it to a representative type
 * constant. getDataNetworkTypeName and getNetworkTypeFromInfo name a NetworkInfo subtype, and
 * getNetworkBandwidth turns the active network into a speed estimate. Types without their own case
 * are classified by their reported name, checking a TD prefix, then a GSM prefix, then an LTE
 * substring.
 */
package com.meltara.flutter.plugins.cellular;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class TelephonyUtil {
	public static final String NETWORK_WLAN = "WLAN";

	interface OPERATORS_TYPE {
		String OPERATORS_CMCC = "移动";
		String OPERATORS_CUCC = "联通";
		String OPERATORS_CNCC = "电信";
	}

	/**
	 * 获取联网方式的大类
	 *
	 * @return 返回2G 3G 4G 或 Unknown
	 */
	public static String getNetworkGeneration(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The name from the hidden getNetworkTypeName is read before the switch but used only in
		// the default branch.
		String datanetworkname = (String)R2D2Reflect.invoke(tm, "getNetworkTypeName");
		switch (tm.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return "2G";
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return "3G";
			case TelephonyManager.NETWORK_TYPE_LTE:
				return "4G";
			default:
				// A null name, or one that matches none of the three tests, yields Unknown.
				if (datanetworkname == null) {
					return "Unknown";
				} else if (datanetworkname.startsWith("TD")) {
					return "3G";
				} else if (datanetworkname.startsWith("GSM")) {
					return "2G";
				} else if (datanetworkname.contains("LTE")) {
					return "4G";
				}
				return "Unknown";
		}
	}

	public static String getNetworkGenerationName(Context context) {
		return null;
	}

	public static int getNormalizedNetworkType(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String datanetworkname = (String)R2D2Reflect.invoke(tm, "getNetworkTypeName");
		int netType = tm.getNetworkType();
		// Recognised types are returned unchanged. Others get a representative constant chosen
		// from the name, e.g. a TD name becomes NETWORK_TYPE_HSDPA, so callers can classify it
		// like a known type.
		switch (netType) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_LTE:
				return netType;
			default:
				if (datanetworkname == null) {
					return netType;
				} else if (datanetworkname.startsWith("TD")) {
					return TelephonyManager.NETWORK_TYPE_HSDPA;
				} else if (datanetworkname.startsWith("GSM")) {
					return TelephonyManager.NETWORK_TYPE_EDGE;
				} else if (datanetworkname.contains("LTE")) {
					return TelephonyManager.NETWORK_TYPE_LTE;
				} else {
					return netType;
				}
		}
	}

	public static String getDataNetworkTypeName(String telephonyManagerName,
	                                             int dataNetworkType) {
		// Case numbers follow the TelephonyManager NETWORK_TYPE values, e.g. 13 is
		// NETWORK_TYPE_LTE; 5, 6 and 12 (EVDO revisions 0, A and B) all become EVDO.
		switch (dataNetworkType) {
			case 1:
				return "GPRS";
			case 2:
				return "EDGE";
			case 3:
				return "UMTS";
			case 4:
				return "CDMA";
			case 5:
				return "EVDO";
			case 6:
				return "EVDO";
			case 7:
				return "1xRTT";
			case 8:
				return "HSDPA";
			case 9:
				return "HSUPA";
			case 10:
				return "HSPA";
			case 11:
				return "IDEN";
			case 12:
				return "EVDO";
			case 13:
				return "LTE";
			case 14:
				return "EHRPD";
			case 15:
				return "HSPAP";
			default:
				// Unlisted codes fall back to the name. A TD name is reported as TD_SCDMA, and a
				// name that matches no test gives UNKNOWN.
				if (telephonyManagerName != null
						&& telephonyManagerName.startsWith("TD")) {
					return "TD_SCDMA";
				}
				if (telephonyManagerName != null
						&& telephonyManagerName.startsWith("GSM")) {
					return "EDGE";
				}
				if (telephonyManagerName != null
						&& telephonyManagerName.contains("LTE")) {
					return "LTE";
				}
				return "UNKNOWN";
		}
	}

	public static String getNetworkTypeFromInfo(NetworkInfo netinfo) {
		// The subtype name is upper-cased so the TD, GSM and LTE tests in getDataNetworkTypeName
		// match regardless of case.
		String telephonyManagerName = netinfo.getSubtypeName().toUpperCase();
		int dataNetworkType = netinfo.getSubtype();
		return getDataNetworkTypeName(telephonyManagerName, dataNetworkType);
	}

	@SuppressWarnings("unused")
	private static boolean isSimReady(TelephonyManager teleManager) {
		return teleManager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * 按当前网络类型估算下载速度
	 */
	public static int getNetworkBandwidth(Context ctx) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null) {
				// Any Wi-Fi connection gets the flat estimate 1024 * 10 = 10240 before subtypes
				// are looked at.
				if (info.getType() == ConnectivityManager.TYPE_WIFI) {
					return 1024 * 10;
				}
				String systemManager = info.getSubtypeName();
				// Case numbers are TelephonyManager NETWORK_TYPE codes, as in
				// getDataNetworkTypeName, e.g. 13 (LTE) gives 1024 * 50 = 51200 and 15 (HSPAP)
				// gives 21 * 1024 = 21504.
				switch (info.getSubtype()) {
					case 1:
						return 115;
					case 2:
					case 3:
						return 384;
					case 4:
						return 64;
					case 5:
					case 6:
						return 1024;
					case 7:
						return 100;
					case 8:
						return 1024 * 14;
					case 9:
						return 1024 * 11;
					case 10:
						return 1700;
					case 11:
						return 25;
					case 12:
						return 1024 * 5;
					case 13:
						return 1024 * 50;
					case 14:
						return 2048;
					case 15:
						return 21 * 1024;
					default:
						// Unlike getNetworkTypeFromInfo, this method does not upper-case the name,
						// so the prefix tests are case-sensitive.
						if (systemManager.startsWith("TD")) {
							return 1638;
						} else if (systemManager.startsWith("GSM")) {
							return 384;
						} else if (systemManager.contains("LTE")) {
							return 50 * 1024;
						} else {
							return 0;
						}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when there is no active network or an exception was caught.
		return 0;
	}

}
