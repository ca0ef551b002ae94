// The host's console: it plays the Dart side of the app (the Flutter UI, whose Dart code is not
// ours). It boots App from the manifest under Robolectric (AppRunner), starts the local server
// replacements and the Kafka broker, launches MainActivity as the launcher does, then reads calls,
// one a line, from the file named by its first argument or from standard input:
//   <Name>Plugin <method> {json}   a plugin's call: the plugin is registered through pls.manager
//                                  the first time, and its id is passed as "id" in the arguments
//   <channel> <method> {json}      a call on that channel, such as pls.manager
//   wait <ms>                      lets time pass, for the native side's calls into Dart
// Lines that are empty or start with # are skipped. It prints each call ("->") with its reply, and
// each call that the native side makes into Dart ("<-"). stubs/console/run starts it.
package console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import backend.Backend;
import backend.KafkaBroker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.meltara.netquery.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class Console {
    private Console() {
    }

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("console.input", args[0]);
        }
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The session, run under Robolectric so that App is created from the manifest. */
    @RunWith(AppRunner.class)
    public static class Session {
        private static final Gson GSON = new GsonBuilder().serializeNulls()
                .serializeSpecialFloatingPointValues().create();
        private static final long TIMEOUT_MS = Long.getLong("console.timeout", 20_000);

        private final BinaryMessenger dart = BinaryMessenger.INSTANCE;
        private final Map<String, String> ids = new HashMap<>();
        private final Map<String, String> names = new HashMap<>();
        private int shown;
        private long clock = System.nanoTime();

        @Test
        public void run() throws Exception {
            Backend.startAll();
            KafkaBroker.start();
            device();
            Robolectric.buildActivity(MainActivity.class).setup();
            pump();
            String file = System.getProperty("console.input");
            BufferedReader in = new BufferedReader(file == null
                    ? new InputStreamReader(System.in, StandardCharsets.UTF_8)
                    : Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                try {
                    handle(line.split("\\s+", 3));
                } catch (RuntimeException e) {
                    System.out.println("!! " + line + ": " + e);
                }
            }
            pump();
        }

        private void handle(String[] part) throws InterruptedException {
            if (part[0].equals("wait")) {
                long end = System.nanoTime() + Long.parseLong(part[1]) * 1_000_000;
                while (System.nanoTime() < end) {
                    pump();
                    Thread.sleep(10);
                }
                return;
            }
            Object arguments = part.length > 2 ? decode(JsonParser.parseString(part[2])) : null;
            if (!part[0].toLowerCase().endsWith("plugin")) {
                call(part[0], part[1], arguments);
                return;
            }
            String id = ids.get(part[0].toLowerCase());
            if (id == null) {
                Map<String, Object> name = new HashMap<>();
                name.put("name", part[0]);
                Object[] reply = call("pls.manager", "register", name);
                if (reply == null || !"success".equals(reply[0])) {
                    return;
                }
                id = (String) reply[1];
                ids.put(part[0].toLowerCase(), id);
                names.put(id, part[0]);
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> map = arguments == null ? new HashMap<>() : (Map<String, Object>) arguments;
            map.put("id", id);
            call("pls.manager", part[1], map);
        }

        /**
         * The device the app runs on (Robolectric's shadows): its declared permissions granted,
         * and Wi-Fi as the active network on loopback addresses (address 127.0.0.5, gateway and
         * DNS 127.0.0.1), so that every probe the code derives from the device stays here.
         */
        private static void device() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            wm.setWifiEnabled(true);
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID("Home");
            shadowOf(info).setBSSID("b8:27:eb:00:00:02");
            shadowOf(info).setRssi(-50);
            shadowOf(info).setFrequency(2437);
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
            shadowOf(wm).setConnectionInfo(info);
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.ipAddress = 127 | 5 << 24;
            dhcp.gateway = 127 | 1 << 24;
            dhcp.dns1 = 127 | 1 << 24;
            dhcp.netmask = 255;
            shadowOf(wm).setDhcpInfo(dhcp);
            ScanResult home = new ScanResult();
            home.SSID = "Home";
            home.BSSID = "b8:27:eb:00:00:02";
            home.frequency = 2437;
            home.level = -50;
            home.capabilities = "[WPA2-PSK-CCMP][ESS]";
            shadowOf(wm).setScanResults(List.of(home));
        }

        /** A Dart call and its reply, {"success", value}, {"error", text}, {"notImplemented"} or null. */
        private Object[] call(String channel, String method, Object arguments) throws InterruptedException {
            System.out.println("-> " + channel + " " + method + " " + json(arguments));
            AtomicReference<Object[]> reply = new AtomicReference<>();
            dart.call(channel, method, arguments, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    reply.set(new Object[] {"success", result});
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    reply.set(new Object[] {"error", errorCode + ": " + errorMessage});
                }

                @Override
                public void notImplemented() {
                    reply.set(new Object[] {"notImplemented"});
                }
            });
            // Dart's invokeMethod waits with no limit. Here the wait ends after console.timeout ms
            // (20000 by default), and the call gives null.
            long end = System.nanoTime() + TIMEOUT_MS * 1_000_000;
            while (reply.get() == null && System.nanoTime() < end) {
                pump();
                Thread.sleep(10);
            }
            Object[] r = reply.get();
            System.out.println("   " + (r == null ? "no reply within " + TIMEOUT_MS + " ms"
                    : r[0] + (r.length > 1 ? " " + (r[0].equals("error") ? r[1] : json(r[1])) : "")));
            pump();
            return r;
        }

        /** Runs the main looper up to now, its clock kept with real time, and shows the calls into Dart. */
        private void pump() {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
            clock = now;
            while (shown < dart.toDart.size()) {
                BinaryMessenger.Sent sent = dart.toDart.get(shown++);
                System.out.println("<- " + names.getOrDefault(sent.channel, sent.channel) + " "
                        + sent.call.method + " " + json(sent.call.arguments));
            }
        }

        private static String json(Object value) {
            try {
                return GSON.toJson(value);
            } catch (RuntimeException e) {
                return String.valueOf(value);
            }
        }

        /** JSON as Dart's jsonDecode gives it and the standard codec carries it: whole numbers are ints. */
        private static Object decode(JsonElement element) {
            if (element.isJsonObject()) {
                Map<String, Object> map = new HashMap<>();
                element.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), decode(e.getValue())));
                return map;
            }
            if (element.isJsonArray()) {
                List<Object> list = new ArrayList<>();
                element.getAsJsonArray().forEach(e -> list.add(decode(e)));
                return list;
            }
            if (element.isJsonNull()) {
                return null;
            }
            JsonPrimitive value = element.getAsJsonPrimitive();
            if (value.isBoolean()) {
                return value.getAsBoolean();
            }
            if (value.isString()) {
                return value.getAsString();
            }
            String number = value.getAsString();
            if (number.matches("-?\\d+")) {
                long whole = Long.parseLong(number);
                return whole == (int) whole ? (Object) (int) whole : (Object) whole;
            }
            return value.getAsDouble();
        }
    }
}
