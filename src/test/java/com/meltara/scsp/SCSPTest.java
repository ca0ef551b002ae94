/*
 * Tests SCSP.initialize through TestScsp.start, which clears SCSP's static systemParams and
 * configData so that each test begins with SCSP unstarted. The first test checks the parameters
 * SCSP keeps and the config that is fetched and saved to shared preferences. It also checks that
 * SCSP's in-memory config catches up with the saved probe id. The later tests check that a second
 * initialize is ignored, and that a blank key or spid throws before anything is stored.
 */
package com.meltara.scsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meltara.basis.TestSdk;
import com.meltara.scsp.data.ConfigData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import console.AppRunner;

/** The SDK start: SCSP keeps its parameters and ConfigServer loads the config and what it drives. */
@RunWith(AppRunner.class)
public class SCSPTest {
    /**
     * Set for each test from Robolectric, and compared by identity with the context that SCSP
     * keeps.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void initializeKeepsItsParametersAndLoadsTheConfig() throws Exception {
        // Cleared first so that the contains checks below see only the requests made by this
        // start.
        Backend.LOG.clear();
        // With dialTests true, the next-time preference is left untouched, so the dial request
        // awaited at the end can happen.
        TestScsp.start("MOBILE", "sp1", true);
        SCSP.SystemParams params = SCSP.getSystemParams();
        assertEquals("key1", params.getAppKey());
        assertEquals("sp1", params.getSpid());
        assertEquals("user1", SCSP.getUid());
        assertSame(app, SCSP.getContext());
        // The uuid comes from none of the arguments, so only that it is non-empty is checked.
        assertFalse(params.getUuid().isEmpty());

        ConfigData config = TestScsp.savedConfig();
        assertTrue(Backend.LOG.contains("POST config.vendor.example:10091/gnsts-tvdail-probe/servlet/getAttStrategy"));
        assertEquals("127.0.0.1:39091|1|netprobe-scsp", config.getKafkaParam());
        assertEquals("北京市", config.getCity());
        assertEquals("com.example.player", config.getMonitorAppConfigData().getApps().get(1).getPackageName());
        // Awaited rather than compared at once, because SCSP's in-memory config may lag behind the
        // saved one.
        TestSdk.await(() -> config.getProbeId().equals(SCSP.getConfigData().getProbeId()));
        // what the config drives: the dial tests ask for their tasks with the device's probe id
        TestSdk.await(() -> Backend.LOG.contains("POST tac.example:8443/idcSdkDialServer/idc/getDial"));
    }

    @Test
    public void onlyTheFirstStartCounts() throws Exception {
        // Passing false holds off the dial tests, so this test makes no dial requests.
        TestScsp.start("MOBILE", "sp1", false);
        // A second initialize with different values on an already started SCSP; the asserts below
        // show that it changes nothing.
        SCSP.initialize(app, "key2", "sp2", "user2");
        assertEquals("key1", SCSP.getSystemParams().getAppKey());
        assertEquals("sp1", SCSP.getSystemParams().getSpid());
    }

    @Test
    public void aMissingKeyOrSpidThrows() throws Exception {
        // Clears only systemParams, so the calls below are not ignored as a second start and reach
        // the argument checks.
        TestScsp.setStatic(SCSP.class, "systemParams", null);
        // An empty key is rejected just as a null one would be, with the message shown.
        assertEquals("key is null", assertThrows(IllegalArgumentException.class,
                () -> SCSP.initialize(app, "", "sp1", "user1")).getMessage());
        assertEquals("spid is null", assertThrows(IllegalArgumentException.class,
                () -> SCSP.initialize(app, "key1", null, "user1")).getMessage());
        // Neither failed call stored any parameters.
        assertNull(SCSP.getSystemParams());
    }
}
