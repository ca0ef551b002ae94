/*
 * Tests Strategy.getStrategy with the local BasisApi back-end. The first fetch gets the server's
 * strategy and stores it in SpUtil under CACHE. A second fetch within a day is answered from that
 * cache without a server request. A cache older than a day causes exactly one new request, and the
 * probe id stays the same. A refused server yields fail with code 10101 and leaves the cache
 * empty. Backend.LOG counts the requests served, and fetch is public so that other tests obtain a
 * strategy the same way.
 */
package com.meltara.basis.function.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.meltara.basis.TestSdk;
import com.meltara.basis.function.strategy.data.StrategyData;
import com.meltara.scsp.utils.SpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import backend.BasisApi;
import backend.KafkaBroker;
import console.AppRunner;

import java.util.ArrayList;
import java.util.List;

/** The probe strategy: fetched from the back-end, cached for a day in SpUtil. */
@RunWith(AppRunner.class)
public class StrategyTest {
    /**
     * SpUtil key under which Strategy keeps its cached StrategyData; the tests read and overwrite
     * it directly.
     */
    private static final String CACHE = "COM_MELTARA_SCSP_STRATEGY";

    /** Records the callbacks of one fetch. */
    public static class Recorder implements OnStrategyListener {
        public final List<String> events = new ArrayList<>();
        public StrategyData data;
        int code;
        String msg;

        @Override
        public void onGetStrategy() {
            events.add("start");
        }

        @Override
        public void onGetStrategySuccess(StrategyData data) {
            this.data = data;
            events.add("success");
        }

        @Override
        public void onGetStrategyCancel() {
            events.add("cancel");
        }

        @Override
        public void onGetStrategyFail(int code, String msg) {
            this.code = code;
            this.msg = msg;
            events.add("fail");
        }
    }

    /** A fetch through Strategy as SpeedTestController and ReportStrategyTask make it. */
    public static Recorder fetch() throws Exception {
        Recorder recorder = new Recorder();
        new Strategy().getStrategy(RuntimeEnvironment.getApplication(), recorder);
        // Waits until start and one outcome have arrived, so callers can read data, code or msg
        // straight away.
        TestSdk.await(() -> recorder.events.size() == 2);
        return recorder;
    }

    @Before
    public void setUp() throws Exception {
        TestSdk.start();
    }

    @After
    public void tearDown() {
        Backend.setDown(BasisApi.PORT, false);
    }

    @Test
    public void theServersStrategyIsCachedAndServesADay() throws Exception {
        Recorder first = fetch();
        assertEquals(List.of("start", "success"), first.events);
        StrategyData strategy = first.data;
        // Broker list, a number and the topic, joined by pipes; KafkaUtilTest takes the third part
        // as its topic.
        assertEquals(KafkaBroker.BROKERS + "|1|netprobe-report", strategy.getKafkaParam());
        assertEquals(1, strategy.getEnable());
        assertEquals(1, strategy.getSpeedType());
        assertFalse(strategy.getProbeId().isEmpty());
        // the place and carrier of the requesting IP, 127.0.0.1, in the back-end's table
        assertEquals("北京市", strategy.getProvince());
        assertEquals("东城区", strategy.getArea());
        assertEquals("中国移动", strategy.getOpt());
        StrategyData cached = SpUtil.get(CACHE);
        assertEquals(strategy.getProbeId(), cached.getProbeId());

        // Each request the back-end serves adds one entry, so an unchanged size proves the second
        // fetch used the cache.
        int served = Backend.LOG.size();
        assertEquals(strategy.getProbeId(), fetch().data.getProbeId());
        assertEquals("a fresh cache asks no server", served, Backend.LOG.size());

        // Moves the update time back 25 hours, past the one-day limit: 25 * 60 * 60 * 1000 =
        // 90,000,000 ms.
        cached.setUpdateTime(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        SpUtil.save(CACHE, cached);
        Recorder later = fetch();
        // Exactly one more request: the stale cache made Strategy ask the server again.
        assertEquals(served + 1, Backend.LOG.size());
        assertEquals("the device keeps its probe id", strategy.getProbeId(), later.data.getProbeId());
    }

    @Test
    public void aRefusingServerGivesTheCodesErrorAndCachesNothing() throws Exception {
        Backend.setDown(BasisApi.PORT, true);
        Recorder recorder = fetch();
        assertEquals(List.of("start", "fail"), recorder.events);
        assertEquals(10101, recorder.code);
        assertEquals("获取策略为空", recorder.msg);
        assertNull(SpUtil.get(CACHE));
    }
}
