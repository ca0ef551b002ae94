package com.meltara.sqmp.function.wifi;

import com.meltara.sqmp.function.wifi.data.WifiData;

/**
 * Wi-Fi callbacks, on the main thread.
 */
public interface OnWifiListener {

    void onGetWifi();

    void onGetWifiSuccess(WifiData wifiData);

    void onGetWifiFail(int code, String msg);

    void onGetWifiCancel();
}
