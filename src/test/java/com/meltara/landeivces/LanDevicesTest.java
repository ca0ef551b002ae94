/*
 * Runs the LanDevices scan on a shadowed Wi-Fi link and checks its single callback. The list
 * starts with this device and lists each neighbour once. The probes run on lan.excutor. The test
 * waits for that executor to terminate, which happens only once the scan shuts it down after its
 * last probe. On a mobile link the scan submits no task and never calls back.
 */
package com.meltara.landeivces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.meltara.baseutil.utils.DBUtils;
import com.meltara.baseutil.utils.NetUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import console.AppRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The LAN scan on this device's Wi-Fi 127.0.0.5 (gateway 127.0.0.1): every probe stays on
 * loopback; the neighbours come from this machine's own `ip neigh`, whatever it prints.
 */
@RunWith(AppRunner.class)
public class LanDevicesTest {
    private Context app;
    /**
     * Shadowed so each test can choose the active network type before scanning.
     */
    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        // Same packing as elsewhere: the first octet sits in the lowest byte, so this is
        // 127.0.0.5.
        dhcp.ipAddress = 127 | 5 << 24;
        dhcp.gateway = 127 | 1 << 24;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void activeNetwork(int type) {
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void listsThisDeviceThenTheNeighboursOnceAllProbesEnd() throws Exception {
        activeNetwork(ConnectivityManager.TYPE_WIFI);
        LanDevices lan = new LanDevices(app);
        // A copy-on-write list, since the callback runs on an executor thread while this thread
        // reads.
        List<List<LanDeviceBean>> calls = new CopyOnWriteArrayList<>();
        lan.scanDevices(calls::add);
        // awaitTermination returns true only after a shutdown, so this also checks that the scan
        // shuts its executor down itself.
        assertTrue(lan.excutor.awaitTermination(60, TimeUnit.SECONDS));
        assertEquals("one answer, from the last probe", 1, calls.size());

        List<LanDeviceBean> devices = new ArrayList<>(calls.get(0));
        LanDeviceBean self = devices.get(0);
        assertEquals("127.0.0.5", self.getIp());
        // This device's MAC comes from NetUtils.
        assertEquals(NetUtils.getMac(), self.getMac());
        assertEquals("REACHABLE", self.getStatus());
        Set<String> ips = new HashSet<>();
        for (LanDeviceBean d : devices) {
            assertTrue("listed once: " + d.getIp(), ips.add(d.getIp()));
            // Every row, this device included, takes its name from DBUtils' lookup by MAC.
            assertEquals(DBUtils.queryNameByMac(app, d.getMac()), d.getDevice());
            if (d == self) {
                continue;
            }
            // A neighbour row: an IPv4 address off loopback and link-local, its MAC and state.
            InetAddress a = InetAddress.getByName(d.getIp());
            assertFalse(d.getIp(), a.isLoopbackAddress() || a.isLinkLocalAddress());
            // Seventeen characters: six hex pairs joined by five colons.
            assertTrue(d.getMac(), d.getMac().matches("[0-9a-fA-F:]{17}"));
            assertTrue(d.getStatus(), d.getStatus().equals("REACHABLE") || d.getStatus().equals("STALE"));
        }
    }

    @Test
    public void withoutWifiNothingIsProbedOrReported() {
        activeNetwork(ConnectivityManager.TYPE_MOBILE);
        LanDevices lan = new LanDevices(app);
        List<List<LanDeviceBean>> calls = new ArrayList<>();
        lan.scanDevices(calls::add);
        // No task was ever submitted, so the empty callback list is final rather than pending.
        assertEquals(0, lan.excutor.getTaskCount());
        assertTrue(calls.isEmpty());
    }
}
