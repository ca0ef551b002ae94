package com.meltara.flutter.plugins.utils;

import com.meltara.basis.util.IpUtil;

import java.net.InetAddress;

public class IPTools {

    /**
     * The IPv4 address of the device's first active interface (IpUtil.getLocalIpInfo), or null when
     * it has none.
     */
    public static InetAddress getLocalIPv4Address() {
        IpUtil.LocalIpInfoData info = IpUtil.getLocalIpInfo();
        try {
            // A string getByName cannot parse also gives null, the same as having no interface.
            return info == null || info.getIpv4() == null ? null : InetAddress.getByName(info.getIpv4());
        } catch (Exception e) {
            return null;
        }
    }
}
