/*
 * Requests a P2P test strategy from a fixed HTTP endpoint and hands the parsed result to a
 * listener. The four getP2PStrategy overloads funnel into the last one, which stores the caller's
 * inputs in fields, sets the inherited running flag and posts the request to workHandler. Start,
 * success, failure and cancel callbacks are delivered through mainHandler. The running flag is the
 * shared guard: a call made while it is set is ignored, and the worker re-checks it after each
 * slow step so that stopGetP2PStrategy or release can abandon a request in flight. Each ending
 * path clears the flag before reporting, and notifyFail and stopGetP2PStrategy report nothing once
 * it is clear.
 */
package com.meltara.ssmp.function.p2pstrategy;

import android.content.Context;
import android.text.TextUtils;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.UserInfo;
import com.meltara.basis.base.HandlerWorker;
import com.meltara.basis.function.strategy.data.StrategyData;
import com.meltara.basis.http.HttpUtil;
import com.meltara.scsp.utils.AppUtil;
import com.meltara.basis.util.JsonUtil;
import com.meltara.basis.util.NetUtil;
import com.meltara.ssmp.function.p2pstrategy.data.P2PStrategyData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * P2P策略获取实现类
 */

public class P2PStrategyFetcher extends HandlerWorker implements IP2PStrategy {
    private UserInfo userInfo;
    private Context context;
    private StrategyData strategyData;
    private P2PStrategyConfig config;
    private OnP2PStrategyListener listener;

    @Override
    public void getP2PStrategy(Context context, OnP2PStrategyListener listener) {
        // Passes null for both the region data and the config, so the request carries no province,
        // city, area or opt fields.
        getP2PStrategy(context,null,null,listener);
    }

    @Override
    public void getP2PStrategy(Context context, StrategyData strategyData, OnP2PStrategyListener listener) {
        getP2PStrategy(context,strategyData,null,listener);
    }

    @Override
    public void getP2PStrategy(Context context, P2PStrategyConfig config, OnP2PStrategyListener listener) {
        getP2PStrategy(context,null,config,listener);
    }

    @Override
    public void getP2PStrategy(Context context, StrategyData strategyData, P2PStrategyConfig config, OnP2PStrategyListener listener) {
        // A call made while a request is in flight is dropped silently, with no callback, and the
        // stored inputs of the running request stay as they are.
        if(running){
            return;
        }
        // Without user info there is nothing to fill spId or the User-Agent, so the call returns
        // before setting running, and the listener hears nothing.
        if(MeltaRa.getUserInfo() == null){
            return;
        }
        running = true;
        startThread();
        userInfo = MeltaRa.getUserInfo();
        this.context = context;
        this.strategyData = strategyData;
        this.config = config;
        this.listener = listener;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // stopGetP2PStrategy or release may have cleared the flag before this job got to
                // run.
                if(!running){
                    return;
                }
                // The start notice is posted before the body is built, so the listener sees it
                // even when the request then fails.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(P2PStrategyFetcher.this.listener != null){
                            P2PStrategyFetcher.this.listener.onGetP2PStrategy();
                        }
                    }
                });
                Map postMap = new HashMap();
                postMap.put("spId",userInfo.getSpid());
                String ipAddr = null;
                int netType = NetUtil.getNetType(P2PStrategyFetcher.this.context);
                // Maps NetUtil's code to the value the server expects: 3 becomes 2 with the
                // Ethernet IP, 1 becomes 3 with the mobile IP, 2 becomes 1 with the Wi-Fi IP, and
                // -1 or 0 become 0 with no IP. Any other code adds no netType key.
                switch (netType){
                    case 3:
                        postMap.put("netType",2);
                        NetUtil.Ethernet.getRouterMac(P2PStrategyFetcher.this.context);
                        ipAddr = NetUtil.Ethernet.getIp();
                        break;
                    case 1:
                        postMap.put("netType",3);
                        NetUtil.Mobile.getGsmCID(P2PStrategyFetcher.this.context);
                        ipAddr = NetUtil.Mobile.getIp();
                        break;
                    case -1:
                    case 0:
                        postMap.put("netType",0);
                        break;
                    case 2:
                        postMap.put("netType",1);
                        NetUtil.Wifi.getBSSID(P2PStrategyFetcher.this.context);
                        ipAddr = NetUtil.Wifi.getIp(P2PStrategyFetcher.this.context);
                        break;
                }
                // intranetIp is sent only when the chosen branch produced an address, so it is
                // never sent for codes -1 and 0.
                if(ipAddr != null){
                    postMap.put("intranetIp",ipAddr);
                }
                if(P2PStrategyFetcher.this.strategyData != null){
                    postMap.put("province",P2PStrategyFetcher.this.strategyData.getProvince());
                    postMap.put("city",P2PStrategyFetcher.this.strategyData.getCity());
                    postMap.put("area",P2PStrategyFetcher.this.strategyData.getArea());
                    postMap.put("opt",P2PStrategyFetcher.this.strategyData.getOpt());
                }
                Map header = new HashMap();
                header.put("Content-Type", "application/x-www-form-urlencoded");
                header.put("Connection", "close");
                String uuid = userInfo.getUuid();
                // The User-Agent suffix has the form uuid-millis-pid-packageName, so its value
                // differs on each request.
                String sign = uuid + "-" + System.currentTimeMillis() + "-" + AppUtil.getMyPid() + "-" + AppUtil.getPackageName(P2PStrategyFetcher.this.context);
                header.put("User-Agent","speedtest-androidtv:" + sign);
                // The whole body map is serialised as JSON and sent as a single form field named
                // jsonParam.
                HttpUtil.HttpResponseData postSync = HttpUtil.postSync("http://probe.example:10091/gnsts-tvdail-probe/servlet/p2pSpeed", "jsonParam=" + new JSONObject(postMap).toString(), header);
                // Re-checked after the blocking call, so a stop made during the request suppresses
                // any result.
                if(!running){
                    return;
                }
                // A missing response, any status other than 200, or an empty body all fail with
                // 30502 before any parsing is tried.
                if(postSync == null || postSync.getRespCode() != 200 || TextUtils.isEmpty(postSync.getRespData())){
                    notifyFail(30502,"获取策略失败");
                    return;
                }
                try {
                    // A body that is not valid JSON throws here and ends in the 30503 branch
                    // below.
                    JSONObject jsonObject = new JSONObject(postSync.getRespData());
                    int status = JsonUtil.jsonToInt(jsonObject, "status");
                    // Only status 1 counts as success; any other value fails with 30501 and passes
                    // on the server's msg text.
                    if(status == 1){
                        if(!running){
                            return;
                        }
                        final P2PStrategyData p2PStrategyData = new P2PStrategyData();
                        JSONObject data = JsonUtil.jsonToObject(jsonObject, "data");
                        p2PStrategyData.setPingUrl(JsonUtil.jsonToString(data,"pingUrl"));
                        p2PStrategyData.setPingTimeOut(JsonUtil.jsonToInt(data,"pingTimeOut"));
                        p2PStrategyData.setPingNum(JsonUtil.jsonToInt(data,"pingNum"));
                        p2PStrategyData.setSvrIp(JsonUtil.jsonToString(data,"svrIp"));
                        p2PStrategyData.setSvrPort(JsonUtil.jsonToString(data,"svrPort"));
                        p2PStrategyData.setTestspeedTime(JsonUtil.jsonToInt(data,"testspeedTime"));
                        p2PStrategyData.setIgnoreTime(JsonUtil.jsonToInt(data,"ignoreTime"));
                        p2PStrategyData.setSingleTime(JsonUtil.jsonToInt(data,"singleTime"));
                        p2PStrategyData.setTerminalNum(JsonUtil.jsonToInt(data,"terminalNum"));
                        if(!running){
                            return;
                        }
                        // The flag is cleared before posting, so a stop that arrives now is a
                        // no-op and cannot also send a cancel after the success.
                        running = false;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopThread();
                                if(P2PStrategyFetcher.this.listener != null){
                                    P2PStrategyFetcher.this.listener.onGetP2PStrategySuccess(p2PStrategyData);
                                }
                            }
                        });
                    }else{
                        JsonUtil.jsonToInt(jsonObject, "code");
                        String msg = JsonUtil.jsonToString(jsonObject, "msg");
                        notifyFail(30501,msg);
                    }
                } catch (JSONException e) {
                    notifyFail(30503,"策略解析失败");
                }
            }
        });
    }

    @Override
    public void stopGetP2PStrategy() {
        if(!running){
            return;
        }
        running = false;
        stopThread();
        final OnP2PStrategyListener cancelListener = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(cancelListener != null && listener != null){
                    cancelListener.onGetP2PStrategyCancel();
                }
            }
        });
    }

    @Override
    public void release() {
        running = false;
        listener = null;
        stopThread();
    }

    /**
     * Does nothing once the flag is clear, so a request that was stopped, or has already reported,
     * never sends a failure as well.
     */
    private void notifyFail(final int errCode,final String errMsg){
        if(!running){
            return;
        }
        running = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopThread();
                if(listener != null){
                    listener.onGetP2PStrategyFail(errCode,errMsg);
                }
            }
        });
    }
}
