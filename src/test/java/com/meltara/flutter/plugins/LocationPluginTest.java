/*
 * Drives LocationPlugin through the Dart helper and checks what Dart sees. Dart.start returns the
 * plugin's id, Dart.idle lets queued work run, pushes(id) holds the pushes made to Dart, and call
 * returns the plugin's reply. The first test checks the pushed fix, that the location call answers
 * that same fix, and that stop and start control further pushes. The second test feeds a shadow
 * barometer reading under a German default locale and reads back the altitude. The last test
 * checks that a plugin that is only registered answers no fix and pushes nothing.
 */
package com.meltara.flutter.plugins;

import static com.meltara.flutter.plugins.Dart.NOT_IMPLEMENTED;
import static com.meltara.flutter.plugins.Dart.args;
import static com.meltara.flutter.plugins.Dart.pushes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import console.AppRunner;

import java.util.Locale;
import java.util.Map;

/** LocationPlugin: the fixes of the location stand-in (stubs/location.properties) pushed to Dart. */
@RunWith(AppRunner.class)
public class LocationPluginTest {
    @Test
    public void pushesFixesAndAnswersTheLastOne() {
        Dart dart = new Dart();
        String id = dart.start("LocationPlugin");
        // Without idling, the fix would still be queued and the push count read here would be
        // zero.
        Dart.idle();
        // init starts the updates; the first fix is pushed and ends them.
        assertEquals(1, pushes(id).size());
        MethodCall push = pushes(id).get(0);
        assertEquals("onLocation", push.method);
        Map<?, ?> fix = (Map<?, ?>) push.arguments;
        // Coordinates are doubles, so each is compared within 1e-9 rather than exactly.
        assertEquals(39.908823, (Double) fix.get("latitude"), 1e-9);
        assertEquals(116.397470, (Double) fix.get("longitude"), 1e-9);
        assertEquals("北京市东城区东长安街", fix.get("address"));
        assertEquals("110101", fix.get("adCode"));
        assertEquals(44.0, (Double) fix.get("altitude"), 1e-9);

        // The location call answers the last fix, so it must equal the map that was pushed.
        assertEquals(fix, dart.call(id, "location"));
        // Stop replies with the id map; the idle that follows proves that no new fix arrives while
        // stopped.
        assertEquals(Map.of("id", id), dart.call(id, "stop"));
        Dart.idle();
        assertEquals(1, pushes(id).size());
        // Restarting yields exactly one more push, because the first fix ends the updates again.
        assertEquals(Map.of("id", id), dart.call(id, "start"));
        Dart.idle();
        assertEquals(2, pushes(id).size());

        assertEquals(Map.of("id", id), dart.call(id, "dispose"));
        // An unknown method name is answered notImplemented; assertSame is used because
        // NOT_IMPLEMENTED is a marker object compared by identity.
        assertSame(NOT_IMPLEMENTED, dart.call(id, "locate"));
    }

    @Test
    public void barometerGivesTheAltitude() {
        // A pressure sensor is added to the shadow SensorManager so that the plugin finds a
        // barometer when startPressure registers its listener.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadow.addSensor(barometer);
        Dart dart = new Dart();
        String id = dart.start("LocationPlugin");
        Dart.idle();

        assertEquals(Map.of("id", id), dart.call(id, "startPressure"));
        // read on a phone whose locale writes a decimal comma
        Locale locale = Locale.getDefault();
        // The default locale is swapped only around the event and restored in finally, so later
        // tests never run under a decimal-comma locale, even if sending throws.
        Locale.setDefault(Locale.GERMANY);
        try {
            // A single reading of 1000 is delivered to every listener registered with the shadow
            // manager.
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(barometer, new float[] {1000f}).build());
        } finally {
            Locale.setDefault(locale);
        }
        // The first height above sea level is kept, and the barometer let go.
        assertTrue(shadow.getListeners().isEmpty());
        // The stored altitude is read back through the location reply, within 0.01.
        assertEquals(111.04, (Double) ((Map<?, ?>) dart.call(id, "location")).get("altitude"), 0.01);
    }

    @Test
    public void locationBeforeInitAnswersNoFix() {
        Dart dart = new Dart();
        // Registering without init gives an id, but the plugin starts no updates.
        String id = (String) dart.send("pls.manager", "register", args("name", "LocationPlugin"));
        // An empty map is the answer when no fix exists yet.
        assertEquals(Map.of(), dart.call(id, "location"));
        Dart.idle();
        assertTrue(pushes(id).isEmpty());
    }
}
