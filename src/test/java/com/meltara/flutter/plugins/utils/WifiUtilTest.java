/*
 * Checks WifiUtil's channel recommendation from a scan list, its search for a 5 GHz radio of the
 * connected access point, and its password check on the current network's configuration. The
 * static helpers build scans on SSID "Home" secured with WPA2-PSK and set the shadowed active
 * network and Wi-Fi link. getScanWifiData takes its scans as arguments. currentWifiHas5Ghz and
 * wifiHasPassword read through the shadowed WifiManager, so those tests set scans or saved
 * networks first.
 */
package com.meltara.flutter.plugins.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.meltara.flutter.plugins.model.RecWifiInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import console.AppRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.List;

/** Wi-Fi advice: the least loaded channels, the 5 GHz radio of this access point, a password. */
@RunWith(AppRunner.class)
public class WifiUtilTest {
    private Context app;
    /**
     * The shadowed WifiManager, used to set scans and to add and remove saved networks.
     */
    private WifiManager wm;

    /**
     * Width and centerFreq0 give a channel's span; centerFreq0 is 0 for 20 MHz scans, where the
     * primary frequency alone places the channel.
     */
    static ScanResult scan(String bssid, int frequency, int level, int width, int centerFreq0) {
        ScanResult r = new ScanResult();
        r.SSID = "Home";
        r.BSSID = bssid;
        r.frequency = frequency;
        r.level = level;
        r.channelWidth = width;
        r.centerFreq0 = centerFreq0;
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        return r;
    }

    /** Connected over Wi-Fi (or not) to bssid on frequency. */
    static void connect(Context app, boolean wifi, String bssid, int frequency, int rssi) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With wifi false only the active network turns mobile; the Wi-Fi link below is still set,
        // so a null from currentWifiHas5Ghz then comes from the active network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setFrequency(frequency);
        shadowOf(info).setRssi(rssi);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // as utilcode's own provider does at start; its Utils keeps the first test's app otherwise
        com.blankj.utilcode.util.Utils.init(RuntimeEnvironment.getApplication());
        wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void recommendsTheLeastLoadedListedChannels() {
        List<ScanResult> scans = Arrays.asList(
                // this access point on channel 6: its live -30 counts, not the stale -90 (4..8)
                scan("b8:27:eb:00:00:01", 2437, -90, ScanResult.CHANNEL_WIDTH_20MHZ, 0),
                scan("00:0c:29:00:00:01", 2412, -50, ScanResult.CHANNEL_WIDTH_20MHZ, 0),
                // 40 MHz around channel 9: loads 5..13
                scan("00:0c:29:00:00:02", 2462, -60, ScanResult.CHANNEL_WIDTH_40MHZ, 2452),
                scan("00:0c:29:00:00:03", 5180, -40, ScanResult.CHANNEL_WIDTH_20MHZ, 0),
                // 80 MHz around 155: loads 149..161
                scan("00:0c:29:00:00:04", 5745, -70, ScanResult.CHANNEL_WIDTH_80MHZ, 5775),
                // channels outside the lists (DFS 100, 6 GHz, channel 14) are never recommended
                scan("00:0c:29:00:00:05", 5500, -85, ScanResult.CHANNEL_WIDTH_20MHZ, 0),
                scan("00:0c:29:00:00:06", 5955, -85, ScanResult.CHANNEL_WIDTH_20MHZ, 0),
                scan("00:0c:29:00:00:07", 2484, -85, ScanResult.CHANNEL_WIDTH_20MHZ, 0));
        // Passing this access point's BSSID with -30 makes its live RSSI replace the scan's -90
        // for channel 6.
        RecWifiInfo rec = WifiUtil.getScanWifiData(scans, "b8:27:eb:00:00:01", -30);
        assertEquals(4, rec.getBest2gChannel());
        // Channel 36 carries a -40 access point; the check only asks for another listed low-band
        // channel, a multiple of 4 up to 64.
        assertTrue(rec.getBest5gChannel1() != 36 && rec.getBest5gChannel1() % 4 == 0 && rec.getBest5gChannel1() <= 64);
        // 149..161 are loaded by the 80 MHz scan, leaving 165 in the upper band.
        assertEquals(165, rec.getBest5gChannel2());
        // Channel lists are keyed by channel number and hold the access points found there.
        assertEquals(-30, rec.get2gChannelList().get(6).get(0).getDbm());
        // The DFS channel 100 still shows up in the list, though it is never recommended.
        assertEquals(1, rec.get5gChannel2List().get(100).size());

        // With the scan's -90 for this access point, channels 1..3 are the lightest.
        assertEquals(1, WifiUtil.getScanWifiData(scans, "", 0).getBest2gChannel());
    }

    @Test
    public void fiveGhzRadioOfThisAccessPointWhileOn24Ghz() {
        shadowOf(wm).setScanResults(Arrays.asList(
                scan("b8:27:eb:00:00:01", 2437, -40, ScanResult.CHANNEL_WIDTH_20MHZ, 0),
                scan("ba:27:eb:00:00:05", 5180, -50, ScanResult.CHANNEL_WIDTH_20MHZ, 0),
                scan("00:0c:29:00:00:01", 5200, -50, ScanResult.CHANNEL_WIDTH_20MHZ, 0)));
        connect(app, true, "b8:27:eb:00:00:01", 2437, -40);
        // The other 5 GHz scan has the same SSID but an unrelated BSSID, and it is not the one
        // returned.
        assertEquals("ba:27:eb:00:00:05", WifiUtil.INSTANCE.currentWifiHas5Ghz(app).BSSID);
        // Already on 5 GHz, or not on Wi-Fi: nothing to suggest.
        connect(app, true, "ba:27:eb:00:00:05", 5180, -50);
        assertNull(WifiUtil.INSTANCE.currentWifiHas5Ghz(app));
        connect(app, false, "b8:27:eb:00:00:01", 2437, -40);
        assertNull(WifiUtil.INSTANCE.currentWifiHas5Ghz(app));

        // A second 2.4 GHz radio of the same access point is no 5 GHz one.
        List<ScanResult> guest = Arrays.asList(
                scan("b8:27:eb:00:00:01", 2437, -40, ScanResult.CHANNEL_WIDTH_20MHZ, 0),
                scan("ba:27:eb:00:00:05", 2462, -50, ScanResult.CHANNEL_WIDTH_20MHZ, 0));
        shadowOf(wm).setScanResults(guest);
        connect(app, true, "b8:27:eb:00:00:01", 2437, -40);
        assertNull(WifiUtil.INSTANCE.currentWifiHas5Ghz(app));
        // is5gSupport takes the BSSID and scans directly; both scans here are 2.4 GHz.
        assertFalse(WifiUtil.is5gSupport("b8:27:eb:00:00:01", guest));
    }

    @Test
    public void passwordFromTheCurrentNetworksKeyManagement() {
        connect(app, true, "b8:27:eb:00:00:01", 2437, -40);
        WifiConfiguration home = new WifiConfiguration();
        // The SSID is quoted as WifiConfiguration stores it, and marked CURRENT so it matches the
        // connected "Home".
        home.SSID = "\"Home\"";
        home.status = WifiConfiguration.Status.CURRENT;
        home.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        int id = wm.addNetwork(home);
        assertTrue(WifiUtil.wifiHasPassword(app));

        // Removed before the open variant is added, so only one saved "Home" exists for the second
        // check.
        wm.removeNetwork(id);
        home.allowedKeyManagement.clear();
        home.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wm.addNetwork(home);
        assertFalse(WifiUtil.wifiHasPassword(app));
    }
}
