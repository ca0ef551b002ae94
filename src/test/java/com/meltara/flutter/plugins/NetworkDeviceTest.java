/*
 * Drives the plugin through Network, which each test calls by method name with key and value
 * pairs. Before each test, setUp gives the Robolectric device Wi-Fi, DHCP, an active connection
 * and scan results. The tests check the returned map or value. The login test also follows the
 * started activity, clicks through its views, and then reads the calls Network pushed to Dart. The
 * scan and connect helpers set the fields the plugin reads, so a test can move the device to
 * another access point partway through.
 */
package com.meltara.flutter.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;


import backend.DnsServer;
import com.meltara.netquery.AppNotificationTest;
import console.AppRunner;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * NetworkPlugin's diagnosis, Wi-Fi information and advice, loading dialog, one-tap login screen
 * and notification tap, on a device connected to a 2.4 GHz Wi-Fi (127.0.0.5, gateway 127.0.0.1)
 * whose router has a 5 GHz radio too.
 */
@RunWith(AppRunner.class)
public class NetworkDeviceTest {
    private Context app;
    private WifiManager wm;

    /**
     * Only SSID, BSSID and frequency vary between results. Signal -50 and the WPA2 capability
     * string are the same for every result, so the tests differ by band alone.
     */
    private static ScanResult scan(String ssid, String bssid, int frequency) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.frequency = frequency;
        r.level = -50;
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        return r;
    }

    /**
     * Replaces the WifiManager's connection info with network "Home" at the given bssid and
     * frequency. Later reads by the plugin see the new access point, which is how a test moves the
     * device to 5 GHz.
     */
    private void connect(String bssid, int frequency) {
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setFrequency(frequency);
        shadowOf(info).setRssi(-50);
        shadowOf(wm).setConnectionInfo(info);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 127 | 5 << 24;
        dhcp.gateway = 127 | 1 << 24;
        shadowOf(wm).setDhcpInfo(dhcp);
        // Marks a Wi-Fi network as connected and active, so the plugin takes the device as being
        // on Wi-Fi.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        connect("b8:27:eb:00:00:01", 2437);
        // Two access points: the connected 2.4 GHz one and a 5 GHz "Home-5G" one. The second is
        // what makes wifiHas5G true while the device is on 2437 MHz.
        shadowOf(wm).setScanResults(Arrays.asList(scan("Home", "b8:27:eb:00:00:01", 2437), scan("Home-5G", "ba:27:eb:00:00:02", 5180)));
    }

    @Test
    public void diagnoseItemsByKey() throws Exception {
        // Item 9 resolves p2 through the DNS server at p1, so the local DNS replacement must
        // already be listening. A status of 1 picks the "1" entry of titles for resMsg.
        DnsServer.start();
        Network n = new Network();
        assertEquals(Map.of("itemId", 9, "status", 1, "id", 1, "resType", 1, "resMsg", "解析正常"),
                n.call("diagnose", "key", 9, "params", Map.of("p1", "127.0.0.1", "p2", "api.netprobe.example"),
                        "titles", Map.of("1", List.of(1, "解析正常"), "2", List.of(2, "解析失败"))));
        // Item 12 reads its delays from params.data; with 20 and 130 ms the result id is 2.
        assertEquals(2, n.call("diagnose", "key", 12, "params", Map.of("data", Map.of("delays", List.of(20, 130)))).get("id"));
        // There is no item 11.
        assertSame(Dart.NOT_IMPLEMENTED, n.call(1000, "diagnose", "key", 11));
    }

    @Test
    public void wifiInformationAndAdvice() throws Exception {
        Network n = new Network();
        Map<?, ?> info = (Map<?, ?>) n.data("wifiInfo");
        assertEquals("127.0.0.5", info.get("ip"));
        assertEquals("127.0.0.1", info.get("gateway"));
        assertEquals(2, ((List<?>) info.get("scans")).size());
        // The channel comes from the frequency on the 2.4 GHz band: (2437 − 2407) / 5 = 6,
        // returned as a long.
        assertEquals(6L, ((Map<?, ?>) ((List<?>) info.get("scans")).get(0)).get("channel"));
        assertTrue(info.toString(), ((Map<?, ?>) info.get("recChannel")).containsKey("best2gChannel"));
        assertEquals(true, n.data("wifiHas5G"));
        // Already on 5 GHz: nothing better to advise.
        connect("ba:27:eb:00:00:02", 5180);
        assertEquals(false, n.data("wifiHas5G"));

        // granted at install, as the manifest asks
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE);
        // With the permission granted, switching Wi-Fi off returns true and the state then reads
        // as off.
        assertEquals(true, n.data("setWifiEnabled", "enabled", false));
        assertEquals(false, n.data("isWifiEnabled"));
        // A toggle that Android refuses (as from Android 10 on) is no success.
        shadowOf(wm).setWifiModifiable(false);
        assertEquals(false, n.data("setWifiEnabled", "enabled", true));
    }

    @Test
    public void loadingDialogLoginScreenAndNotificationTap() throws Exception {
        Network n = new Network();
        n.call("showLoading");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        n.call("hideLoading");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // login starts the login activity and passes the phone on as an intent extra. The screen
        // is then built from that same intent.
        n.call("login", "type", "CU", "phone", "186****0000");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("186****0000", intent.getStringExtra("phone"));
        Activity screen = Robolectric.buildActivity(JGAuthActivity.class, intent).setup().get();
        // Switches the screen to phone login before the login button is tried.
        screen.findViewById(R.id.phone_login).performClick();
        // Login without the terms ticked only shakes them.
        screen.findViewById(R.id.logo_in).performClick();
        ((CheckBox) screen.findViewById(R.id.checkbox)).setChecked(true);
        screen.findViewById(R.id.logo_in).performClick();
        // closeLogin finishes the open screen and keeps the phone number, which netInfo then
        // reports.
        n.call("closeLogin", "phone", "18600000000");
        assertTrue(screen.isFinishing());
        assertEquals("18600000000", ((Map<?, ?>) n.data("netInfo")).get("phone"));

        // Sends an intent marked From=notify to the Flutter activity. Dart.idle then lets the
        // plugin's pushes to Dart run before they are read.
        n.dart.activity.newIntent(new Intent().putExtra("From", "notify"));
        Dart.idle();
        List<String> pushed = new ArrayList<>();
        // Keeps only the three push kinds that the login and notification paths send, in the order
        // they were pushed.
        for (MethodCall push : n.pushes()) if (push.method.matches("on(PhoneLogin|AuthLogin|Notify)")) pushed.add(push.method);
        assertEquals(List.of("onPhoneLogin", "onAuthLogin", "onNotify"), pushed);
        AppNotificationTest.assertNotExported("com.meltara.jgautch");
        // The tap stores its time under "time", and onNotify must carry that same value. getLong
        // yields 0 when nothing was stored.
        long time = app.getSharedPreferences("com.meltara.notify", Context.MODE_PRIVATE).getLong("time", 0);
        assertEquals(time, ((Map<?, ?>) n.pushes().stream().filter(p -> p.method.equals("onNotify")).findFirst()
                .get().arguments).get("time"));
    }
}
