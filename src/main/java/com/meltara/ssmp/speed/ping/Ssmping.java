/*
 * Measures network latency to a list of hosts and reports one combined result through an
 * OnSpeedListener. start fires onStart, then launches one PingSubTask per tactic plus a
 * PingMainTask that waits on a CountDownLatch sized to the tactic count. Each sub task tries the
 * system ping command, falls back to timed TCP connects, and publishes its per-host SSMPPingData
 * into the shared pingDataList on the UI thread before counting the latch down. Once the latch
 * opens or a configured time limit passes, the main task merges pingDataList into one SSMPPingData
 * and calls onSuccess or onError, while stop cancels the main task and every sub task.
 */
package com.meltara.ssmp.speed.ping;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.meltara.scsp.utils.SLog;
import com.meltara.scsp.utils.ThreadUtil;
import com.meltara.ssmp.ErrorConstant;
import com.meltara.ssmp.config.SSMPBaseConfig;
import com.meltara.ssmp.config.SSMPPingConfig;
import com.meltara.ssmp.controller.base.ISpeedController;
import com.meltara.ssmp.data.SSMPBaseData;
import com.meltara.ssmp.data.SSMPPingData;
import com.meltara.ssmp.data.SsmpAsyncTaskData;
import com.meltara.ssmp.speed.OnSpeedListener;
import com.meltara.ssmp.tactics.SSMPBaseTactics;
import com.meltara.ssmp.tactics.SSMPPingTactics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ssmping implements ISpeedController {
    private final String TAG = "Ssmping";
    private OnSpeedListener onSpeedListener;
    /**
     * Waits for all sub tasks and emits the final callback; stop and release act only through it,
     * so they do nothing before start has created it.
     */
    private PingMainTask pingMainTask;
    /**
     * Holds the sub tasks of the current run so stop and PingMainTask.onCancelled can cancel them;
     * doStart clears it at the beginning of each run.
     */
    private List<PingSubTask> subTaskList = new ArrayList<>();

    /**
     * Per-host results of the current run, added only in PingSubTask.onProgressUpdate on the UI
     * thread and read by PingMainTask after the latch opens; entries appear in completion order,
     * not tactic order.
     */
    private List<SSMPPingData> pingDataList = new ArrayList<>();

    public Ssmping() {
    }

    /**
     * onStart fires before the tactics are checked, so an empty tactic list gives onStart followed
     * by onError.
     */
    @Override
    public void start(SSMPBaseConfig ssmpBaseConfig, List<? extends SSMPBaseTactics> tactics, OnSpeedListener onSpeedListener) {
        this.onSpeedListener = onSpeedListener;
        onStart();
        doStart(ssmpBaseConfig, tactics);
    }

    @Override
    public void stop(boolean sure) {
        if (pingMainTask != null) {
            // cancel(true) interrupts the main task's await; onStop fires only when that cancel
            // took effect and the caller passed sure, so a task that already finished yields no
            // stop callback.
            if (pingMainTask.cancel(true) && sure) {
                onStop();
            }
            // Sub tasks are cancelled whether or not sure is set.
            if (subTaskList != null && subTaskList.size() > 0) {
                for (PingSubTask subTask : subTaskList) {
                    subTask.cancel(true);
                }
            }
        }
    }

    @Override
    public void release() {
        // Passes false so release never fires onStop, even when the cancel succeeds.
        stop(false);
        pingMainTask = null;
        subTaskList = null;
    }

    public void onStart() {
        if (onSpeedListener != null) {
            onSpeedListener.onStart();
        }
    }

    public void onStop() {
        if (onSpeedListener != null) {
            onSpeedListener.onStop();
        }
    }

    /**
     * Forwards each host's average delay as the progress value, once per finished sub task.
     */
    public void onProcess(long progress) {
        if (onSpeedListener != null) {
            onSpeedListener.onProcess(progress);
        }
    }

    public void onSuccess(SSMPBaseData ssmpBaseData) {
        if (onSpeedListener != null) {
            onSpeedListener.onSuccess(ssmpBaseData, null);
        }
    }

    /**
     * Called from doStart on the caller's thread and from PingMainTask.onPostExecute on the UI
     * thread.
     */
    public void onError(int errCode, String errMsg) {
        if (onSpeedListener != null) {
            onSpeedListener.onError(errCode, errMsg, null);
        }
    }

    /**
     * Null or empty tactics report an error at once and start no task; onStart has already fired
     * by then.
     */
    private void doStart(SSMPBaseConfig config, List<? extends SSMPBaseTactics> tactics) {
        subTaskList.clear();
        pingDataList.clear();

        if (tactics != null && tactics.size() > 0) {
            // One count per tactic; each PingSubTask.onPostExecute counts down once, so the latch
            // opens when every sub task has finished.
            CountDownLatch countDownLatch = new CountDownLatch(tactics.size());
            // The cast requires a ping config; any other SSMPBaseConfig throws ClassCastException
            // here before any task starts.
            SSMPPingConfig pingConfig = (SSMPPingConfig) config;

            pingMainTask = new PingMainTask();
            // The main task gets its own single-thread executor so its blocking await cannot hold
            // up the sub tasks' executor.
            pingMainTask.executeOnExecutor(Executors.newSingleThreadExecutor(), pingConfig, countDownLatch);

            ExecutorService subTaskExecutorService = Executors.newCachedThreadPool();
            // Run type 2 pings the hosts one after another on a single thread; otherwise each sub
            // task can get its own pooled thread and all hosts are pinged at once.
            if (pingConfig.getPingRunType() == 2) {
                subTaskExecutorService = Executors.newSingleThreadExecutor();
            }
            int i = 0;
            for (SSMPBaseTactics tactic : tactics) {
                PingSubTask subTask = new PingSubTask();
                // The index only labels log lines.
                subTask.executeOnExecutor(subTaskExecutorService, config, tactic, countDownLatch, i);
                subTaskList.add(subTask);
                i++;
            }

        } else {
            onError(ErrorConstant.ERROR_PROCESS_PING_TACTICS_NULL, "ping tactics is null");
        }


    }

    /**
     * Pings one host in the background and hands the result to the UI thread as a progress update
     * before counting the latch down.
     */
    class PingSubTask extends AsyncTask<Object, SsmpAsyncTaskData<SSMPPingData>, SsmpAsyncTaskData<SSMPPingData>> {
        SSMPPingConfig config;
        private CountDownLatch countDownLatch;
        int taskIndex;

        @Override
        protected SsmpAsyncTaskData<SSMPPingData> doInBackground(Object... params) {
            config = (SSMPPingConfig) params[0];
            SSMPPingTactics tactics = (SSMPPingTactics) params[1];
            countDownLatch = (CountDownLatch) params[2];
            taskIndex = (int) params[3];

            SLog.d(TAG, "doInBackground:" + taskIndex);

            SsmpAsyncTaskData<SSMPPingData> asyncTaskData = new SsmpAsyncTaskData<>();

            // Probe count: 3 by default, the config's pingCount takes priority over the tactic's
            // times, and the result is capped at 3; e.g. pingCount 0 and times 5 give 3, pingCount
            // 2 gives 2.
            int times = 3;
            if (config.getPingCount() > 0) {
                times = config.getPingCount();
            } else if (tactics.getTimes() > 0) {
                times = tactics.getTimes();
            }
            if (times > 3) {
                times = 3;
            }

            // ICMP with a 2-second deadline; Icmping returns -1 in res[0] whenever fewer probes
            // were sent than asked, which sends the host to the TCP fallback.
            int[] res = new Icmping().icmping(tactics.getHost(), 2, times);
            if (res[0] == -1) {
                // ICMP ping 不可用时改用 TCP 连接测时延
                res = new Tcping().tcping(tactics.getHost(), tactics.getPort(), 2000, times);
            }
            // Both pingers fill the same seven-slot layout, so lost is sent minus succeeded; e.g.
            // 3 sent and 2 received give lostNum 1. When every TCP connect fails, lostNum equals
            // totalNum, which caclPingData later skips.
            SSMPPingData pingData = new SSMPPingData();
            pingData.setHost(tactics.getHost());
            pingData.setTotalNum(res[0]);
            pingData.setLostNum(res[0] - res[1]);
            pingData.setMinDelayTime(res[3]);
            pingData.setAvgDelayTime(res[4]);
            pingData.setMaxDelayTime(res[5]);
            pingData.setMdev(res[6]);

            asyncTaskData.setData(pingData);
            // AsyncTask posts this update to the UI thread before onPostExecute, so the data is in
            // pingDataList before the latch is counted down.
            publishProgress(asyncTaskData);

            // In sequential mode the pause keeps this worker busy, delaying the next host's start
            // by pingInterval; in parallel mode no pause is taken.
            if (config.getPingRunType() == 2) {
                if (config.getPingInterval() > 0) {
                    ThreadUtil.sleep(config.getPingInterval());
                }
            }
            return asyncTaskData;
        }

        @SafeVarargs
        @Override
        protected final void onProgressUpdate(SsmpAsyncTaskData<SSMPPingData>... values) {
            super.onProgressUpdate(values);
            SLog.d(TAG, "onProgressUpdate:" + taskIndex);
            // Only the first value is read because doInBackground publishes exactly one per call.
            SsmpAsyncTaskData<SSMPPingData> progressData = values[0];
            if (progressData.getData() != null) {
                pingDataList.add(progressData.getData());
                onProcess(progressData.getData().getAvgDelayTime());
            }
        }

        @Override
        protected void onPostExecute(SsmpAsyncTaskData<SSMPPingData> data) {
            super.onPostExecute(data);
            // Counted down on the UI thread; a cancelled sub task gets onCancelled instead of this
            // method, so it never counts down.
            countDownLatch.countDown();
            SLog.d(TAG, "onPostExecute:" + taskIndex);

        }
    }


    /**
     * Measures latency as the time a TCP connect takes, used when the system ping command gives no
     * usable result.
     */
    class Tcping {

        /**
         * 返回 {发送数, 成功数, 总耗时, 最小时延, 平均时延, 最大时延, 抖动}
         *
         * @param host      目标主机
         * @param port      端口，小于等于 0 时使用 80
         * @param timeout   连接超时（毫秒）
         * @param pingCount 连接次数
         */
        public int[] tcping(String host, int port, int timeout, int pingCount) {
            // Every slot is overwritten below, so the -1 defaults never reach the caller.
            int[] res = new int[]{-1, -1, -1, -1, -1, -1, -1};

            long lastPingTime = SystemClock.elapsedRealtime();
            List<Long> delayList = doTcping(host, port, timeout, pingCount);
            long elapsedTime = SystemClock.elapsedRealtime() - lastPingTime;

            // Sent is the number of attempts, including failed ones.
            res[0] = delayList.size();
            res[2] = (int) elapsedTime;

            List<Long> fixDelayList = new ArrayList<>();
            // If no connect succeeds, min and max stay at these extremes and the average is 0; the
            // full loss count makes caclPingData ignore such a host.
            int minTime = Integer.MAX_VALUE;
            int maxTime = Integer.MIN_VALUE;
            long sumTime = 0;
            for (Long delay : delayList) {
                if (delay == -1) {
                    continue;
                }
                fixDelayList.add(delay);
                if (delay < minTime) {
                    minTime = delay.intValue();
                }
                if (delay > maxTime) {
                    maxTime = delay.intValue();
                }
                sumTime += delay;
            }
            res[1] = fixDelayList.size();
            res[3] = minTime;
            res[5] = maxTime;
            // e.g. delays 10, -1, 14 give two successes, min 10, max 14 and avg 12.
            if (fixDelayList.size() > 0) {
                res[4] = (int) (sumTime / fixDelayList.size());
            } else {
                res[4] = (int) sumTime;
            }
            // 计算抖动
            res[6] = (int) calcJitter(fixDelayList);

            return res;
        }

        /**
         * Mean absolute difference between consecutive successful delays; e.g. 10, 14, 12 give (4
         * + 2) / 2 = 3, and a list of zero or one entries gives 0.
         */
        private long calcJitter(List<Long> list) {
            long jitter = 0;
            if (list != null && list.size() > 0) {
                for (int i = 1; i < list.size(); i++) {
                    jitter += Math.abs(list.get(i) - list.get(i - 1));
                }
                if (list.size() > 1) {
                    jitter = jitter / (list.size() - 1);
                }
            }
            return jitter;
        }

        /**
         * Averages the non-negative entries: null or empty input gives 0, while a list of only -1
         * values gives -1.
         */
        private long calcAvgPingTime(List<Long> list) {
            long avgPingTime = -1;
            long sum = 0;
            if (list != null && list.size() > 0) {
                int count = 0;
                for (Long value : list) {
                    if (value > -1) {
                        sum += value;
                        count++;
                    }
                }
                if (count > 0) {
                    avgPingTime = sum / count;
                }
            } else {
                avgPingTime = 0;
            }
            return avgPingTime;
        }


        /**
         * Connects run one after another, so the elapsed time measured by tcping is roughly the
         * sum of all attempts, timeouts included.
         */
        private List<Long> doTcping(String host, int port, int timeout, int pingCount) {
            List<Long> result = new ArrayList<>();
            if (pingCount > 0) {
                for (int i = 0; i < pingCount; i++) {
                    result.add((long) doTcping(host, port, timeout));
                }
            }
            return result;
        }

        /**
         * The measured time covers resolving the host in InetSocketAddress, socket creation and
         * connect; any exception, including a connect timeout or an unresolvable host, yields -1,
         * and the socket is closed in every case.
         */
        private int doTcping(String host, int port, int timeout) {
            long start = SystemClock.elapsedRealtime();
            if (port <= 0) {
                port = 80;
            }
            Socket socket = null;
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), timeout);
                return (int) (SystemClock.elapsedRealtime() - start);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return -1;
        }

    }


    /**
     * Runs the system ping binary and parses its summary lines, falling back to
     * InetAddress.isReachable when the command cannot run.
     */
    class Icmping {


        /**
         * @param webAddress 目标主机
         * @param timeoutSec 执行命令等待时间 （秒）
         * @param pingCount  执行命令ping包的个数
         * @return 失败时全部为 -1，否则为 {发送数, 接收数, 耗时, 最小时延, 平均时延, 最大时延, mdev}
         */
        private int[] icmping(final String webAddress, int timeoutSec, int pingCount) {
            Process process = null;
            BufferedReader bufferedReader = null;
            Integer successfulPings = -1;
            Integer failedPings = -1;
            Integer duplicatedPings = -1;
            Integer min = -1;
            Integer avg = -1;
            Integer max = -1;
            Integer mdev = -1;
            int res[] = new int[]{-1, -1, -1, -1, -1, -1, -1};

            String line = "";
            // Matches the summary line with transmitted and received counts; the second pattern
            // matches the min/avg/max/mdev line.
            Pattern patternPingStatistics = Pattern.compile("^[0-9]+ packets transmitted, [0-9]+ received.*");
            Pattern patternRTTStatistics = Pattern.compile("^rtt min\\/avg\\/max\\/mdev = [0-9\\.]+\\/[0-9\\.]+\\/([0-9\\.]+)\\/[0-9\\.]+ ms.*");
            // A deadline of 0 or less is raised to 1 second.
            if (timeoutSec <= 0) {
                timeoutSec = 1;
            }
            try {
                // -c sets the probe count and -w the overall deadline in seconds; -q keeps only
                // the summary, -n skips name lookup, and -A sends each probe as soon as the
                // previous reply arrives.
                String pingCommand = String.format("ping -A -q -n -w %d -c %d %s",
                        timeoutSec, pingCount, webAddress);
                process = Runtime.getRuntime().exec(pingCommand);
                bufferedReader = new BufferedReader(new InputStreamReader(
                        process.getInputStream()), 5 * 1024);
                while ((line = bufferedReader.readLine()) != null) {
                    SLog.d(TAG, "line:" + line);
                    Matcher matcherPingStatistics = patternPingStatistics.matcher(line);
                    Matcher matcherRTTStatistics = patternRTTStatistics.matcher(line);
                    if (matcherPingStatistics.matches()) {
                        //ping的包发送、接收信息
                        String successfulPingString = line.substring(0, line
                                .indexOf(" packets"));
                        successfulPings = (int) Double
                                .parseDouble(successfulPingString);
                        String failedPingString = line.substring(line
                                        .indexOf("transmitted,") + "transmitted,".length(),
                                line.indexOf(" received"));
                        failedPings = (int) Double.parseDouble(failedPingString);
                        // The value after "time " up to "ms" is the total run time for res[2];
                        // e.g. "3 packets transmitted, 3 received, 0% packet loss, time 402ms"
                        // gives 3, 3 and 402.
                        duplicatedPings = (int) Double.parseDouble(line
                                .substring(line.indexOf("time") + 5, line
                                        .indexOf("ms")));
                        res[0] = successfulPings;
                        res[1] = failedPings;
                        res[2] = duplicatedPings;
                    }
                    if (matcherRTTStatistics.matches()) {
                        // Takes the text between "=" and " ms", splits on "/" and truncates each
                        // value to whole milliseconds; e.g. "= 10.5/12.9/15.1/1.8 ms" gives 10,
                        // 12, 15 and 1.
                        String[] splits = line.substring(line.indexOf("=") + 1, line.indexOf(" ms"))
                                .split("/");
                        min = (int) Double.parseDouble(splits[0]);
                        avg = (int) Double.parseDouble(splits[1]);
                        max = (int) Double.parseDouble(splits[2]);
                        mdev = (int) Double.parseDouble(splits[3]);
                        res[3] = min;
                        res[4] = avg;
                        res[5] = max;
                        res[6] = mdev;
                    }
                }
            } catch (Exception e) {
                SLog.e(TAG, "Can't use native ping: " + e.getMessage());
                try {
                    int timeMs = 5000;
                    // The fallback counts as one probe sent and times the whole isReachable call,
                    // using that single delay for min, avg, max and mdev.
                    res[0] = 1;
                    long startTime = SystemClock.elapsedRealtime();
                    if (InetAddress.getByName(webAddress).isReachable(timeMs)) {
                        SLog.i(TAG, "Using Java ICMP request instead ...");
                        int delayed = (int) (SystemClock.elapsedRealtime() - startTime);
                        res[1] = 1;
                        res[3] = delayed;
                        res[4] = delayed;
                        res[5] = delayed;
                        res[6] = delayed;
                    } else {
                        // An unreachable host gets res[1] = 0, none received, and res[2] = 1.
                        res[1] = 0;
                        res[2] = 1;
                    }
                } catch (Exception ex) {
                    SLog.e(TAG, ex.getMessage());
                }
            } finally {
                // Destroying the process also ends a ping still running when an exception stopped
                // the reading.
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                    if (process != null) {
                        process.destroy();
                    }
                } catch (Exception ignore) {
                }
            }
            // 发送数少于 pingCount 时视为失败
            if (res[0] < pingCount) {
                // The fallback only reports one sent probe, so its result survives only when
                // pingCount is 1 or less; with pingCount 3 it is replaced by -1 values and the
                // caller switches to TCP. A missing summary line leaves res[0] at -1 and fails the
                // same way.
                res = new int[]{-1, -1, -1, -1, -1, -1, -1};
            }
            return res;
        }

    }


    /**
     * Waits for the sub tasks, merges their results and delivers the single final callback.
     */
    private class PingMainTask extends AsyncTask<Object, Long, SsmpAsyncTaskData<SSMPPingData>> {

        @Override
        protected SsmpAsyncTaskData<SSMPPingData> doInBackground(Object... params) {
            SsmpAsyncTaskData<SSMPPingData> asyncTaskData = new SsmpAsyncTaskData<>();
            SSMPPingConfig pingConfig = (SSMPPingConfig) params[0];
            CountDownLatch countDownLatch = (CountDownLatch) params[1];
            boolean awaitRes = true;
            try {
                // Sequential runs and a maxRunTime of 0 wait without limit; otherwise await
                // returns false once maxRunTime milliseconds pass with sub tasks still running.
                if (pingConfig.getPingRunType() == 2 || pingConfig.getMaxRunTime() == 0) {
                    countDownLatch.await();
                    awaitRes = true;
                } else {
                    awaitRes = countDownLatch.await(pingConfig.getMaxRunTime(), TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A timeout fails the whole run even when some hosts already reported, and so does a
            // run where no host published data.
            if (awaitRes && pingDataList.size() > 0) {
                asyncTaskData.setData(caclPingData(pingDataList));
            } else {
                asyncTaskData.setErrCode(ErrorConstant.ERROR_PROCESS_PING_FAIL);
                asyncTaskData.setErrMsg("ping failed");
            }

            return asyncTaskData;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(SsmpAsyncTaskData<SSMPPingData> res) {
            super.onPostExecute(res);
            // An error code of 0 counts as success; only the failure branch of doInBackground sets
            // a code.
            if (res.getErrCode() == 0) {
                onSuccess(res.getData());
            } else {
                onError(res.getErrCode(), res.getErrMsg());
            }

        }

        /**
         * Packet counts are summed over every host, but delays come only from hosts with at least
         * one reply: min and max are the extremes, avg and mdev plain means of per-host values,
         * not weighted by packets. e.g. hosts with avg 10 and 30 plus one host with all packets
         * lost give avg 20. With no replying host every delay is 0, and the host name is taken
         * from the first sub task to report.
         */
        private SSMPPingData caclPingData(List<SSMPPingData> pingDataList) {
            SSMPPingData res = new SSMPPingData();
            if (pingDataList != null && pingDataList.size() > 0) {
                int totalNum = 0;
                int lostNum = 0;
                int minTime = Integer.MAX_VALUE;
                int maxTime = Integer.MIN_VALUE;
                int avgTime = 0;
                int mdev = 0;
                // 全部丢包的结果不计入时延统计
                int count = 0;
                for (SSMPPingData pingData : pingDataList) {
                    totalNum += pingData.getTotalNum();
                    lostNum += pingData.getLostNum();
                    if (pingData.getTotalNum() == pingData.getLostNum()) {
                        continue;
                    }
                    if (pingData.getMinDelayTime() < minTime) {
                        minTime = pingData.getMinDelayTime();
                    }
                    if (pingData.getMaxDelayTime() > maxTime) {
                        maxTime = pingData.getMaxDelayTime();
                    }
                    avgTime += pingData.getAvgDelayTime();
                    mdev += pingData.getMdev();
                    count++;
                }
                if (count > 0) {
                    avgTime = avgTime / count;
                    mdev = mdev / count;
                }
                if (minTime == Integer.MAX_VALUE) {
                    minTime = 0;
                }
                if (maxTime == Integer.MIN_VALUE) {
                    maxTime = 0;
                }
                res.setTotalNum(totalNum);
                res.setLostNum(lostNum);
                res.setMinDelayTime(minTime);
                res.setAvgDelayTime(avgTime);
                res.setMaxDelayTime(maxTime);
                res.setMdev(mdev);
                res.setHost(pingDataList.get(0).getHost());
            }
            return res;
        }

        /**
         * Runs on the UI thread after cancel in place of onPostExecute, so a cancelled run sends
         * neither onSuccess nor onError; it also cancels every sub task.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (subTaskList != null && subTaskList.size() > 0) {
                for (PingSubTask subTask : subTaskList) {
                    subTask.cancel(true);
                }
            }
        }
    }


}
