package com.meltara.flutter.plugins.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import backend.DnsServer;
import console.AppRunner;

import java.util.Collections;

/** The DNS check against the DNS server on loopback, which answers from stubs/hosts. */
@RunWith(AppRunner.class)
public class DnsUtilTest {

    /**
     * The server is started once for the whole class, before any test queries it.
     */
    @BeforeClass
    public static void startDns() {
        DnsServer.start();
    }

    @Test
    public void resolvesAKnownNameAndNotAnUnknownOne() {
        // The second argument is the DNS server to ask, here the loopback one.
        DnsUtil.DnsDialData data = DnsUtil.dialOnce("api.netprobe.example", "127.0.0.1");
        assertEquals(0, data.getRcode());
        // The stubs map this name to loopback, so exactly one address comes back.
        assertEquals(Collections.singletonList("127.0.0.1"), data.getIps());
        // NXDOMAIN: no retry, no data.
        assertNull(DnsUtil.dialOnce("nosuch.example", "127.0.0.1"));
    }
}
