/*
 * Null-tolerant readers of SubscriptionInfo fields that accept any Object. Each returns null
 * unless the API level is above 21 and the object is a SubscriptionInfo.
 */
package com.meltara.flutter.plugins.cellular;

import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.telephony.SubscriptionInfo;

public class SubscriptionInfoUtil {

	public static String getCarrierName2(Object subInfo) {
		if(VERSION.SDK_INT > VERSION_CODES.LOLLIPOP && (subInfo instanceof SubscriptionInfo)) {
			SubscriptionInfo sInfo = (SubscriptionInfo)subInfo;
			try {
				// A null carrier name throws on toString, and the catch turns that into a null
				// result.
				return sInfo.getCarrierName().toString();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static Number getMcc2(Object subInfo) {
		if(VERSION.SDK_INT > VERSION_CODES.LOLLIPOP && (subInfo instanceof SubscriptionInfo)) {
			SubscriptionInfo sInfo = (SubscriptionInfo)subInfo;
			// The int MCC is boxed, so callers receive an Integer.
			return sInfo.getMcc();
		}
		return null;
	}

	public static Number getMnc2(Object subInfo) {
		if(VERSION.SDK_INT > VERSION_CODES.LOLLIPOP && (subInfo instanceof SubscriptionInfo)) {
			SubscriptionInfo sInfo = (SubscriptionInfo)subInfo;
			return sInfo.getMnc();
		}
		return null;
	}

	public static String getNumber2(Object subInfo) {
		if(VERSION.SDK_INT > VERSION_CODES.LOLLIPOP && (subInfo instanceof SubscriptionInfo)) {
			SubscriptionInfo sInfo = (SubscriptionInfo)subInfo;
			try {
				return sInfo.getNumber();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}


}
