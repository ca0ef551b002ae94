package com.meltara.basis.kafka;

import android.content.Context;
import android.text.TextUtils;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.UserInfo;
import com.meltara.basis.function.strategy.data.StrategyData;
import com.meltara.basis.util.JsonUtil;
import com.meltara.basis.util.LogUtil;
import com.meltara.scsp.utils.AppUtil;
import com.meltara.scsp.utils.kafka.core.KafkaProducerUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Sends reports to Kafka with the project's own producer (scsp KafkaProducerUtil) on a background
 * thread, one report at a time.
 */
public class KafkaUtil {

    private static final String TAG = "KafkaUtil";

    /**
     * Reports data as dataType, wrapped with the SDK user and the strategy's probe, to the brokers
     * and topic of the strategy's kafkaParam ("brokers|x|topic"). Without such a kafkaParam
     * nothing is sent.
     */
    public static void reportData(Context context, int dataType, StrategyData strategyData, JSONObject data) {
        String kafkaParam = strategyData == null ? null : strategyData.getKafkaParam();
        // split takes a regex, so the bar is escaped. "b1:9092,b2:9092|x|topicA" gives three
        // parts; "a|b|" gives two, because split drops trailing empty parts, and is dropped too.
        String[] params = TextUtils.isEmpty(kafkaParam) ? new String[0] : kafkaParam.split("\\|");
        if (params.length != 3) {
            LogUtil.e(TAG, "report " + dataType + " dropped, kafkaParam: " + kafkaParam);
            return;
        }
        UserInfo userInfo = MeltaRa.getUserInfo();
        JSONObject report = new JSONObject();
        try {
            report.put("requester", "4");
            report.put("dataType", dataType);
            report.put("version", "1.5.0");
            // A new SimpleDateFormat each time, as one instance shared across threads is not
            // thread-safe; the time is in the device's default zone.
            report.put("reportTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            report.put("appPackage", AppUtil.getPackageName(context));
            report.put("spid", userInfo.getSpid());
            report.put("uid", userInfo.getUid());
            report.put("uuid", userInfo.getUuid());
            report.put("probeId", strategyData.getProbeId());
            report.put("province", strategyData.getProvince());
            report.put("city", strategyData.getCity());
            report.put("area", strategyData.getArea());
            report.put("opt", strategyData.getOpt());
            // A null data leaves the key out rather than putting JSON null.
            report.put("data", data);
        } catch (JSONException e) {
            // put throws only for a null key or a non-finite number, neither of which occurs here
        }
        // Only the brokers (params[0]) and the topic (params[2]) are used; the middle part is
        // ignored.
        reportData(context, params[0], params[2], report);
    }

    /**
     * Reports a test's SQMP and SSMP parts together ({"sqmpData": ..., "ssmpData": ...}) as
     * reportData does.
     */
    public static void reportData(Context context, int dataType, StrategyData strategyData, JSONObject sqmpData, JSONObject ssmpData) {
        JSONObject data = new JSONObject();
        JsonUtil.putInJson(data, "sqmpData", sqmpData);
        JsonUtil.putInJson(data, "ssmpData", ssmpData);
        reportData(context, dataType, strategyData, data);
    }

    /**
     * Sends data as it is to kafkaUrl (comma-separated "host:port") and topic, trying up to three
     * times a second apart (a new topic has no leader for a moment).
     */
    public static void reportData(Context context, final String kafkaUrl, final String topic, final JSONObject data) {
        // A thread per report, so the caller never blocks on the network.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // String literals are interned, so every report thread locks the same object and
                // sends one at a time; a failing report holds the others for its three sends plus
                // three seconds of sleep.
                synchronized (TAG) {
                    for (int i = 0; i < 3; i++) {
                        // A new producer for each try.
                        if (new KafkaProducerUtil().sendProduceDataSync(kafkaUrl, topic, data.toString())) {
                            LogUtil.i(TAG, "reported to " + topic + ": " + data);
                            return;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // An interrupt ends the retries and the report is logged as dropped.
                            break;
                        }
                    }
                    // Reached only when no try succeeded, since a success returns above.
                    LogUtil.e(TAG, "report to " + kafkaUrl + " " + topic + " failed, dropped: " + data);
                }
            }
        }).start();
    }
}
