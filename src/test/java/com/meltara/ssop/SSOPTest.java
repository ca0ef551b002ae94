/*
 * Drives the six SSOP jobs (product list, query, speedup, trial, stop and verify) through one
 * facade against the order server on the loopback backend, and records each job's callbacks in a
 * Recorder. begin starts a job without waiting, run waits until exactly two events (start and one
 * outcome) have arrived, and codesOfAll runs every job in JOBS order and collects their failure
 * codes. The server-side state is set per test through MeltaRa.setUid and SsopApi's order and
 * trial calls. tearDown releases the facade and brings the order server's port back up, so a port
 * taken down by one test is not left down for the next.
 */
package com.meltara.ssop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.TestSdk;
import com.meltara.ssop.function.product.OnProductListener;
import com.meltara.ssop.function.product.data.ProductData;
import com.meltara.ssop.function.query.OnQueryListener;
import com.meltara.ssop.function.speedup.OnSpeedupListener;
import com.meltara.ssop.function.speedup.data.SpeedupData;
import com.meltara.ssop.function.stopspeedup.OnStopSpeedupListener;
import com.meltara.ssop.function.trail.OnTrailListener;
import com.meltara.ssop.function.verify.OnVerifyListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import backend.SsopApi;
import console.AppRunner;

import java.util.ArrayList;
import java.util.List;

/** The speed-up orders, from the SSOP facade to its listeners, against the order server. */
@RunWith(AppRunner.class)
public class SSOPTest {
    /**
     * This order fixes the order of the codes that codesOfAll returns, and the expected code lists
     * in the tests follow it.
     */
    private static final String[] JOBS = {"product", "query", "speedup", "trail", "stop", "verify"};

    /** Records one call's callbacks, whichever of the six it is. */
    public static class Recorder implements OnProductListener, OnQueryListener, OnSpeedupListener, OnStopSpeedupListener,
            OnTrailListener, OnVerifyListener {
        /**
         * Every listener method funnels into start, success or fail, so events reads the same for
         * any job and run can wait on its size alone.
         */
        public final List<String> events = new ArrayList<>();
        public List<ProductData> products;
        public SpeedupData data;
        /**
         * Stays 0 when a job succeeds, and codesOfAll relies on that.
         */
        public int code;
        String msg;

        void start() {
            events.add("start");
        }

        void success(SpeedupData data) {
            this.data = data;
            events.add("success");
        }

        void fail(int code, String msg) {
            this.code = code;
            this.msg = msg;
            events.add("fail");
        }

        @Override
        public void onGetProductStart() {
            start();
        }

        @Override
        public void onGetProductSuccess(List<ProductData> products) {
            // The product callback carries no SpeedupData, so data stays null and only products is
            // filled.
            this.products = products;
            success(null);
        }

        @Override
        public void onGetProductFail(int code, String msg) {
            fail(code, msg);
        }

        @Override
        public void onQueryStart() {
            start();
        }

        @Override
        public void onQuerySuccess(SpeedupData data) {
            success(data);
        }

        @Override
        public void onQueryFail(int code, String msg) {
            fail(code, msg);
        }

        @Override
        public void onSpeedupStart() {
            start();
        }

        @Override
        public void onSpeedupSuccess(SpeedupData data) {
            success(data);
        }

        @Override
        public void onSpeedupFail(int code, String msg) {
            fail(code, msg);
        }

        @Override
        public void onStopSpeedupStart() {
            start();
        }

        @Override
        public void onStopSpeedupSuccess(SpeedupData data) {
            success(data);
        }

        @Override
        public void onStopSpeedupFail(int code, String msg) {
            fail(code, msg);
        }

        @Override
        public void onTrailStart() {
            start();
        }

        @Override
        public void onTrailSuccess(SpeedupData data) {
            success(data);
        }

        @Override
        public void onTrailFail(int code, String msg) {
            fail(code, msg);
        }

        @Override
        public void onVerifyStart() {
            start();
        }

        @Override
        public void onVerifySuccess(SpeedupData data) {
            success(data);
        }

        @Override
        public void onVerifyFail(int code, String msg) {
            fail(code, msg);
        }
    }

    /**
     * JUnit 4 creates a new test instance for each test method, so each test gets its own facade,
     * which tearDown releases.
     */
    private final SSOP ssop = SSOP.newInstance();

    /** Starts one job through the facade without waiting. */
    private Recorder begin(String job) {
        Context context = RuntimeEnvironment.getApplication();
        Recorder r = new Recorder();
        switch (job) {
            case "product":
                ssop.getProduct(context, r);
                break;
            case "query":
                ssop.startQuery(context, r);
                break;
            case "speedup":
                ssop.startSpeedup(context, r);
                break;
            case "trail":
                ssop.startTrail(context, r);
                break;
            case "stop":
                ssop.startStopSpeedup(context, r);
                break;
            default:
                // Any name that matches no other case, including "verify", ends up here.
                ssop.startVerify(context, r);
                break;
        }
        return r;
    }

    /** One job, to its outcome. */
    private Recorder run(String job) throws Exception {
        Recorder r = begin(job);
        // Two events means start plus one outcome; success and fail each add exactly one event
        // after start.
        TestSdk.await(() -> r.events.size() == 2);
        return r;
    }

    /** Every job, each to its outcome; their failure codes, 0 for a success. */
    private List<Integer> codesOfAll() throws Exception {
        List<Integer> codes = new ArrayList<>();
        for (String job : JOBS) {
            Recorder r = run(job);
            // Every job must report start first, even one that fails before sending any request.
            assertEquals("start", r.events.get(0));
            // A success leaves code at 0, so a 0 in the list marks a job that succeeded.
            codes.add(r.code);
        }
        return codes;
    }

    @Before
    public void setUp() throws Exception {
        SsopApi.start();
        TestSdk.start();
    }

    @After
    public void tearDown() {
        ssop.release();
        // Storing false, rather than removing the entry, is enough because Backend only answers
        // 503 when the stored value is TRUE.
        Backend.setDown(SsopApi.PORT, false);
    }

    @Test
    public void theProductsAreTheServersList() throws Exception {
        Recorder r = run("product");
        assertEquals(List.of("start", "success"), r.events);
        // The server's product list has three entries; the first one is checked field by field.
        assertEquals(3, r.products.size());
        ProductData first = r.products.get(0);
        assertEquals("p100", first.getPid());
        assertEquals(100, first.getM_down());
        assertEquals(30, first.getDays());
    }

    @Test
    public void anUnpaidUserIsRefusedAndQueriesNoSpeedup() throws Exception {
        MeltaRa.setUid("unpaid");
        // A query still succeeds for a user with no order and reports speed-off with a down rate
        // of 0. The other four jobs each fail with their own code, and speedup and trail each
        // carry a message ending in no_order or no_trail.
        Recorder query = run("query");
        assertEquals(List.of("start", "success"), query.events);
        assertEquals("speed-off", query.data.getStatus());
        assertEquals(0, query.data.getM_down());

        Recorder speedup = run("speedup");
        assertEquals(40204, speedup.code);
        assertEquals("提速失败：no_order", speedup.msg);
        assertEquals(40504, run("verify").code);
        Recorder trail = run("trail");
        assertEquals("no trial was granted", 40304, trail.code);
        assertEquals("提速体验失败：no_trail", trail.msg);
        assertEquals("nothing to stop", 40404, run("stop").code);
    }

    @Test
    public void anOrderedSpeedupRunsUntilStopped() throws Exception {
        MeltaRa.setUid("ordered");
        // The order for uid "ordered" under "sp1" names product p300, so the speedup reports 300
        // as its down rate, and the query that follows agrees it is on.
        SsopApi.setOrder("sp1", "ordered", "p300");
        assertEquals(List.of("start", "success"), run("verify").events);

        SpeedupData on = run("speedup").data;
        assertEquals("speed-on", on.getStatus());
        assertEquals(300, on.getM_down());
        assertEquals("speed-on", run("query").data.getStatus());

        // Stop switches the status to speed-off, and a later query confirms it.
        assertEquals("speed-off", run("stop").data.getStatus());
        assertEquals("speed-off", run("query").data.getStatus());
    }

    @Test
    public void aGrantedTrialRunsOnce() throws Exception {
        MeltaRa.setUid("trying");
        // The trial is granted once: the second trail fails with the same code the unpaid user
        // got, and speedup still fails because a trial is not an order.
        SsopApi.grantTrial("sp1", "trying", "p100");
        SpeedupData trial = run("trail").data;
        assertEquals("speed-on", trial.getStatus());
        assertEquals(100, trial.getM_down());
        assertEquals(40304, run("trail").code);
        assertEquals("a trial pays no order", 40204, run("speedup").code);
    }

    @Test
    public void withoutUserInfoNothingStartsOrCalls() throws Exception {
        // After reset no job may call any listener method or send a request. idle runs the main
        // looper's queued work, so any callback posted there would have arrived before the checks.
        TestSdk.reset();
        int served = Backend.LOG.size();
        List<Recorder> recorders = new ArrayList<>();
        for (String job : JOBS) {
            recorders.add(begin(job));
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Recorder r : recorders) {
            assertTrue(r.events.isEmpty());
        }
        assertEquals(served, Backend.LOG.size());
    }

    @Test
    public void anEmptyUidFailsEachJobBeforeAnyRequest() throws Exception {
        TestSdk.reset();
        // Initialized but with no uid set, every job fails before sending a request, each with its
        // own code ending in 1.
        MeltaRa.initialize(RuntimeEnvironment.getApplication(), "sp1", "sp1");
        int served = Backend.LOG.size();
        assertEquals(List.of(40601, 40101, 40201, 40301, 40401, 40501), codesOfAll());
        assertEquals(served, Backend.LOG.size());
    }

    @Test
    public void aServerDownFailsEachJobAsEmpty() throws Exception {
        // With the order server answering 503 to everything, each job fails with its own code
        // ending in 2.
        Backend.setDown(SsopApi.PORT, true);
        assertEquals(List.of(40602, 40102, 40202, 40302, 40402, 40502), codesOfAll());
    }
}
