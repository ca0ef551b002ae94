package com.meltara.scsp.utils;

/**
 * The scsp name of the device's address, lookup and ping helpers: the same static members and
 * nested data (IpIpData, LocalIpInfoData, PingData) as basis IpUtil, which does the work.
 */
public class IpUtil extends com.meltara.basis.util.IpUtil {
}
