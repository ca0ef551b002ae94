/*
 * Measures TCP connect latency to the hosts in a list of ping tactics and reports the result to an
 * OnSpeedListener. start runs a TcpPingTask on a new single-thread executor, and then calls
 * onStart. In the background the task opens and closes a socket a few times per tactic, and
 * publishes each tactic's average through onProgressUpdate to onProcess. It then combines all
 * samples into one SSMPPingData that onPostExecute passes to onSuccess, or it reports onError.
 * stop cancels the task, and release cancels it without a callback and drops it.
 */
package com.meltara.ssmp.speed.ping.tcp;

import android.os.AsyncTask;
import android.os.SystemClock;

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

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class TcpPing implements ISpeedController {
    private static final String TAG = "TcpPing";
    /**
     * Each on* method below skips the call when this is null, so a controller started with a null
     * listener runs silently.
     */
    private OnSpeedListener onSpeedListener;
    /**
     * Only the latest task is kept, and start replaces it without cancelling an earlier one, so
     * stop and release reach only the newest run.
     */
    private TcpPingTask tcpPingTask;

    @Override
    public void start(SSMPBaseConfig ssmpBaseConfig, List<? extends SSMPBaseTactics> list, OnSpeedListener onSpeedListener) {
        this.onSpeedListener = onSpeedListener;
        tcpPingTask = new TcpPingTask();
        // The config must be an SSMPPingConfig and the list must hold SSMPPingTactics, because
        // doInBackground casts both.
        tcpPingTask.executeOnExecutor(Executors.newSingleThreadExecutor(), ssmpBaseConfig, list);
        // When start is called on the main thread, as AsyncTask requires, this still comes before
        // any onProcess, because progress is posted to that thread.
        onStart();
    }

    @Override
    public void stop(boolean onStop) {
        if (tcpPingTask != null) {
            // cancel returns false once the task has finished or was already cancelled, so onStop
            // is reported only for a run that was cut short. A cancelled task skips onPostExecute,
            // so neither onSuccess nor onError follows.
            if (tcpPingTask.cancel(true)) {
                if (onStop) {
                    onStop();
                }
            }
        }
    }

    @Override
    public void release() {
        // Passing false cancels without onStop, and after this stop does nothing until start runs
        // again.
        stop(false);
        tcpPingTask = null;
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

    public void onProcess(long delay) {
        if (onSpeedListener != null) {
            onSpeedListener.onProcess(delay);
        }
    }

    public void onSuccess(SSMPBaseData ssmpBaseData) {
        if (onSpeedListener != null) {
            onSpeedListener.onSuccess(ssmpBaseData, null);
        }
    }

    public void onError(int errCode, String errMsg) {
        if (onSpeedListener != null) {
            onSpeedListener.onError(errCode, errMsg, null);
        }
    }


    private class TcpPingTask extends AsyncTask<Object, Long, SsmpAsyncTaskData<SSMPPingData>> {

        @Override
        protected SsmpAsyncTaskData<SSMPPingData> doInBackground(Object... params) {
            int pingCount = -1;
            SSMPPingConfig ssmpPingConfig = (SSMPPingConfig) params[0];
            List<SSMPPingTactics> list = (List<SSMPPingTactics>) params[1];
            SsmpAsyncTaskData<SSMPPingData> ssmpAsyncTaskData = new SsmpAsyncTaskData<>();
            // A null or empty list ends in the tactics-null error without touching the network.
            if (list != null && list.size() > 0) {
                SSMPPingData ssmpPingData = new SSMPPingData();
                ssmpPingData.setMinDelayTime(Integer.MAX_VALUE);
                // The reported host is the first tactic's, even when later tactics target other
                // hosts.
                ssmpPingData.setHost(list.get(0).getHost());
                int lostNum = 0;
                List<Long> delayList = new ArrayList<>();
                List<Long> tempList = new ArrayList<>();
                for (SSMPPingTactics tactics : list) {
                    // The config count wins, then the tactic's own times, else 2, and the result
                    // is capped at 3; for example, a config count of 0 with times 5 gives 3.
                    if (ssmpPingConfig.getPingCount() > 0) {
                        pingCount = ssmpPingConfig.getPingCount();
                    } else if (tactics.getTimes() > 0) {
                        pingCount = tactics.getTimes();
                    } else {
                        pingCount = 2;
                    }
                    if (pingCount > 3) {
                        pingCount = 3;
                    }
                    tempList = tcping(tactics.getHost(), tactics.getPort(), tactics.getTimeout(), pingCount);
                    // A published value of -1 means every probe to that tactic failed.
                    publishProgress(calcAvgPingTime(tempList));
                    delayList.addAll(tempList);
                    // The pause also follows the last tactic, so the run lasts one interval longer
                    // than its probes.
                    ThreadUtil.sleep(ssmpPingConfig.getPingInterval());
                }
                ssmpPingData.setTotalNum(delayList.size());
                long totalDelay = 0;
                List<Long> delayListTemp = new ArrayList<>();
                // -1 marks a failed connect, counted as lost and left out of min, max, average and
                // jitter. For example, samples 20, -1, 40 give total 3, lost 1, min 20, max 40,
                // average 30 and mdev 20.
                for (Long delay : delayList) {
                    if (delay == -1) {
                        lostNum++;
                    } else {
                        delayListTemp.add(delay);
                        if (delay < ssmpPingData.getMinDelayTime()) {
                            ssmpPingData.setMinDelayTime((int) delay.longValue());
                        }
                        if (delay > ssmpPingData.getMaxDelayTime()) {
                            ssmpPingData.setMaxDelayTime((int) delay.longValue());
                        }
                        totalDelay += delay;
                    }
                }
                ssmpPingData.setAvgDelayTime((int) (delayListTemp.size() > 0 ? totalDelay / delayListTemp.size() : totalDelay));
                ssmpPingData.setLostNum(lostNum);
                // Jitter uses the successful samples in order, so the samples on either side of a
                // lost probe are treated as consecutive.
                ssmpPingData.setMdev((int) calcJitter(delayListTemp));

                // With at least one probe and any single success, data is returned; otherwise the
                // run is an error.
                if (ssmpPingData.getTotalNum() <= 0 || ssmpPingData.getLostNum() >= ssmpPingData.getTotalNum()) {
                    ssmpAsyncTaskData.setErrCode(ErrorConstant.ERROR_PROCESS_PING_FAIL);
                    ssmpAsyncTaskData.setErrMsg("ping failed");
                } else {
                    ssmpAsyncTaskData.setData(ssmpPingData);
                }
            } else {
                ssmpAsyncTaskData.setErrCode(ErrorConstant.ERROR_PROCESS_PING_TACTICS_NULL);
                ssmpAsyncTaskData.setErrMsg("ping tactics is null");
            }
            return ssmpAsyncTaskData;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            TcpPing. this.onProcess(values[0]);
        }

        @Override
        protected void onPostExecute(SsmpAsyncTaskData<SSMPPingData> data) {
            super.onPostExecute(data);
            // An error code of 0 is read as success; otherwise the code and message set in
            // doInBackground go to onError.
            if (data.getErrCode() == 0) {
                TcpPing. this.onSuccess(data.getData());
            } else {
                TcpPing. this.onError(data.getErrCode(), data.getErrMsg());
            }
        }

        /**
         * Mean absolute difference between consecutive samples; for example, 10, 30, 20 give (20 +
         * 10) / 2 = 15.
         */
        private long calcJitter(List<Long> list) {
            long jitter = 0;
            // a single sample has no jitter
            if (list != null && list.size() > 1) {
                long totalDiff = 0;
                for (int i = 1; i < list.size(); i++) {
                    totalDiff += Math.abs(list.get(i) - list.get(i - 1));
                }
                jitter = totalDiff / (list.size() - 1);
            }
            return jitter;
        }

        /**
         * Averages only the non-negative samples, so 10, -1, 30 give 20. A list of only failures
         * gives -1, and a null or empty list gives 0.
         */
        private long calcAvgPingTime(List<Long> delayList) {
            long delay = 0;
            if (delayList != null && delayList.size() > 0) {
                int num = 0;
                for (long t : delayList) {
                    if (t > -1) {
                        delay += t;
                        num++;
                    }
                }
                if (num > 0) {
                    delay = delay / num;
                } else {
                    delay = -1;
                }
            }
            return delay;
        }

        /**
         * Probes run one after another, so an unreachable host can block for about count times the
         * timeout.
         */
        private List<Long> tcping(String host, int port, int timeout, int count) {
            List<Long> list = new ArrayList<>();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    list.add(tcping(host, port, timeout));
                }
            }
            return list;
        }

        /**
         * Returns the connect time in milliseconds from the monotonic elapsedRealtime clock, or -1
         * if anything throws, such as a timeout or an unresolvable host.
         */
        private long tcping(String host, int port, int timeout) {
            long time = -1;
            // The clock starts before the InetSocketAddress is built, and building it resolves the
            // host name, so DNS lookup time is part of the measured delay.
            long startTime = SystemClock.elapsedRealtime();
            if (port <= 0) {
                port = 80;
            }
            Socket mConnectionSocket = null;
            try {
                mConnectionSocket = new Socket();
                // A timeout of 0 makes connect wait with no limit.
                mConnectionSocket.connect(new InetSocketAddress(host, port), timeout);
                long endTime = SystemClock.elapsedRealtime();
                time = (endTime - startTime);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mConnectionSocket != null) {
                    try {
                        // Only the handshake is timed; the socket is closed without sending data.
                        mConnectionSocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return time;
        }
    }

}
