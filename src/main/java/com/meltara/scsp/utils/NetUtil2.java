package com.meltara.scsp.utils;

/**
 * The scsp name of the network type (getNetType(Context): the NetType codes -1 none, 0 unknown,
 * 1 mobile, 2 Wi-Fi, 3 Ethernet), which basis NetUtil gives.
 */
public class NetUtil2 extends com.meltara.basis.util.NetUtil {
}
