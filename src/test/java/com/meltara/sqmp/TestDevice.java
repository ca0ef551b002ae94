/*
 * Sets up the phone that tests see through Robolectric by writing into the shadows of the
 * application's telephony, Wi-Fi and connectivity services, so the code under test reads these
 * values back from the ordinary Android system services. lte and signal fill the telephony shadow.
 * wifi and mobile each pick the active network through active, and wifi also fills the connection,
 * DHCP and scan data. The helpers only set state and return: test setup calls lte and wifi, and
 * signal is pushed later while the code under test listens. All state stays on the shadows of the
 * one application passed in.
 */
package com.meltara.sqmp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.List;

/**
 * The device the quality tests run on, through Robolectric's shadows: a China Mobile SIM on an
 * LTE cell, and either its Wi-Fi network (on loopback addresses) or its mobile network active.
 */
public final class TestDevice {
    private TestDevice() {
    }

    /**
     * A scan entry that differs from the others only in BSSID and frequency; every entry carries
     * the same SSID, which is not the connected network's.
     */
    private static ScanResult scan(String bssid, int frequency) {
        ScanResult r = new ScanResult();
        r.SSID = "Other";
        r.BSSID = bssid;
        r.frequency = frequency;
        return r;
    }

    /** The LTE radio: operator 46000, cell CI 1715004 (eNodeB 6699), TAC 4660, PCI 21. */
    public static void lte(Application app) {
        // Granted on the shadow application first, so permission checks made when reading phone
        // state and cell info pass in the test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperator("46000");
        shadowOf(tm).setSimOperator("46000");
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Marked registered so it counts as the serving cell; its MCC and MNC together give the
        // same operator string as set above.
        CellInfo cell = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("00")
                        .setCi(1715004).setTac(4660).setPci(21).build())
                .build();
        // The list holds only this one cell.
        shadowOf(tm).setAllCellInfo(List.of(cell));
    }

    /**
     * Gives the device's current signal (RSRP -95 dBm, RSRQ -10 dB) to those listening, as the
     * radio does when listening starts.
     */
    public static void signal(Application app) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // RSSI, RSSNR and CQI are set alongside RSRP and RSRQ, so every LTE field read from the
        // signal has a value.
        CellSignalStrength lte = CellSignalStrengthLteBuilder.newBuilder()
                .setRssi(-65).setRsrp(-95).setRsrq(-10).setRssnr(12).setCqi(9).build();
        shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(List.of(lte)).build());
    }

    /** Wi-Fi "Home" on channel 36 (address 127.0.0.5) as the active network; one more AP on it. */
    public static void wifi(Application app) {
        active(app, ConnectivityManager.TYPE_WIFI);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        // WifiInfo has no public constructor, so the shadow builds it and its fields are filled
        // through the shadow.
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo s = shadowOf(info);
        s.setSSID("Home");
        s.setBSSID("b8:27:eb:00:00:02");
        s.setRssi(-50);
        s.setLinkSpeed(300);
        s.setFrequency(5180);
        // Loopback, the same address the DHCP data below gives.
        s.setInetAddress(address(127, 0, 0, 5));
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps an IPv4 address as an int whose low byte is the first octet; << binds
        // tighter than |, so 127 | 5 << 24 holds bytes 127, 0, 0, 5 from low to high, that is
        // 127.0.0.5.
        dhcp.ipAddress = 127 | 5 << 24;
        dhcp.gateway = 127 | 1 << 24;
        dhcp.dns1 = 127 | 1 << 24;
        shadowOf(wm).setDhcpInfo(dhcp);
        // The first entry is the connected access point itself; the third is on another frequency,
        // so only the second shares the connection's channel.
        shadowOf(wm).setScanResults(List.of(scan("b8:27:eb:00:00:02", 5180), scan("00:0c:29:11:22:33", 5180),
                scan("00:0c:29:11:22:44", 5200)));
    }

    /** The mobile network as the active one. */
    public static void mobile(Application app) {
        active(app, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Replaces the active network with a connected, available one of the given type and subtype 0,
     * so wifi and mobile override each other in call order.
     */
    private static void active(Application app, int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Each int is cut to its low byte by the cast; getByAddress only throws for an address that is
     * not 4 or 16 bytes long, which cannot happen here, so the checked exception becomes an
     * unchecked one.
     */
    private static java.net.InetAddress address(int a, int b, int c, int d) {
        try {
            return java.net.InetAddress.getByAddress(new byte[]{(byte) a, (byte) b, (byte) c, (byte) d});
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }
}
