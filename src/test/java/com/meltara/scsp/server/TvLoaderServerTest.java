package com.meltara.scsp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltara.basis.TestSdk;
import com.meltara.scsp.TestScsp;
import com.meltara.scsp.data.ConfigData;
import com.meltara.scsp.utils.SpUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import backend.Backend;
import console.AppRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/** On a TV the config starts TvLoaderServer, which copies the probe from the assets and runs it. */
@RunWith(AppRunner.class)
public class TvLoaderServerTest {

    /** The probes that this JVM started (the stand-in stays while its parent runs). */
    private static List<ProcessHandle> probes() {
        // children() lists only direct children of this JVM, matched by the probe's path in their
        // command line.
        return ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").contains("/speed/wdSpeed"))
                .collect(Collectors.toList());
    }

    @After
    public void tearDown() {
        // Destroying the probes after each test keeps them from outliving the test and being
        // counted by a later one.
        probes().forEach(ProcessHandle::destroy);
    }

    @Test
    public void theTvConfigStartsTheProbe() throws Exception {
        // TvLoaderServer keeps its run folder and start for the process: the other tests start
        // SCSP as a phone.
        Backend.LOG.clear();
        // LOG is cleared before the start, so the contains check below sees only this start's
        // requests.
        TestScsp.start("TV", "sp-tv", false);
        ConfigData config = TestScsp.savedConfig();
        assertTrue(Backend.LOG.contains("POST speed.vendor.example:8443/gnsts-tvdail-probe/servlet/getStrategy"));
        TestSdk.await(() -> probes().size() == 1);

        String cmd = probes().get(0).info().commandLine().get();
        // tvProbeRunPath is a private static, so it is read by reflection.
        Field runPath = TvLoaderServer.class.getDeclaredField("tvProbeRunPath");
        runPath.setAccessible(true);
        String dir = (String) runPath.get(null);
        // -F carries the spid given to start, and -P carries the probe id of the saved config.
        assertTrue(cmd, cmd.endsWith(dir + "wdSpeed -a probe-server.example -n 10090 -u 19088 -s " + dir
                + " -F sp-tv -P " + config.getProbeId() + " -L --log-file /dev/null &"));
        // The copied wdSpeed is a shell script, so it must begin with a shebang line.
        assertTrue(Files.readString(new File(dir, "wdSpeed").toPath()).startsWith("#!/bin/sh"));
        assertTrue(new File(dir, "wdSpeed.so").isFile());
        assertEquals(62120220923103921L, SpUtil.getLong("pVersion", 0));
    }
}
