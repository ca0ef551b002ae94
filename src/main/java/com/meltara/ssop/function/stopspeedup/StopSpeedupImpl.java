/*
 * Sends a stop-speedup request for the current user as a background job and reports the outcome to
 * an OnStopSpeedupListener. startStopSpeedup stores the user, context and listener, starts the
 * HandlerWorker thread and posts one job to workHandler. That job announces the start, POSTs spid
 * and uid synchronously, and parses the reply into SpeedupData tagged with those ids. It then
 * posts a success or failure callback through mainHandler. The inherited running flag links these
 * steps: it blocks a second start, lets release() cancel the job, and is cleared by the first
 * outcome, so at most one outcome is delivered.
 */
package com.meltara.ssop.function.stopspeedup;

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

public class StopSpeedupImpl extends HandlerWorker implements IStopSpeedup
{

    // 用户信息
    private UserInfo mUserInfo;
    // 上下文
    private Context mContext;
    // 返回
    private OnStopSpeedupListener mOnStopSpeedupListener;

    public StopSpeedupImpl()
    {
    }

    @Override
    public void startStopSpeedup(Context context, OnStopSpeedupListener listener)
    {
        // A call while a job is in flight, or while MeltaRa has no user info, returns without any
        // callback, so the caller hears nothing.
        if (running)
            return;

        if (MeltaRa.getUserInfo() == null)
            return;

        // 启动
        running = true;
        // running is set before the worker starts, and the fields below are assigned before the
        // post, so the job always reads them filled in.
        startThread();

        this.mUserInfo = MeltaRa.getUserInfo();
        this.mContext = context;
        this.mOnStopSpeedupListener = listener;

        // 执行
        workHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!running)
                    return;

                // 回调
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mOnStopSpeedupListener != null)
                            mOnStopSpeedupListener.onStopSpeedupStart();
                    }
                });

                // 请求停止提速
                String spid = mUserInfo.getSpid();
                String uid  = mUserInfo.getUid();
                if (TextUtils.isEmpty(spid) || TextUtils.isEmpty(uid))
                {
                    reportFailure(40401, "停止提速失败：参数错误，SPID或者UID为空");
                    return;
                }

                String postParam = "spid=" + spid + "&uid=" + uid + "&version=1.5.0";
                HttpUtil.HttpResponseData responseData = HttpUtil.postSync("http://api.example/client_api/speedup/stop", postParam, null);

                // postSync blocks; if release() ran during the request, the reply is dropped with
                // no callback.
                if (!running)
                    return;

                // A missing response, a non-200 status or an empty body all map to 40402; a body
                // that is not a JSON object throws below and maps to 40403.
                if (responseData == null || responseData.getRespCode() != 200 || TextUtils.isEmpty(responseData.getRespData()))
                {
                    reportFailure(40402, "停止提速失败：结果为空");
                    return;
                }

                // 解析提速数据
                String origin = responseData.getRespData();
                try
                {
                    final SpeedupData speedupData = JsonUtil.jsonToSpeedup(new JSONObject(origin));
                    speedupData.setSpid(spid);
                    speedupData.setUid(uid);

                    // 检查提速状态
                    if ("suc".equals(speedupData.getErrcode()))
                    {
                        if (!running)
                            return;

                        // 标记任务结束
                        running = false;

                        // 回调
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // stopThread is called from the posted callback rather than on the
                                // worker, after running has already been cleared.
                                stopThread();
                                if (mOnStopSpeedupListener != null)
                                    mOnStopSpeedupListener.onStopSpeedupSuccess(speedupData);
                            }
                        });
                    } else
                    {
                        // 状态异常
                        reportFailure(40404, "停止提速失败：" + speedupData.getErrcode());
                    }
                } catch (JSONException e)
                {
                    reportFailure(40403, "停止提速失败：结果解析错误");
                }
            }
        });
    }

    @Override
    public void release()
    {
        // Clearing running first makes every later check in the job and in reportFailure bail out,
        // and nulling the listener silences callbacks already queued on mainHandler.
        running = false;
        mOnStopSpeedupListener = null;
        stopThread();
    }

    // 失败回调
    private void reportFailure(final int code, final String info)
    {
        // This guard lets the first terminal outcome win; after release() or an earlier result,
        // nothing more is reported.
        if (!running)
            return;

        // 标记任务结束
        running = false;

        // 回调
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                stopThread();
                if (mOnStopSpeedupListener != null)
                    mOnStopSpeedupListener.onStopSpeedupFail(code, info);
            }
        });
    }
}
