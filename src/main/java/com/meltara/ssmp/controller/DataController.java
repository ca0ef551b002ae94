package com.meltara.ssmp.controller;

import android.os.SystemClock;
import android.text.TextUtils;

import com.meltara.scsp.Constant;
import com.meltara.scsp.SCSP;
import com.meltara.scsp.data.SSOPCacheData;
import com.meltara.scsp.utils.AppUtil;
import com.meltara.scsp.utils.BuildUtil;
import com.meltara.scsp.utils.EQPUtil;
import com.meltara.scsp.utils.HttpUtil;
import com.meltara.scsp.utils.JsonUtil;
import com.meltara.scsp.utils.NetUtil;
import com.meltara.scsp.utils.SpUtil;
import com.meltara.scsp.utils.StringUtil;
import com.meltara.scsp.utils.TelephoneUtil;
import com.meltara.scsp.utils.kafka.KafkaUtil;
import com.meltara.ssmp.ErrorConstant;
import com.meltara.ssmp.config.SSMPConfig;
import com.meltara.ssmp.controller.base.IDataController;
import com.meltara.ssmp.data.SSMPBaseData;
import com.meltara.ssmp.data.SSMPData;
import com.meltara.ssmp.data.SSMPDownData;
import com.meltara.ssmp.data.SSMPPingData;
import com.meltara.ssmp.data.SSMPUpData;
import com.meltara.ssmp.data.SsmpAsyncTaskData;
import com.meltara.ssmp.tactics.SSMPDownTactics;
import com.meltara.ssmp.tactics.SSMPPingTactics;
import com.meltara.ssmp.tactics.SSMPTactics;
import com.meltara.ssmp.tactics.SSMPUpTactics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 测速数据控制器.
 */
public class DataController implements IDataController {

    private static final String TAG = "DataController";
    private final String saveKey = "com.meltara.ssmp.data.t";
    private SSMPConfig ssmpConfig = null;
    private SSMPTactics ssmpTactics = null;
    private SSMPData relSSMPData = null;
    private SSMPData optSSMPData = null;
    private String sessionId = null;
    private String ssopStatus;
    private int ssopMdown;
    private String url;
    private String unionCode;

    public DataController() {
        init();
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void release() {
        stop();
        optSSMPData = null;
        relSSMPData = null;
    }

    @Override
    public long onProcessData(int type, long speed) {
        if (2 == type) {
            if (relSSMPData.getSsmpDownData().getSpeeds() == null) {
                relSSMPData.getSsmpDownData().setSpeeds(new ArrayList<Long>());
            }
            relSSMPData.getSsmpDownData().getSpeeds().add(speed);
            if ("speed-on".equals(ssopStatus)
                    && ssmpTactics.getOptTest() > 0) {
                if (optSSMPData.getSsmpDownData().getSpeeds() == null) {
                    optSSMPData.getSsmpDownData().setSpeeds(new ArrayList<Long>());
                }
                List<Long> list = optSSMPData.getSsmpDownData().getSpeeds();
                speed = optData(type, speed);
                list.add(speed);
            }
        } else if (3 == type) {
            if (relSSMPData.getSsmpUpData().getSpeeds() == null) {
                relSSMPData.getSsmpUpData().setSpeeds(new ArrayList<Long>());
            }
            relSSMPData.getSsmpUpData().getSpeeds().add(speed);
            if ("speed-on".equals(ssopStatus)
                    && ssmpTactics.getOptTest() > 0) {
                if (optSSMPData.getSsmpUpData().getSpeeds() == null) {
                    optSSMPData.getSsmpUpData().setSpeeds(new ArrayList<Long>());
                }
                List<Long> list = optSSMPData.getSsmpUpData().getSpeeds();
                speed = optData(type, speed);
                list.add(speed);
            }
        }
        return speed;
    }

    @Override
    public SSMPBaseData onSuccessData(int type, SSMPBaseData ssmpBaseData,
            List<Object[]> threadInfo) {
        if (2 == type) {
            try {
                relSSMPData.setSsmpDownData((SSMPDownData) ssmpBaseData.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            if ("speed-on".equals(ssopStatus)
                    && ssmpTactics.getOptTest() > 0) {
                long speedBackTime = 0, ignoreTime = 0;
                if (ssmpConfig != null
                        && ssmpConfig.getSsmpDownConfig() != null
                        && ssmpConfig.getSsmpDownConfig().getSpeedDataBackTime() > 0) {
                    speedBackTime = ssmpConfig.getSsmpDownConfig().getSpeedDataBackTime();
                }
                for (SSMPDownTactics downTactics : ssmpTactics.getSsmpDownTactics()) {
                    if (speedBackTime == 0) {
                        speedBackTime = downTactics.getIntervalTime();
                    }
                    if (ignoreTime == 0) {
                        ignoreTime = downTactics.getIgnoreTime();
                    }
                }
                ssmpBaseData = calcResult(type, optSSMPData.getSsmpDownData().getSpeeds(),
                        ignoreTime, speedBackTime);
                optSSMPData.setSsmpDownData((SSMPDownData) ssmpBaseData);
            }
        } else if (3 == type) {
            try {
                relSSMPData.setSsmpUpData((SSMPUpData) ssmpBaseData.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            if ("speed-on".equals(ssopStatus)
                    && ssmpTactics.getOptTest() > 0) {
                long speedBackTime = 0, ignoreTime = 0;
                if (ssmpConfig != null
                        && ssmpConfig.getSsmpUpConfig() != null
                        && ssmpConfig.getSsmpUpConfig().getSpeedDataBackTime() > 0) {
                    speedBackTime = ssmpConfig.getSsmpUpConfig().getSpeedDataBackTime();
                }
                for (SSMPUpTactics downTactics : ssmpTactics.getSsmpUpTactics()) {
                    if (speedBackTime == 0) {
                        speedBackTime = downTactics.getIntervalTime();
                    }
                    if (ignoreTime == 0) {
                        ignoreTime = downTactics.getIgnoreTime();
                    }
                }
                ssmpBaseData = calcResult(type, optSSMPData.getSsmpUpData().getSpeeds(),
                        ignoreTime, speedBackTime);
                optSSMPData.setSsmpUpData((SSMPUpData) ssmpBaseData);
            }
        } else if (0 == type) {
            try {
                SSMPData ssmpData = (SSMPData) ssmpBaseData.clone();
                if (ssmpData != null && ssmpData.getSsmpDownData() != null) {
                    ssmpTactics.setScore(ssmpData.getSsmpDownData().getAvgSpeed());
                    saveTactics();
                }
                report(0, null, ssmpData, threadInfo);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            if ("speed-on".equals(ssopStatus)
                    && ssmpTactics.getOptTest() > 0) {
                ssmpBaseData = optSSMPData;
            }
        } else if (1 == type) {
            try {
                relSSMPData.setSsmpPingData((SSMPPingData) ssmpBaseData.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            if ("speed-on".equals(ssopStatus)
                    && ssmpTactics.getOptTest() > 0) {
                optSSMPData.setSsmpPingData((SSMPPingData) ssmpBaseData);
            }
        }
        return ssmpBaseData;
    }

    @Override
    public void onErrorData(int type, String msg, List<Object[]> threadInfo) {
        report(type, msg, null, threadInfo);
    }

    @Override
    public void start(SSMPConfig config, String unionCode) {

    }

    @Override
    public void stop() {

    }

    @Override
    public SSMPBaseData getSSMPData() {
        if ("speed-on".equals(ssopStatus)
                && ssmpTactics.getOptTest() > 0) {
            return optSSMPData;
        }
        return relSSMPData;
    }

    @Override
    public SsmpAsyncTaskData<SSMPTactics> getSSMPTactics(SSMPConfig config, String unionCode) {
        this.ssmpConfig = config;
        this.unionCode = unionCode;
        SsmpAsyncTaskData<SSMPTactics> tactics = getTactics(config, unionCode);
        if (tactics != null && tactics.getErrCode() == 0) {
            ssmpTactics = tactics.getData();
            if (ssmpTactics != null && ssmpTactics.getOptTest() == 1) {
                querySsop();
            }
        }
        return tactics;
    }

    public SsmpAsyncTaskData<SSMPTactics> getTactics(SSMPConfig config, String unionCode) {
        return getTactics();
    }

    public SSMPBaseData getRelSSMPData() {
        return relSSMPData;
    }

    private void init() {
        unionCode = null;
        ssmpConfig = null;
        relSSMPData = new SSMPData();
        optSSMPData = new SSMPData();
        optSSMPData.setSsmpPingData(new SSMPPingData());
        optSSMPData.setSsmpDownData(new SSMPDownData());
        optSSMPData.setSsmpUpData(new SSMPUpData());
        relSSMPData.setSsmpPingData(new SSMPPingData());
        relSSMPData.setSsmpDownData(new SSMPDownData());
        relSSMPData.setSsmpUpData(new SSMPUpData());
        sessionId = null;
        ssmpTactics = null;
    }

    private void saveTactics() {
        if (ssmpTactics != null) {
            SSMPTactics oldTactics = (SSMPTactics) SpUtil.get(saveKey);
            if (oldTactics == null || ssmpTactics.getScore() > oldTactics.getScore()) {
                SpUtil.save(saveKey, ssmpTactics);
            }
        }
    }

    private SsmpAsyncTaskData getTactics() {
        SsmpAsyncTaskData sAsyncTaskData = new SsmpAsyncTaskData();
        Map<String, String> map = new HashMap<String, String>();// 封装参数
        map.put("token", System.currentTimeMillis() + "");
        String bssId = null;
        String intranetIp = null;
        int netType = NetUtil.getNetType(SCSP.getContext());
        try {
            if (netType == 1) {
                bssId = NetUtil.getWifiRouterMac(SCSP.getContext());
                intranetIp = NetUtil.getWifiIp(SCSP.getContext());
            } else if (netType == 2
                    || netType == 4
                    || netType == 5
                    || netType == 6) {
                bssId = TelephoneUtil.getCellInfo(SCSP.getContext());
            } else if (netType == 3) {
                bssId = NetUtil.getEthernetRouterMac(SCSP.getContext());
                intranetIp = NetUtil.getEthernetIp();
            }
        } catch (Exception e) {
        }

        if (!TextUtils.isEmpty(bssId)) {
            map.put("bssID", bssId);
        }
        map.put("netType", netType + "");
        if (!TextUtils.isEmpty(intranetIp)) {
            map.put("intranetIp", intranetIp);
        }
        map.put("developerKey", SCSP.getSystemParams().getAppKey());
        map.put("uuid", SCSP.getSystemParams().getUuid());
        map.put("devType", EQPUtil.getEquipmentType(SCSP.getContext()));
        map.put("version", "2.5.1");
        map.put("province", SCSP.getConfigData().getProvince());
        map.put("city", SCSP.getConfigData().getCity());
        map.put("area", SCSP.getConfigData().getArea());
        map.put("opt", SCSP.getConfigData().getOpt());
        map.put("spid", SCSP.getSystemParams().getSpid());
        map.put("uid", SCSP.getSystemParams().getUid());
        map.put("mac", NetUtil.getUniqueMac(SCSP.getContext()));
        map.put("bootTime", SystemClock.elapsedRealtime() / 1000 + "");
        map.put("pidName", AppUtil.getPackageName(SCSP.getContext()));
        map.put("isNew", "1");

        Map<String, String> heads = new HashMap<String, String>();
        heads.put("Content-Type", "application/json; charset=UTF-8");
        StringBuilder sb = new StringBuilder();
        sb.append("meltara-androidtv");
        sb.append(":");
        sb.append(SCSP.getSystemParams().getUuid());
        sb.append("-");
        sb.append(System.currentTimeMillis());
        sb.append("-");
        sb.append(AppUtil.getMyPid());
        heads.put("User-Agent", sb.toString());

        String url = !TextUtils.isEmpty(this.url) ? this.url : "https://speed-api.example:8443/gnsts-sdk-interface/appSDKAction/speedRequest.action";
        HttpUtil.HttpResponseData hrData = HttpUtil.postSync(url, JsonUtil.toJSONString(map), 5000, 5000, 2, heads);
        if (hrData.getRespCode() == 0) {
            return parseReponse(hrData.getRespData());
        }

        hrData = HttpUtil.postSync(Constant.URL_NORMALSPEEDTEST_REQUIRE_IP, JsonUtil.toJSONString(map), 5000, 5000, 2, heads);
        if (hrData.getRespCode() == 0) {
            return parseReponse(hrData.getRespData());
        } else {
            SSMPTactics oldTactics = (SSMPTactics) SpUtil.get(saveKey);
            if (oldTactics != null) {
                sAsyncTaskData.setErrCode(0);
                sAsyncTaskData.setData(oldTactics);
            } else {
                sAsyncTaskData.setErrMsg(hrData.getRespMsg());
                // map the HTTP failure code to an SDK error code
                switch (hrData.getRespCode()) {
                    case 1:
                        sAsyncTaskData.setErrCode(ErrorConstant.ERROR_TACTICS_EXCP);
                        break;

                    case 2:
                        sAsyncTaskData.setErrCode(ErrorConstant.ERROR_TACTICS_IOEXCP);
                        break;

                    case 3:
                        sAsyncTaskData.setErrCode(ErrorConstant.ERROR_TACTICS_UNKNOWNHOSTEXCP);
                        break;

                    case 4:
                        sAsyncTaskData.setErrCode(ErrorConstant.ERROR_TACTICS_MALFORMEDURLEXCP);
                        break;

                    case 5:
                        sAsyncTaskData.setErrCode(ErrorConstant.ERROR_TACTICS_SOCKETTIMEOUTEXCP);
                        break;

                    case 6:
                        sAsyncTaskData.setErrCode(ErrorConstant.ERROR_TACTICS_NOROUTETOHOSTEXCP);
                        break;

                    case 7:
                        sAsyncTaskData.setErrCode(ErrorConstant.ERROR_TACTICS_UNKNOWNSERVICEEXCP);
                        break;
                }
            }
        }

        return sAsyncTaskData;
    }

    private SsmpAsyncTaskData parseReponse(String body) {
        SsmpAsyncTaskData sAsyncTaskData = new SsmpAsyncTaskData();
        if (!TextUtils.isEmpty(body)) {
            try {
                JSONObject jsonObject = new JSONObject(body);
                if (jsonObject.getInt("status") == 1) {
                    long timestamp = System.currentTimeMillis();
                    try {
                        timestamp = jsonObject.getLong("timestamp");
                    } catch (Exception e) {

                    }
                    try {
                        sessionId = jsonObject.getString("sessionId");
                    } catch (Exception e) {

                    }

                    SSMPTactics tactics = new SSMPTactics();
                    tactics.setSpeedType(jsonObject.getInt("speedType"));
                    try {
                        tactics.setOptTest(jsonObject.getInt("optTest"));
                        tactics.setOptRate(jsonObject.getString("optRate"));
                        tactics.setUpBdRate(jsonObject.getDouble("upBdRate"));
                    } catch (Exception e) {
                    }
                    JSONArray tacticsArray = jsonObject.getJSONArray("speedTestTactics");
                    if (tacticsArray != null && tacticsArray.length() > 0) {
                        List<SSMPPingTactics> pingTacticsList = new ArrayList<SSMPPingTactics>();

                        List<SSMPDownTactics> downTacticsList = new ArrayList<SSMPDownTactics>();

                        List<SSMPUpTactics> upTacticsList = new ArrayList<SSMPUpTactics>();
                        for (int i = 0; i < tacticsArray.length(); i++) {
                            SSMPDownTactics downTactics = new SSMPDownTactics();
                            SSMPUpTactics upTactics = new SSMPUpTactics();
                            SSMPPingTactics pingTactics = new SSMPPingTactics();
                            JSONObject speedTactics = tacticsArray.getJSONObject(i);
                            JSONObject downObject = speedTactics.getJSONObject("downSpeedTactics");
                            JSONObject upObject = speedTactics.getJSONObject("upSpeedTactics");
                            JSONObject pingObject = speedTactics.getJSONObject("pingTactics");

                            downTactics.setDownTime(downObject.getInt("downTime"));
                            downTactics.setFilePath(downObject.getString("filePath"));
                            downTactics.setIgnoreTime(downObject.getInt("ignoreTime"));
                            downTactics.setIntervalTime(downObject.getInt("intervalTime"));
                            downTactics.setNodeIP(downObject.getString("nodeIP"));
                            downTactics.setOverTime(downObject.getInt("overTime"));
                            downTactics.setPort(downObject.getInt("port"));
                            downTactics.setThreadNum(downObject.getInt("threadNum"));
                            downTactics.setNodeName(downObject.optString("nodeName", null));
                            try {
                                downTactics.setTcpPort(downObject.getInt("tcpPort"));
                                downTactics.setUpdPort(downObject.getInt("udpPort"));
                            } catch (Exception e) {
                            }
                            try {
                                downTactics.setHttpHeader(downObject.getString("header"));
                            } catch (Exception e) {
                            }
                            // without a header from the server, build a default request for the node type
                            try {
                                if (TextUtils.isEmpty(downTactics.getHttpHeader())) {
                                    downTactics.setNodeType(downObject.getInt("nodeType"));
                                    if (downTactics.getNodeType() == 3) {
                                        downTactics.setHttpHeader("GET /?<_METHOD_NAME_>GetVirtualData</_METHOD_NAME_>\r\n\r\n\r\n");
                                    } else if (downTactics.getNodeType() == 4 && TextUtils.isEmpty(downTactics.getFilePath())) {
                                        downTactics.setFilePath("download?nocache=" + getRandomString() + "&size=1000000000");
                                    } else if (downTactics.getNodeType() == 5) {
                                        downTactics.setHttpHeader("GET " + downTactics.getFilePath() + " HTTP/1.1\r\nHost: "
                                                + downTactics.getNodeIP() + ":" + downTactics.getPort()
                                                + "\r\nConnection: keep-alive\r\ntimestamp:" + timestamp + "\r\nkey:"
                                                + StringUtil.getMD5String(StringUtil.getMD5String("com.meltara" + timestamp) + "com.meltara")
                                                + "\r\nAccept: */*\r\n\r\n");
                                    }
                                }
                            } catch (Exception e) {
                            }

                            if (ssmpConfig != null && ssmpConfig.getSsmpDownConfig() != null && ssmpConfig.getSsmpDownConfig().getDownTime() > 0) {
                                downTactics.setDownTime(ssmpConfig.getSsmpDownConfig().getDownTime());
                                if (ssmpConfig.getSsmpDownConfig().getIgnoreTime() > 0) {
                                    downTactics.setIgnoreTime(ssmpConfig.getSsmpDownConfig().getIgnoreTime());
                                } else {
                                    downTactics.setIgnoreTime((ssmpConfig.getSsmpDownConfig().getDownTime() / 3));
                                }
                            }

                            upTactics.setUpTime(upObject.getInt("upTime"));
                            upTactics.setFilePath(upObject.getString("filePath"));
                            upTactics.setIgnoreTime(upObject.getInt("ignoreTime"));
                            upTactics.setIntervalTime(upObject.getInt("intervalTime"));
                            upTactics.setNodeIP(upObject.getString("nodeIP"));
                            upTactics.setOverTime(upObject.getInt("overTime"));
                            upTactics.setPort(upObject.getInt("port"));
                            upTactics.setThreadNum(upObject.getInt("threadNum"));
                            try {
                                upTactics.setTcpPort(upObject.getInt("tcpPort"));
                                upTactics.setUpdPort(upObject.getInt("udpPort"));
                            } catch (Exception e) {
                            }
                            try {
                                upTactics.setHttpHeader(upObject.getString("header"));
                            } catch (Exception e) {
                            }
                            try {
                                if (TextUtils.isEmpty(upTactics.getHttpHeader())) {
                                    upTactics.setNodeType(upObject.getInt("nodeType"));
                                    if (upTactics.getNodeType() == 3) {
                                        upTactics.setHttpHeader("GET /?<_METHOD_NAME_>ReceiveVirtualData</_METHOD_NAME_>\r\n\r\n\r\n");
                                    } else if (upTactics.getNodeType() == 4 && TextUtils.isEmpty(upTactics.getFilePath())) {
                                        upTactics.setFilePath("upload?nocache=" + getRandomString());
                                    } else if (upTactics.getNodeType() == 5) {
                                        upTactics.setHttpHeader("POST " + upTactics.getFilePath() + " HTTP/1.1\r\nHost: "
                                                + upTactics.getNodeIP() + ":" + upTactics.getPort()
                                                + "\r\nConnection: keep-alive\r\ntimestamp:" + timestamp + "\r\nkey:"
                                                + StringUtil.getMD5String(StringUtil.getMD5String("com.meltara" + timestamp) + "com.meltara")
                                                + "\r\nContent-Type:multipart/form-data; boundary=***asdfasghhjhsadfasdf**\r\nContent-Length: " + 2147483648L + "\r\n\r\n");
                                    }
                                }
                            } catch (Exception e) {
                            }

                            if (ssmpConfig != null && ssmpConfig.getSsmpUpConfig() != null && ssmpConfig.getSsmpUpConfig().getUpTime() > 0) {
                                upTactics.setUpTime(ssmpConfig.getSsmpUpConfig().getUpTime());
                                if (ssmpConfig.getSsmpUpConfig().getIgnoreTime() > 0) {
                                    upTactics.setIgnoreTime(ssmpConfig.getSsmpUpConfig().getIgnoreTime());
                                } else {
                                    upTactics.setIgnoreTime((ssmpConfig.getSsmpUpConfig().getUpTime() / 3));
                                }
                            }

                            pingTactics.setTimeout(pingObject.getInt("timeout"));
                            pingTactics.setHost(pingObject.getString("host"));
                            pingTactics.setTimes(pingObject.getInt("times"));
                            try {
                                pingTactics.setPort(pingObject.getInt("port"));
                            } catch (Exception e) {
                                pingTactics.setPort(downTactics.getPort());
                            }
                            downTacticsList.add(downTactics);
                            upTacticsList.add(upTactics);
                            pingTacticsList.add(pingTactics);
                        }
                        tactics.setSsmpPingTactics(pingTacticsList);
                        tactics.setSsmpDownTactics(downTacticsList);
                        tactics.setSsmpUpTactics(upTacticsList);
                    }
                    sAsyncTaskData.setErrCode(0);
                    sAsyncTaskData.setData(tactics);
                } else {
                    String msg = jsonObject.getString("msg");
                    sAsyncTaskData.setErrCode(jsonObject.getInt("code"));
                    sAsyncTaskData.setErrMsg(msg);
                }
            } catch (Exception e) {
                sAsyncTaskData.setErrCode(30000002);
                sAsyncTaskData.setErrMsg("error parsed response data.");
            }
        } else {
            sAsyncTaskData.setErrCode(30000003);
            sAsyncTaskData.setErrMsg("response data is null.");
        }
        return sAsyncTaskData;
    }

    private void querySsop() {
        if (SCSP.getSystemParams() != null
                && !TextUtils.isEmpty(SCSP.getSystemParams().getSpid())
                && !TextUtils.isEmpty(SCSP.getSystemParams().getUid())) {
            StringBuffer post = new StringBuffer();
            post.append("spid=");
            post.append(SCSP.getSystemParams().getSpid());
            post.append("&uid=");
            post.append(SCSP.getSystemParams().getUid());
            post.append("&version=");
            post.append("2.5.1");
            post.append("&mac=");
            post.append(BuildUtil.getUuid(SCSP.getContext()).toLowerCase());
            HttpUtil.HttpResponseData hrData = HttpUtil.postSync("http://doctor.example/client_api/speedup/query", post.toString(), 3000, 3000, 1, null);
            if (hrData.getRespCode() == 0) {
                String body = hrData.getRespData();
                if (!TextUtils.isEmpty(body)) {
                    JSONObject jsonObject = JsonUtil.json(body);
                    if ("suc".equals(JsonUtil.json_String(jsonObject, "errcode"))) {
                        jsonObject = JsonUtil.json_obj(jsonObject, "data");
                        if (jsonObject != null) {
                            ssopStatus = JsonUtil.json_String(jsonObject, "status");
                            ssopMdown = JsonUtil.json_int(jsonObject, "m_down");
                            SSOPCacheData ssopCacheData = SCSP.getSsopCacheData();
                            ssopCacheData.setIp(JsonUtil.json_String(jsonObject, "ip"));
                            ssopCacheData.setLan(JsonUtil.json_String(jsonObject, "lan"));
                            ssopCacheData.setHasOrder(JsonUtil.json_bool(jsonObject, "has_order"));
                            ssopCacheData.setcDown(JsonUtil.json_int(jsonObject, "con_down"));
                            ssopCacheData.setmDown(JsonUtil.json_int(jsonObject, "m_down"));
                            ssopCacheData.setStatus(JsonUtil.json_String(jsonObject, "status"));
                        }
                    }
                }
            }
        }
    }

    private void report(int errCode, String errMsg, SSMPData data,
                        List<Object[]> threadInfo) {
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("errorCode", errCode);
        paramMap.put("errorMsg", errMsg);
        paramMap.put("sessionId", sessionId);
        if (ssmpTactics != null) {
            if (ssmpTactics.getSsmpDownTactics() != null && ssmpTactics.getSsmpDownTactics().size() > 0) {
                StringBuffer sb = new StringBuffer();
                for (SSMPDownTactics downTactics : ssmpTactics.getSsmpDownTactics()) {
                    sb.append(downTactics.getNodeIP() + ":" + downTactics.getPort() + "-" + downTactics.getNodeType() + ",");
                }
                String nodes = sb.toString();
                if (!TextUtils.isEmpty(nodes)) {
                    paramMap.put("ssmpUrl", nodes.substring(0, nodes.length() - 1));
                }
                paramMap.put("upBdRate", ssmpTactics.getUpBdRate());
            }
        }
        if (ssmpConfig != null) {
            paramMap.put("runModule", ssmpConfig.getRunModule());
        }

        if (data != null) {
            if (data.getSsmpPingData() != null) {
                paramMap.put("ssmpPingData", data.getSsmpPingData());
            }
            if (data.getSsmpDownData() != null) {
                paramMap.put("ssmpDownData", data.getSsmpDownData());
            }
            if (data.getSsmpUpData() != null) {
                paramMap.put("ssmpUpData", data.getSsmpUpData());
            }

            if (optSSMPData != null) {
                if (optSSMPData.getSsmpDownData() != null) {
                    paramMap.put("optDownData", optSSMPData.getSsmpDownData());
                }
                if (optSSMPData.getSsmpUpData() != null) {
                    paramMap.put("optUpData", optSSMPData.getSsmpUpData());
                }
            }
        }

        if (threadInfo != null && threadInfo.size() > 0) {
            paramMap.put("threadInfo", threadInfo);
        }
        KafkaUtil.reportSpeedtestData("2.5.1", unionCode, paramMap);
    }

    private SSMPBaseData calcResult(int type, List<Long> speeds, long ignoreTime,
                                    long speedBackTime) {
        // skip the samples taken within the ignore time
        int removeIndex = (int) (ignoreTime / speedBackTime);
        List<Long> validSpeeds = speeds.subList(removeIndex, speeds.size());
        //计算最大速度、最小速度、平均速度
        long maxSpeed = 0;
        long minSpeed = Long.MAX_VALUE;
        long allSpeed = 0;
        for (Long mSpeed : validSpeeds) {
            allSpeed += mSpeed;
            if (mSpeed > maxSpeed) {
                maxSpeed = mSpeed;
            }
            if (mSpeed < minSpeed) {
                minSpeed = mSpeed;
            }
        }
        long avgSpeed = allSpeed / validSpeeds.size();
        SSMPBaseData ssmpBaseData = null;
        if (type == 2) {
            SSMPDownData downData = new SSMPDownData();
            downData.setSpeeds(speeds);
            downData.setMaxSpeed(maxSpeed);
            downData.setMinSpeed(minSpeed);
            downData.setAvgSpeed(avgSpeed);
            ssmpBaseData = downData;
        } else if (type == 3) {
            SSMPUpData upData = new SSMPUpData();
            upData.setSpeeds(speeds);
            upData.setMaxSpeed(maxSpeed);
            upData.setMinSpeed(minSpeed);
            upData.setAvgSpeed(avgSpeed);
            ssmpBaseData = upData;
        }
        return ssmpBaseData;
    }

    private String getRandomString() {
        return UUID.randomUUID().toString();
    }

    // lifts a speed below the subscribed rate to a random value within the configured opt range
    private long optData(int type, long speed) {
        String[] optRates = null;
        if (ssmpTactics != null) {
            if (!TextUtils.isEmpty(ssmpTactics.getOptRate())) {
                optRates = ssmpTactics.getOptRate().split(",");
            }
        }
        double downOptStart = 1;
        double downOptEnd = 1;
        if (optRates != null) {
            downOptStart = Double.parseDouble(optRates[0]);
            downOptEnd = Double.parseDouble(optRates[1]);
        }
        double mDown, cDown;
        if (type == 2) {
            mDown = ssopMdown;
            if (speed < (long) (mDown * downOptStart) * 1024L * 1024L / 8L) {
                cDown = ((Math.random() * (downOptEnd - downOptStart)) + downOptStart) * mDown * 1024.0 * 1024.0 / 8.0;
                speed = (long) cDown;
            }
        } else if (type == 3) {
            mDown = (int) (ssopMdown * ssmpTactics.getUpBdRate());
            if (speed < (long) (mDown * downOptStart) * 1024L * 1024L / 8L) {
                cDown = ((Math.random() * (downOptEnd - downOptStart)) + downOptStart) * mDown * 1024.0 * 1024.0 / 8.0;
                speed = (long) cDown;
            }
        }

        return speed;
    }
}
