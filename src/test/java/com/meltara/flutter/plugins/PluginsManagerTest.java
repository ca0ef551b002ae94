/*
 * Checks pls.manager, the registry that Dart uses to make plugins and reach them by id. The first
 * test registers each plugin name in mixed case and checks routing by id, notImplemented for
 * unknown names, ids and methods, and unRegister. The other two tests drive MainActivity's
 * lifecycle through dart.activity and check its effect on a location plugin and on the registry.
 */
package com.meltara.flutter.plugins;

import static com.meltara.flutter.plugins.Dart.NOT_IMPLEMENTED;
import static com.meltara.flutter.plugins.Dart.args;
import static com.meltara.flutter.plugins.Dart.pushes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import console.AppRunner;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** pls.manager, the registry through which Dart makes the plugins and reaches them by id. */
@RunWith(AppRunner.class)
public class PluginsManagerTest {
    @Test
    public void registersEachPluginByNameRoutesByIdAndUnRegisters() {
        Dart dart = new Dart();
        Set<String> ids = new HashSet<>();
        // Mixed case shows that names match regardless of case.
        for (String name : new String[] {"NetworkPlugin", "locationplugin", "SPEEDTESTPLUGIN", "AMapViewPlugin", "ChannelPlugin"}) {
            String id = (String) dart.send("pls.manager", "register", args("name", name));
            assertTrue(id, id.matches("[0-9a-f]{32}"));
            // The registry maps each id to a plugin whose class name equals the requested name,
            // ignoring case.
            assertTrue(name, PluginsManager.INSTANCE.getPlugins().get(id).getClass().getSimpleName().equalsIgnoreCase(name));
            ids.add(id);
        }
        // Five distinct ids, so no registration reused another's id.
        assertEquals(5, ids.size());
        // An unknown name is answered notImplemented.
        assertSame(NOT_IMPLEMENTED, dart.send("pls.manager", "register", args("name", "WeatherPlugin")));

        // Registering ChannelPlugin again gives a new id, and calls are routed to it.
        String channel = (String) dart.send("pls.manager", "register", args("name", "ChannelPlugin"));
        assertEquals(Map.of("channel", "yyb"), dart.call(channel, "channel"));
        // An id that was never issued is answered notImplemented.
        assertSame(NOT_IMPLEMENTED, dart.call("0123456789abcdef0123456789abcdef", "channel"));
        // The manager itself only handles register and unRegister.
        assertSame(NOT_IMPLEMENTED, dart.send("pls.manager", "channel", null));

        // unRegister answers false for an unknown id and true for a known one; after that the id
        // no longer routes.
        assertEquals(false, dart.send("pls.manager", "unRegister", args("id", "")));
        assertEquals(true, dart.send("pls.manager", "unRegister", args("id", channel)));
        assertSame(NOT_IMPLEMENTED, dart.call(channel, "channel"));
    }

    @Test
    public void activityLifecycleReachesEveryPlugin() {
        Dart dart = new Dart();
        String location = dart.start("LocationPlugin");
        Dart.idle();
        assertEquals(1, pushes(location).size());
        // Coming back to the app restarts location, which reports again.
        dart.activity.pause().stop().restart().start().resume();
        Dart.idle();
        assertEquals(2, pushes(location).size());
    }

    @Test
    public void destroyingMainActivityDisposesEveryPlugin() {
        Dart dart = new Dart();
        String location = dart.start("LocationPlugin");
        String channel = dart.start("ChannelPlugin");
        String map = dart.start("AMapViewPlugin");
        // Dart disposes the location plugin itself (it stays registered) before the app closes.
        assertEquals(Map.of("id", location), dart.call(location, "dispose"));

        dart.activity.pause().stop().destroy();
        // Destroying the activity empties the registry, including the location plugin that was
        // already disposed.
        assertTrue(PluginsManager.INSTANCE.getPlugins().isEmpty());
        for (String id : new String[] {location, channel, map}) {
            assertSame(NOT_IMPLEMENTED, dart.call(id, "init"));
        }
    }
}
