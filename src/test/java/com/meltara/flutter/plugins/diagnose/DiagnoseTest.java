/*
 * Exercises each diagnose item through one loop: run configures the item, collects every
 * DiagnoseInfo its listener receives into a shared list, and returns the last verdict's id. setUp
 * fixes the Wi-Fi DHCP addresses. The helpers network, wifi and mobileSignal set the shadowed
 * active connection, Wi-Fi link and scans, and LTE signal. Most helpers are called before run, but
 * mobileSignal is called after it for items that wait on a reading. Params are key/value pairs
 * built by p, and titles are triples of id, resType and message.
 */
package com.meltara.flutter.plugins.diagnose;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import backend.DnsServer;
import console.AppRunner;
import kotlin.Pair;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Each diagnose item's verdict through its listenr, on a device whose Wi-Fi is 127.0.0.5 with
 * gateway 127.0.0.1 and whose mobile signal and networks come from the shadows.
 */
@RunWith(AppRunner.class)
public class DiagnoseTest {
    /**
     * The Robolectric application, fetched again in setUp for every test.
     */
    private Context app;
    /**
     * Every verdict of the current item, in order; run clears it, but an item waiting on a signal
     * reading keeps appending after run returns, which is how the signal tests observe their
     * verdicts.
     */
    private final List<DiagnoseInfo> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // as utilcode's own provider does at start; its Utils keeps the first test's app otherwise
        com.blankj.utilcode.util.Utils.init(RuntimeEnvironment.getApplication());
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 127 | 5 << 24;
        dhcp.gateway = 127 | 1 << 24;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** Runs item with params (and titles: id, resType, message...); returns the verdict's id. */
    private int run(BaseDiagnose item, JSONObject params, Object... titles) {
        // The item's own key goes into the config, so the params and titles are filed under the
        // item being run.
        item.setConfig(new DiagnoseConfig(item.key(), params, titlesOf(titles)));
        // The listener is a Kotlin function type, so the lambda must hand back Unit.INSTANCE.
        item.setListenr(info -> {
            results.add(info);
            return kotlin.Unit.INSTANCE;
        });
        // Cleared before running so a verdict left by an earlier item or test is never read as
        // this one's.
        results.clear();
        item.run();
        // -1 means no verdict arrived during run, as with MobileSignal before any reading.
        return results.isEmpty() ? -1 : last().getId();
    }

    /**
     * Groups titles three at a time into id -> (resType, message): (1, 1, "x") gives {1: (1,
     * "x")}; no titles give an empty map and a repeated id keeps its last pair.
     */
    private static Map<Integer, Pair<Integer, String>> titlesOf(Object... t) {
        Map<Integer, Pair<Integer, String>> m = new java.util.HashMap<>();
        for (int i = 0; i < t.length; i += 3) m.put((Integer) t[i], new Pair<>((Integer) t[i + 1], (String) t[i + 2]));
        return m;
    }

    /**
     * Throws on an empty list, so callers use it only after a verdict is known to exist.
     */
    private DiagnoseInfo last() {
        return results.get(results.size() - 1);
    }

    /**
     * A null type clears the active network, which the items read as no connection at all.
     */
    private void network(Integer type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Connects to one access point on frequency with rssi and lists it first among the scans, then
     * one neighbour per extra frequency; wifi(2437, -50, 2437, 2412) yields three scans: own on
     * 2437, others on 2437 and 2412.
     */
    private void wifi(int frequency, int rssi, int... neighbours) {
        network(ConnectivityManager.TYPE_WIFI, 0);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("b8:27:eb:00:00:01");
        shadowOf(info).setFrequency(frequency);
        shadowOf(info).setRssi(rssi);
        shadowOf(wm).setConnectionInfo(info);
        List<ScanResult> scans = new ArrayList<>();
        // The bound is <= because index 0 is the connected access point, so neighbours.length + 1
        // scans are built.
        for (int i = 0; i <= neighbours.length; i++) {
            ScanResult r = new ScanResult();
            r.BSSID = i == 0 ? "b8:27:eb:00:00:01" : "00:0c:29:00:00:0" + i;
            r.frequency = i == 0 ? frequency : neighbours[i - 1];
            scans.add(r);
        }
        shadowOf(wm).setScanResults(scans);
    }

    /**
     * Publishes one LTE reading with the given RSRP (RSRQ and SNR fixed) as the current signal
     * strength; items already listening receive it during this call.
     */
    private void mobileSignal(int rsrp) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.<CellSignalStrength>singletonList(CellSignalStrengthLteBuilder.newBuilder()
                        .setRsrp(rsrp).setRsrq(-10).setRssnr(100).build())).build());
    }

    /**
     * Values are put as given, so 10 stays an Integer and 10.0 a Double; speedTest relies on both
     * being accepted.
     */
    private static JSONObject p(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /**
     * Verdict ids: 1 on a mobile connection, 3 on Wi-Fi, 2 with none; a title for the id overrides
     * resType and message.
     */
    @Test
    public void mobileConnect() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(1, run(new MobileConnect(app), p(), 1, 1, "蜂窝已连接"));
        DiagnoseInfo info = last();
        assertEquals(MobileConnect.KEY, info.getItemId());
        assertEquals(1, info.getStatus());
        assertEquals("蜂窝已连接", info.getResMsg());
        network(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals(3, run(new MobileConnect(app), p(), 3, 2, "用的是 WiFi"));
        assertEquals(2, last().getResType());
        network(null, 0);
        assertEquals(2, run(new MobileConnect(app), p()));
        // Without a title: resType 1 and the item's own message.
        assertEquals(1, last().getResType());
        assertEquals("未连接", last().getResMsg());
    }

    /**
     * The id is the mobile generation (4 for LTE, 5 for NR, 3 for HSPA+), 0 for an unknown type.
     */
    @Test
    public void mobileNetType() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The mobile network counts, whichever connection is active.
        network(ConnectivityManager.TYPE_WIFI, 0);
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(4, run(new MobileNetType(app), p()));
        assertEquals("4G", last().getResMsg());
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        assertEquals(5, run(new MobileNetType(app), p()));
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_HSPAP);
        assertEquals(3, run(new MobileNetType(app), p()));
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        assertEquals(0, run(new MobileNetType(app), p()));
        assertEquals("未知", last().getResMsg());
    }

    /**
     * Each instance delivers one verdict: -110 is below p1's -100 so the id is 2, and the title's
     * #A becomes the reading.
     */
    @Test
    public void mobileSignalWaitsForAReadingThenDisposes() throws Exception {
        MobileSignal weak = new MobileSignal(app);
        // The cell location comes first on listening: no verdict yet.
        assertEquals(-1, run(weak, p("p1", -100), 2, 2, "信号 #A dBm"));
        mobileSignal(-110);
        assertEquals(2, last().getId());
        assertEquals("信号 -110 dBm", last().getResMsg());
        assertEquals(1, results.size());
        // Disposed: later readings don't reach it.
        mobileSignal(-80);
        assertEquals(1, results.size());

        // A fresh item: -90 is above p1's -100, so id 1 with the item's own message, since no
        // titles are given.
        run(new MobileSignal(app), p("p1", -100));
        mobileSignal(-90);
        assertEquals(1, last().getId());
        assertEquals("-90 dBm 优", last().getResMsg());

        // No valid reading at all: the GSM fallback's -133, not the -50 of a strong signal.
        run(new MobileSignal(app), p("p1", -100));
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.<CellSignalStrength>emptyList()).build());
        assertEquals(2, last().getId());
        assertEquals("-133 dBm 差", last().getResMsg());
    }

    /**
     * 1 with Wi-Fi active, 3 with mobile active, 2 with no network.
     */
    @Test
    public void wifiConnect() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals(1, run(new WifiConnect(app), p()));
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(3, run(new WifiConnect(app), p()));
        network(null, 0);
        assertEquals(2, run(new WifiConnect(app), p()));
    }

    @Test
    public void wifiChannelCountsTheAccessPointsOnItsChannel() throws Exception {
        // this access point and two more on channel 6, one on channel 1
        wifi(2437, -50, 2437, 2437, 2412);
        // With no p1, two other access points on the same channel already count as crowded (id 2);
        // p1 of 4 allows them (id 1).
        assertEquals(2, run(new WifiChannel(app), p()));
        assertEquals(1, run(new WifiChannel(app), p("p1", 4)));
        // Now on channel 1 while both neighbours sit on channel 6, so no other access point shares
        // the channel.
        wifi(2412, -50, 2437, 2437);
        assertEquals(1, run(new WifiChannel(app), p()));
    }

    @Test
    public void wifiSignal() throws Exception {
        // -90 dBm gives id 2 and the title's #A becomes the RSSI; -60 gives id 1.
        wifi(5180, -90);
        assertEquals(2, run(new WifiSignal(app), p(), 2, 2, "WiFi #A dBm"));
        assertEquals("WiFi -90 dBm", last().getResMsg());
        wifi(5180, -60);
        assertEquals(1, run(new WifiSignal(app), p()));
    }

    @Test
    public void pingGatewayAsksSignalThenChannelWhenSlow() throws Exception {
        wifi(2437, -50, 2437, 2437);
        assertEquals(1, run(new PingGateway(app), p()));
        // Slower than p1: a weak signal (p3) makes it poor...
        assertEquals(3, run(new PingGateway(app), p("p1", -1, "p3", -40)));
        // ...a good signal on a crowded channel (p4) too, a free channel doesn't.
        assertEquals(3, run(new PingGateway(app), p("p1", -1)));
        assertEquals(1, run(new PingGateway(app), p("p1", -1, "p4", 4)));
        // Every run ended with exactly one verdict.
        assertEquals(1, results.size());
    }

    @Test
    public void pingDns() throws Exception {
        JSONArray hosts = new JSONArray().put("no..such").put("127.0.0.1");
        wifi(2437, -50);
        assertEquals(1, run(new PingDNS(app), p("p1", hosts)));
        assertEquals(3, run(new PingDNS(app), p("p1", hosts, "p2", -1)));
        assertEquals(2, run(new PingDNS(app), p("p1", new JSONArray().put("no..such"))));

        // On 4G a slow answer asks the mobile signal (p4), whose verdict is this item's.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // On LTE the slow answer waits for a signal reading, so run returns no verdict yet.
        assertEquals(-1, run(new PingDNS(app), p("p1", hosts, "p2", -1, "p4", -100)));
        // -110 is below p4's -100, so the verdict, filed under PingDNS's key, is 3.
        mobileSignal(-110);
        assertEquals(PingDNS.KEY, last().getItemId());
        assertEquals(3, last().getId());
        // Without p4, a reading of -90 still counts as good and gives id 1.
        run(new PingDNS(app), p("p1", hosts, "p2", -1));
        mobileSignal(-90);
        assertEquals(1, last().getId());
        assertEquals(1, results.size());
    }

    @Test
    public void dnsAsksTheServerInP1() throws Exception {
        // The loopback DNS server answers the known name (id 1) and not the unknown one (id 2).
        DnsServer.start();
        assertEquals(1, run(new DNS(app), p("p1", "127.0.0.1", "p2", "api.netprobe.example")));
        assertEquals(2, run(new DNS(app), p("p1", "127.0.0.1", "p2", "nosuch.example")));
    }

    @Test
    public void speedTest() throws Exception {
        // Mobile: bytes per second against p1 Mbps.
        assertEquals(2, run(new SpeedTest(app), p("p1", 10.0, "data", p("isMobile", true, "down", 1_300_000L))));
        assertEquals(1, run(new SpeedTest(app), p("p1", 10.0, "data", p("isMobile", true, "down", 1_320_000L))));
        // p1 as an Integer 10 is judged the same as 10.0.
        assertEquals(2, run(new SpeedTest(app), p("p1", 10, "data", p("isMobile", true, "down", 1_300_000L))));
        // Wi-Fi: 1.9 MiB/s is 15.2 Mbps, at least 0.8 of 19 Mbps; below it, 5 GHz is the advice.
        JSONObject wifi = p("isMobile", false, "down", 1_992_295L, "bw", 19, "g5Support", true);
        // 1,992,295 * 8 / 1,048,576 ≈ 15.2 Mbps, which meets 0.8 * 19 = 15.2.
        assertEquals(1, run(new SpeedTest(app), p("data", wifi)));
        // put changes the same object, so bw stays 20 for the next line too: 16 Mbps is needed,
        // and with 5 GHz support the verdict is 3, without it 2.
        assertEquals(3, run(new SpeedTest(app), p("data", wifi.put("bw", 20))));
        assertEquals(2, run(new SpeedTest(app), p("data", wifi.put("g5Support", false))));
    }

    @Test
    public void pingJudgesEachDelay() throws Exception {
        // Every delay is checked: 119 passes and 120 fails under the default limit, and p2 of 50
        // makes a delay of 60 fail.
        assertEquals(1, run(new Ping(app), p("data", p("delays", new JSONArray(Arrays.asList(20, 119))))));
        assertEquals(2, run(new Ping(app), p("data", p("delays", new JSONArray(Arrays.asList(20, 120, 30))))));
        assertEquals(2, run(new Ping(app), p("p2", 50, "data", p("delays", new JSONArray(Arrays.asList(60))))));
    }
}
