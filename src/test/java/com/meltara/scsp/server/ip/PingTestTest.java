/*
 * Builds one PING tactic with IPv4 and IPv6 loopback targets and runs its PingCallable on the test
 * thread. It then checks both addresses, ten pings sent per family, no IPv4 loss, and that no
 * traceroute result is present.
 */
package com.meltara.scsp.server.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

import console.AppRunner;

import java.net.InetAddress;

/** One game tactic without params: ten pings to each target, by IPv4 and IPv6. */
@RunWith(AppRunner.class)
public class PingTestTest {

    @Test
    public void pingsOneTargetWithTheDefaults() throws Exception {
        PingTest.PingTacticsData tactic = new PingTest.PingTacticsData();
        tactic.setTarget("127.0.0.1");
        tactic.setTarget6("::1");
        tactic.setBusiType("game");
        tactic.setType("PING");
        PingTest.PingTestData data = new PingTest.PingCallable(tactic).call();
        assertEquals("127.0.0.1", data.getIp());
        // The expected address is normalised through InetAddress to the form that the result
        // holds.
        assertEquals(InetAddress.getByName("::1").getHostAddress(), data.getIp6());
        assertEquals(10, data.getPing().getTotal());
        assertEquals(0.0, data.getPing().getLossRate(), 0);
        assertEquals(10, data.getPing6().getTotal());
        assertNull(data.getTrace());
    }
}
