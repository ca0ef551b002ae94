// Stand-in for the Tencent location SDK's manager (a device, not rebuilt here): it reports the
// position that a setting gives, at once and then every request interval, on the listener's
// looper (the main looper unless one is given), until the listener is removed. The setting is
// the file stubs/location.properties (or -Dlocation.file), each key overridden by a system
// property "location.<key>"; with no latitude set there is no fix, and the report says so.
package com.tencent.map.geolocation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class TencentLocationManager {
    private static TencentLocationManager instance;

    private final Map<TencentLocationListener, Runnable> updates = new ConcurrentHashMap<>();

    public static void setUserAgreePrivacy(boolean agree) {
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TencentLocationManager();
        }
        return instance;
    }

    public void setDeviceID(Context context, String deviceId) {
    }

    public void requestLocationUpdates(TencentLocationRequest request, TencentLocationListener listener) {
        requestLocationUpdates(request, listener, Looper.getMainLooper());
    }

    public void requestLocationUpdates(TencentLocationRequest request, TencentLocationListener listener,
                                       Looper looper) {
        Handler handler = new Handler(looper == null ? Looper.getMainLooper() : looper);
        Runnable report = new Runnable() {
            @Override
            public void run() {
                if (updates.get(listener) != this) {
                    return;
                }
                handler.postDelayed(this, request.getInterval());
                Properties fix = setting();
                boolean found = !fix.getProperty("latitude", "").isEmpty();
                listener.onLocationChanged(new TencentLocation(fix), found ? TencentLocation.ERROR_OK : 1,
                        found ? "OK" : "no position set");
            }
        };
        updates.put(listener, report);
        handler.post(report);
    }

    public void removeUpdates(TencentLocationListener listener) {
        updates.remove(listener);
    }

    private static Properties setting() {
        Properties fix = new Properties();
        try (Reader in = Files.newBufferedReader(
                Paths.get(System.getProperty("location.file", "stubs/location.properties")), StandardCharsets.UTF_8)) {
            fix.load(in);
        } catch (IOException e) {
            // no file: only the system properties give the position
        }
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("location.")) {
                fix.setProperty(key.substring("location.".length()), System.getProperty(key));
            }
        }
        return fix;
    }
}
