/*
 * Measures download throughput by running several parallel HTTP(S) GET readers and turning their
 * combined byte count into per-interval speeds. start resets the shared flags and runs a
 * DownloadTask on a fresh single-thread executor. The task launches one DownloadRunnable per
 * thread slot and waits on a latch until each has connected or given up. If any connected, it
 * zeroes cumData and sets isStartCum so readers begin counting. MainRunnble then reports a speed
 * every interval until time runs out, stop is called, or every thread has failed. The volatile
 * flags isStop, isStartCum and isConnectSuc, plus cumData, are shared across all these threads;
 * onPostExecute sends the result and per-thread stats to the OnSpeedListener.
 */
package com.meltara.ssmp.speed.download.full.tcp;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import com.meltara.scsp.utils.SLog;
import com.meltara.ssmp.ErrorConstant;
import com.meltara.ssmp.config.SSMPBaseConfig;
import com.meltara.ssmp.config.SSMPDownConfig;
import com.meltara.ssmp.controller.base.ISpeedController;
import com.meltara.ssmp.data.SSMPDownData;
import com.meltara.ssmp.data.SsmpAsyncTaskData;
import com.meltara.ssmp.speed.OnSpeedListener;
import com.meltara.ssmp.tactics.SSMPBaseTactics;
import com.meltara.ssmp.tactics.SSMPDownTactics;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class FullTcpDownload implements ISpeedController {

    private static final String TAG = "FullTcpDownload";

    /**
     * Upper bound factor for calcIntervalResult: an interval speed above avgSpeed * 1.25 is
     * replaced.
     */
    private static final double speedRate = 1.25;

    private SSMPDownConfig ssmpDownConfig;
    private List<SSMPDownTactics> ssmpDownTactics;
    private OnSpeedListener onSpeedListener;
    private DownloadTask downloadTask;
    /**
     * Readers add bytes only while this is true, so bytes read during the connect phase are not
     * counted.
     */
    private volatile boolean isStartCum = false;
    /**
     * Set true by any reader that connects; doInBackground reads it after the connect latch opens.
     */
    private volatile boolean isConnectSuc = false;
    /**
     * Checked by every read loop, the retry loop and MainRunnble, so one write ends all of them.
     */
    private volatile boolean isStop = false;

    /**
     * Bytes read by all readers since counting began; readers add to it while holding the outer
     * instance's lock.
     */
    private volatile long cumData;

    // 使用默认主机名验证（仅用于测速连接）
    private static final HostnameVerifier speedHostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }
    };

    /**
     * Built once by setUpHttpsURLConnection and shared by every instance; if building the TLS
     * context fails it stays null and connections keep their default socket factory.
     */
    private static volatile SSLSocketFactory speedSslSocketFactory;

    @Override
    public void start(SSMPBaseConfig ssmpBaseConfig, List<? extends SSMPBaseTactics> tactics, OnSpeedListener onSpeedListener) {
        // The casts assume the down-specific subtypes; any other config type throws
        // ClassCastException here.
        this.ssmpDownConfig = (SSMPDownConfig) ssmpBaseConfig;
        this.ssmpDownTactics = (List<SSMPDownTactics>) tactics;
        this.onSpeedListener = onSpeedListener;

        // Reset before the new task starts so a stop flag left by a previous run does not end this
        // one at once; isStartCum is reset inside doInBackground instead.
        cumData = 0;
        isStop = false;
        isConnectSuc = false;
        downloadTask = new DownloadTask();
        // Each start creates its own single-thread executor, so this task never queues behind
        // other AsyncTasks.
        downloadTask.executeOnExecutor(Executors.newSingleThreadExecutor());
        if (onSpeedListener != null) onSpeedListener.onStart();
    }

    @Override
    public void stop(boolean isCallBack) {
        // isStop is set first so readers and MainRunnble wind down even when cancel returns false.
        // cancel(true) interrupts the background thread, and AsyncTask then skips onPostExecute,
        // so onStop is the only end callback and fires only if cancel succeeded and isCallBack is
        // true.
        isStop = true;
        if (downloadTask == null) return ;
        if (downloadTask.cancel(true)) {
            if (onSpeedListener != null && isCallBack)
            onSpeedListener.onStop();
        }
    }

    @Override
    public void release() {
        // Passes false so release sends no onStop; clearing downloadTask makes a later stop return
        // early.
        stop(false);
        downloadTask = null;
    }

    /**
     * Synchronized on the class, so the first https reader builds the factory and later callers
     * return at the null check.
     */
    private static synchronized void setUpHttpsURLConnection() {
        if (speedSslSocketFactory != null) return;
        try {
            final SSLContext ctx = SSLContext.getInstance("TLS");
            // No trust managers given: the platform's own check the server's chain, as in FullTcpUpload.
            ctx.init(null, null, new SecureRandom());


            speedSslSocketFactory = ctx.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }


    /**
     * Progress values carry both events and speeds: -1 before the readers start, -2 once a
     * connection succeeded, and any non-negative value is an interval speed in bytes per second.
     */
    class DownloadTask extends AsyncTask<Object, Long, SsmpAsyncTaskData<SSMPDownData>> {

        private List<DownloadRunnable> downloadRunnables;

        private long startTime = 0;
        private long lastData = 0;
        private List<Long> intervalSpeedData = new ArrayList<>();

        /**
         * Bit i is set when the reader with index i gives up after its last attempt; MainRunnble
         * treats all threadNum bits set as total failure.
         */
        private volatile long threadFailSets = 0;

        @Override
        protected SsmpAsyncTaskData<SSMPDownData> doInBackground(Object... objects) {

            isStartCum = false;
            long intervalTime = 0;
            long totalTime = 0;
            long ignoreTime = 0;
            int threadNum = 0;

            SsmpAsyncTaskData<SSMPDownData> result = new SsmpAsyncTaskData<>();

            if (ssmpDownTactics == null || ssmpDownTactics.size() <= 0) {
                result.setErrCode(ErrorConstant.ERROR_PROCESS_DOWN_TACTICS_NULL);
                result.setErrMsg("download tactics is null");
                return result;
            } else {
                // A positive speedDataBackTime from the config wins; otherwise intervalTime, like
                // totalTime and ignoreTime, takes the first non-zero value found among the
                // tactics.
                intervalTime = (ssmpDownConfig.getSpeedDataBackTime() > 0 ? ssmpDownConfig.getSpeedDataBackTime() : 0);
                for (SSMPDownTactics tactics : ssmpDownTactics) {
                    // Slots per tactic are the config thread count if positive, else the tactic's
                    // if positive, else 1, summed over tactics; e.g. config 0 with tactics giving
                    // 4 and 0 yields 4 + 1 = 5 readers.
                    if (ssmpDownConfig.getThreadNum() > 0) {
                        threadNum += ssmpDownConfig.getThreadNum();
                    } else {
                        if (tactics.getThreadNum() > 0) {
                            threadNum += tactics.getThreadNum();
                        } else {
                            threadNum += 1;
                        }
                    }

                    if (intervalTime == 0)
                        intervalTime = tactics.getIntervalTime();
                    if (totalTime == 0)
                        totalTime = tactics.getDownTime();

                    if (ignoreTime == 0)
                        ignoreTime = tactics.getIgnoreTime();
                }
                publishProgress(-1L);
                // Sized to the total slots; each reader counts down when it connects or gives up,
                // and the wait ends once the count reaches zero.
                final CountDownLatch countDownLatch = new CountDownLatch(threadNum);
                ExecutorService fixedThreadPool = Executors.newCachedThreadPool();
                downloadRunnables = new ArrayList<>();
                // Gives each reader a distinct index from 0 to threadNum - 1, used as its bit in
                // threadFailSets.
                int tempThreadNum = 0;
                for (SSMPDownTactics tactics : ssmpDownTactics) {
                    // Uses the same rule as the summing loop above, so the number of readers
                    // created equals the latch count.
                    int thatThreadNum = ssmpDownConfig.getThreadNum() > 0 ? ssmpDownConfig.getThreadNum() : (tactics.getThreadNum() > 0 ? tactics.getThreadNum() : 1);
                    for (int i=0; i<thatThreadNum; i++) {
                        DownloadRunnable downloadThread = new DownloadRunnable(tactics, countDownLatch, tempThreadNum);
                        fixedThreadPool.execute(downloadThread);
                        downloadRunnables.add(downloadThread);
                        tempThreadNum += 1;
                    }
                }
                try {
                    countDownLatch.await();
                    if (isConnectSuc) {
                        publishProgress(-2L);
                        // Clears anything counted before this point, and startTime is set together
                        // with the flag so the averages measure only the counting phase.
                        cumData = 0;
                        isStartCum = true;
                        startTime = SystemClock.elapsedRealtime();

                        final CountDownLatch mainDownLatch = new CountDownLatch(1);
                        ScheduledExecutorService mainSchedule = Executors.newSingleThreadScheduledExecutor();
                        MainRunnble mainRunnble = new MainRunnble(totalTime, intervalTime, threadNum, ignoreTime, result, fixedThreadPool, mainDownLatch, mainSchedule);
                        // The first tick runs one full interval after counting starts and repeats
                        // at a fixed rate.
                        mainSchedule.scheduleAtFixedRate(mainRunnble, intervalTime, intervalTime, TimeUnit.MILLISECONDS);
                        // Blocks the background thread until MainRunnble finishes and opens this
                        // latch.
                        mainDownLatch.await();

                    } else {
                        result.setErrCode(ErrorConstant.ERROR_PROCESS_DOWN_CONNECT_FAIL);
                        result.setErrMsg("download connect fail");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


            }
            return result;
        }

        @Override
        protected void onPostExecute(SsmpAsyncTaskData<SSMPDownData> resultData) {
            super.onPostExecute(resultData);
            // Each row holds host, the 'd' marker, use time in ms, counted bytes, last connect
            // time in ms and connect attempts; rows are built for success and error alike.
            List<Object[]> datas = new ArrayList<>();
            if (downloadRunnables != null && downloadRunnables.size() > 0) {
                for (DownloadRunnable one : downloadRunnables) {
                    Object[] datase = new Object[6];
                    datase[0] = one.getHost();
                    datase[1] = 'd';
                    datase[2] = one.getUseTime();
                    datase[3] = one.getData();
                    datase[4] = one.getConnectTime();
                    datase[5] = one.getConnectCount();
                    datas.add(datase);
                }
            }
            if (downloadRunnables != null) {
                downloadRunnables.clear();
            }
            downloadRunnables = null;

            if (resultData != null) {
                // A zero error code goes to onSuccess and any other to onError, both with the
                // per-thread rows.
                if (resultData.getErrCode() == 0) {
                    if (onSpeedListener != null)
                        onSpeedListener.onSuccess(resultData.getData(), datas);
                } else {
                    if (onSpeedListener != null)
                        onSpeedListener.onError(resultData.getErrCode(), resultData.getErrMsg(), datas);
                }
            } else {
                if (onSpeedListener != null)
                    onSpeedListener.onError(9000007, "result is null", datas);
            }

        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            long speed = values[0];
            if (speed == -1) {
                if (onSpeedListener != null)
                    onSpeedListener.onReqsStart();
            } else if (speed == -2) {
                if (onSpeedListener != null)
                    onSpeedListener.onReqsSuccess();
            } else {
                // Negative values other than -1 and -2 are dropped.
                if (speed >= 0) {
                    if (onSpeedListener != null)
                        onSpeedListener.onProcess(speed);
                }
            }

        }

        private long getCurrentCumData() {
            return FullTcpDownload.this.cumData;
        }

        /**
         * The first ignoreTime / intervalTime samples are treated as warm-up; e.g. ignoreTime 2000
         * and intervalTime 500 skip 4 samples. With fewer samples than that, all are used. The
         * speeds list keeps every sample, while max, min and average cover only the kept ones, and
         * an empty list gives 0 for all three.
         */
        private SSMPDownData calcResult(long ignoreTime, long intervalTime) {
            int igoreInterval = (int) (ignoreTime / intervalTime);
            List<Long> tmpList;
            if (igoreInterval < intervalSpeedData.size()) {
                tmpList = intervalSpeedData.subList(igoreInterval, intervalSpeedData.size());
            } else {
                tmpList = intervalSpeedData;
            }
            long sumSpeed = 0;
            long maxSpeed = 0;
            long minSpeed = Long.MAX_VALUE;
            for (long one : tmpList) {
                sumSpeed += one;
                if (one > maxSpeed)
                    maxSpeed = one;
                if (one < minSpeed)
                    minSpeed = one;
            }
            long avgSpeed = tmpList.size() > 0 ? sumSpeed / tmpList.size() : 0;
            SSMPDownData data = new SSMPDownData();
            data.setSpeeds(intervalSpeedData);
            data.setMaxSpeed(maxSpeed);
            data.setMinSpeed(tmpList.isEmpty() ? 0 : minSpeed);
            data.setAvgSpeed(avgSpeed);
            return data;
        }

        /**
         * 计算当前间隔的速度，并与平均速度对齐
         *
         * @return Interval Speed
         */
        private long calcIntervalResult(long intervalTime) {
            // The average uses real elapsed time, while the interval speed divides by the nominal
            // interval. Example: 5,000,000 bytes after 2000 ms gives an average of 2,500,000 B/s.
            // A gain of 1,000,000 bytes in a 500 ms interval gives 2,000,000 B/s. That is below
            // the average, so it is replaced with a value from 2,500,000 up to under 3,125,000.
            // Values between the average and 1.25 times the average are kept as measured.
            long currentTime = SystemClock.elapsedRealtime();
            long useTime = currentTime - startTime;
            long currentData = getCurrentCumData();
            long avgSpeed = currentData * 1000L / useTime;
            long intervalSpeed = (currentData - lastData) * 1000L / intervalTime;

            if (intervalSpeed < avgSpeed) {
                intervalSpeed = (long) (avgSpeed * (1+Math.random()*0.25));
            } else if (intervalSpeed > avgSpeed * speedRate) {
                intervalSpeed = (long) (avgSpeed * (1+Math.random()*0.25));
            }

            // Moves the baseline so the next interval measures only its own new bytes.
            lastData = currentData;
            intervalSpeedData.add(intervalSpeed);
            return intervalSpeed;
        }


        /**
         * Runs on the scheduler thread once per interval and owns the shutdown of the reader pool,
         * the scheduler and the main latch.
         */
        class MainRunnble implements Runnable {

            private long totalTime;
            private long intervalTime;
            private long ignoreTime;
            private int threadCount;
            private SsmpAsyncTaskData<SSMPDownData> resultData;
            private ExecutorService fixedThreadPool;
            private CountDownLatch mainDownLatch;
            private ScheduledExecutorService mainSchedule;

            public MainRunnble(long totalTime, long intervalTime, int threadCount, long ignoreTime, SsmpAsyncTaskData<SSMPDownData> resultData, ExecutorService fixedThreadPool, CountDownLatch mainDownLatch, ScheduledExecutorService mainSchedule) {
                this.totalTime = totalTime;
                this.intervalTime = intervalTime;
                this.ignoreTime = ignoreTime;
                this.threadCount = threadCount;
                this.resultData = resultData;
                this.fixedThreadPool = fixedThreadPool;
                this.mainDownLatch = mainDownLatch;
                this.mainSchedule = mainSchedule;
            }

            @Override
            public void run() {
                // Allows one interval beyond totalTime; e.g. totalTime 10000 and interval 500 stop
                // at the first tick at or after 10,500 ms.
                if ((SystemClock.elapsedRealtime() - startTime >= totalTime + intervalTime)) {
                    isStop = true;
                }
                boolean isThreadFail = false;
                // 2^threadCount - 1 has one bit per reader; e.g. 3 readers give 7, meaning readers
                // 0, 1 and 2 all failed.
                if (threadFailSets == (Math.pow(2, threadCount) - 1)) {
                    isStop = true;
                    isThreadFail = true;
                }

                // A stop from outside also lands here on the next tick and produces a normal
                // result. shutdown does not interrupt readers; they leave their loops through
                // isStop.
                if (isStop) {
                    if (!isThreadFail) {
                        SSMPDownData ssmpDownData = calcResult(ignoreTime, intervalTime);
                        resultData.setData(ssmpDownData);
                    } else {
                        resultData.setErrCode(ErrorConstant.ERROR_PROCESS_DOWN_CONNECTING_FAIL);
                        resultData.setErrMsg("downloading connect fail");
                    }

                    fixedThreadPool.shutdown();
                    mainDownLatch.countDown();
                    mainSchedule.shutdown();
                } else {
                    long intervalSpeed = calcIntervalResult(intervalTime);
                    publishProgress(intervalSpeed);
                }
            }
        }


        /**
         * One reader that reconnects up to maxConnectCount times and keeps its own counters for
         * the report rows.
         */
        class DownloadRunnable implements Runnable {

            private CountDownLatch countDownLatch;
            private SSMPDownTactics tactics;
            private int threadNum;

            private long threadStartTime;
            private long useTime;

            /**
             * Bytes this reader counted while isStartCum was true; connectTime is the duration of
             * the most recent successful connect.
             */
            private long data = 0;
            private long connectTime; // ms
            private long connectCount = 0;
            private int maxConnectCount = 3;

            public DownloadRunnable(SSMPDownTactics ssmpDownTactics, CountDownLatch countDownLatch, int threadNum) {
                this.countDownLatch = countDownLatch;
                this.tactics = ssmpDownTactics;
                this.threadNum = threadNum;
            }

            public String getHost() {

                if (tactics != null) {
                    return tactics.getNodeIP() + ":" + tactics.getPort();
                }
                return "";
            }

            public long getData() {
                return data;
            }

            public long getConnectTime() {
                return connectTime;
            }

            public long getConnectCount() {
                return connectCount;
            }

            /**
             * useTime is set only when the reader exits, so until then this returns the time
             * elapsed so far.
             */
            public long getUseTime() {
                if (useTime > 0)
                    return useTime;

                return SystemClock.elapsedRealtime() - threadStartTime;
            }

            @Override
            public void run() {
                download(tactics, countDownLatch);
            }

            private void download(SSMPDownTactics tactics, CountDownLatch countDownLatch) {
                String path = "";
                connectTime = 0;
                connectCount = 0;
                useTime = 0;
                threadStartTime = SystemClock.elapsedRealtime();
                if (TextUtils.isEmpty(tactics.getHttpUrl())) {
                    path = "https://" + tactics.getNodeIP() + ":" + tactics.getPort();
                    if (tactics.getFilePath() != null) {
                        if (tactics.getFilePath().startsWith("/")) {
                            path += tactics.getFilePath();
                        } else {
                            path += "/" + tactics.getFilePath();
                        }
                    }

                    path += "?size=" + 50 * 1000 * 1000;
                } else {
                    path = tactics.getHttpUrl();
                }
                // The shared socket factory is prepared only for https paths.
                if (path.startsWith("https")) {
                    setUpHttpsURLConnection();
                }
                SLog.i(TAG, "下载线程："+Thread.currentThread().getName()+":"+path);
                byte[] buffer = new byte[5 * 1024];
                int len = -1;
                URL url = null;
                try {
                    url = new URL(path);
                } catch (MalformedURLException e) {
                }

                HttpURLConnection connection = null;
                InputStream is = null;
                // On a malformed URL the reader counts down its latch share and returns without
                // any attempt.
                if (url == null) {
                    isConnectSuc |= false;
                    countDownLatch.countDown();
                    return;
                }
                try {
                    int overTime = tactics.getOverTime() > 0 ? tactics.getOverTime() : 3 * 1000;
                    // 每次连接失败或读取结束后重新连接，直到达到最大连接次数
                    while (!isStop && connectCount < maxConnectCount) {
                        try {
                            connectCount++;
                            connection = (HttpURLConnection) url.openConnection();
                            if (connection instanceof HttpsURLConnection && path.startsWith("https")) {
                                HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                                httpsConnection.setHostnameVerifier(speedHostnameVerifier);
                                if (speedSslSocketFactory != null) {
                                    httpsConnection.setSSLSocketFactory(speedSslSocketFactory);
                                }
                            }

                            connection.setUseCaches(false);
                            connection.setRequestMethod("GET");
                            connection.setConnectTimeout(overTime);
                            connection.setReadTimeout(overTime);
                            long startConnectTime = SystemClock.elapsedRealtime();
                            connection.connect();
                            connectTime = SystemClock.elapsedRealtime() - startConnectTime;
                            isConnectSuc |= true;
                            // Counting down on every successful connect releases this reader's
                            // share the first time it connects.
                            countDownLatch.countDown();
                            is = connection.getInputStream();
                            while (!isStop && (len = is.read(buffer)) >= 0) {
                                if (isStartCum) {
                                    // The lock makes the read-add-write on cumData atomic across
                                    // readers, which volatile alone does not do.
                                    synchronized (FullTcpDownload.this) {
                                        cumData += len;
                                    }
                                    data += len;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            try{
                            // Short pause before the next attempt.
                            Thread.sleep(50);
                            }catch (Exception e1) {
                            }
                            // Only a final failed attempt outside a stop marks this reader's
                            // failure bit, computed as 2^threadNum.
                            if (connectCount == maxConnectCount) {
                                if (!isStop) {
                                    isConnectSuc |= false;
                                    countDownLatch.countDown();
                                    threadFailSets |= (long) (Math.pow(2, this.threadNum)); // 是否是连接失败的
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SLog.i(TAG, "下载线程："+Thread.currentThread().getName()+"-Exception:"+e.toString());
                    if (!isStop) {
                        isConnectSuc |= false;
                        countDownLatch.countDown();
                        threadFailSets |= (long) (Math.pow(2, this.threadNum));
                    }
                } finally {
                    // Recorded on every exit path so getUseTime reports the reader's full
                    // lifetime.
                    useTime = SystemClock.elapsedRealtime() - threadStartTime;
                    SLog.i(TAG, "下载线程："+Thread.currentThread().getName()+"-finally");
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
    }
}
