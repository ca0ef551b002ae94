/*
 * Hands ConfigService's binder to the shadow application, so that ClientConfigService's
 * bindService reaches it. Each test then starts ClientConfigService and runs the main looper. One
 * test saves a config first and checks that SCSP's config holds its probe id both at once and
 * after six more seconds. The other saves the config only after the first answer, and checks that
 * the id arrives within six seconds of looper time, which shows that the client asks again.
 */
package com.meltara.scsp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.meltara.scsp.SCSP;
import com.meltara.scsp.TestScsp;
import com.meltara.scsp.data.ConfigData;
import com.meltara.scsp.utils.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import console.AppRunner;

import java.time.Duration;

/** ClientConfigService asks ConfigService for the saved config over a Messenger. */
@RunWith(AppRunner.class)
public class ClientConfigServiceTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared so that the probe id read below can only come from ClientConfigService's answer.
        TestScsp.setStatic(SCSP.class, "configData", null);
        // the binding that Android makes: ClientConfigService's bindService reaches ConfigService
        ConfigService service = Robolectric.setupService(ConfigService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConfigService.class),
                service.onBind(new Intent(app, ConfigService.class)));
    }

    /**
     * A config holding only a probe id, which is all the asserts read.
     */
    private static ConfigData config(String probeId) {
        ConfigData config = new ConfigData();
        config.setProbeId(probeId);
        return config;
    }

    @Test
    public void getsTheSavedConfigAndKeepsIt() throws Exception {
        SpUtil.save("com.meltara.scsp.config.data", config("200042"));
        Robolectric.setupService(ClientConfigService.class);
        // Runs what is queued on the main looper, so the bind and the reply happen before the
        // assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("200042", SCSP.getConfigData().getProbeId());
        // Six seconds of looper time lets any later request run; the id that was kept must not
        // change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("200042", SCSP.getConfigData().getProbeId());
    }

    @Test
    public void asksAgainUntilAConfigIsSaved() throws Exception {
        Robolectric.setupService(ClientConfigService.class);
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing saved, getConfigData still returns a config, just one without a probe id.
        assertNull(SCSP.getConfigData().getProbeId());
        SpUtil.save("com.meltara.scsp.config.data", config("200043"));
        // Within six seconds of looper time the client asks again and picks up the newly saved
        // config.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("200043", SCSP.getConfigData().getProbeId());
    }
}
