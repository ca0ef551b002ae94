/*
 * Fetches the current user's available products by POSTing spid and uid to a products endpoint,
 * and reports start, success or failure to an OnProductListener. getProduct() checks and sets the
 * inherited running flag, calls startThread(), stores the user info and listener, then posts the
 * whole request to workHandler so the blocking network call runs there. Every listener callback is
 * posted to mainHandler. The running flag limits each request to one final callback: success and
 * reportFailure() clear it before posting, and release() clears it so the remaining worker steps
 * return quietly.
 */
package com.meltara.ssop.function.product;

import android.content.Context;
import android.text.TextUtils;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.UserInfo;
import com.meltara.basis.base.HandlerWorker;
import com.meltara.basis.http.HttpUtil;
import com.meltara.basis.util.JsonUtil;
import com.meltara.ssop.function.speedup.data.SpeedupData;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取产品的实现类
 */

public class ProductImpl extends HandlerWorker implements IProduct {

    /**
     * Captured from MeltaRa.getUserInfo() when the request starts. The worker reads spid and uid
     * from this reference, so replacing the global user info afterwards does not affect a request
     * already in flight.
     */
    private UserInfo userInfo;
    private Context context;
    /**
     * Read when the callbacks run on mainHandler. Because release() nulls it, callbacks that were
     * already queued find null and do nothing.
     */
    private OnProductListener listener;

    /**
     * 获取产品
     *
     * @param context 上下文
     * @param l       回调
     */
    @Override
    public void getProduct(Context context, OnProductListener l) {
        // A call made while a request is in flight is dropped without any callback. running is set
        // below, before work is posted, so the second caller sees it.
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
                // release() may run between posting and execution, so this check skips even the
                // start callback.
                if (!running) {
                    return;
                }

                // 回调开始
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onGetProductStart();
                        }
                    }
                });

                // 请求网络
                String spid = userInfo.getSpid();
                String uid = userInfo.getUid();
                // A null or empty spid or uid fails with 40601 before any network traffic.
                if (TextUtils.isEmpty(spid) || TextUtils.isEmpty(uid)) {
                    reportFailure(40601,
                            "\u83b7\u53d6\u4ea7\u54c1\u5931\u8d25\uff1a\u53c2\u6570\u9519\u8bef\uff0cSPID\u6216\u8005UID\u4e3a\u7a7a");
                    return;
                }
                // postSync blocks the worker until the server answers. For spid a and uid b, the
                // body is spid=a&uid=b&version=1.5.0.
                HttpUtil.HttpResponseData httpResp =
                        HttpUtil.postSync("http://api.example/client_api/products",
                                "spid=" + spid + "&uid=" + uid + "&version=1.5.0",
                                null);
                // Re-checked because release() can run while postSync blocks. Without this check,
                // a released worker would still go on to report.
                if (!running) {
                    return;
                }
                // A null response, any status other than 200, or an empty body all map to 40602,
                // the same code used below for an empty product list.
                if (httpResp == null || httpResp.getRespCode() != 200 || TextUtils.isEmpty(httpResp.getRespData())) {
                    reportFailure(40602,
                            "\u83b7\u53d6\u4ea7\u54c1\u5931\u8d25\uff1a\u7ed3\u679c\u4e3a\u7a7a");
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(httpResp.getRespData());
                    final SpeedupData data = JsonUtil.jsonToSpeedup(jsonObject);
                    data.setSpid(spid);
                    data.setUid(uid);
                    // 最终结果判断
                    if ("suc".equals(data.getErrcode())) {
                        // Reached only when errcode equals "suc" exactly. Any other value,
                        // including null, goes to 40604 with the errcode appended, so errcode
                        // "busy" yields the failure message ending in busy.
                        final List products = data.getProducts();
                        // A successful reply with no products still counts as a failure (40602),
                        // so onGetProductSuccess always receives a non-empty list.
                        if (products == null || products.isEmpty()) {
                            reportFailure(40602,
                                    "\u83b7\u53d6\u4ea7\u54c1\u5931\u8d25\uff1a\u7ed3\u679c\u4e3a\u7a7a");
                            return;
                        }

                        // 回调
                        if (!running) {
                            return;
                        }
                        // Cleared before posting, so a later release() or reportFailure() cannot
                        // produce a second final callback.
                        running = false;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The worker is stopped before the listener runs. A listener that
                                // calls getProduct() again from here finds running false, so the
                                // new call is not ignored.
                                stopThread();

                                if (listener != null) {
                                    listener.onGetProductSuccess(products);
                                }
                            }
                        });
                    } else {
                        reportFailure(40604,
                                "\u83b7\u53d6\u4ea7\u54c1\u5931\u8d25\uff1a"
                                        + data.getErrcode());
                    }
                } catch (JSONException e) {
                    // Malformed JSON maps to 40603, and no partial data reaches the listener.
                    reportFailure(40603,
                            "\u83b7\u53d6\u4ea7\u54c1\u5931\u8d25\uff1a\u7ed3\u679c\u89e3\u6790\u9519\u8bef");
                }
            }
        });
    }

    /**
     * 释放
     */
    @Override
    public void release() {
        // Clearing running makes pending worker steps and reportFailure() return early. Nulling
        // the listener silences callbacks already queued on mainHandler.
        running = false;
        listener = null;
        stopThread();
    }

    /**
     * Single failure exit. Only the first failure while running is reported: it clears running on
     * the calling thread, then on mainHandler stops the worker and calls onGetProductFail with the
     * code and message.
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
                    listener.onGetProductFail(code, info);
                }
            }
        });
    }
}
