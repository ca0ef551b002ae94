package com.meltara.flutter.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import backend.DnsServer;
import console.AppRunner;

import java.util.List;
import java.util.Map;

/**
 * The network tools of NetworkPlugin on a device whose Wi-Fi is 127.0.0.5 (gateway 127.0.0.1):
 * every ping, trace, sweep and lookup stays on loopback; "no..such" is resolved by no one.
 */
@RunWith(AppRunner.class)
public class NetworkToolsTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps IPv4 with the first octet in the low byte, and << binds tighter than |,
        // so 127 | 5 << 24 is 127.0.0.5.
        dhcp.ipAddress = 127 | 5 << 24;
        dhcp.gateway = 127 | 1 << 24;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        network(ConnectivityManager.TYPE_WIFI);
        DnsServer.start();
    }

    private void network(int type) {
        // A connected, available network of the given type becomes the active one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void pingDnsCheckAndOnuTraceroute() throws Exception {
        Network n = new Network();
        // Two echoes; "all" holds the address and the loss percentage, and "data" holds a time of
        // zero or more.
        Map<?, ?> ping = n.call("ping", "ip", "api.netprobe.example", "count", 2);
        Map<?, ?> all = (Map<?, ?>) ping.get("all");
        assertEquals("127.0.0.1", all.get("address"));
        assertEquals(0.0, all.get("lost"));
        assertTrue(ping.toString(), (Double) ping.get("data") >= 0);
        // A name that no one resolves is unreachable.
        ping = n.call("ping", "ip", "no..such");
        assertEquals(-1.0, ping.get("data"));
        // An unresolvable name gives -1 as the time, 100 % loss and no deviation, and echoes the
        // name back as the address.
        assertEquals(Map.of("ping", -1.0, "lost", 100.0, "dev", 0.0, "address", "no..such"), ping.get("all"));

        assertEquals(true, n.data("dnsCheck", "targetIp", "api.netprobe.example", "serviceIp", "127.0.0.1"));
        // The check is false when the name does not resolve through the given server.
        assertEquals(false, n.data("dnsCheck", "targetIp", "no-such.example", "serviceIp", "127.0.0.1"));

        assertEquals("127.0.0.1", n.call("tracerouteOnu", "ip", "127.0.0.1", "count", 2).get("all"));
        // No hop at all: the code answers an error.
        AssertionError error = assertThrows(AssertionError.class, () -> n.call(3000, "tracerouteOnu", "ip", "no..such", "count", 2));
        assertEquals("tracerouteOnu: Traceroute returned no output", error.getMessage());
    }

    @Test
    public void shellCommandAndLanDevices() throws Exception {
        Network n = new Network();
        Map<?, ?> echo = (Map<?, ?>) n.data("runCmd", "cmd", "echo hi");
        // A command that succeeds gives result 0 and its output in successMsg.
        assertEquals(0, echo.get("result"));
        assertEquals("hi", echo.get("successMsg"));
        assertTrue((Long) echo.get("time") >= 0);
        Map<?, ?> failed = (Map<?, ?>) n.data("runCmd", "cmd", "ls /no/such");
        assertNotEquals(0, failed.get("result"));
        // A failing command gives a nonzero result, and its stderr names the missing path.
        assertTrue(failed.toString(), ((String) failed.get("errorMsg")).contains("/no/such"));

        List<?> devices = (List<?>) n.call("lanDevices").get("devices");
        // The first device found is this device's own address, compared on ip and status only.
        assertEquals(Map.of("ip", "127.0.0.5", "status", "REACHABLE"),
                Map.of("ip", ((Map<?, ?>) devices.get(0)).get("ip"), "status", ((Map<?, ?>) devices.get(0)).get("status")));
        // Off Wi-Fi the scan never answers: after the timeout Dart gets what is known, nothing.
        network(ConnectivityManager.TYPE_MOBILE);
        // The 500 ms timeout ends the scan, and the reply still carries a device list.
        assertEquals(List.of(), n.call("lanDevices", "timeout", 500).get("devices"));
    }
}
