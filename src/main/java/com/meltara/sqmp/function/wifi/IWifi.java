package com.meltara.sqmp.function.wifi;

import android.content.Context;

/**
 * Wifi详情: reads the connected Wi-Fi network and reports it on the main thread.
 */
public interface IWifi {

    void getWifi(Context context, OnWifiListener listener);

    void stopGetWifi();

    void release();
}
