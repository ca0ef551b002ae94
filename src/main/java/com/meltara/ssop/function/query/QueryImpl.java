/*
 * Asks the server for the current user's speed-up status and hands the parsed SpeedupData to an
 * OnQueryListener. startQuery() guards on the inherited running flag, calls startThread(),
 * captures user info and listener, and posts the request to workHandler. The start, success and
 * failure callbacks are each posted to mainHandler. Codes 40101 to 40104 cover empty parameters,
 * an empty or non-200 reply, unparsable JSON and a non-"suc" errcode, and the running flag ensures
 * only one of them, or success, is delivered.
 */
package com.meltara.ssop.function.query;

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
 * 查询状态
 */

public class QueryImpl extends HandlerWorker implements IQuery {

    /**
     * Captured once per request, so spid and uid come from the user info present when startQuery
     * ran.
     */
    private UserInfo userInfo;
    private Context context;
    /**
     * Nulled by release(), which makes any queued callback a no-op.
     */
    private OnQueryListener listener;

    /**
     * 开始查询状态
     *
     * @param context 上下文
     * @param l       回调
     */
    @Override
    public void startQuery(Context context, OnQueryListener l) {
        // Overlapping calls are ignored silently; the listener of the second call is never stored.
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
                // Skips all work, including onQueryStart, if release() ran before this Runnable
                // was reached.
                if (!running) {
                    return;
                }

                // 回调开始
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onQueryStart();
                        }
                    }
                });

                // 请求网络
                String spid = userInfo.getSpid();
                String uid = userInfo.getUid();
                // Missing identifiers fail fast with 40101 and send no request.
                if (TextUtils.isEmpty(spid) || TextUtils.isEmpty(uid)) {
                    reportFailure(40101,
                            "\u63d0\u901f\u67e5\u8be2\u5931\u8d25\uff1a\u53c2\u6570\u9519\u8bef\uff0cSPID\u6216\u8005UID\u4e3a\u7a7a");
                    return;
                }
                HttpUtil.HttpResponseData httpResp =
                        HttpUtil.postSync("http://api.example/client_api/speedup/query",
                                "spid=" + spid + "&uid=" + uid + "&version=1.5.0",
                                null);
                // release() during the blocking post leaves running false, and this check then
                // drops the result.
                if (!running) {
                    return;
                }
                // A null response, a status other than 200, or an empty body gives 40102.
                if (httpResp == null || httpResp.getRespCode() != 200 || TextUtils.isEmpty(httpResp.getRespData())) {
                    reportFailure(40102,
                            "\u63d0\u901f\u67e5\u8be2\u5931\u8d25\uff1a\u7ed3\u679c\u4e3a\u7a7a");
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(httpResp.getRespData());
                    // spid and uid are written onto the parsed data, so the listener receives the
                    // identifiers that were sent along with the server fields.
                    final SpeedupData data = JsonUtil.jsonToSpeedup(jsonObject);
                    data.setSpid(spid);
                    data.setUid(uid);
                    // 最终结果判断
                    if ("suc".equals(data.getErrcode())) {
                        // 回调
                        if (!running) {
                            return;
                        }
                        // Set false before posting, so reportFailure() or another check after this
                        // point cannot deliver a second outcome.
                        running = false;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Stops the worker before notifying, so a listener that restarts
                                // the query from its callback is not rejected by the running
                                // check.
                                stopThread();

                                if (listener != null) {
                                    listener.onQuerySuccess(data);
                                }
                            }
                        });
                    } else {
                        // Any errcode other than "suc" is appended to the message; errcode "busy",
                        // for example, gives code 40104 with busy at the end.
                        reportFailure(40104,
                                "\u63d0\u901f\u67e5\u8be2\u5931\u8d25\uff1a"
                                        + data.getErrcode());
                    }
                } catch (JSONException e) {
                    reportFailure(40103,
                            "\u63d0\u901f\u67e5\u8be2\u5931\u8d25\uff1a\u7ed3\u679c\u89e3\u6790\u9519\u8bef");
                }
            }
        });
    }

    /**
     * 释放
     */
    @Override
    public void release() {
        // Makes every later running check return and drops the listener, so no further callbacks
        // reach the caller.
        running = false;
        listener = null;
        stopThread();
    }

    /**
     * Reports only if the request is still running, then clears the flag, so two failure paths can
     * never both reach the listener.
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
                    listener.onQueryFail(code, info);
                }
            }
        });
    }
}
