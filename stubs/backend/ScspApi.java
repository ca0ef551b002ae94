// Small working replacement for the scsp back-end (the real servers can't be had): the device
// config of SCSP's ConfigServer, for TVs on speed.vendor.example:8443 (getStrategy) and for
// phones on config.vendor.example:10091 (getAttStrategy), answered from the request, the
// settings scsp-config.json beside this class (kafkaParam at the local broker, the apps to keep
// alive) and the probe ids handed out so far. Beside it, a plain stand-in for the dial-task server
// (tac.example:8443, getDial, which commands the clients): it serves the tasks in
// scsp-dial-tasks.json as they are (loopback targets, reports to the local broker), and the web
// page scsp-site.html that the tasks' website tests load.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class ScspApi {
    public static final int TLS_PORT = 8443;
    public static final int CONFIG_PORT = 10091;
    /** The dial server's path; dial.service.example:8443 shares it (one route per port and path). */
    public static final String DIAL_PATH = "/idcSdkDialServer/idc/getDial";
    public static final String SITE_PATH = "/dial-site/index.html";

    /** Probe ids handed out, by device (the request's stbId). */
    private static final Map<String, String> PROBE_IDS = new HashMap<>();
    private static boolean started;

    private ScspApi() {
    }

    /** Adds the routes once; later calls return at once. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        Backend.route(TLS_PORT, true, "/gnsts-tvdail-probe/servlet/getStrategy", ScspApi::config);
        Backend.route(CONFIG_PORT, false, "/gnsts-tvdail-probe/servlet/getAttStrategy", ScspApi::config);
        // One route serves both dial servers on this port: sqmp's IpTester asks dial.service.example.
        Backend.route(TLS_PORT, true, DIAL_PATH, request -> "dial.service.example".equals(request.host)
                ? SsmpApi.dialTasks(request) : Backend.Response.json(Backend.read("scsp-dial-tasks.json")));
        Backend.route(TLS_PORT, true, SITE_PATH, request -> new Backend.Response(200, "text/html;charset=UTF-8",
                Backend.read("scsp-site.html").getBytes(StandardCharsets.UTF_8)));
    }

    /** The settings' config, with the device's probe id and the place and carrier of its IP. */
    static Backend.Response config(Backend.Request request) {
        return Backend.Response.json(BasisApi.probeAnswer(request, "scsp-config.json", PROBE_IDS, 200001));
    }
}
