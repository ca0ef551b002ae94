package com.meltara.flutter.plugins;

import static com.meltara.flutter.plugins.Dart.NO_REPLY;
import static com.meltara.flutter.plugins.Dart.pushes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;

import console.AppRunner;

import java.util.Map;

/** ChannelPlugin gives Dart the manifest's CHANNEL, asked for and pushed at init. */
@RunWith(AppRunner.class)
public class ChannelPluginTest {
    @Test
    public void answersAndPushesTheManifestChannel() {
        Dart dart = new Dart();
        String id = dart.start("ChannelPlugin");
        // Init pushes exactly one call, carrying the same channel that the "channel" call answers.
        assertEquals(1, pushes(id).size());
        assertEquals("channel", pushes(id).get(0).method);
        assertEquals(Map.of("channel", "yyb"), pushes(id).get(0).arguments);

        assertEquals(Map.of("channel", "yyb"), dart.call(id, "channel"));
        // A method it doesn't know goes unanswered, and the plugin still answers after it.
        assertSame(NO_REPLY, dart.call(id, "version"));
        assertEquals(Map.of("channel", "yyb"), dart.call(id, "channel"));
    }
}
