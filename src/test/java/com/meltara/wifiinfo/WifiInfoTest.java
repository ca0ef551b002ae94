/*
 * Checks WifiInfo's bean against a Wi-Fi state built on Robolectric's shadow WifiManager. setUp
 * enables Wi-Fi, sets the DHCP addresses on loopback, connects to "Home" on 5180 MHz and supplies
 * a five-entry scan list. The first test reads the connected network, the deduplicated scans, the
 * per-channel counts, the disturbance and the recommended channels. It then checks that
 * WifiInfo.newInstance returns the same object and keeps the higher link speed. The other tests
 * cover a connected network missing from the scan and Wi-Fi switched off.
 */
package com.meltara.wifiinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.meltara.flutter.plugins.model.RecWifiInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import console.AppRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;

/** Wi-Fi information from the shadowed WifiManager: a 5 GHz network on loopback addresses. */
@RunWith(AppRunner.class)
public class WifiInfoTest {
    private Context app;
    private WifiManager wm;
    private ShadowWifiManager shadowWifi;

    /** A DhcpInfo address, packed low byte first as Android does. */
    static int ipv4(int a, int b, int c, int d) {
        // For example, ipv4(127, 0, 0, 5) = 127 | 5 << 24 = 0x0500007F, with the first octet in
        // the lowest byte.
        return a | b << 8 | c << 16 | d << 24;
    }

    private static ScanResult scan(String ssid, String bssid, int frequency, int level, int width, int centerFreq0, String capabilities) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.frequency = frequency;
        r.level = level;
        r.channelWidth = width;
        r.centerFreq0 = centerFreq0;
        r.capabilities = capabilities;
        return r;
    }

    private void connect(int linkSpeed) {
        // The shadow fills a fresh WifiInfo, and setConnectionInfo makes it the network the
        // manager reports as connected.
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo s = shadowOf(info);
        s.setSSID("Home");
        s.setBSSID("b8:27:eb:00:00:02");
        s.setRssi(-50);
        s.setLinkSpeed(linkSpeed);
        s.setFrequency(5180);
        shadowWifi.setConnectionInfo(info);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowWifi = shadowOf(wm);
        wm.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ipv4(127, 0, 0, 5);
        dhcp.gateway = ipv4(127, 0, 0, 1);
        dhcp.netmask = ipv4(255, 255, 255, 0);
        dhcp.dns1 = ipv4(127, 0, 0, 1);
        shadowWifi.setDhcpInfo(dhcp);
        connect(300);
        shadowWifi.setScanResults(Arrays.asList(
                // the connected access point (80 MHz, centre 5210 = channel 42) and its 2.4 GHz radio
                scan("Home", "b8:27:eb:00:00:02", 5180, -50, ScanResult.CHANNEL_WIDTH_80MHZ, 5210, "[WPA2-PSK-CCMP][ESS]"),
                scan("Home", "ba:27:eb:00:00:01", 2437, -40, ScanResult.CHANNEL_WIDTH_20MHZ, 0, "[WPA2-PSK-CCMP][ESS]"),
                // a neighbour within 10 dB on channel 40, one weaker on 44, an open 2.4 GHz one
                scan("Office", "00:0c:29:11:22:33", 5200, -55, ScanResult.CHANNEL_WIDTH_20MHZ, 0, "[WPA2-PSK-CCMP][ESS]"),
                scan("Far", "00:0c:29:44:55:66", 5220, -80, ScanResult.CHANNEL_WIDTH_20MHZ, 0, "[WPA-PSK-TKIP][ESS]"),
                scan("Cafe", "08:00:27:00:00:09", 2412, -70, ScanResult.CHANNEL_WIDTH_20MHZ, 0, "[ESS]")));
    }

    @Test
    public void connectedNetworkScansRecommendationAndDisturbance() {
        WifiInfo wifi = WifiInfo.newInstance(app);
        WifiInfoBean bean = wifi.wifiInfo();
        assertEquals("Home", bean.getSsid());
        assertEquals("b8:27:eb:00:00:02", bean.getBssid());
        assertEquals("Raspberry Pi Foundation", bean.getDevice());
        assertEquals("127.0.0.5", bean.getIp());
        assertEquals("127.0.0.1", bean.getGateway());
        assertEquals("255.255.255.0", bean.getMask());
        assertEquals(ipv4(127, 0, 0, 1), bean.getDns1());
        assertEquals(300, bean.getLinkSpeed());
        // From the matching scan entry: 5 GHz with a 2.4 GHz radio of the same name, 80 MHz wide.
        assertEquals(5180, bean.getFrequency());
        // 5 GHz channels follow (frequency - 5000) / 5, so (5180 - 5000) / 5 = 36 and the centre
        // 5210 gives 42.
        assertEquals(36, bean.getChannel());
        assertEquals(42, bean.getCenterChannel());
        assertTrue(bean.isIs5G());
        assertTrue(bean.isIs24G());
        assertEquals(80, bean.getBand());
        assertEquals("WPA2-PSK-CCMP,ESS", bean.getCapabilities());
        assertTrue(bean.isHasPassword());
        // One network per name, the first seen; the open network has no capabilities.
        assertEquals(4, bean.getScans().size());
        ScanWIFiBean home = bean.getScans().get(0);
        assertTrue(home.isIs5G() && home.isIs24G());
        ScanWIFiBean cafe = bean.getScans().get(3);
        assertEquals("", cafe.getCapabilities());
        // 2412 MHz is channel 1 in the 2.4 GHz band: (2412 - 2407) / 5 = 1.
        assertEquals(1, cafe.getChannel());
        // Office at 5200 MHz is the one network on channel 40.
        assertEquals(Integer.valueOf(1), bean.getChannels().get(40));
        // Only the neighbour on the covered channels within 10 dB disturbs.
        assertEquals(1, bean.getDisturb());

        RecWifiInfo rec = bean.getRecChannel();
        // The 2.4 GHz networks sit on channels 1 (2412 MHz) and 6 (2437 MHz).
        assertEquals(9, rec.getBest2gChannel());
        // 52 to 64 carry no network; the 5 GHz tables keep no channel order.
        assertTrue(rec.getBest5gChannel1() >= 52);
        assertEquals(149, rec.getBest5gChannel2());
        // Slot 6 of the 2.4 GHz list holds the "Home" radio at 2437 MHz, which is marked 5 GHz
        // capable; its SSID also appears at 5180 MHz.
        assertEquals("ba:27:eb:00:00:01", rec.get2gChannelList().get(6).get(0).getBssid());
        assertTrue(rec.get2gChannelList().get(6).get(0).is5gSupport());

        // A later reading of the same network keeps the highest link speed seen.
        connect(200);
        assertSame(wifi, WifiInfo.newInstance(app));
        assertEquals(300, wifi.wifiInfo().getLinkSpeed());
    }

    @Test
    public void aNetworkMissingFromTheScanIsDisturbedAroundItsOwnChannel() {
        shadowWifi.setScanResults(Arrays.asList(
                scan("Office", "00:0c:29:11:22:33", 5180, -55, ScanResult.CHANNEL_WIDTH_20MHZ, 0, "[WPA2-PSK-CCMP][ESS]")));
        // A fresh WifiInfo is built here instead of the instance that newInstance shares.
        WifiInfoBean bean = new WifiInfo(app).wifiInfo();
        assertEquals(36, bean.getCenterChannel());
        assertEquals(1, bean.getDisturb());
    }

    @Test
    public void wifiOffGivesAnEmptyBean() {
        // With Wi-Fi off, the bean's fields stay unset: the SSID and scans are null and the enable
        // flag is false.
        wm.setWifiEnabled(false);
        WifiInfoBean bean = new WifiInfo(app).wifiInfo();
        assertNull(bean.getSsid());
        assertNull(bean.getScans());
        assertFalse(bean.isWifiEnable());
    }
}
