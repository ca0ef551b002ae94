// Small working replacement for the speed-test back-end (the real one can't be had): the node
// list of speedtest.example:8443 (answered from the request and the node file ssmp-nodes.json,
// whose nodes are the local SpeedNode), which the legacy SSMP tactics request gets too (same
// path and port; that client speaks HTTPS only, so it gets the TLS nodes), and the P2P strategy
// of probe.example:10091 (the SpeedNode as P2P server).
// Also, as a plain stand-in, the dial server of dial.service.example:8443, which hands out the
// tasks of sqmp-dial-tasks.json as they stand, and the web page its website tasks fetch.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

public final class SsmpApi {
    public static final int PORT = 8443;
    public static final int P2P_PORT = 10091;
    /** The page the dial tasks' website targets fetch. */
    public static final String PAGE = "/dial/index.html";

    private static boolean started;

    private SsmpApi() {
    }

    /** Adds the routes and starts the speed node once; later calls return at once. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        SpeedNode.start();
        Backend.route(PORT, true, "/gnsts-sdk-interface/appSDKAction/speedRequest.action", SsmpApi::nodes);
        Backend.route(P2P_PORT, false, "/gnsts-tvdail-probe/servlet/p2pSpeed", SsmpApi::p2pStrategy);
        ScspApi.start(); // its getDial route answers dial.service.example from this class
        Backend.route(PORT, true, PAGE, request -> new Backend.Response(200, "text/html;charset=UTF-8",
                ("<html><head><title>dial</title></head><body>" + "<p>netquery dial page</p>".repeat(200)
                        + "</body></html>").getBytes(StandardCharsets.UTF_8)));
    }

    private static JsonObject file() {
        return JsonParser.parseString(Backend.read("ssmp-nodes.json")).getAsJsonObject();
    }

    private static Backend.Response refuse(int code, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        return Backend.Response.json(answer);
    }

    /**
     * The node file's nodes as speed tactics (ping, download, upload per node) for a request that
     * names its app (developerKey) and device (uuid); the session is the device's and the
     * request's token. A legacy SSMP request (it sends isNew) gets only the https nodes.
     */
    static Backend.Response nodes(Backend.Request request) {
        JsonObject param = request.json(null);
        String key = string(param, "developerKey");
        String uuid = string(param, "uuid");
        if (key.isEmpty() || uuid.isEmpty()) {
            return refuse(1001, "developerKey and uuid are required");
        }
        String token = string(param, "token");
        JsonObject file = file();
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 1);
        answer.addProperty("sessionId", uuid + "-" + token);
        for (String field : new String[]{"speedType", "optTest", "optRate", "upBdRate"}) {
            answer.add(field, file.get(field));
        }
        boolean legacy = param.has("isNew");
        JsonArray tactics = new JsonArray();
        for (JsonElement element : file.getAsJsonArray("nodes")) {
            JsonObject node = element.getAsJsonObject();
            if (legacy && !"https".equals(string(node, "protocol"))) continue;
            JsonObject ping = file.getAsJsonObject("ping").deepCopy();
            ping.add("host", node.get("nodeIP"));
            ping.add("port", node.get("port"));
            JsonObject down = tactic(file.getAsJsonObject("download"), node);
            down.addProperty("filePath", "download/" + token);
            JsonObject up = tactic(file.getAsJsonObject("upload"), node);
            up.addProperty("filePath", "upload?nocache=" + token);
            JsonObject one = new JsonObject();
            one.add("pingTactics", ping);
            one.add("downSpeedTactics", down);
            one.add("upSpeedTactics", up);
            tactics.add(one);
        }
        answer.add("speedTestTactics", tactics);
        return Backend.Response.json(answer);
    }

    /** The file's timing for every node, with the node's own fields; no custom header. */
    private static JsonObject tactic(JsonObject timing, JsonObject node) {
        JsonObject tactic = timing.deepCopy();
        for (String field : node.keySet()) {
            tactic.add(field, node.get(field));
        }
        tactic.add("tcpPort", node.get("port"));
        tactic.addProperty("udpPort", 0);
        tactic.addProperty("header", "");
        return tactic;
    }

    /**
     * The P2P strategy for a request (form field jsonParam) that names its SP (spId): the file's
     * timing, the speed node as server and the host to ping first.
     */
    static Backend.Response p2pStrategy(Backend.Request request) {
        JsonObject param = request.json("jsonParam");
        if (string(param, "spId").isEmpty()) {
            return refuse(1001, "spId is required");
        }
        JsonObject data = file().getAsJsonObject("p2p").deepCopy();
        data.addProperty("pingUrl", "127.0.0.1");
        data.addProperty("svrIp", "127.0.0.1");
        data.addProperty("svrPort", String.valueOf(SpeedNode.PORT));
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 1);
        answer.add("data", data);
        return Backend.Response.json(answer);
    }

    /** The dial tasks of the file, as they stand. */
    static Backend.Response dialTasks(Backend.Request request) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 1);
        answer.add("data", JsonParser.parseString(Backend.read("sqmp-dial-tasks.json")));
        return Backend.Response.json(answer);
    }

    private static String string(JsonObject json, String field) {
        JsonElement value = json.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
