/*
 * Sends the request that turns speed-up on for the current user and reports its outcome to an
 * OnSpeedupListener. startSpeedup() rejects overlapping calls through the inherited running flag,
 * calls startThread(), records user info and listener, and posts the request to workHandler. Each
 * callback is posted to mainHandler. The result is parsed into SpeedupData and passed on whole
 * when errcode is "suc"; failures use codes 40201 to 40204.
 */
package com.meltara.ssop.function.speedup;

import android.content.Context;
import android.text.TextUtils;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.UserInfo;
import com.meltara.basis.base.HandlerWorker;
import com.meltara.basis.http.HttpUtil;
import com.meltara.basis.util.JsonUtil;
import com.meltara.ssop.function.speedup.data.SpeedupData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提速
 */

public class SpeedupImpl extends HandlerWorker implements ISpeedup {

    /**
     * Read on the worker thread for spid and uid, fixed at the moment startSpeedup was accepted.
     */
    private UserInfo userInfo;
    private Context context;
    /**
     * release() sets this to null, turning any already queued callback into a no-op.
     */
    private OnSpeedupListener listener;

    /**
     * 开始提速
     *
     * @param context 上下文
     * @param l       回调
     */
    @Override
    public void startSpeedup(Context context, OnSpeedupListener l) {
        // While a previous speed-up is unfinished, this call is dropped and its listener never
        // notified.
        if (running) {
            return;
        }
        if (MeltaRa.getUserInfo() == null) {
            return;
        }

        running = true;
        // 启动线程
        startThread();
        userInfo = MeltaRa.getUserInfo();
        this.context = context;
        this.listener = l;

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // A release() between posting and running makes this Runnable exit before
                // onSpeedupStart.
                if (!running) {
                    return;
                }

                // 回调开始
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSpeedupStart();
                        }
                    }
                });

                // 请求网络
                String spid = userInfo.getSpid();
                String uid = userInfo.getUid();
                // Null or empty spid or uid reports 40201 without contacting the server.
                if (TextUtils.isEmpty(spid) || TextUtils.isEmpty(uid)) {
                    reportFailure(40201,
                            "\u63d0\u901f\u5931\u8d25\uff1a\u53c2\u6570\u9519\u8bef\uff0cSPID\u6216\u8005UID\u4e3a\u7a7a");
                    return;
                }
                HttpUtil.HttpResponseData httpResp =
                        HttpUtil.postSync("http://api.example/client_api/speedup/use",
                                "spid=" + spid + "&uid=" + uid + "&version=1.5.0",
                                null);
                // Guards against reporting after release() arrived during the blocking post.
                if (!running) {
                    return;
                }
                // A null response, a status other than 200, or an empty body maps to 40202.
                if (httpResp == null || httpResp.getRespCode() != 200 || TextUtils.isEmpty(httpResp.getRespData())) {
                    reportFailure(40202,
                            "\u63d0\u901f\u5931\u8d25\uff1a\u7ed3\u679c\u4e3a\u7a7a");
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(httpResp.getRespData());
                    final SpeedupData data = JsonUtil.jsonToSpeedup(jsonObject);
                    data.setSpid(spid);
                    data.setUid(uid);
                    // 最终结果判断
                    if ("suc".equals(data.getErrcode())) {
                        // 回调
                        if (!running) {
                            return;
                        }
                        // Cleared before posting, so only this success reaches the listener even
                        // if a failure is attempted afterwards.
                        running = false;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Stopping the worker first lets the listener start another
                                // speed-up from inside onSpeedupSuccess.
                                stopThread();

                                if (listener != null) {
                                    listener.onSpeedupSuccess(data);
                                }
                            }
                        });
                    } else {
                        // A server errcode other than "suc" becomes code 40204 with that errcode
                        // appended; a null errcode appends null.
                        reportFailure(40204,
                                "\u63d0\u901f\u5931\u8d25\uff1a"
                                        + data.getErrcode());
                    }
                } catch (JSONException e) {
                    // Unparsable JSON reports 40203.
                    reportFailure(40203,
                            "\u63d0\u901f\u5931\u8d25\uff1a\u7ed3\u679c\u89e3\u6790\u9519\u8bef");
                }
            }
        });
    }

    /**
     * 释放
     */
    @Override
    public void release() {
        // Ends the request: later running checks bail out, and callbacks already queued find no
        // listener.
        running = false;
        listener = null;
        stopThread();
    }

    /**
     * Keeps at most one terminal callback: it returns if running is already false, otherwise
     * clears it and posts stopThread plus onSpeedupFail.
     */
    private void reportFailure(final int code, final String info) {
        if (!running) {
            return;
        }
        running = false;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopThread();

                if (listener != null) {
                    listener.onSpeedupFail(code, info);
                }
            }
        });
    }
}
