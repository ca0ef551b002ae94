/*
 * Static helpers that read subscription data (default data, SMS, voice and general ids, phone and
 * slot ids, SubscriptionInfo, ICCID and a slot's ids). Each helper chooses, by API level, between
 * public SubscriptionManager calls and hidden ones reached through R2D2Reflect. Integer lookups go
 * through invokeIntMethod, and getICCID chains getSubscriptionManager into getActiveSubInfo.
 * OnSubChangedListener keeps what a registration created so that unregisterSubListener can undo
 * it.
 */
package com.meltara.flutter.plugins.cellular;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.SubscriptionManager.OnSubscriptionsChangedListener;

public class SubMgrUtil {

	/**
	 * Subclasses supply the callback, and the fields record the registration.
	 * unregisterSubListener removes the manager listener only when mgr and mgrListener are both
	 * set, and the broadcast receiver only when context and bReceiver are both set.
	 */
	public static abstract class OnSubChangedListener {
		public abstract void onSubscriptionsChanged();
		public BroadcastReceiver bReceiver;
		public SubscriptionManager mgr;
		public Context context;
		public Object mgrListener;
	}

	/**
	 * The hidden lookup is attempted only above API 21; a lower level or a null reflective result
	 * gives null.
	 */
	public static SubscriptionInfo getActiveSubInfo(int subId, SubscriptionManager subMgr) {
		if(VERSION.SDK_INT > VERSION_CODES.LOLLIPOP) {
			Object subInfo = R2D2Reflect.invoke(subMgr, "getActiveSubscriptionInfo", subId);
			if(subInfo != null){
				return (SubscriptionInfo)subInfo;
			}
		}
		return null;
		
	}

	public static Object getSubInfoForSubscriber(int subId) {
		if(VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP_MR1) {
			Object subInfo = R2D2Reflect.invokeStatic(SubscriptionManager.class, "getSubInfoForSubscriber",(long)subId);
			return subInfo;
		}
		return null;
	}

	/**
	 * The four default-id getters share one pattern: they use the public API from API 24, and
	 * otherwise call the hidden method of the same purpose through invokeIntMethod.
	 */
	public static int getDefaultDataSubId() {
		if(VERSION.SDK_INT >= VERSION_CODES.N) {
			return SubscriptionManager.getDefaultDataSubscriptionId();
		}
		return invokeIntMethod("getDefaultDataSubId");
	}

	public static int getDefaultSmsSubId() {
		if(VERSION.SDK_INT >= VERSION_CODES.N) {
			return SubscriptionManager.getDefaultSmsSubscriptionId();
		}
		return invokeIntMethod("getDefaultSmsSubId");
	}

	public static int getDefaultSubId() {
		if(VERSION.SDK_INT >= VERSION_CODES.N) {
			return SubscriptionManager.getDefaultSubscriptionId();
		}
		return invokeIntMethod("getDefaultSubId");
	}

	public static int getDefaultVoiceSubId() {
		if(VERSION.SDK_INT >= VERSION_CODES.N) {
			return SubscriptionManager.getDefaultVoiceSubscriptionId();
		}
		return invokeIntMethod("getDefaultVoiceSubId");
	}

	public static int phoneId(int subId) {
		// The hidden getPhoneId takes an int above API 21 and a long at 21; below 21 the result is
		// -1.
		if(VERSION.SDK_INT > VERSION_CODES.LOLLIPOP) {
			return invokeIntMethod("getPhoneId", subId);
		} else if(VERSION.SDK_INT == VERSION_CODES.LOLLIPOP) {
			return invokeIntMethod("getPhoneId", (long)subId);
		}
		return -1;
	}

	public static int getSlotId(int subId) {
		return invokeIntMethod("getSlotId", subId);
	}

	/**
	 * Reflectively calls the named static SubscriptionManager method and narrows a Number result
	 * to int. Reflection runs only from API 22, so lower levels give INVALID_SUBSCRIPTION_ID, as
	 * does a null or non-numeric result.
	 */
	private static int invokeIntMethod(String m, Object... p) {
		if(Build.VERSION.SDK_INT < 21) {
			return SubscriptionManager.INVALID_SUBSCRIPTION_ID;
		}
		Object r = null;
		if(Build.VERSION.SDK_INT >= 22) {
			r = R2D2Reflect.invokeStatic(SubscriptionManager.class, m, p);
		}
		if(r != null){
			if(r instanceof Number){
				return ((Number)r).intValue();
			}
		}
		return SubscriptionManager.INVALID_SUBSCRIPTION_ID;
	}

	@SuppressLint(value="NewApi")
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String getICCID(Context ctx, int subId) {
		if(VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP_MR1) {
			SubscriptionInfo subInfo = getActiveSubInfo(subId,getSubscriptionManager(ctx));
			if(subInfo != null) {
				return subInfo.getIccId();
			}
			return null;
		}
		// Below API 22 the ICCID is read from the ccId field of whatever getSubInfoForSubscriber
		// returned.
		Object iccid = getSubInfoForSubscriber(subId);
		return R2D2Reflect.getString(iccid, "ccId");
	}

	public static int[] subIds(int slotId) {
		if(VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) {
			return null;
		}
		Object subId = null;
		if(VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP_MR1) {
			subId = R2D2Reflect.invokeStatic(SubscriptionManager.class,"getSubId", slotId);
		}
		// The hidden getSubId may answer with int[] or long[]. Long ids are narrowed to int,
		// copying the first entry and a second only when there are exactly two, e.g. {5L, 6L}
		// gives {5, 6}.
		if(subId != null) {
			if(subId instanceof int[]){
				return (int[])subId;
			} else if(subId instanceof long[]){
				long[] s = (long[])subId;
				int[] i = new int[s.length];
				i[0] = (int)s[0];
				if(s.length == 2) {
					i[1] = (int)s[1];
				}
				return i;
			}
		}
		return null;
	}

	@SuppressLint(value="NewApi")
	public static SubscriptionManager getSubscriptionManager(Context ctx) {
		// Only levels above 21 get a manager; at 21 the nested check for 22 is false, so callers
		// must handle null.
		if(VERSION.SDK_INT > VERSION_CODES.LOLLIPOP) {
			return SubscriptionManager.from(ctx);
		} else if(VERSION.SDK_INT == VERSION_CODES.LOLLIPOP) {
			try {
				if(VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP_MR1) {
					return SubscriptionManager.class.newInstance();
				}
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@SuppressLint(value="NewApi")
	@SuppressWarnings("unchecked")
	public static void unregisterSubListener(OnSubChangedListener mListener) {
		// Any exception, including one from a null mListener, is printed and swallowed.
		try {
			if(VERSION.SDK_INT > VERSION_CODES.LOLLIPOP) {
				if(mListener.mgr != null&& mListener.mgrListener != null) {
					if(VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP_MR1) {
						mListener.mgr.removeOnSubscriptionsChangedListener(
								(OnSubscriptionsChangedListener)mListener.mgrListener);
					}
				}
			}
			if(VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
				if(mListener.context != null&& mListener.bReceiver != null) {
					mListener.context.unregisterReceiver(mListener.bReceiver);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
