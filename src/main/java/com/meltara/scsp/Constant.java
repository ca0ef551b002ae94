/*
 * Holds the SDK's shared constants: server addresses for speed-test requests, mobile and TV
 * configuration updates and IPv6 dial tactics, the key for stored configuration, and the log
 * directory. As interface fields, all of them are implicitly public static final.
 */
package com.meltara.scsp;

import android.os.Environment;

public interface Constant {

    /**
     * 普通测速请求地址
     */
    public static final String URL_NORMALSPEEDTEST_REQUIRE = "https://speed.vendor.example:8443/gnsts-sdk-interface/appSDKAction/speedRequest.action";

    /**
     * Built from the external storage root when the interface is first initialized, so it holds
     * that path as it was at that moment.
     */
    public static final String LOG_DIRPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/netsdk/log";

    /**
     * 更新本地配置的key
     */
    public static final String configKey = "com.meltara.scsp.config.data";

    /**
     * 更新本地数据的地址
     */
    public static final String URL_SERVICE_CONFIG_MOBILE = "http://config.vendor.example:10091/gnsts-tvdail-probe/servlet/getAttStrategy";

    /**
     * 更新本地数据的地址
     */
    public static final String URL_SERVICE_CONFIG_TV = "https://speed.vendor.example:8443/gnsts-tvdail-probe/servlet/getStrategy";

    public static final String URL_NORMALSPEEDTEST_REQUIRE_IP = "http://203.0.113.10:18085/gnsts-sdk-interface/appSDKAction/speedRequest.action";

    public static final String URL_IPV6_TACTICS = "https://dial.vendor.example:8443/idcSdkDialServer/idc/getDial";

}
