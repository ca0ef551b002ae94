package com.meltara.basis.util;

import com.meltara.ssop.function.product.data.ProductData;
import com.meltara.ssop.function.speedup.data.SpeedupData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON field readers that give a default (0, "", null) for a missing, null or mistyped field
 * instead of throwing.
 */
public class JsonUtil {

    public static int jsonToInt(JSONObject json, String key) {
        return json == null ? 0 : json.optInt(key);
    }

    public static String jsonToString(JSONObject json, String key) {
        return json == null || json.isNull(key) ? "" : json.optString(key);
    }

    /**
     * An order server's reply: errcode, the speed-up state in data (absent on a refusal) and the
     * products list (only the products reply has one).
     */
    public static SpeedupData jsonToSpeedup(JSONObject json) {
        SpeedupData speedupData = new SpeedupData();
        speedupData.setErrcode(jsonToString(json, "errcode"));
        JSONObject data = json.optJSONObject("data");
        speedupData.setStatus(jsonToString(data, "status"));
        speedupData.setM_down(jsonToInt(data, "m_down"));
        speedupData.setE_time(jsonToString(data, "e_time"));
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
}
