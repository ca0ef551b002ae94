/*
 * Runs a timed download throughput test against a list of nodes and reports through an
 * OnDownloadListener. startDownload checks state, resolves how bytes are counted, and posts work
 * to the worker handler, which takes timings from the first node and calls measureSpeed; that
 * starts NodeDownloadThreads, samples byte counts once per interval, posts each speed, and finally
 * posts min, average and max. The inherited running flag gates every step: the success path,
 * failDownload and stopDownload each return early unless it is set and then clear it, so normally
 * one outcome is reported. Every listener call is posted to mainHandler.
 */
package com.meltara.ssmp.function.download;

import android.content.Context;
import android.net.TrafficStats;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.UserInfo;
import com.meltara.basis.base.HandlerWorker;
import com.meltara.basis.util.LogUtil;
import com.meltara.ssmp.function.download.data.DownloadData;
import com.meltara.ssmp.function.download.thread.NodeDownloadThread;
import com.meltara.ssmp.function.node.data.NodeDownloadData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DownloadSpeedTest extends HandlerWorker implements IDownload {

    private Context context;
    private List<NodeDownloadData> nodes;
    private OnDownloadListener listener;
    private UserInfo userInfo;
    private DownloadConfig config;

    /**
     * Live download threads for the current run; stopThreads, collectThreadInfos and the sampling
     * loop lock this object around it, so a cancel from another thread cannot clear it
     * mid-iteration.
     */
    private List<NodeDownloadThread> threads = new ArrayList<>();
    /**
     * Per-thread records handed to the listener on success or failure; collectThreadInfos swaps in
     * a new list instead of emptying this one.
     */
    private List<Object[]> threadInfos = new ArrayList<>();

    @Override
    public void startDownload(Context context, List<NodeDownloadData> nodes, OnDownloadListener listener) {
        // A null config makes the worker task create a default DownloadConfig before measuring.
        startDownload(context, nodes, null, listener);
    }

    /**
     * Throws if a run is already active or the SDK user info is missing; otherwise sets running
     * and starts the worker before posting, and the fields are assigned before the post so the
     * task sees them.
     */
    @Override
    public void startDownload(final Context context, final List<NodeDownloadData> nodes,final DownloadConfig config,  final OnDownloadListener listener) {
        if (running) {
            throw new RuntimeException("donwload already running");
        }
        if (MeltaRa.getUserInfo() == null) {
            throw new NullPointerException("请先初始化SDK！");
        }
        threadInfos.clear();
        threads.clear();
        running = true;
        startThread();
        this.userInfo = MeltaRa.getUserInfo();
        this.context = context;
        this.config = config;
        this.nodes = nodes;
        this.listener = listener;

        // 统计方式：0 线程统计流量，1 系统统计流量，2 先检测系统统计是否可用
        if (config != null && config.getDataCatchType() > 1){
            // Any mode above 1 is folded into 2, so unknown values also go through the probe
            // below.
            config.setDataCatchType(2);
        }

        if (config != null  && config.getDataCatchType() == 2){
            // The system counter is used only when it reports a positive byte total; TrafficStats
            // returns UNSUPPORTED (-1) on devices without it, which selects per-thread counting.
            boolean isOk = TrafficStats.getTotalRxBytes() > 0;
            if (isOk){
                config.setDataCatchType(1);
            }else{
                config.setDataCatchType(0);
            }
        }

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // The task may run after stopDownload or release has already cleared running; then
                // nothing is reported.
                if (!running) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (DownloadSpeedTest.this.listener != null) {
                            DownloadSpeedTest.this.listener.onDownloadStart();
                        }
                    }
                });

                // A null or empty node list fails with 30702, after onDownloadStart has already
                // been posted.
                if (DownloadSpeedTest.this.nodes == null || DownloadSpeedTest.this.nodes.isEmpty()) {
                    failDownload(30702, "下载测速节点为空");
                } else {
                    if(DownloadSpeedTest.this.config == null){
                        DownloadSpeedTest.this.config = new DownloadConfig();
                    }
                    // All timings come from the first node only; non-positive values fall back to
                    // millisecond defaults of 15000 down time, 5000 ignore, 1000 interval and 2000
                    // per-thread over time.
                    NodeDownloadData firstNode = DownloadSpeedTest.this.nodes.get(0);
                    int downTime = firstNode.getDownTime();
                    if (downTime <= 0) {
                        downTime = 15 * 1000;
                    }
                    int ignoreTime = firstNode.getIgnoreTime();
                    if (ignoreTime <= 0) {
                        ignoreTime = 5 * 1000;
                    }
                    int intervalTime = firstNode.getIntervalTime();
                    if (intervalTime <= 0) {
                        intervalTime = 1 * 1000;
                    }
                    if(DownloadSpeedTest.this.config.getDataBackTime() >= 100){
                        intervalTime = DownloadSpeedTest.this.config.getDataBackTime(); //如果配置不小于100则使用它
                    }
                    int overTime = firstNode.getOverTime();
                    if (overTime <= 0) {
                        overTime = 2 * 1000;
                    }
                    // Per-thread over time is capped at 5000 however large the node's value is.
                    if(overTime > 5000){
                        overTime = 5000;
                    }

                    // With the defaults, 15000 - 5000 - 1000 leaves 9000 and measuring starts; a
                    // node with 6000, 5000 and 1000 leaves 0 and fails with 30703.
                    if (downTime - ignoreTime - intervalTime <  1000) {
                        failDownload(30703, "下载时间至少要比忽略时间和间隔时间之和大1秒");
                    } else {
                        measureSpeed(downTime, ignoreTime, intervalTime, overTime);
                    }
                }
            }
        });
    }

    /**
     * Cancels the download threads, then the worker, and posts onDownloadCancel with the listener
     * captured now; the callback is skipped if release nulls the listener before it runs.
     */
    @Override
    public void stopDownload() {
        if (!running) {
            return;
        }
        running = false;
        stopThreads();
        stopThread();
        final OnDownloadListener cancelListener = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelListener != null && DownloadSpeedTest.this.listener != null) {
                    cancelListener.onDownloadCancel();
                }
            }
        });
    }

    @Override
    public void release() {
        // Ends a run silently: unlike stopDownload it posts no callback, and clearing listener
        // also mutes any callback already posted but not yet run.
        running = false;
        listener = null;
        stopThreads();
        stopThread();
    }

    /**
     * Only a failure while running is reported. Thread records are gathered before stopThreads
     * because stopThreads empties the thread list, which would leave the listener an empty record
     * list; the worker is stopped on the main handler together with the callback.
     */
    private void failDownload(final int code, final String message) {
        if (!running) return;
        LogUtil.e("jjjjjjjjjjjjjjjjj","下载失败");
        running = false;
        collectThreadInfos();
        stopThreads();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadSpeedTest.this.stopThread();
                if (DownloadSpeedTest.this.listener != null) {
                    DownloadSpeedTest.this.listener.onDownloadFail(code, message, DownloadSpeedTest.this.threadInfos);
                }
            }
        });
    }

    /**
     * Cancels every thread, then empties the list; called by stopDownload, release and
     * failDownload after running is cleared, and by measureSpeed once sampling ends.
     */
    private synchronized void stopThreads() {
        if (threads != null) {
            for (NodeDownloadThread nodeDownloadThread : threads) {
                nodeDownloadThread.cancel();
            }
            threads.clear();
        }
    }

    /**
     * Builds one six-slot record per thread: node address, the tag character 'd', download time,
     * downloaded bytes, connect time and retry count.
     */
    private synchronized void collectThreadInfos() {
        threadInfos = new ArrayList<>();
        if (threads != null) {
            for (NodeDownloadThread nodeDownloadThread : threads) {
                Object[] threadInfo = new Object[6];
                threadInfo[0] = nodeDownloadThread.getNodeAddress();
                threadInfo[1] = 'd';
                threadInfo[2] = nodeDownloadThread.getDownloadTime();
                threadInfo[3] = nodeDownloadThread.getDownloadedBytes();
                threadInfo[4] = nodeDownloadThread.getConnectTime();
                threadInfo[5] = nodeDownloadThread.getRetryCount();
                threadInfos.add(threadInfo);
            }
        }
    }

    /**
     * Starts the threads, then samples byte counts every intervalTime until modNum samples are
     * taken, all threads finish, or running is cleared. Runs on the worker thread after the caller
     * has checked that downTime exceeds ignoreTime plus intervalTime by at least 1000.
     */
    private void measureSpeed(int downTime, int ignoreTime, int intervalTime, int threadOverTime) {
        if (threads == null) {
            threads = new ArrayList<>();
        } else {
            threads.clear();
        }
        NodeDownloadData nodeDownloadData;
        for (Iterator<NodeDownloadData> it = nodes.iterator(); it.hasNext() && running; ) {
            nodeDownloadData = it.next();
            // A positive config thread count overrides the count the node carried; anything below
            // 1 becomes 1.
            if (config.getThreadNum() > 0) {
                // The count is written back into the caller's node object, so the resolved value
                // stays on it after this run.
                nodeDownloadData.setThreadNum(config.getThreadNum());
            }
            if (nodeDownloadData.getThreadNum() < 1) {
                nodeDownloadData.setThreadNum(1);
            }
            for (int i = 0; i < nodeDownloadData.getThreadNum() && running; i++) {
                NodeDownloadThread t = new NodeDownloadThread(nodeDownloadData, threadOverTime);
                t.start();
                threads.add(t);
            }
        }
        if (!running) return;

        // Sample counts are rounded up: the defaults give modNum 15 and ignoreNum 5, while 15000
        // over an interval of 400 gives 38.
        int modNum = (int) Math.ceil(downTime / (float) intervalTime);
        int ignoreNum = (int) Math.ceil(ignoreTime / (float) intervalTime);
        List<Long> list = new ArrayList<>();

        long maxSpeed = 0;
        long minSpeed = Long.MAX_VALUE;
        List<Long> speedList = new ArrayList<>();

        long tmpD = 0;
        long d = 0;
        long speed;

        int finishNum = 0;
        // The first pass only sets the baseline d and emits no speed; each later pass yields one
        // sample, so the loop makes modNum + 1 passes for modNum samples.
        boolean first = true;
        int currentTime =0;
        while (running) {
            finishNum = 0;
            tmpD = 0;
            synchronized (this) {
                // In mode 0 the bytes of every thread are summed; on the first pass the same sum
                // also becomes the baseline.
                for (Iterator<NodeDownloadThread> it = threads.iterator(); it.hasNext() && running; ) {
                    NodeDownloadThread t = it.next();
                    if (t == null) {
                        continue;
                    }

                    if (t.isFinished()) {
                        finishNum++;
                    }
                    if(DownloadSpeedTest.this.config.getDataCatchType() == 0){
                        if (first) {
                            d += t.getDownloadedBytes();
                        }
                        tmpD += t.getDownloadedBytes();
                    }
                }
            }
            if (!running) return;

            // If every thread has finished before the window ends, the run fails with 30701 even
            // when data was received.
            if (finishNum >= threads.size()) {
                failDownload(30701, "下载测速失败");
                return;
            }

            // In mode 1 the device-wide received byte counter replaces the thread sums, so traffic
            // outside these threads is included.
            if(DownloadSpeedTest.this.config.getDataCatchType() == 1){
                if (first) {
                    d = TrafficStats.getTotalRxBytes();
                }
                tmpD = TrafficStats.getTotalRxBytes();
                if (tmpD < d) {
                    d = -(Long.MAX_VALUE - d);
                }
            }

            if (!first) {
                // Type 0 reports per-interval speed and moves the baseline: 2,000,000 bytes over a
                // 1000 interval gives 2,000,000 per second. Any other type keeps the first
                // baseline and divides by the intervals elapsed, giving the average since the
                // start: 6,000,000 bytes after 3 intervals of 1000 gives 2,000,000.
                if(DownloadSpeedTest.this.config.getDataBackType() == 0){
                    speed = (tmpD - d) * 1000 / intervalTime;
                    d = tmpD;
                }else{
                    speed = (tmpD - d) * 1000 / intervalTime/currentTime;
                }

                if (!running) return;

                final long speedValue = speed;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (DownloadSpeedTest.this.listener != null) {
                            DownloadSpeedTest.this.listener.onDownloadProcess(speedValue);
                        }
                    }
                });

                // Every sample, ignored or not, goes into speedList and the min and max; only
                // samples after the first ignoreNum feed the average list, so with the defaults
                // samples 1 to 5 are left out and 10 remain.
                speedList.add(speed);

                if (maxSpeed < speed) {
                    maxSpeed = speed;
                }
                if (minSpeed > speed) {
                    minSpeed = speed;
                }
                if (ignoreNum <= 0) {
                    list.add(speed);
                }
                ignoreNum--;
            }
            currentTime++;
            // An interrupted sleep is swallowed and the loop simply carries on.
            try {
                if (!running) return;
                Thread.sleep(intervalTime);
            } catch (InterruptedException e) {

            }
            if (running) {
                // The post-decrement lets the loop continue modNum times after the baseline pass
                // before breaking.
                if (modNum-- > 0) {
                    first = false;
                    continue;
                }
            }
            break;
        }
        if (!running) return;
        // Records are gathered before stopThreads empties the thread list.
        collectThreadInfos();
        stopThreads();
        if (!running) return;
        // With five or more samples the slowest 30% are dropped before averaging: 10 kept samples
        // give subList(3, 10), so the 7 fastest are averaged.
        Collections.sort(list);
        if (list.size() >= 5) {
            list = list.subList((int) (list.size() * 0.3), list.size());
        }
        long totalSpeed = 0;
        for (Iterator<Long> it = list.iterator(); it.hasNext() & running; ) {
            Long s = it.next();
            totalSpeed += s;
        }
        long avgSpeed = totalSpeed / list.size();
        // Negative values, which a falling byte counter can produce, are clamped to 0 for min and
        // average.
        if (minSpeed < 0) {
            minSpeed = 0;
        }
        if (avgSpeed < 0) {
            avgSpeed = 0;
        }
        final DownloadData result =
                new DownloadData(minSpeed, avgSpeed, maxSpeed, speedList);
        if (!running) return;
        // Clearing running before posting makes a later stopDownload a no-op, so no cancel follows
        // the success callback.
        running = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadSpeedTest.this.stopThread();
                if (DownloadSpeedTest.this.listener != null) {
                    LogUtil.e("jjjjjjjjjjjjjjjjj","下载成功");
                    DownloadSpeedTest.this.listener.onDownloadSuccess(result, DownloadSpeedTest.this.threadInfos);
                }
            }
        });

    }


}
