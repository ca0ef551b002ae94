/*
 * Fetches a probe strategy for the device, returning a cached copy while it is less than a day old
 * and otherwise asking a remote service and caching the parsed reply. getStrategy sets the
 * inherited running flag, starts the thread and posts one task to workHandler. That task posts the
 * onGetStrategy start callback, checks the SpUtil entry COM_MELTARA_SCSP_STRATEGY, then gathers
 * device, network and user fields into a form-encoded request. Outcomes reach the
 * OnStrategyListener through mainHandler; stopGetStrategy, release and notifyFail share the
 * running flag with the task, and whichever clears it first decides which callback, if any, is
 * sent.
 */
package com.meltara.basis.function.strategy;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.UserInfo;
import com.meltara.basis.base.HandlerWorker;
import com.meltara.basis.function.strategy.data.StrategyData;
import com.meltara.basis.http.HttpUtil;
import com.meltara.basis.util.HardwareUtil;
import com.meltara.basis.util.IpUtil;
import com.meltara.basis.util.JsonUtil;
import com.meltara.basis.util.NetUtil;
import com.meltara.scsp.utils.SpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Strategy extends HandlerWorker implements IStrategy{

    private Context context;

    private UserInfo userInfo;

    private OnStrategyListener listener;

    private StrategyConfig config;

    @Override
    public void getStrategy(Context context, OnStrategyListener listener) {
        getStrategy(context,null,listener);
    }

    @Override
    public void getStrategy(final Context context, StrategyConfig config, OnStrategyListener listener) {
        // A call while one is in flight is ignored and its listener never hears back.
        if(running) return;
        if(MeltaRa.getUserInfo() == null){
            // With no user info the call returns quietly: no callback, and running stays false.
            return;
        }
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
                        if(Strategy.this.listener != null){
                            Strategy.this.listener.onGetStrategy();
                        }
                    }
                });

                // a cached strategy stays valid for one day
                final StrategyData strategyData = (StrategyData) SpUtil.get("COM_MELTARA_SCSP_STRATEGY");
                // 24 * 60 * 60 * 1000 is 86,400,000 ms; e.g. a copy saved 10 hours ago is
                // 36,000,000 ms old and is returned without a request. The stamp is the updateTime
                // set when a reply was parsed.
                if(strategyData != null && System.currentTimeMillis() - strategyData.getUpdateTime() < 24 * 60 * 60 * 1000){
                    if(!running) return;
                    // Cleared before posting the cached result, so a later stop finds nothing
                    // running and posts no cancel.
                    running = false;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopThread();
                            if(Strategy.this.listener != null){
                                Strategy.this.listener.onGetStrategySuccess(strategyData);
                            }
                        }
                    });
                    return;
                }

                // Re-checked after the cache lookup, so a stop during it skips building and
                // sending the request.
                if(!running) return;

                Map<String,Object>params =new HashMap<>();
                params.put("requester","4");
                params.put("factory",Build.BRAND);

                int netType = NetUtil.getNetType(Strategy.this.context);

                // Maps the local type to the request's netType: -1 and 0 give 0, 2 gives 1, 3
                // gives 2, and 1 gives 3 plus an operator letter; any other value leaves netType
                // out of the body.
                switch (netType){
                    case -1:
                    case 0:
                        params.put("netType",0);
                        break;
                    case 2:
                        params.put("netType",1);
                        userInfo.getUuid();
                        break;
                    case 3:
                        params.put("netType",2);
                        userInfo.getUuid();
                        break;
                    case 1:
                        params.put("netType",3);
                        int operator = NetUtil.Mobile.getOperator(Strategy.this.context);
                        // Unlike OperatorProvider there is no default letter here, so an operator
                        // value outside 0 to 3 leaves the operator key out.
                        switch (operator){
                            case 0:
                                params.put("operator","O");
                                break;
                            case 1:
                                params.put("operator","M");
                                break;
                            case 2:
                                params.put("operator","T");
                                break;
                            case 3:
                                params.put("operator","U");
                                break;
                        }
                        break;
                }

                params.put("cpu",Build.CPU_ABI);//CPU架构
                // Divides the size by 1024 twice, e.g. 2097152 becomes 2.0.
                float ramSize = HardwareUtil.getRamSize(Strategy.this.context) / 1024.0F / 1024.0F;
                // The !(ramSize > 0) test turns NaN as well as zero or negative sizes into 0; the
                // int 0 is promoted in the conditional, so a Float is stored either way.
                params.put("memory",!(ramSize > 0) ? 0 : ramSize);
                params.put("hardware",Build.MODEL);
                params.put("softwareVersion","1.5.0");
                params.put("osType","Android");
                params.put("osVersion",Build.VERSION.RELEASE);
                params.put("stbId",userInfo.getUuid());
                params.put("spId",userInfo.getSpid());
                params.put("uid",userInfo.getUid());
                float romSize = HardwareUtil.getRomSize() / 1024.0F / 1024.0F;
                // Same scaling and guard as memory; NaN fails > 0 and so also yields 0.
                params.put("flash",romSize > 0 ? romSize : 0);
                DisplayMetrics dm = Strategy.this.context.getResources().getDisplayMetrics();
                params.put("pixelsWidth",dm.widthPixels);
                params.put("pixelsHeight",dm.heightPixels);
                // IPv6 lookup with a 3000 limit; a result is sent as [ip]:port:time, e.g. ip ::1,
                // port 80, time 12 give [::1]:80:12, and with no result the key is absent.
                IpUtil.IpIpData ipv6 = IpUtil.getIpv6(null, 3000);
                if(ipv6 != null){
                    params.put("ipv6","["+ipv6.getIp()+"]:"+ipv6.getPort()+":"+ipv6.getTime());
                }



                Map<String,String>header = new HashMap<>();
                // Form encoding matches the body below, which carries the whole parameter map as
                // JSON in the single jsonParam field.
                header.put("Content-Type","application/x-www-form-urlencoded");
                header.put("Connection","close");

                if(!running) return;

                HttpUtil.HttpResponseData rdata = HttpUtil.postSync("https://api.netprobe.example:8443/gnsts-tvdail-probe/servlet/getAttStrategy","jsonParam=" + new JSONObject(params).toString(), 10000, 10000, 1, header);

                // Checked again after the request, so a stop or release during the wait discards
                // the reply without any callback.
                if(!running) return;

                // A null response, a non-200 code or an empty body all report failure 10101.
                if(rdata == null || rdata.getRespCode() != 200 || TextUtils.isEmpty(rdata.getRespData())){
                    notifyFail(10101,"获取策略为空");
                }else{
                    try {
                        JSONObject jo = new JSONObject(rdata.getRespData());
                        int status = JsonUtil.jsonToInt(jo, "status");
                        // Status 1 is success; other statuses pass the server's code and msg to
                        // the listener unchanged.
                        if(status == 1){
                            if(!running) return;
                            final StrategyData d = new StrategyData();
                            // This timestamp drives the one-day cache check at the top of the task
                            // on later calls.
                            d.setUpdateTime(System.currentTimeMillis());
                            d.setProbeId(JsonUtil.jsonToString(jo, "probeId"));
                            d.setKafkaParam(JsonUtil.jsonToString(jo, "kafkaParam"));
                            d.setEnable(JsonUtil.jsonToInt(jo, "enable"));
                            d.setExt(JsonUtil.jsonToString(jo, "ext"));
                            d.setSpeedType(JsonUtil.jsonToInt(jo, "speedType"));
                            d.setProvince(JsonUtil.jsonToString(jo, "province"));
                            d.setCity(JsonUtil.jsonToString(jo, "city"));
                            d.setArea(JsonUtil.jsonToString(jo, "area"));
                            d.setOpt(JsonUtil.jsonToString(jo, "opt"));
                            if(!running) return;
                            // Cleared before the copy is saved and the success posted, so a stop
                            // arriving now is a no-op.
                            running = false;
                            // Saved under the same key the cache check reads, so calls within the
                            // next day skip the request.
                            SpUtil.save("COM_MELTARA_SCSP_STRATEGY", d);

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The thread is stopped from the main handler once the worker
                                    // task is done, before the listener runs.
                                    stopThread();
                                    if(Strategy.this.listener != null){
                                        Strategy.this.listener.onGetStrategySuccess(d);
                                    }
                                }
                            });
                        }else{
                            int code = JsonUtil.jsonToInt(jo, "code");
                            String msg = JsonUtil.jsonToString(jo, "msg");
                            notifyFail(code,msg);
                        }
                    } catch (JSONException e) {
                        // Malformed JSON in the body reports 10102 instead of a server code.
                        notifyFail(10102,"策略解析失败");
                    }
                }

            }
        });

    }

    @Override
    public void stopGetStrategy() {

        if(!running) return;
        running = false;

        stopThread();
        // Captured now so the cancel goes to the stopped query's listener; the extra check of the
        // field lets a release before the posted task runs suppress the cancel callback.
        final OnStrategyListener cancelListener = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelListener != null && listener != null){
                    cancelListener.onGetStrategyCancel();
                }
            }
        });
    }

    @Override
    public void release() {
        // Posts no callback, and clearing listener silences any success, failure or cancel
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
                    listener.onGetStrategyFail(sdkCode,sdkMsg);
                }
            }
        });
    }
}
