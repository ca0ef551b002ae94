/*
 * Measures upload throughput. startUpload settles the traffic counting mode, and on workHandler it
 * derives timing from the first node; runUpload then starts UploadThread workers for each node and
 * samples the bytes sent once per interval. Each sample becomes a rate per second, reported
 * through onUploadProcess, and the rates after the ignore period are averaged into UploadData
 * together with the min and max. running, threads and records are shared between the caller and
 * the work thread; the synchronized methods and block guard threads and records, and steps recheck
 * running so stopUpload or release can end the run.
 */
package com.meltara.ssmp.function.upload;

import android.content.Context;
import android.net.TrafficStats;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.base.HandlerWorker;
import com.meltara.basis.util.LogUtil;
import com.meltara.ssmp.function.node.data.NodeUploadData;
import com.meltara.ssmp.function.upload.data.UploadData;
import com.meltara.ssmp.function.upload.thread.UploadThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UploadSpeedTester extends HandlerWorker implements IUpload {
    protected String logTag = "Upload";
    //Configs
    private Context context;
    private List<NodeUploadData> nodeList;
    private UploadConfig config;
    private OnUploadListener listener;

    /**
     * One row per worker thread, filled by snapshotRecords, which replaces the list each time;
     * startUpload clears the current list. It is passed to the listener on both success and
     * failure.
     */
    private List<Object[]> records = new ArrayList<>();
    private List<UploadThread> threads;

    public UploadSpeedTester() {

    }

    @Override
    public void startUpload(Context context, final List<NodeUploadData> nodeList, OnUploadListener onUploadListener) {
        startUpload(context, nodeList, null, onUploadListener);
    }

    @Override
    public void startUpload(Context context, final List<NodeUploadData> nodeList, UploadConfig uploadConfig, final OnUploadListener onUploadListener) {
        // A second start while running, or a start before the SDK has user info, returns silently
        // without any callback.
        if (running) {
            return;
        }
        if (MeltaRa.getUserInfo() == null) {
            return;
        }

        records.clear();

        running = true;
        startThread();

        this.context = context;
        this.config = uploadConfig;
        this.nodeList = nodeList;
        this.listener = onUploadListener;
        //数据流量统计方案确定
        if (uploadConfig != null && uploadConfig.getDataCatchType() > 1) {
            uploadConfig.setDataCatchType(2);
        }

        if (uploadConfig != null && uploadConfig.getDataCatchType() == 2) {
            if (TrafficStats.getTotalTxBytes() > 0) {
                uploadConfig.setDataCatchType(1);
            } else {
                uploadConfig.setDataCatchType(0);
            }
        }

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onUploadStart();
                        }
                    }
                });

                if (UploadSpeedTester.this.nodeList == null
                        || UploadSpeedTester.this.nodeList.isEmpty()) {
                    failUpload(30802, "上传测速节点为空");
                    return;
                }

                if (config == null) {
                    config = new UploadConfig();
                }

                // Timing comes only from the first node. The defaults are a 15 s upload, 5 s
                // ignored and a 1 s interval. overTime defaults to 2 s, is capped at 5 s and goes
                // to each UploadThread.
                NodeUploadData n = nodeList.get(0);
                int upTime = n.getUpTime();
                if (upTime <= 0) {
                    upTime = 15 * 1000;
                }

                int ignoreTime = n.getIgnoreTime();
                if (ignoreTime <= 0) {
                    ignoreTime = 5 * 1000;
                }

                int intervalTime = n.getIntervalTime();
                if (intervalTime <= 0) {
                    intervalTime = 1 * 1000;
                }

                // A config data back time of 100 ms or more overrides the node's interval.
                if (config.getDataBackTime() >= 100) {
                    intervalTime = config.getDataBackTime();
                }

                int cancelTime = n.getOverTime();
                if (cancelTime <= 0) {
                    cancelTime = 2 * 1000;
                }

                if (cancelTime > 5 * 1000) {
                    cancelTime = 5 * 1000;
                }

                // At least one second of counted time is required. For example, 15000 - 5000 -
                // 1000 = 9000 passes, while 6000, 5000 and 1000 give 0 and fail.
                if ((upTime - ignoreTime - intervalTime) < 1000) {
                    failUpload(30803,
                            "上传时间至少要比忽略时间和间隔时间之和大1秒");
                    return;
                }

                runUpload(upTime, ignoreTime, intervalTime, cancelTime);
            }
        });

    }

    @Override
    public void stopUpload() {
        if (!running) {
            return;
        }

        running = false;

        // Workers are cancelled and the list cleared, so the work thread finds nothing to sample
        // on its next pass.
        stopThreads();

        stopThread();
        // Captured before posting, so a release that runs before the post suppresses
        // onUploadCancel.
        final OnUploadListener cancelListener = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelListener != null && listener != null) {
                    cancelListener.onUploadCancel();
                }
            }
        });
    }

    @Override
    public void release() {
        running = false;

        // listener is nulled first, so release sends no callback, including any already posted.
        listener = null;
        stopThreads();
        stopThread();
    }

    private void failUpload(final int errCode, final String msg) {
        if (!running) {
            return;
        }
        running = false;

        // Records must be taken before stopThreads, because it clears the list that
        // snapshotRecords reads.
        snapshotRecords();

        stopThreads();

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopThread();

                if (listener != null) {
                    listener.onUploadFail(errCode, msg, records);
                }
            }
        });
    }

    /**
     * Synchronized with snapshotRecords and the sampling block, so the list is never cleared while
     * one of them iterates it.
     */
    private synchronized void stopThreads() {
        if (threads != null) {
            for (UploadThread t : threads) {
                t.cancel();
            }
            threads.clear();
        }
    }

    private synchronized void snapshotRecords() {
        this.records = new ArrayList<>();
        if (threads != null) {
            for (UploadThread t : threads) {
                //ip,type,interval,uploaded size,connectTime,retry Count
                Object[] record = new Object[6];
                record[0] = t.getAddress();
                // 'u' marks the row as an upload record.
                record[1] = 'u';
                record[2] = t.getDuration();
                record[3] = t.getUploadedBytes();
                record[4] = t.getConnectTime();
                record[5] = t.getRetryCount();
                this.records.add(record);
            }
        }
    }

    private void runUpload(final int upTime, int ignoreTime, int intervalTime, int cancelTime) {
        UploadData uploadData = null;

        //上传信息
        if (threads == null) {
            threads = new ArrayList<>();
        } else {
            threads.clear();
        }

        Iterator<NodeUploadData> iterator = nodeList.iterator();
        //Iterator遍历 + 外循环线程数
        while (iterator.hasNext() && running) {
            NodeUploadData node = iterator.next();

            if (config != null && config.getThreadNum() > 0) {
                // A positive config thread count overwrites each node's own value; 0 keeps it.
                node.setThreadNum(config.getThreadNum());
            }

            // A count below 1 still starts one thread. The change is written into the node object
            // itself, so it stays in the caller's list.
            if (node.getThreadNum() < 1) {
                node.setThreadNum(1);
            }

            int s = node.getThreadNum();
            for (int i = 0; i < s && running; i++) {
                UploadThread t = new UploadThread(node, cancelTime);
                t.start();
                threads.add(t);
            }
        }

        if (!running) {
            return;
        }

        // For example, upTime 15000 and interval 1000 give timeIndex 15 and skip 5. The loop then
        // runs 16 passes: the first only sets the baseline, the next 15 give rates, and rates 6 to
        // 15 (10 values) go into the average.
        int timeIndex = (int) Math.ceil((float) upTime / (float) intervalTime);

        int skip = (int) Math.ceil((float) ignoreTime / (float) intervalTime);

        List<Long> rates = new ArrayList<>();
        List<Long> r = new ArrayList<>();

        boolean isFirstMoment = true;
        int intervalLoop = 0;

        long total = 0, minTraffic = 0, maxTraffic = 0;
        // min starts at Long.MAX_VALUE so the first rate replaces it.
        minTraffic = Long.MAX_VALUE;

        LogUtil.i(context, logTag, "start calc");

        while (running) {
            long tempTotal = 0;
            int fail = 0;

            // Locked against stopThreads and snapshotRecords so threads is not cleared
            // mid-iteration.
            synchronized (this) {
                Iterator<UploadThread> ite = threads.iterator();

                //子线程统计（间隔轮询）
                while (ite.hasNext() && running) {
                    UploadThread t = ite.next();
                    if (t == null) {
                        continue;
                    }
                    if (t.isFailed()) {
                        fail++;

                    }
                    // Mode 0 sums the threads' counters. On the first pass that sum also sets
                    // total, the baseline the later rates are measured from.
                    if (config == null || config.getDataCatchType() == 0) {
                        //第一次是否总上传流量
                        if (isFirstMoment) total += t.getUploadedBytes();
                        tempTotal += t.getUploadedBytes();
                    }
                }
            }

            if (!running) {
                return;
            }

            // The run fails only when every listed thread reports failure. An empty list also
            // fails, since 0 >= 0.
            if (fail >= threads.size()) {
                failUpload(30801, "上传测速失败");
                return;
            }

            // Mode 1 replaces the per-thread sum with the device-wide counter, read fresh on each
            // pass; the first read is the baseline.
            if (config != null && config.getDataCatchType() == 1) {
                if (isFirstMoment) {
                    total = TrafficStats.getTotalTxBytes();
                }
                tempTotal = TrafficStats.getTotalTxBytes();
                if (tempTotal < total) {
                    //补回去的意思
                    total = -(Long.MAX_VALUE - total);
                }
            }

            if (!isFirstMoment) {
                long delta;

                // With a nonzero data back type, total stays at the baseline and the change is
                // divided by intervalLoop, which gives the average rate since the start. For
                // example, 4000 more bytes at intervalLoop 2 with interval 1000 gives 2000 per
                // second. Otherwise total moves forward, so each rate covers only the last
                // interval.
                if (config != null && config.getDataBackType() != 0) {
                    // (n-old)/intervalLoop/intervalTime
                    delta = (tempTotal - total) * 1000L / intervalTime / intervalLoop;
                } else {
                    //   n/intervalTime
                    delta = (tempTotal - total) * 1000L / intervalTime;
                    total = tempTotal;
                }

                if (!running) {
                    return;
                }
                //进度回调
                final long finalDelta = delta;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onUploadProcess(finalDelta);
                    }
                });

                rates.add(delta);
                if (maxTraffic < delta) {
                    //最大速度
                    maxTraffic = delta;
                }

                if (minTraffic > delta) {
                    //最小速度
                    minTraffic = delta;
                }

                // skip counts down once per rate, so the first skip rates are left out. For
                // example, skip 5 drops rates 1 to 5 and keeps rate 6 onward.
                if (skip <= 0) {
                    //忽略时间之后的速度才计入平均值
                    r.add(delta);
                }

                skip--;
            }

            isFirstMoment = false;
            // Counts the passes since the baseline, which the averaging branch above uses as the
            // number of elapsed intervals.
            intervalLoop++;

            try {
                if (!running) {
                    return;
                }
                // An interrupt is swallowed and the loop continues, so that pass just comes early.
                Thread.sleep(intervalTime);
            } catch (InterruptedException e) {
            }

            // Checked after the sleep, so the loop ends on the pass after timeIndex reaches 0.
            if (running) {
                if (timeIndex <= 0) {
                    //至此上传流程结束！
                    break;
                }
                timeIndex -= 1;
            }
        }

        if (!running) {
            return;
        }

        // Rows are taken while the workers are still listed, then the workers are cancelled before
        // the average is worked out.
        snapshotRecords();

        stopThreads();

        if (!running) {
            return;
        }

        // p becomes the average of the rates kept after the ignore period, in the same unit as the
        // rates.
        long p = 0;

        Iterator<Long> ii = r.iterator();

        while (ii.hasNext() & running) {
            p += ii.next();
        }

        //计算平均值
        p = p / r.size();

        // Negative values are clamped to 0 for min and the average, while max and the rates list
        // are passed as measured.
        if (minTraffic < 0) { //上传不应该为负数
            minTraffic = 0;
        }

        if (p < 0) {
            p = 0;
        }

        uploadData = new UploadData(minTraffic, p, maxTraffic, rates);

        if (!running) {
            return;
        }

        // Cleared before posting, so a late stopUpload returns early and no cancel follows
        // onUploadSuccess.
        running = false;

        final UploadData finalUploadData = uploadData;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                //线程管理
                stopThread();

                if (listener != null) {
                    listener.onUploadSuccess(finalUploadData, records);
                }
            }
        });
    }

}
