/*
 * Wraps one TelephonyManager, obtained from the Context at construction, and reads
 * per-subscription values mostly by calling hidden methods through R2D2Reflect.
 * invokeTelephonyMethod picks the argument shape for the API level. Reflective getters check the
 * result's type and fall back to a fixed value (false, -1, 0, NETWORK_TYPE_UNKNOWN,
 * SIM_STATE_UNKNOWN, an empty string or null) when it does not match. Some lookups chain several
 * sources, such as getPhoneNumber, which ends with SubMgrUtil, SubscriptionInfoUtil and getMsisdn.
 */
package com.meltara.flutter.plugins.cellular;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.telephony.CellInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.blankj.utilcode.util.StringUtils;

import java.util.Iterator;
import java.util.List;

public class TeleMgrUtil {

	/**
	 * Both fields are set once by the constructor and shared by every instance method.
	 */
	Context ctx;
	TelephonyManager telephonyManager;

	public TeleMgrUtil(Context ctx) {
		this.telephonyManager = getService(ctx);
		this.ctx = ctx;
	}

	public static int getNetworkClass(int networkType) {
		Object r = R2D2Reflect.invokeStatic(TelephonyManager.class,"getNetworkClass", networkType);
		if(r != null && r instanceof Number) {
			return ((Number)r).intValue();
		}
		return 0;
	}

	public static String getNetworkTypeName(int networkType) {
		Object r = R2D2Reflect.invokeStatic(TelephonyManager.class,"getNetworkTypeName", networkType);
		if(r != null && r instanceof String) {
			return (String)r;
		}
		return null;
	}

	public static TelephonyManager getService(Context ctx) {
		return (TelephonyManager) ctx
			.getSystemService(Context.TELEPHONY_SERVICE);
	}

	// 反射调用带卡参数的隐藏方法：API 21 使用 long 参数，更低版本不带参数
	private Object invokeTelephonyMethod(String m, int slotId) {
		Object r = null;
		if (VERSION.SDK_INT > VERSION_CODES.LOLLIPOP) {
			r = R2D2Reflect.invoke(telephonyManager, m, slotId);
		} else if (VERSION.SDK_INT == VERSION_CODES.LOLLIPOP) {
			r = R2D2Reflect.invoke(telephonyManager, m, (long) slotId);
		} else {
			r = R2D2Reflect.invoke(telephonyManager, m);
		}
		return r;
	}

	public boolean isMultiSimEnabled() {
		Object r = R2D2Reflect.invoke(telephonyManager, "isMultiSimEnabled");
		if(r != null && r instanceof Boolean) {
			return ((Boolean)r).booleanValue();
		}
		return false;
	}

	public boolean isNetworkRoaming(int subId) {
		Object r = invokeTelephonyMethod("isNetworkRoaming", subId);
		if(r != null && r instanceof Boolean) {
			return ((Boolean)r).booleanValue();
		}
		return false;
	}

	@SuppressLint(value="NewApi")
	public List<CellInfo> getAllCellInfo() {
		if(VERSION.SDK_INT < VERSION_CODES.JELLY_BEAN_MR1) {
			return null;
		}
		try {
			return telephonyManager.getAllCellInfo();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Filters the list from getAllCellInfo() in place: true keeps only registered cells and false
	 * keeps only unregistered ones, e.g. [registered, unregistered] becomes [registered] for true
	 * and [unregistered] for false. Removal goes through the iterator so the walk stays valid.
	 */
	public List<CellInfo> getAllCellInfo(boolean onlyRegistered) {
		if(VERSION.SDK_INT < VERSION_CODES.JELLY_BEAN_MR1) {
			return null;
		}
		List<CellInfo> l = getAllCellInfo();
		if(l == null) {
			return null;
		}
		Iterator<CellInfo> it = l.iterator();
		while(it.hasNext()) {
			CellInfo i = it.next();
			if(onlyRegistered){
				if(!i.isRegistered()) {
					it.remove();
				}
			}
			if(!onlyRegistered) {
				if(i.isRegistered()) {
					it.remove();
				}
			}
		}
		return l;
	}

	public int getCallState(int subId) {
		Object r = invokeTelephonyMethod("getCallState", subId);
		if(r != null && r instanceof Number) {
			return ((Number)r).intValue();
		}
		return -1;
	}

	public boolean getDataEnabled() {
		Object r = R2D2Reflect.invoke(telephonyManager, "getDataEnabled");
		if(r != null && r instanceof Boolean) {
			return ((Boolean)r).booleanValue();
		}
		return false;
	}

	@SuppressLint(value="NewApi")
	public int getDataNetworkType(int subId) {
		Object r = invokeTelephonyMethod("getDataNetworkType", subId);
		if(r != null && r instanceof Number) {
			return ((Number)r).intValue();
		}
		return TelephonyManager.NETWORK_TYPE_UNKNOWN;
	}

	/**
	 * Tries the hidden getDeviceId(int) first. When that yields no String, only subscription 0
	 * falls back to the public no-argument getDeviceId, and other ids get null.
	 */
	public String getDeviceId(int subId) {
		Object r = R2D2Reflect.invoke(telephonyManager, "getDeviceId", subId);
		if(r != null && r instanceof String) {
			return (String)r;
		}
		if(subId != 0) {
			return null;
		}
		try {
			return telephonyManager.getDeviceId();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same order as getDeviceId: the hidden getImei(int) first, then the no-argument getDeviceId
	 * for subscription 0 only.
	 */
	public String getImei(int subId) {
		Object r = R2D2Reflect.invoke(telephonyManager, "getImei", subId);
		if(r != null && r instanceof String) {
			return (String)r;
		}
		if(subId != 0) {
			return null;
		}
		try {
			return telephonyManager.getDeviceId();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@SuppressLint(value="MissingPermission")
	public String getPhoneNumber(int subId) {
		try {
			Object r = invokeTelephonyMethod("getLine1NumberForSubscriber", subId);
			if(r != null && !StringUtils.isEmpty(r.toString())) {
				return (String)r;
			}
			r = invokeTelephonyMethod("getLine1Number", subId);
			if(r != null && !StringUtils.isEmpty(r.toString())) {
				return (String)r;
			}

			String subNumber = SubscriptionInfoUtil.getNumber2(
					SubMgrUtil.getActiveSubInfo(subId,
							SubMgrUtil.getSubscriptionManager(ctx)));
			if(!StringUtils.isEmpty(subNumber)) {
				return subNumber;
			}

			return getMsisdn(subId);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@SuppressLint(value="NewApi")
	public String getMeid(int subId) {
		// getMeid(int) exists from API 26; lower levels and exceptions give null.
		if(VERSION.SDK_INT < VERSION_CODES.O) {
			return null;
		}
		try {
			return telephonyManager.getMeid(subId);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getMsisdn(int subId) {
		Object r = invokeTelephonyMethod("getMsisdn", subId);
		if(r != null && r instanceof String) {
			return (String)r;
		}
		return null;
	}

	/**
	 * Tries getNetworkOperatorForSubscription with an int, accepting only a non-empty value, then
	 * getNetworkOperator with a long, accepting any String. If neither matches the result is an
	 * empty string, while an exception gives null, so callers see two distinct failure values.
	 */
	public String getMCCMNC(int subId) {
		try {
			Object r = R2D2Reflect.invoke(telephonyManager,
					"getNetworkOperatorForSubscription", subId);
			if(r != null && !StringUtils.isEmpty(r.toString())) {
				return (String)r;
			}
			r = R2D2Reflect.invoke(telephonyManager,
					"getNetworkOperator", (long)subId);
			if(r != null && r instanceof String) {
				return (String)r;
			}
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		return "";
	}

	public String getNetworkOperatorName(int subId) {
		Object r = invokeTelephonyMethod("getNetworkOperatorName", subId);
		if(r != null && r instanceof String) {
			return (String)r;
		}
		return null;
	}

	@SuppressLint(value="NewApi")
	public int getNetworkType(int subId) {
		Object r = invokeTelephonyMethod("getNetworkType", subId);
		if(r != null && r instanceof Number) {
			return ((Number)r).intValue();
		}
		return TelephonyManager.NETWORK_TYPE_UNKNOWN;
	}

	/**
	 * Returns -1 below API 21 or when the reflective result is not a Number.
	 */
	public int getPhoneCount() {
		if(VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
			Object r = R2D2Reflect.invoke(telephonyManager, "getPhoneCount");
			if(r != null && r instanceof Number) {
				return ((Number)r).intValue();
			}
		}
		return -1;
	}

	/**
	 * Called directly with the int id on every API level, without the invokeTelephonyMethod
	 * switch.
	 */
	public ServiceState getServiceStateForSubscriber(int subId) {
		Object r = R2D2Reflect.invoke(telephonyManager, "getServiceStateForSubscriber", subId);
		if(r != null && r instanceof ServiceState) {
			return (ServiceState)r;
		}
		return null;
	}

	public String getSimOperator(int subId) {
		Object r = invokeTelephonyMethod("getSimOperator", subId);
		if(r != null && r instanceof String) {
			return (String)r;
		}
		return null;
	}

	/**
	 * Tries getSimOperatorNameForSubscription with an int, then getSimOperatorName with a long,
	 * and takes the first String result. If neither yields a String, or an exception occurs, the
	 * result is null.
	 */
	public String getSimOperatorName(int subId) {
		try {
			Object r = R2D2Reflect.invoke(telephonyManager,
					"getSimOperatorNameForSubscription", subId);
			if(r != null && r instanceof String) {
				return (String)r;
			}
			r = R2D2Reflect.invoke(telephonyManager,
					"getSimOperatorName", (long)subId);
			if(r != null && r instanceof String) {
				return (String)r;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@SuppressLint(value="NewApi")
	public int getSimState(int subId) {
		// From API 21 the hidden getSimState(int) is used. Below that, only subscription 0 can be
		// answered, through the public no-argument getSimState; any other id gets
		// SIM_STATE_UNKNOWN.
		if(VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
			Object r = R2D2Reflect.invoke(telephonyManager, "getSimState", subId);
			if(r != null && r instanceof Number) {
				return ((Number)r).intValue();
			}
		} else {
			if(subId == 0) {
				return telephonyManager.getSimState();
			}
		}
		return TelephonyManager.SIM_STATE_UNKNOWN;
	}

	public int getVoiceNetworkType(int subId) {
		Object r = invokeTelephonyMethod("getVoiceNetworkType", subId);
		if(r != null && r instanceof Number) {
			return ((Number)r).intValue();
		}
		return TelephonyManager.NETWORK_TYPE_UNKNOWN;
	}

	public String getSubscriberId(int subId){
		Object r = invokeTelephonyMethod("getSubscriberId", subId);
		if(r != null && r instanceof String){
			return (String)r;
		}
		return null;
	}
}
