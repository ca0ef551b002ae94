/*
 * Reads one string from the application's manifest meta-data; any failure, such as a missing
 * meta-data bundle, is swallowed and gives null.
 */
package com.meltara.scsp.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MetaDataUtil {
	/**
	 * 获取Application节点中的META_DATA
	 */
	public static String getApplicationMetaData(Context mContext,String dataName){
		String metaData=null;
		try {
			ApplicationInfo appInfo=mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			metaData=appInfo.metaData.getString(dataName);
		} catch (Exception e) {
		}
		return metaData;
	}
}
