/*
 * Collects details of the current Wi-Fi connection on a worker thread and reports start, success,
 * failure or cancel to a listener on the main thread. getWifi does nothing while a run is active
 * or when MeltaRa.getUserInfo() returns null; otherwise it sets the inherited running flag, starts
 * the worker thread and posts the job. The job re-checks running before it starts and after it
 * reads the values, so stopGetWifi or release clearing the flag meanwhile drops the result. Each
 * ending path clears running first and stops the worker thread from inside the main-thread
 * callback.
 */
package com.meltara.sqmp.function.wifi;

import android.content.Context;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.base.HandlerWorker;
import com.meltara.basis.util.NetUtil;
import com.meltara.sqmp.function.wifi.data.WifiData;

/**
 * Wifi详情模块
 */
public class WifiFetcher extends HandlerWorker implements IWifi {

    private Context context;
    /**
     * Replaced on each accepted getWifi call; release sets it to null so callbacks already queued
     * on the main thread deliver nothing.
     */
    private OnWifiListener listener;


    @Override
    public void getWifi(Context context, OnWifiListener listener) {
        if (running) {
            return;
        }

        if (MeltaRa.getUserInfo() == null) {
            return;
        }

        // Set before startThread and before the job is posted, so a second getWifi call made while
        // this one is active is rejected at the first check.
        running = true;
        startThread();

        this.context = context;
        this.listener = listener;

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }

                // 开始获取Wifi详情回调
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (WifiFetcher.this.listener != null) {
                            WifiFetcher.this.listener.onGetWifi();
                        }
                    }
                });

                // Any network type other than 2 ends the run through notifyFailure with code 20301
                // and no data is read.
                int wifiType = NetUtil.getNetType(WifiFetcher.this.context);
                if (2 != wifiType) {
                    // Wifi详情失败回调 : 20301 当前非Wifi网络
                    notifyFailure(20301, "当前非Wifi网络");
                    return;
                }

                final WifiData wifiData = new WifiData();
                wifiData.setSsid(NetUtil.Wifi.getSSID(WifiFetcher.this.context));
                wifiData.setRssi(NetUtil.Wifi.getRSSI(WifiFetcher.this.context));
                wifiData.setLinkSpeed(NetUtil.Wifi.getLinkSpeed(WifiFetcher.this.context));
                wifiData.setChannel(NetUtil.Wifi.getChannel(WifiFetcher.this.context));
                wifiData.setChannelDis(NetUtil.Wifi.getChannelDisturb(WifiFetcher.this.context));

                // The five reads above may take time; if stopGetWifi or release ran meanwhile, no
                // success is posted and the cancel path has already reported.
                if (!running) {
                    return;
                }

                running = false;
                // 获取成功回调
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopThread();
                        if (WifiFetcher.this.listener != null) {
                            WifiFetcher.this.listener.onGetWifiSuccess(wifiData);
                        }
                    }
                });

            }
        });
    }


    @Override
    public void stopGetWifi() {
        if (!running) {
            return;
        }
        running = false;

        stopThread();
        // Captured now; the cancel callback fires only if this and the current field are both
        // non-null, so a release before the post runs suppresses it.
        final OnWifiListener cancelListener = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelListener != null && listener != null) {
                    cancelListener.onGetWifiCancel();
                }
            }
        });
    }

    @Override
    public void release() {
        // Unlike stopGetWifi this clears the flag unconditionally and posts no callback.
        running = false;
        listener = null;
        stopThread();
    }


    // 执行失败回调
    private void notifyFailure(final int errCode, final String msg) {
        // Returns when the run was already stopped, so a cancelled run never also reports failure.
        if (!running) {
            return;
        }
        running = false;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopThread();
                if (listener != null) {
                    listener.onGetWifiFail(errCode, msg);
                }
            }
        });
    }
}
