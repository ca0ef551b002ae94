/*
 * Measures network latency and packet loss by running the system ping binary and reading its
 * summary lines, as one implementation of a speed controller. start hands the config and host list
 * to a background AsyncTask. That task pings each host in turn, merges the counts and delays into
 * one SSMPPingData, and reports progress, success or an error to the listener on the main thread.
 * If the ping process cannot be run, the ping methods fall back to a single reachability check. A
 * separate method finds the gateway by sending a ping with a TTL of 1.
 */
package com.meltara.ssmp.speed.ping.icmp;

import android.os.AsyncTask;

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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IcmpPing implements ISpeedController {
    private static final String TAG = "IcmpPing";
    /**
     * Format arguments are taken in the order wait, count, host. -q keeps the output to the
     * summary lines, which are the only lines the parsers read.
     */
    private static final String CMD = "/system/bin/ping -A -q -n -w %d -c %d %s";
    /**
     * Same as CMD without -q, so each reply line is printed and logged too, but the parsed result
     * is the same.
     */
    private static final String CMD_D = "/system/bin/ping -A -n -w %d -c %d %s";
    /**
     * Matches the summary line such as "3 packets transmitted, 3 received, 0% packet loss, time
     * 2003ms".
     */
    private static final String PTN1 = "^[0-9]+ packets transmitted, [0-9]+ received.*";
    /**
     * Matches the rtt statistics line. The capture group is not read; the values are cut out with
     * substring and split instead.
     */
    private static final String PTN2 = "^rtt min\\/avg\\/max\\/mdev = [0-9\\.]+\\/[0-9\\.]+\\/([0-9\\.]+)\\/[0-9\\.]+ ms.*";
    private static final int BUF = 5 * 1024;
    /**
     * Holds only the most recently started task, so stop and release act on that one alone.
     */
    private PingTask pingTask;
    private OnSpeedListener onSpeedListener;

    @Override
    public void start(SSMPBaseConfig config, List<? extends SSMPBaseTactics> tactics, OnSpeedListener onSpeedListener) {
        // Callbacks read this field when they fire, so it must be set before the task can report
        // anything.
        this.onSpeedListener = onSpeedListener;

        // 创建任务
        pingTask = new PingTask();
        // 启动任务
        pingTask.executeOnExecutor(Executors.newSingleThreadExecutor(), config,tactics);
        // 开始
        onStart();
    }

    @Override
    public void stop(boolean isNotify) {
        if (pingTask != null) {
            // cancel returns false when the task has already finished or was already cancelled, so
            // onStop is sent only for a run that was really interrupted. A cancelled task gets
            // onCancelled instead of onPostExecute, so no success or error follows.
            if (pingTask.cancel(true)) {
                if (isNotify) {
                    onStop();
                }
            }
        }
    }

    @Override
    public void release() {
        // Passes false so that releasing never fires onStop.
        stop(false);
        pingTask = null;
    }

    private class PingTask extends AsyncTask<Object, Long, SsmpAsyncTaskData<SSMPPingData>> {

        @Override
        protected SsmpAsyncTaskData<SSMPPingData> doInBackground(Object... objects) {
            // The caller must pass an SSMPPingConfig and a list of SSMPPingTactics, or these casts
            // throw.
            SSMPPingConfig config = (SSMPPingConfig) objects[0];
            List<SSMPPingTactics> tacticsList = (List<SSMPPingTactics>) objects[1];
            SsmpAsyncTaskData<SSMPPingData> data = new SsmpAsyncTaskData<>();

            List<Double> avgDelaylist = new ArrayList<>();
            List<Double> mdevlist = new ArrayList<>();

            // 检查任务是否不为空
            if (tacticsList != null && tacticsList.size() > 0) {
                SSMPPingData ssmpPingData = new SSMPPingData();
                // Starts at the largest int so the first host with replies always sets the
                // minimum. If no host replies, it stays at Integer.MAX_VALUE.
                ssmpPingData.setMinDelayTime(Integer.MAX_VALUE);

                // ping times
                int pingTimes = 0;
                double[] pingResult = null;

                // 循环
                for (SSMPPingTactics tactics : tacticsList) {

                    // The config count wins over the per-host count, with a default of 2. For
                    // example, a config count of 0 and a host count of 5 gives 5, which the cap
                    // below lowers to 3.
                    if (config.getPingCount() > 0) {
                        pingTimes = config.getPingCount();
                    } else if (tactics.getTimes() > 0) {
                        pingTimes = tactics.getTimes();
                    } else {
                        pingTimes = 2;
                    }

                    if (pingTimes > 3) {
                        pingTimes = 3;
                    }

                    // 发送ping
                    pingResult = ping(tactics.getHost(), 1, pingTimes);

                    // A positive sent count means ping returned a full result for this host.
                    if (pingResult[0] > 0) {
                        // 进度
                        publishProgress((long) pingResult[4]);

                        // Delay statistics exist only when at least one reply came back.
                        if (pingResult[1] > 0) {
                            // ping 的最小延时时间
                            if (pingResult[3] < ssmpPingData.getMinDelayTime()) {
                                ssmpPingData.setMinDelayTime((int) pingResult[3]);
                            }
                            // ping 的最大延迟时间
                            if (pingResult[5] > ssmpPingData.getMaxDelayTime()) {
                                ssmpPingData.setMaxDelayTime((int) pingResult[5]);
                            }
                            // ping 的平均延迟时间
                            avgDelaylist.add(pingResult[4]);
                            // mdev
                            mdevlist.add(pingResult[6]);
                        }
                        // 总包数
                        ssmpPingData.setTotalNum(ssmpPingData.getTotalNum() + (int) pingResult[0]);
                        // 丢包数
                        ssmpPingData.setLostNum(ssmpPingData.getLostNum() + ((int) pingResult[0] - (int) pingResult[1]));
                    }

                    // ping 平均延迟
                    if (avgDelaylist.size() > 0) {
                        // This is recomputed after every host, so the stored value is an
                        // unweighted mean of the per-host averages. Because of the compound
                        // assignment, the sum is narrowed to int at each step: 10.6 and 20.7 give
                        // 10 and then 30, and 30 / 2 = 15.
                        int avgDelay = 0;
                        for (double delay : avgDelaylist) {
                            avgDelay += delay;
                        }
                        avgDelay = avgDelay / avgDelaylist.size();
                        ssmpPingData.setAvgDelayTime(avgDelay);
                    }

                    // ping mdev
                    if (mdevlist.size() > 0) {
                        // Same int-truncating mean as above, applied to the per-host mdev values.
                        int mdev = 0;
                        for (double delay : mdevlist) {
                            mdev += delay;
                        }
                        mdev = mdev / mdevlist.size();
                        ssmpPingData.setMdev(mdev);
                    }

                    // 间隔
                    ThreadUtil.sleep(config.getPingInterval());
                }

                // A positive total means at least one host produced a full result. Otherwise the
                // whole run counts as a failure.
                if (ssmpPingData.getTotalNum() > 0) {
                    data.setData(ssmpPingData);
                } else {
                    data.setErrCode(ErrorConstant.ERROR_PROCESS_PING_FAIL);
                    data.setErrMsg("ping failed");
                }

            } else {
                data.setErrCode(ErrorConstant.ERROR_PROCESS_PING_TACTICS_NULL);
                data.setErrMsg("ping tactics is null");
            }

            return data;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            // Runs on the main thread, so the listener gets progress there.
            onProcess(values[0]);
        }

        @Override
        protected void onPostExecute(SsmpAsyncTaskData<SSMPPingData> ssmpPingDataSsmpAsyncTaskData) {
            super.onPostExecute(ssmpPingDataSsmpAsyncTaskData);
            // Error code 0 means success. The success branch of doInBackground never sets an error
            // code.
            if (ssmpPingDataSsmpAsyncTaskData.getErrCode() == 0) {
                onSuccess(ssmpPingDataSsmpAsyncTaskData.getData());
            } else {
                onError(ssmpPingDataSsmpAsyncTaskData.getErrCode(), ssmpPingDataSsmpAsyncTaskData.getErrMsg());
            }
        }
    }

    /**
     *
     * @param host
     *            主机地址
     * @param wait
     *            等待响应秒数
     * @param counts
     *            发包个数
     * @return 发包数, 收包数, 耗时, 最小值, 平均值, 最大值, mdev
     */
    public double[] ping(String host, int wait, int counts) {
        // Slot order: sent, received, total time, min, avg, max, mdev. -1 marks a value the output
        // did not supply.
        double[] array = new double[]{-1 ,-1, -1, -1, -1, -1, -1};
        Pattern ptn1,ptn2;
        Matcher m1,m2;
        ptn1 = Pattern.compile(PTN1);
        ptn2 = Pattern.compile(PTN2);

        // A wait of zero or less becomes 1.
        if (wait <= 0) {
            wait = 1;
        }

        Process process = null;
        BufferedReader reader = null;
        try {
            process = Runtime.getRuntime().exec(String.format(CMD, wait, counts, host));
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), BUF);
            String lineStr = "";
            while ((lineStr = reader.readLine()) != null) {
                SLog.d(TAG, "line:" + lineStr);
                m1 = ptn1.matcher(lineStr);
                m2 = ptn2.matcher(lineStr);

                if (m1.matches()) {
                    // "3 packets transmitted, 3 received, ... time 2003ms" gives 3 sent, " 3"
                    // received, which parses as 3 because parseDouble trims spaces, and 2003.
                    array[0] = Double.parseDouble(lineStr.substring(0, lineStr.indexOf(" packets")));
                    array[1] = Double.parseDouble(lineStr.substring(lineStr.indexOf("transmitted,") + "transmitted,".length(), lineStr.indexOf(" received")));
                    array[2] = Double.parseDouble(lineStr.substring(lineStr.indexOf("time") + "time ".length(), lineStr.indexOf("ms")));
                }
                if (m2.matches()) {
                    // "rtt min/avg/max/mdev = 10.1/12.3/15.0/2.1 ms" gives " 10.1", "12.3", "15.0"
                    // and "2.1" after the text between "=" and " ms" is split.
                    String[] delayArr = lineStr.substring(lineStr.indexOf("=") + 1, lineStr.indexOf(" ms")).split("/");
                    array[3] = Double.parseDouble(delayArr[0]);
                    array[4] = Double.parseDouble(delayArr[1]);
                    array[5] = Double.parseDouble(delayArr[2]);
                    array[6] = Double.parseDouble(delayArr[3]);
                }
            }
            reader.close();
        } catch (Exception e) {
            SLog.e(TAG, "Can't use native ping: " + e.getMessage());
            try {
                // One packet is marked as sent before the check, so an unreachable host yields 1
                // sent and 0 received.
                array[0] = 1;
                long startTimeNanos = System.nanoTime();
                // The fallback measures one reachability check with a 5000 ms limit. The duration
                // is in milliseconds, as the parsed ping output is, and it includes DNS lookup
                // time.
                boolean isOk = InetAddress.getByName(host).isReachable(5000);
                if (isOk) {
                    SLog.i(TAG, "Using Java ICMP request instead ...");
                    long endTimeNanos = System.nanoTime();
                    double duration = (endTimeNanos - startTimeNanos) / 1000000.0;
                    array[1] = 1;
                    array[3] = duration;
                    array[4] = duration;
                    array[5] = duration;
                    array[6] = duration;
                } else {
                    // Received stays 0 and the delay slots stay -1.
                    array[1] = 0;
                    array[2] = 1;
                }
            } catch (Exception er) {
                SLog.e(TAG, er.getMessage());
            }
        } finally {
            // Runs on every path, so the process is destroyed even after a parse error or the
            // fallback.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e2) {}
        }

        // The result is kept only when the full count was sent. A fallback result has 1 sent, so
        // it survives only when counts is 1 or less; with counts 2 it becomes all -1.
        if (array[0] < counts) {
            array = new double[]{-1 ,-1, -1, -1, -1, -1, -1};
        }

        return array;
    }

    /**
     *
     * @param host
     *            主机地址
     * @param wait
     *            等待响应秒数
     * @param counts
     *            发包个数
     * @return 发包数, 收包数, 耗时, 最小值, 平均值, 最大值, mdev
     */
    public double[] pingDetail(String host, int wait, int counts) {
        double[] array = new double[]{-1 ,-1, -1, -1, -1, -1, -1};
        Pattern ptn1,ptn2;
        Matcher m1,m2;
        ptn1 = Pattern.compile(PTN1);
        ptn2 = Pattern.compile(PTN2);

        if (wait <= 0) {
            wait = 1;
        }

        Process process = null;
        BufferedReader reader = null;
        try {
            // Parsing, fallback and the final count check match ping. Only the command differs.
            process = Runtime.getRuntime().exec(String.format(CMD_D, wait, counts, host));
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), BUF);
            String lineStr = "";
            while ((lineStr = reader.readLine()) != null) {
                SLog.d(TAG, "line:" + lineStr);
                m1 = ptn1.matcher(lineStr);
                m2 = ptn2.matcher(lineStr);

                if (m1.matches()) {
                    array[0] = Double.parseDouble(lineStr.substring(0, lineStr.indexOf(" packets")));
                    array[1] = Double.parseDouble(lineStr.substring(lineStr.indexOf("transmitted,") + "transmitted,".length(), lineStr.indexOf(" received")));
                    array[2] = Double.parseDouble(lineStr.substring(lineStr.indexOf("time") + "time ".length(), lineStr.indexOf("ms")));
                }
                if (m2.matches()) {
                    String[] delayArr = lineStr.substring(lineStr.indexOf("=") + 1, lineStr.indexOf(" ms")).split("/");
                    array[3] = Double.parseDouble(delayArr[0]);
                    array[4] = Double.parseDouble(delayArr[1]);
                    array[5] = Double.parseDouble(delayArr[2]);
                    array[6] = Double.parseDouble(delayArr[3]);
                }
            }
            reader.close();
        } catch (Exception e) {
            SLog.e(TAG, "Can't use native ping: " + e.getMessage());
            try {
                array[0] = 1;
                long startTimeNanos = System.nanoTime();
                boolean isOk = InetAddress.getByName(host).isReachable(5000);
                if (isOk) {
                    SLog.i(TAG, "Using Java ICMP request instead ...");
                    long endTimeNanos = System.nanoTime();
                    double duration = (endTimeNanos - startTimeNanos) / 1000000.0;
                    array[1] = 1;
                    array[3] = duration;
                    array[4] = duration;
                    array[5] = duration;
                    array[6] = duration;
                } else {
                    array[1] = 0;
                    array[2] = 1;
                }
            } catch (Exception er) {
                SLog.e(TAG, er.getMessage());
            }
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e2) {}
        }

        // Discards the result when fewer than counts packets were reported as sent, exactly as
        // ping does.
        if (array[0] < counts) {
            array = new double[]{-1 ,-1, -1, -1, -1, -1, -1};
        }

        return array;
    }

    /**
     * 以 TTL 为 1 发送 ping，第一跳回复 "time to live exceeded" 的地址即为网关
     * 114.114.114.114     Public DNS Server
     *
     * @return 网关ip地址
     */
    public String getGateWayIp() {

        // -t 1 sets the TTL to 1, so the first router drops the packet and replies with a
        // time-exceeded message.
        String pingCmd = "ping -c 1 -t 1 114.114.114.114";
        String ipHead= "from";
        String ipTail= ":";

        Process process = null;
        BufferedReader reader = null;
        try {
            process = Runtime.getRuntime().exec(pingCmd);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), BUF);
            String lineStr = "";
            while ((lineStr = reader.readLine()) != null) {
                SLog.d(TAG, "line:" + lineStr);
                // Both tests are case-insensitive, so "From" at the start and "Time to live
                // exceeded" at the end both match.
                if (lineStr.toLowerCase().startsWith(ipHead) && lineStr.toLowerCase().endsWith("time to live exceeded")) {
                    // Returns the text after "from" and its following space, up to the first
                    // colon. The finally block still closes the reader and destroys the process.
                    return  lineStr.substring(ipHead.length() + 1, lineStr.indexOf(ipTail));
                }
            }
            reader.close();
        } catch (Exception e) {
            SLog.e(TAG, "Can't use native ping: " + e.getMessage());
            // Failing to run ping gives null, the same as when no matching line appears.
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e2) {}
        }

        return null;
    }

    /**
     * Each forwarding method is a no-op when no listener is set.
     */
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

    public void onProcess(long process) {
        if (onSpeedListener != null) {
            onSpeedListener.onProcess(process);
        }
    }

    public void onSuccess(SSMPBaseData data) {
        if (onSpeedListener != null) {
            // Passes null as the second argument.
            onSpeedListener.onSuccess(data, null);
        }
    }

    public void onError(int errorCode,String errorMsg) {
        if (onSpeedListener != null) {
            // Passes null as the third argument.
            onSpeedListener.onError(errorCode, errorMsg, null);
        }
    }
}
