/*
 * Queries a remote service for the device's public IP, carrier and location, and delivers the
 * first result to an OnOperatorListener. getOperator sets the inherited running flag, starts the
 * inherited thread and posts one task to workHandler. That task posts the onGetOperator start
 * callback, sends the request, parses the reply and ends with a success or failure callback posted
 * to mainHandler. The running flag is shared by that task, stopGetOperator, release and
 * notifyFail: whichever clears it first decides the outcome, and the task re-checks it after each
 * slow step so a cancelled query reports nothing further.
 */
package com.meltara.basis.function.operator;

import android.content.Context;
import android.text.TextUtils;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.UserInfo;
import com.meltara.basis.base.HandlerWorker;
import com.meltara.basis.function.operator.data.OperatorData;
import com.meltara.basis.http.HttpUtil;
import com.meltara.scsp.utils.AppUtil;
import com.meltara.basis.util.JsonUtil;
import com.meltara.basis.util.NetUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles one query at a time; the fields below are set on each call to getOperator and read later
 * by the posted tasks.
 */
public class OperatorProvider extends HandlerWorker implements IOperator{

    private Context context;

    private UserInfo userInfo;

    private OnOperatorListener listener;

    private OperatorConfig config;

    @Override
    public void getOperator(Context context, OnOperatorListener listener) {
        getOperator(context,null,listener);
    }

    @Override
    public void getOperator(Context context, OperatorConfig config, OnOperatorListener listener) {
        // A call while a query is in flight is ignored, so its context, config and listener are
        // not stored and that listener gets no callback.
        if(running) return;
        if(MeltaRa.getUserInfo() == null) {
            // Unlike Strategy, missing user info throws instead of returning quietly; running is
            // still false at this point, so a later call can retry.
            throw new NullPointerException("请先初始化SDK！");
        }
        // running is set before the task is posted, so the check at the top of the task passes
        // unless stop or release ran first.
        running = true;
        startThread();
        this.userInfo = MeltaRa.getUserInfo();
        this.context = context;
        this.config = config;
        this.listener = listener;

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if(!running) return;

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(OperatorProvider.this.listener != null){
                            OperatorProvider.this.listener.onGetOperator();
                        }
                    }
                });

                // The body holds at most one key, operator; on any other network type an empty
                // JSON object is sent.
                Map<String,Object>params =new HashMap<>();

                int netType = NetUtil.getNetType(OperatorProvider.this.context);
                // only mobile networks (type 1) report the carrier
                switch (netType){
                    case 1:
                        int operator = NetUtil.Mobile.getOperator(OperatorProvider.this.context);
                        // Defaults to "O", so an operator value outside 0 to 3 is reported the
                        // same as 0.
                        String operStr = "O";
                        switch (operator){
                            case 0:
                                operStr = "O";
                                break;
                            case 1:
                                operStr = "M";
                                break;
                            case 2:
                                operStr = "T";
                                break;
                            case 3:
                                operStr = "U";
                                break;
                        }
                        params.put("operator",operStr);
                        break;
                }

                Map<String,String>header =new HashMap<>();
                header.put("Content-Type","application/json");
                header.put("Connection","close");
                // Joins uuid, current time in milliseconds, process id and package name with
                // hyphens, e.g. uuid abc, time 1000, pid 42 and package p give
                // netprobe-androidtv:abc-1000-42-p.
                header.put("User-Agent","netprobe-androidtv:"+userInfo.getUuid()+"-"+System.currentTimeMillis()+"-"+ AppUtil.getMyPid()+"-"+ AppUtil.getPackageName(OperatorProvider.this.context));

                HttpUtil.HttpResponseData rdata = HttpUtil.postSync("https://api.netprobe.example:8443/ipQuery/common/ipQueryList", new JSONObject(params).toString(), 10000, 10000, 1, header);

                // Re-checked after the request returns, so a stop or release during the wait drops
                // the response without any callback.
                if(!running) return;

                // A null response, any HTTP code other than 200, or an empty body all report the
                // same failure 10201.
                if(rdata == null || rdata.getRespCode() != 200 || TextUtils.isEmpty(rdata.getRespData())){
                    notifyFail(10201,"获取运营商为空");
                }else{
                    try {
                        JSONObject jsonObject = new JSONObject(rdata.getRespData());
                        int status = JsonUtil.jsonToInt(jsonObject, "status");
                        // A status of 1 is success; any other status forwards the server's own
                        // code and msg to the listener.
                        if(status == 1){
                            if(!running) return;
                            // getJSONArray throws JSONException when data is missing or not an
                            // array, which lands in the 10202 branch below.
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            if(dataArray == null || dataArray.length() <= 0){
                                notifyFail(10201,"获取运营商为空");
                            }else{
                                OperatorData d = new OperatorData();
                                // Only the first entry of data is used; any further entries are
                                // ignored.
                                JSONObject oo =dataArray.getJSONObject(0);
                                d.setIp(JsonUtil.jsonToString(oo, "ip"));
                                d.setOptType(JsonUtil.jsonToString(oo, "optType"));
                                d.setOptName(JsonUtil.jsonToString(oo, "optName"));
                                d.setProvinceCode(JsonUtil.jsonToString(oo, "provinceCode"));
                                d.setProvinceName(JsonUtil.jsonToString(oo, "provinceName"));
                                d.setCityCode(JsonUtil.jsonToString(oo, "cityCode"));
                                d.setCityName(JsonUtil.jsonToString(oo, "cityName"));

                                if(!running) return;
                                // Cleared before posting, so a stopGetOperator arriving after this
                                // point returns early and sends no cancel callback.
                                running = false;

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The thread is stopped from the main handler, after the
                                        // worker task has finished and before the listener runs.
                                        stopThread();
                                        if(OperatorProvider.this.listener != null){
                                            OperatorProvider.this.listener.onGetOperatorSuccess(d);
                                        }
                                    }
                                });
                            }
                        }else{
                            int code = JsonUtil.jsonToInt(jsonObject, "code");
                            String msg = JsonUtil.jsonToString(jsonObject, "msg");
                            notifyFail(code,msg);
                        }
                    } catch (JSONException e) {
                        notifyFail(10202,"运营商解析失败");
                    }
                }

            }
        });
    }

    @Override
    public void stopGetOperator() {
        if(!running) return;
        running = false;

        stopThread();
        // Captured now so the cancel goes to the listener of the stopped query; the extra check of
        // the field means a release before the posted task runs suppresses the cancel callback.
        final OnOperatorListener cancelListener = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelListener != null && listener != null){
                    cancelListener.onGetOperatorCancel();
                }
            }
        });

    }

    @Override
    public void release() {
        // Posts no callback, and clearing listener also silences any success, failure or cancel
        // callback still queued on mainHandler, since those read the field when they run.
        running = false;
        listener = null;
        stopThread();
    }

    private void notifyFail(final int sdkCode, final String sdkMsg){
        // Only the first finisher reports: if stop, release or an earlier outcome already cleared
        // running, this failure is dropped.
        if(!running) return;
        running = false;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopThread();
                if(listener != null){
                    listener.onGetOperatorFail(sdkCode,sdkMsg);
                }
            }
        });
    }
}
