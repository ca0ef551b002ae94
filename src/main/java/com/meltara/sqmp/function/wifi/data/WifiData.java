package com.meltara.sqmp.function.wifi.data;

/**
 * SQMP's Wi-Fi result, which MeltaRa holds for the speed test; its members come with sqmp,
 * which fills and reads them.
 */
public class WifiData {
}
