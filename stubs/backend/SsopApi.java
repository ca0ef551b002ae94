// Small working replacement for the speed-up order server on api.example:80 (a billing service
// that can't be had; the legacy name doctor.example reaches the same routes): the products in
// ssop-products.json beside this class, and each (spid, uid)'s order, trial and speed-up. It starts
// with no order and no trial for anyone, so it refuses a speed-up and a verification as unpaid;
// only a test's own call (setOrder, grantTrial) pays an order or grants a trial.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class SsopApi {
    public static final int PORT = 80;
    /** How long a granted trial speeds up. */
    static final long TRIAL_MS = 30 * 60 * 1000L;

    private static final Map<String, State> STATES = new HashMap<>();
    private static boolean started;

    private SsopApi() {
    }

    /** One user's order, unused trial and latest speed-up; each product is a row of the file. */
    private static final class State {
        JsonObject order;
        long orderEnd;
        JsonObject trial;
        JsonObject speedup;
        long start;
        long end;
        boolean istrail;

        void speedup(JsonObject product, long start, long end, boolean istrail) {
            this.speedup = product;
            this.start = start;
            this.end = end;
            this.istrail = istrail;
        }
    }

    /** Adds the six routes once; later calls return at once. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        for (String path : new String[]{"/client_api/products", "/client_api/speedup/query", "/client_api/speedup/use",
                "/client_api/speedup/trail", "/client_api/speedup/stop", "/wexin/tv/verify"}) {
            Backend.route(PORT, false, path, SsopApi::serve);
        }
    }

    /** The test runner's after-test step: no user has an order, a trial or a speed-up any more. */
    public static synchronized void reset() {
        STATES.clear();
    }

    /** A test's own call: the user has paid for product pid, for the product's days from now. */
    public static synchronized void setOrder(String spid, String uid, String pid) {
        State state = state(spid, uid);
        state.order = product(pid);
        state.orderEnd = System.currentTimeMillis() + state.order.get("days").getAsLong() * 86_400_000L;
    }

    /** A test's own call: the user may try product pid's speed-up once. */
    public static synchronized void grantTrial(String spid, String uid, String pid) {
        state(spid, uid).trial = product(pid);
    }

    /**
     * The products, or the user's speed-up state after the asked change: use (needs a paid order),
     * trail (needs a granted trial, which it uses up), stop (needs a running speed-up), verify
     * (needs a paid order), query. A refusal is {"errcode": why}. The fields come as a POSTed form
     * (the SDKs) or as GET parameters (the app's own query).
     */
    static synchronized Backend.Response serve(Backend.Request request) {
        Map<String, String> params = new HashMap<>(request.query);
        params.putAll(request.form());
        String spid = params.getOrDefault("spid", "");
        String uid = params.getOrDefault("uid", "");
        if (spid.isEmpty() || uid.isEmpty()) return refuse("param_error");
        JsonObject answer = new JsonObject();
        answer.addProperty("errcode", "suc");
        if (request.path.equals("/client_api/products")) {
            answer.add("products", JsonParser.parseString(Backend.read("ssop-products.json")));
            return Backend.Response.json(answer);
        }
        State state = state(spid, uid);
        long now = System.currentTimeMillis();
        switch (request.path) {
            case "/client_api/speedup/use":
                if (state.orderEnd <= now) return refuse("no_order");
                state.speedup(state.order, now, state.orderEnd, false);
                break;
            case "/client_api/speedup/trail":
                if (state.trial == null) return refuse("no_trail");
                state.speedup(state.trial, now, now + TRIAL_MS, true);
                state.trial = null;
                break;
            case "/client_api/speedup/stop":
                if (state.end <= now) return refuse("speed_off");
                state.end = now;
                break;
            case "/wexin/tv/verify":
                if (state.orderEnd <= now) return refuse("no_order");
                break;
            default:
                break;
        }
        boolean on = state.end > now;
        JsonObject data = new JsonObject();
        data.addProperty("status", on ? "speed-on" : "speed-off");
        data.addProperty("m_down", on ? state.speedup.get("m_down").getAsInt() : 0);
        data.addProperty("s_time", time(state.start));
        data.addProperty("e_time", time(state.end));
        data.addProperty("istrail", on && state.istrail);
        data.addProperty("trail", state.trial != null);
        data.addProperty("has_order", state.orderEnd > now);
        data.addProperty("pid", state.order == null ? "" : state.order.get("pid").getAsString());
        data.addProperty("order_end", time(state.orderEnd));
        data.addProperty("srv_now", time(now));
        data.addProperty("ip", request.remote);
        answer.add("data", data);
        return Backend.Response.json(answer);
    }

    private static Backend.Response refuse(String errcode) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errcode", errcode);
        return Backend.Response.json(answer);
    }

    private static State state(String spid, String uid) {
        return STATES.computeIfAbsent(spid + "&" + uid, key -> new State());
    }

    private static JsonObject product(String pid) {
        for (JsonElement e : JsonParser.parseString(Backend.read("ssop-products.json")).getAsJsonArray()) {
            if (e.getAsJsonObject().get("pid").getAsString().equals(pid)) return e.getAsJsonObject();
        }
        throw new IllegalArgumentException("no product " + pid + " in ssop-products.json");
    }

    /** A moment as the server writes it; "" for none. */
    private static String time(long millis) {
        return millis == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }
}
