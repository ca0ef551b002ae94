/*
 * Drives the repeating ping and TracerUtil's traceroute against loopback, the broadcast address
 * and a name that does not resolve. The ping listener turns each callback into a string in one
 * queue, "ping <log>" or "end <isRunning> <log>", which next() reads in order. A ping's next round
 * waits on the main looper, and Robolectric's shadow advances that looper in 700 ms steps, so each
 * test decides when rounds happen. The trace test reads outcomes from its own listener's queue
 * instead.
 */
package com.meltara.PingUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import console.AppRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Streaming ping and traceroute against loopback, with the machine's `ping` for the hops. */
@RunWith(AppRunner.class)
public class PingUtilTest {
    /**
     * Filled from the ping's threads and drained by the test thread in arrival order.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private final PingStateListener pingListener = new PingStateListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onPing(String log) {
            events.add("ping " + log);
        }

        @Override
        public void onEnd(String log, boolean isRunning) {
            events.add("end " + isRunning + " " + log);
        }
    };

    /**
     * Fails after 20 s, so a ping that never calls back fails the test instead of hanging it.
     */
    private String next() throws InterruptedException {
        String e = events.poll(20, TimeUnit.SECONDS);
        assertNotNull("no event in time", e);
        return e;
    }

    @Test
    public void pingRepeatsEvery700msUntilStopped() throws Exception {
        PingUtil ping = new PingUtil();
        ping.startPing("127.0.0.1", false, pingListener);
        // The first event is the header alone, before any reply.
        assertEquals("ping 127.0.0.1[127.0.0.1]具有 64 字节的数据\n", next());
        String reply = "127\\.0\\.0\\.1 的回复:字节=64 时间=\\d+\\.\\d+ TTL=";
        assertTrue(next().matches("(?s)ping .*\n" + reply + "1\n"));
        // The next round waits on this thread's looper.
        String second = null;
        // Up to 100 passes, each advancing the looper by 700 ms and then polling for 100 ms, until
        // the second round arrives.
        for (int i = 0; i < 100 && second == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            second = events.poll(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull(second);
        // The log accumulates: the second event holds both reply lines, one ending TTL=1 and the
        // next TTL=2.
        assertTrue(second.matches("(?s)ping .*" + reply + "1\n" + reply + "2\n"));
        assertTrue(ping.isPingIsRun());

        ping.stopPing();
        String summary = next();
        // Stopping emits a summary that ends after the two replies with the "% " line.
        assertTrue(summary.endsWith("TTL=2\n% \n"));
        // The end event carries the same log; substring(5) drops the five characters of "ping ".
        assertEquals("end false " + summary.substring(5), next());
        assertFalse(ping.isPingIsRun());
        // Two more seconds of looper time after stopping must produce no further round.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aPingRestartedBeforeItsNextRoundRunsOneLoop() throws Exception {
        PingUtil ping = new PingUtil();
        ping.startPing("127.0.0.1", false, pingListener);
        next();
        next();
        // Gives the first round time to post its next round, so that post is pending when the ping
        // stops and restarts.
        Thread.sleep(300); // a round posts the next one after its reply
        ping.stopPing();
        next();
        next();
        ping.startPing("127.0.0.1", false, pingListener);
        next();
        // The restarted run counts from TTL=1 again.
        assertTrue(next().endsWith("TTL=1\n"));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(next().endsWith("TTL=2\n"));
        // A round left pending by the stopped run would show up here as an extra event within 2 s.
        assertNull(events.poll(2, TimeUnit.SECONDS));
        ping.stopPing();
    }

    @Test
    public void aHostThatDoesNotAnswerIsATimeout() throws Exception {
        PingUtil ping = new PingUtil();
        // The broadcast address resolves and answers no ping.
        ping.startPing("255.255.255.255", false, pingListener);
        // The first event is the "Ping" line with no reply; no end is awaited before stopping.
        assertEquals("ping Ping 255.255.255.255", next());
        ping.stopPing();
    }

    @Test
    public void unresolvableHostEndsThePing() throws Exception {
        PingUtil ping = new PingUtil();
        ping.startPing("nosuch.invalid", false, pingListener);
        assertEquals("ping 无法解析主机 nosuch.invalid\n", next());
        // An unresolvable host ends the run by itself: no stopPing, and isRunning is false in the
        // end event.
        assertEquals("end false 无法解析主机 nosuch.invalid\n", next());
        assertFalse(ping.isPingIsRun());
    }

    /**
     * Records the trace's callbacks: hops in a thread-safe list, each end outcome in a queue, and
     * the number of onStart calls.
     */
    private static final class Trace implements TracertStateListener {
        final List<TraceRouteBean> hops = new CopyOnWriteArrayList<>();
        final BlockingQueue<Boolean> end = new LinkedBlockingQueue<>();
        int starts;

        @Override
        public void onStart() {
            starts++;
        }

        @Override
        public void onTracert(TraceRouteBean entity) {
            hops.add(entity);
        }

        @Override
        public void onEnd(boolean isFailed) {
            end.add(isFailed);
        }
    }

    @Test
    public void traceEndsFailedAtTheFirstHop() throws Exception {
        // The blank between the TTL and the host makes one argument ("-t 1'127.1'" is "-t 1127.1"),
        // which the machine's ping refuses with nothing on stdout: the trace ends failed, no hop told.
        Trace trace = new Trace();
        TracerUtil tracer = new TracerUtil();
        tracer.startTracet("127.1", trace);
        // Waits up to 20 s for onEnd with isFailed true.
        assertEquals(Boolean.TRUE, trace.end.poll(20, TimeUnit.SECONDS));
        assertFalse(tracer.isTracertRun());
        // onStart is called exactly once even though the trace fails at once.
        assertEquals(1, trace.starts);
        assertTrue(trace.hops.isEmpty());
    }
}
