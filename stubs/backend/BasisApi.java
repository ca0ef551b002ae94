// Small working replacement for the basis back-end on api.netprobe.example:8443 (the real one
// can't be had): the probe strategy (getAttStrategy) and the IP/operator query (ipQueryList),
// answered from the request, the IP-range table basis-ip-ranges.txt and the settings
// basis-strategy.json beside this class, and the probe ids handed out so far.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public final class BasisApi {
    public static final int PORT = 8443;

    /** Probe ids handed out, by device (the request's stbId). */
    private static final Map<String, String> PROBE_IDS = new HashMap<>();
    private static boolean started;
    /** The speed type the strategy gives instead of the settings'; null keeps theirs. */
    private static volatile Integer speedType;

    private BasisApi() {
    }

    /** Adds the two routes once; later calls return at once. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        Backend.route(PORT, true, "/gnsts-tvdail-probe/servlet/getAttStrategy", BasisApi::strategy);
        Backend.route(PORT, true, "/ipQuery/common/ipQueryList", BasisApi::ipQuery);
    }

    /** A test's own setting: the speed type of the strategies from now on (null: the settings'). */
    public static void setSpeedType(Integer type) {
        speedType = type;
    }

    /**
     * The settings' strategy (kafkaParam, enable, ext, speedType), with the device's probe id and
     * the location and carrier of the requesting IP.
     */
    static Backend.Response strategy(Backend.Request request) {
        JsonObject answer = probeAnswer(request, "basis-strategy.json", PROBE_IDS, 100001);
        if (speedType != null) answer.addProperty("speedType", speedType);
        return Backend.Response.json(answer);
    }

    /**
     * The settings file's answer with status 1, the device's probe id (the request's stbId keeps
     * its id in ids; a new device gets the next one from first) and the location and carrier of
     * the requesting IP.
     */
    static synchronized JsonObject probeAnswer(Backend.Request request, String settings, Map<String, String> ids, int first) {
        JsonObject param = request.json("jsonParam");
        String device = param.has("stbId") ? param.get("stbId").getAsString() : "";
        String probeId = ids.get(device);
        if (probeId == null) {
            probeId = String.valueOf(first + ids.size());
            ids.put(device, probeId);
        }
        JsonObject answer = JsonParser.parseString(Backend.read(settings)).getAsJsonObject();
        answer.addProperty("status", 1);
        answer.addProperty("probeId", probeId);
        String[] row = row(request.remote);
        if (row != null) {
            answer.addProperty("province", row[5]);
            answer.addProperty("city", row[7]);
            answer.addProperty("area", row[8]);
            answer.addProperty("opt", row[3]);
        }
        return answer;
    }

    /**
     * The requesting IP and port, with the IP's carrier and location; an empty list for an IP the
     * table lacks.
     */
    static Backend.Response ipQuery(Backend.Request request) {
        JsonArray data = new JsonArray();
        String[] row = row(request.remote);
        if (row != null) {
            JsonObject o = new JsonObject();
            o.addProperty("ip", request.remote);
            o.addProperty("port", request.remotePort);
            o.addProperty("optType", row[2]);
            o.addProperty("optName", row[3]);
            o.addProperty("provinceCode", row[4]);
            o.addProperty("provinceName", row[5]);
            o.addProperty("cityCode", row[6]);
            o.addProperty("cityName", row[7]);
            data.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 1);
        answer.add("data", data);
        return Backend.Response.json(answer);
    }

    /**
     * The table's row whose range holds the IPv4 address ip: first, last, optType, optName,
     * provinceCode, provinceName, cityCode, cityName, area; null when none does.
     */
    static String[] row(String ip) {
        long n = number(ip);
        for (String line : Backend.read("basis-ip-ranges.txt").split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+");
            if (n >= 0 && number(f[0]) <= n && n <= number(f[1])) return f;
        }
        return null;
    }

    /** An IPv4 address as a number; -1 for anything else. */
    private static long number(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length != 4) return -1;
        long n = 0;
        for (String p : parts) n = n * 256 + Integer.parseInt(p);
        return n;
    }
}
