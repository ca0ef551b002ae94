package com.meltara.flutter.plugins.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import console.AppRunner;

import java.util.Arrays;

/**
 * Ping and the LAN traceroute against loopback. Off Android there is no /system/bin/ping, so
 * icmping answers through its own fallback (InetAddress.isReachable); tracerouteLan runs the
 * machine's `ping`. "no..such" fails to resolve without any DNS query.
 */
@RunWith(AppRunner.class)
public class PingUtilTest {

    @Test
    public void icmpingReachesLoopbackAndNotAnUnresolvableName() {
        double[] r = PingUtil.icmping("127.0.0.1", 2, 3, true, false);
        assertEquals(1, r[0], 0);
        assertEquals(1, r[1], 0);
        assertTrue(r[4] >= 0 && r[4] < 2000);

        // An unresolvable name yields 1 followed by six zeros, not an exception.
        assertArrayEquals(new double[]{1, 0, 0, 0, 0, 0, 0}, PingUtil.icmping("no..such", 2, 3, true, false), 0);
    }

    @Test
    public void tracerouteLanListsLanHopsUntilTheFirstOtherOne() {
        // Each TTL reaches 127.0.0.1 itself, a LAN address, up to the given count.
        assertEquals(Arrays.asList("127.0.0.1", "127.0.0.1"), PingUtil.tracerouteLan("127.0.0.1", 2));
        // 127.0.0.2 answers too but is no LAN address: the walk ends before it.
        assertEquals(Arrays.asList(), PingUtil.tracerouteLan("127.0.0.2", 2));
        // null, not an empty list, when the target doesn't resolve. An empty list means it
        // resolved but its first hop isn't on the LAN.
        assertNull(PingUtil.tracerouteLan("no..such", 2));
        // ping6 prints hops in the compressed form.
        assertTrue(PingUtil.isLanIp("fe80::1"));
        assertTrue(PingUtil.isLanIp("::1"));
    }
}
