/*
 * Sends report data to Kafka on background threads and keeps a local SQLite backlog of failed
 * reports. The typed report methods all go to sendProduceData, which takes broker and topic from
 * the live config's kafka param, then the saved config, then the built-in defaults. The
 * six-argument overload builds an encrypted JSON envelope with createData, sends it once, retries
 * every cached row (deleting the ones that succeed), and caches the new report if its own send
 * failed. reportData instead encrypts the raw object, tries up to three times and drops it on
 * failure. Each send runs on its own thread holding the lock on TAG, and initDb must run first or
 * the cache helpers do nothing.
 */
package com.meltara.scsp.utils.kafka;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.meltara.scsp.Constant;
import com.meltara.scsp.SCSP;
import com.meltara.scsp.data.ConfigData;
import com.meltara.scsp.utils.AesUtil;
import com.meltara.scsp.utils.AppUtil;
import com.meltara.scsp.utils.JsonUtil;
import com.meltara.scsp.utils.NetUtil;
import com.meltara.scsp.utils.SLog;
import com.meltara.scsp.utils.SpUtil;
import com.meltara.scsp.utils.database.OnDatabaseListener;
import com.meltara.scsp.utils.database.SimpleDb;
import com.meltara.scsp.utils.kafka.core.KafkaProducerUtil;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KafkaUtil {

    /**
     * Default broker list, used only when neither the live nor the saved config yields a
     * three-part kafka param.
     */
    private static final String borker = "kafka.example:39091,kafka.example:39092,kafka.example:39093,kafka.example:39094";
    /**
     * Default topic paired with the default broker list.
     */
    private static final String topic = "gnsts2017";

    /**
     * 内置指定borker上报数据
     *
     * @param topic       主题
     * @param data        JSON数据
     */
    public static void reportData(String borkerParam, final String topic, final Object data) {
        // Unlike the typed reports, this path does no config lookup: the given broker and topic
        // are used exactly as passed.
        SLog.d(TAG, "reportData:" + borkerParam + "," + topic);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Locks the same TAG object as sendProduceData, so these sends never overlap with
                // backlog flushes in this class.
                synchronized (TAG) {
                    initDb();
                    try {
                        // A null data throws here, and the empty catch below swallows it, so
                        // nothing is sent or logged.
                        String tempReport = data.toString();
                        SLog.i(TAG, "网络测速：上报数据-" + tempReport);
                        String encrypt = AesUtil.encrypt(tempReport, AesUtil.nativeGetAESKey(), AesUtil.nativeGetAESIv());
                        SLog.i(TAG, "网络测速：上报数据(加密)-" + encrypt);
                        // The decrypt round-trip is only logged and does not change what is sent.
                        SLog.i(TAG, "网络测速：上报数据(解密)-" + AesUtil.decrypt(encrypt, AesUtil.nativeGetAESKey(), AesUtil.nativeGetAESIv()));

                        boolean ret = false;
                        // Up to three attempts, each with a new producer; for example, two
                        // failures and then a success end with ret true after the third try.
                        for (int i = 0; i < 3; i++) {
                            KafkaProducerUtil kafkaProducerUtil = new KafkaProducerUtil();
                            if (kafkaProducerUtil.sendProduceDataSync(borkerParam, topic, encrypt)) {
                                ret = true;
                                SLog.i(TAG, "网络测速：上报数据成功");
                                break;
                            }
                        }
                        // On failure the payload is discarded, not written to the backlog the way
                        // sendProduceData does.
                        if (!ret) {
                            SLog.i(TAG, "网络测速：上报数据失败,丢弃");
                        }else{
                            SLog.i(TAG, "网络测速：上报数据成功");
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }

    /**
     * 6001-启动数据
     *
     * @param unionCode 拨测任务ID
     * @param data      JSON数据
     */
    public static void reportBootData(String kafkaParam, String unionCode, Object data) {
        // The broker and topic come from the config lookup in sendProduceData; the type code goes
        // into the envelope's dataType field.
        sendProduceData(kafkaParam, "6001", unionCode, data);
    }

    /**
     * 6002-简单拨测数据
     *
     * @param unionCode 拨测任务ID
     * @param data      JSON数据
     */
    public static void reportSimpleDetectData(String kafkaParam, String unionCode, Object data) {
        sendProduceData(kafkaParam, "6002", unionCode, data);
    }

    /**
     * 305-测速
     *
     * @param unionCode 拨测任务ID
     * @param data      JSON数据
     */
    public static void reportSpeedtestData(String kafkaParam, String unionCode, Object data) {
        sendProduceData(kafkaParam, "305", unionCode, data);
    }

    /**
     * 6004-srdp数据
     *
     * @param unionCode 拨测任务ID
     * @param data      JSON数据
     */
    public static void reportSrdpData(String kafkaParam, String unionCode, Object data) {
        sendProduceData(kafkaParam, "6004", unionCode, data);
    }

    /**
     * Chooses where to send. A kafka param is split on '|' and must have exactly three parts: part
     * one is the broker list and part three is the topic, so "h1:9092,h2:9092|x|t1" gives broker
     * "h1:9092,h2:9092" and topic "t1".
     */
    public static void sendProduceData(String kafkaParams, String dataType, String unionCode, Object data) {
        // Opened here, before the worker thread starts, so the cache helpers it calls find a
        // database.
        initDb();
        try {
            if (!TextUtils.isEmpty(SCSP.getConfigData().getKafkaParam())) {
                String kafkaParamsTmp = SCSP.getConfigData().getKafkaParam();
                String[] params = kafkaParamsTmp.split("\\|");
                // A param with another part count, such as "a|b", is only logged, and lookup falls
                // through to the saved config.
                if (params.length == 3) {
                    sendProduceData(kafkaParams, dataType, params[0], params[2], unionCode, data);
                    return;
                } else {
                    SLog.d(TAG, "kafkaParams is null:" + SCSP.getConfigData().getKafkaParam());
                }
            }

            // Second source: the config persisted under Constant.configKey, split by the same
            // three-part rule.
            ConfigData configData = SpUtil.get(Constant.configKey);
            if (configData != null && !TextUtils.isEmpty(configData.getKafkaParam())) {
                String kafkaParamsTmp = configData.getKafkaParam();
                SLog.d(TAG, "kafkaParams :" + kafkaParamsTmp);
                String[] params = kafkaParamsTmp.split("\\|");
                if (params.length == 3) {
                    sendProduceData(kafkaParams, dataType, params[0], params[2], unionCode, data);
                    return;
                }
            }
        } catch (Exception e) {
            // Any exception during the lookup, such as a null live config, also ends at the
            // built-in defaults below.
            e.printStackTrace();
        }
        SLog.d(TAG, "kafka address is null");
        sendProduceData(kafkaParams, dataType, borker, topic, unionCode, data);
    }

    /**
     * 上报拨测生产消息
     */
    public static void sendProduceData(String kafkaParams, final String dataType, final String borkerParam, final String topic, final String unionCode, final Object data) {
        // createData runs only after the lock is taken, so reportTime records when this thread got
        // the lock, not when the report was requested.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (TAG) {
                    String tempReport = createData(dataType, unionCode, data);
                    boolean ret = false;
                    // If the broker or topic is empty, both the send and the backlog flush are
                    // skipped; ret stays false, so the report is cached.
                    if (!TextUtils.isEmpty(borkerParam) && !TextUtils.isEmpty(topic)) {
                        // A single attempt; retries come from the backlog on later calls.
                        for (int i = 0; i < 1; i++) {
                            KafkaProducerUtil kafkaProducerUtil = new KafkaProducerUtil();
                            if (kafkaProducerUtil.sendProduceDataSync(borkerParam, topic, tempReport)) {
                                ret = true;
                                SLog.d(TAG, "sendProduceData:true");
                                break;
                            }
                        }
                        //从缓存中获取数据上报
                        List<KafkaCacheData> cacheData = getCacheData();
                        // The backlog is flushed after every new send, whether or not that send
                        // succeeded. Each row gets one try; rows that succeed are deleted by id
                        // and rows that fail stay for the next call.
                        if (cacheData != null && cacheData.size() > 0) {
                            SLog.d(TAG, "sendProduceData:send data from databases.");
                            for (KafkaCacheData nowData : cacheData) {
                                KafkaProducerUtil kafkaProducerUtil = new KafkaProducerUtil();
                                if (kafkaProducerUtil.sendProduceDataSync(borkerParam, topic, nowData.getData())) {
                                    delCacheData(nowData.get_id());
                                    SLog.d(TAG, "sendProduceData:send data from databases:suc");
                                } else {
                                    SLog.d(TAG, "sendProduceData:send data from databases:fail");
                                }
                            }
                        } else {
                            SLog.d(TAG, "no cache kafkadata.");
                        }
                    }

                    // Caching happens after the flush, so a report that just failed is not resent
                    // in the same pass.
                    if (!ret) {
                        SLog.d(TAG, "sendProduceData:false,add databases.");
                        addCacheData(tempReport);
                    }
                }
            }
        }).start();
    }


    /**
     * The null check is not under a lock; the database is named "kafka_data" and uses dataVersion
     * as its schema version.
     */
    private static void initDb() {
        if (simpleDb == null) {
            simpleDb = new SimpleDb(SCSP.getContext(), "kafka_data", null, dataVersion, new OnDemoDbListener());
        }
    }

    /**
     * Shared by all threads; until initDb runs it is null, and the cache helpers then return
     * without effect or return null.
     */
    private static SimpleDb simpleDb;

    /**
     * 添加缓存数据
     */
    private static void addCacheData(String data) {
        if (simpleDb == null) {
            return;
        }
        // Reads every row only to count them.
        List<KafkaCacheData> cacheData = getCacheData();
        // With 100 or more rows, the row with the lowest autoincrement _id (the oldest) is removed
        // first. For example, a table of 100 rows stays at 100 after the insert.
        if (cacheData != null && cacheData.size() >= 100) {
            simpleDb.execSql("delete from `KafkaData` where `_id` = (select min(`_id`) from `KafkaData`)");
        }
        ContentValues values = new ContentValues();
        values.put("data", data);
        simpleDb.insert("KafkaData", values);
    }

    /**
     * 删除缓存数据
     */
    private static void delCacheData(int id) {
        if (simpleDb == null) {
            return;
        }
        // The id is passed as a string bind argument.
        simpleDb.delete("KafkaData", "`_id`=?", new String[]{id + ""});
    }

    /**
     * 获取缓存中的数据
     */
    private static List<KafkaCacheData> getCacheData() {
        if (simpleDb == null) {
            return null;
        }
        // There is no ORDER BY, so rows come back in whatever order SQLite returns them.
        return simpleDb.getRows("select * from `KafkaData`", KafkaCacheData.class);
    }

    /**
     * 创建数据
     */
    private static String createData(String dataType, String unionCode, Object data) {
        // Builds the envelope that is sent and cached; data is nested as-is under "data" and
        // serialized along with the map.
        Map<String, Object> map = new HashMap<>();
        map.put("requester", "3");
        map.put("unionCode", unionCode);
        map.put("factory", SCSP.getSystemParams().getSpid());
        map.put("dataType", dataType);
        String netType = NetUtil.getNetType();
        // Only on WIFI are signal fields added, read from getWifiEnv indexes 0 to 2; netType is
        // "1" for WIFI and "2" for any other type.
        if ("WIFI".equals(netType)) {
            int[] wifiEnv = NetUtil.getWifiEnv(SCSP.getContext());
            map.put("wifiStrength", wifiEnv[0]);
            map.put("wifiFrequency", wifiEnv[1]);
            map.put("wifiDisturb", wifiEnv[2]);
        }
        map.put("netType", ("WIFI".equals(netType)) ? "1" : "2");
        // Probe and location fields come from the live config when it has a probeId, otherwise
        // from the saved config; if neither has them, the fields are left out.
        if (!TextUtils.isEmpty(SCSP.getConfigData().getProbeId())) {
            map.put("probeId", SCSP.getConfigData().getProbeId());
            map.put("province", SCSP.getConfigData().getProvince());
            map.put("city", SCSP.getConfigData().getCity());
            map.put("area", SCSP.getConfigData().getArea());
            map.put("opt", SCSP.getConfigData().getOpt());
        } else {
            ConfigData configData = SpUtil.get(Constant.configKey);
            if (configData != null) {
                map.put("probeId", configData.getProbeId());
                map.put("province", configData.getProvince());
                map.put("city", configData.getCity());
                map.put("area", configData.getArea());
                map.put("opt", configData.getOpt());
            }
        }
        map.put("uuid", SCSP.getSystemParams().getUuid());
        // The same constant also serves as the database version.
        map.put("dataVersion", dataVersion + "");
        map.put("SDKVersion", "2.5.1");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        // DateFormat.format accepts the long millisecond value as a Number; the date uses the
        // device's default time zone.
        map.put("reportTime", df.format(System.currentTimeMillis()));
        map.put("data", data);
        map.put("spid", SCSP.getSystemParams().getSpid());
        map.put("uid", SCSP.getSystemParams().getUid());
        map.put("mac", NetUtil.getUniqueMac(SCSP.getContext()));
        map.put("model", android.os.Build.MODEL);
        map.put("appVersion", AppUtil.getVersionName(SCSP.getContext()));
        map.put("appPackage", AppUtil.getPackageName(SCSP.getContext()));
        map.put("devSpeed", NetUtil.getDevSpeed(SCSP.getContext()));
        map.put("osVersion", android.os.Build.VERSION.RELEASE + "(" + android.os.Build.VERSION.SDK_INT + ")");
        // Line and order fields are added only when the cache object exists; upState is 1 when the
        // status is exactly "speed-on" and 0 otherwise.
        if (SCSP.getSsopCacheData() != null) {
            map.put("ip", SCSP.getSsopCacheData().getIp());
            map.put("lan", SCSP.getSsopCacheData().getLan());
            map.put("hasOrder", SCSP.getSsopCacheData().isHasOrder());
            map.put("bandwidth", SCSP.getSsopCacheData().getcDown());
            map.put("upToBand", SCSP.getSsopCacheData().getmDown());
            map.put("upState", ("speed-on".equals(SCSP.getSsopCacheData().getStatus()) ? 1 : 0));
        }
        map.put("is5GHzBandSupported", NetUtil.Wifi.is5GHzBandSupported(SCSP.getContext()));

        String u = JsonUtil.toJSONString(map);
        SLog.d(TAG, u);
        // Uses the same AES key and IV as reportData; this ciphertext is what gets sent and stored
        // in the backlog.
        return AesUtil.encrypt(u, AesUtil.nativeGetAESKey(), AesUtil.nativeGetAESIv());
    }

    /**
     * Creates the backlog table on first open; the other callbacks only log.
     */
    private static class OnDemoDbListener implements OnDatabaseListener {

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "db-onCreate");
            if (db == null) {
                return;
            }
            // The autoincrement _id gives rising ids, which the 100-row cap relies on to find the
            // oldest row.
            String sql = "create table `KafkaData` (`_id` integer primary key autoincrement,`data` TEXT)";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only logs, so a change to dataVersion leaves the existing table and its rows as they
            // are.
            Log.d(TAG, "db-onUpgrade:" + oldVersion + "," + newVersion);
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            Log.d(TAG, "db-onConfigure");
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "db-onDowngrade");
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            Log.d(TAG, "db-onOpen");
        }
    }

    /**
     * Also used as the lock object for every send thread.
     */
    private static final String TAG = "KafkaUtil";
    /**
     * Sent as the envelope's "dataVersion" string and passed as the SQLite schema version.
     */
    private static final int dataVersion = 8;
}
