/*
 * Runs all its work on one new background thread, so start returns at once. A saved config that is
 * a day old or more is replaced only by a successful fetch; if the fetch fails, the old config is
 * still used. The servers are started after the config is handed to SCSP, and they are started
 * even when there is no config at all.
 */
package com.meltara.scsp.server;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.meltara.scsp.Constant;
import com.meltara.scsp.SCSP;
import com.meltara.scsp.data.ConfigData;
import com.meltara.scsp.server.ip.IpTest;
import com.meltara.scsp.utils.HttpUtil;
import com.meltara.scsp.utils.JsonUtil;
import com.meltara.scsp.utils.NetUtil;
import com.meltara.scsp.utils.SLog;
import com.meltara.scsp.utils.SpUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the device's config, the saved one while it is under a day old, else the config server's
 * (the TV or the mobile one, by SCSP's devType), keeps it in SCSP and under Constant.configKey,
 * then starts the servers it drives: the app monitor, the TV probe (on a TV) and the dial tests.
 */
public class ConfigServer {
    private static final String TAG = "ConfigServer";

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConfigData configData = SpUtil.get(Constant.configKey);
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int. Because the test is
                // >=, a config exactly one day old is fetched again.
                if (configData == null || System.currentTimeMillis() - configData.getUpdateTime() >= 24 * 60 * 60 * 1000) {
                    ConfigData fetched = fetch();
                    if (fetched != null) {
                        SpUtil.save(Constant.configKey, fetched);
                        configData = fetched;
                    }
                }
                // With neither a saved nor a fetched config, SCSP.setConfigData is not called.
                if (configData != null) {
                    SCSP.setConfigData(configData);
                }
                Context context = SCSP.getContext();
                new AppMonitorServer().start(context);
                // Calling equals on the literal keeps this from throwing when devType is null.
                if ("TV".equals(SCSP.getDevType())) {
                    new TvLoaderServer().start(SLog.isWriteLog);
                }
                IpTest.getInstance().start();
            }
        }).start();
    }

    /**
     * The config server's answer (status 1 and ConfigData's fields) as ConfigData; null when it
     * can't be had.
     */
    private ConfigData fetch() {
        try {
            SCSP.SystemParams params = SCSP.getSystemParams();
            JSONObject request = new JSONObject();
            request.put("requester", "3");
            request.put("devType", SCSP.getDevType());
            request.put("developerKey", params.getAppKey());
            request.put("spId", params.getSpid());
            request.put("uid", params.getUid());
            request.put("stbId", params.getUuid());
            request.put("mac", NetUtil.getUniqueMac(params.getContext()));
            request.put("hardware", Build.MODEL);
            request.put("version", SCSP.version);
            String url = "TV".equals(SCSP.getDevType()) ? Constant.URL_SERVICE_CONFIG_TV : Constant.URL_SERVICE_CONFIG_MOBILE;
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            // The JSON is turned into text by the string concatenation and sent as the jsonParam
            // form field, with no URL-encoding.
            HttpUtil.HttpResponseData response = HttpUtil.postSync(url, "jsonParam=" + request, 10000, 10000, 2, headers);
            if (response.getRespCode() != 0 || TextUtils.isEmpty(response.getRespData())) {
                SLog.e(TAG, "config from " + url + ": " + response.getRespMsg());
                return null;
            }
            // optInt gives 0 when status is missing or not a number, so such an answer is refused
            // like any status other than 1.
            if (new JSONObject(response.getRespData()).optInt("status") != 1) {
                SLog.e(TAG, "config refused: " + response.getRespData());
                return null;
            }
            ConfigData configData = JsonUtil.jsonToObject(ConfigData.class, response.getRespData());
            if (configData != null) {
                // The stamp uses the device's clock at fetch time, which is what the one-day check
                // in start compares against.
                configData.setUpdateTime(System.currentTimeMillis());
            }
            return configData;
        } catch (Exception e) {
            SLog.e(TAG, "config: " + e);
            return null;
        }
    }
}
