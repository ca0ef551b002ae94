/*
 * Receives the device list once a LanDevices scan has merged its results.
 */
package com.meltara.landeivces;

import java.util.List;

public interface LanDevicesCallBack {
    void onCallBack(List<LanDeviceBean> datas);
}
