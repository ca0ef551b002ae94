package com.meltara.basis.util;

import com.meltara.sqmp.function.signal.data.SignalData;
import com.meltara.sqmp.function.terminal.data.TerminalData;
import com.meltara.sqmp.function.wifi.data.WifiData;
import com.meltara.ssmp.function.download.data.DownloadData;
import com.meltara.ssmp.function.p2p.data.P2PData;
import com.meltara.ssmp.function.ping.data.PingData;
import com.meltara.ssmp.function.tcp.data.TcpData;
import com.meltara.ssmp.function.upload.data.UploadData;
import com.meltara.ssop.function.product.data.ProductData;
import com.meltara.ssop.function.speedup.data.SpeedupData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON field readers that give a default (0, "", null) for a missing, null or mistyped field
 * instead of throwing.
 */
public class JsonUtil {

    public static int jsonToInt(JSONObject json, String key) {
        // optInt also converts numeric strings and truncates decimals, so "12" and 12.9 both give
        // 12; anything else gives 0.
        return json == null ? 0 : json.optInt(key);
    }

    public static String jsonToString(JSONObject json, String key) {
        // isNull also matches JSONObject.NULL, which optString would turn into "null"; a number
        // comes back as its text, so 5 gives "5".
        return json == null || json.isNull(key) ? "" : json.optString(key);
    }

    /**
     * An order server's reply: errcode, the speed-up state in data (absent on a refusal) and the
     * products list (only the products reply has one).
     */
    public static SpeedupData jsonToSpeedup(JSONObject json) {
        SpeedupData speedupData = new SpeedupData();
        speedupData.setErrcode(jsonToString(json, "errcode"));
        // json itself must not be null here, unlike in the readers above; a missing data gives ""
        // and 0 through them.
        JSONObject data = json.optJSONObject("data");
        speedupData.setStatus(jsonToString(data, "status"));
        speedupData.setM_down(jsonToInt(data, "m_down"));
        speedupData.setE_time(jsonToString(data, "e_time"));
        // Without a products array the list stays unset (null), not empty; an entry that is not an
        // object still adds a product with "" and 0 fields.
        JSONArray array = json.optJSONArray("products");
        if (array != null) {
            List<ProductData> products = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                ProductData product = new ProductData();
                product.setPid(jsonToString(item, "pid"));
                product.setName(jsonToString(item, "name"));
                product.setPrice(jsonToString(item, "price"));
                product.setM_down(jsonToInt(item, "m_down"));
                product.setDays(jsonToInt(item, "days"));
                products.add(product);
            }
            speedupData.setProducts(products);
        }
        return speedupData;
    }

    public static double jsonToDouble(JSONObject json, String key) {
        // A missing or non-numeric field gives 0, not optDouble's usual NaN.
        return json == null ? 0 : json.optDouble(key, 0);
    }

    public static JSONArray jsonToArra(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }

    public static JSONObject jsonToObject(JSONObject json, String key) {
        return json == null ? null : json.optJSONObject(key);
    }

    public static JSONObject arrayGetObject(JSONArray array, int index) {
        return array == null ? null : array.optJSONObject(index);
    }

    /**
     * Puts value under key; a null value leaves the key out, and a value JSON can't hold (a
     * non-finite number) is dropped instead of thrown.
     */
    public static void putInJson(JSONObject json, String key, Object value) {
        try {
            // Only JSONException is caught, so a null json still throws out of here.
            json.put(key, value);
        } catch (JSONException e) {
            LogUtil.e("JsonUtil", "not put " + key + ": " + e.getMessage());
        }
    }

    /**
     * The SQMP part of a report: the client's public address ("ip:port:ms") and the terminal,
     * signal and Wi-Fi data, each with its fields by name (a missing one left out).
     */
    public static JSONObject sqmpToJson(String client, TerminalData terminalData, SignalData signalData, WifiData wifiData) {
        JSONObject json = new JSONObject();
        putInJson(json, "client", client);
        putInJson(json, "terminalData", objectToJson(terminalData));
        putInJson(json, "signalData", objectToJson(signalData));
        putInJson(json, "wifiData", objectToJson(wifiData));
        return json;
    }

    /**
     * The SSMP part of a speed test's report: the session and its error code (0 for a finished
     * test), the test mode, the operator speed-up settings, each module's result (the adjusted
     * samples as optDownData and optUpData), the nodes tested ("ip:port-type,...") and the
     * per-thread records of the transfers.
     */
    public static JSONObject ssmpToJson(String sessionId, int code, int testMode, int optTest, double upBdRate, String optRate,
                                        PingData pingData, TcpData tcpData, P2PData p2pData, DownloadData downloadData,
                                        UploadData uploadData, DownloadData optDownData, UploadData optUpData, String nodeTxt,
                                        List<Object[]> records) {
        JSONObject json = new JSONObject();
        putInJson(json, "sessionId", sessionId);
        // The ints and the double are boxed; a NaN or infinite upBdRate is dropped, so the key is
        // missing and the report is still built.
        putInJson(json, "errorCode", code);
        putInJson(json, "testMode", testMode);
        putInJson(json, "optTest", optTest);
        putInJson(json, "upBdRate", upBdRate);
        putInJson(json, "optRate", optRate);
        putInJson(json, "ssmpPingData", objectToJson(pingData));
        putInJson(json, "ssmpTcpData", objectToJson(tcpData));
        putInJson(json, "ssmpP2PData", objectToJson(p2pData));
        putInJson(json, "ssmpDownData", objectToJson(downloadData));
        putInJson(json, "ssmpUpData", objectToJson(uploadData));
        putInJson(json, "optDownData", objectToJson(optDownData));
        putInJson(json, "optUpData", objectToJson(optUpData));
        putInJson(json, "ssmpUrl", nodeTxt);
        // records is a list of Object arrays; each array becomes a JSON array inside the list's
        // array.
        putInJson(json, "threadInfo", objectToJson(records));
        return json;
    }

    /**
     * data's own fields by name, lists and arrays element by element (scsp's reflection JSON).
     */
    private static Object objectToJson(Object data) {
        // The full name is needed, since this class is also named JsonUtil.
        return com.meltara.scsp.utils.JsonUtil.objectToJson(data);
    }
}
