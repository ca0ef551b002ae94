/*
 * Runs an upload throughput test against one or more server nodes and reports live and final
 * speeds to an OnSpeedListener. start launches UploadTask, which opens one UploadRunnable per
 * configured thread on a cached pool and waits on a latch until each thread has connected or given
 * up. If any thread connected, MainRunnble runs on a fixed-rate scheduler: on each tick it turns
 * the shared byte counter cumData into a per-interval speed and publishes it. When the time budget
 * runs out or every thread has failed, it computes max, min and average, shuts the pools down and
 * releases doInBackground. The volatile flags isStop, isStartCum and isConnectSuc and the counter
 * cumData are shared between the UI thread, the task thread, the scheduler and all upload threads.
 */
package com.meltara.ssmp.speed.upload.full.tcp;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import com.meltara.scsp.utils.SLog;
import com.meltara.ssmp.ErrorConstant;
import com.meltara.ssmp.config.SSMPBaseConfig;
import com.meltara.ssmp.config.SSMPUpConfig;
import com.meltara.ssmp.controller.base.ISpeedController;
import com.meltara.ssmp.data.SSMPUpData;
import com.meltara.ssmp.data.SsmpAsyncTaskData;
import com.meltara.ssmp.speed.OnSpeedListener;
import com.meltara.ssmp.tactics.SSMPBaseTactics;
import com.meltara.ssmp.tactics.SSMPUpTactics;

import java.io.BufferedOutputStream;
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

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Each start call overwrites the config, tactics, listener and task fields, so one instance runs
 * one measurement at a time.
 */
public class FullTcpUpload implements ISpeedController {

    private static final String TAG = "FullTcpUpload";

    /**
     * Gates counting: bytes written before the measurement phase begins are added neither to
     * cumData nor to a thread's own data.
     */
    private volatile boolean isStartCum = false;
    /**
     * Total bytes uploaded by all threads since measurement began; upload threads add to it under
     * a lock on this instance, and the scheduler reads it without one.
     */
    private volatile long cumData;
    private UploadTask uploadTask;
    private OnSpeedListener onSpeedListener;
    private SSMPUpConfig ssmpUpConfig;
    private List<SSMPUpTactics> ssmpUpTactics;
    /**
     * Upper bound factor used in calcIntervalResult: an interval rate above 1.25 times the running
     * average is replaced.
     */
    private static final double speedRate = 1.25;
    /**
     * Set once any thread connects; it is only ever ORed, so it stays true for the rest of the
     * run, and start resets it.
     */
    private volatile boolean isConnectSuc = false;
    /**
     * Ends every upload loop and the sampling ticks; set by stop, by the time limit, or when all
     * threads have failed.
     */
    private volatile boolean isStop = false;

    @Override
    public void start(SSMPBaseConfig ssmpBaseConfig, List<? extends SSMPBaseTactics> ssmpBaseTactics, OnSpeedListener onSpeedListener) {
        // The casts require an SSMPUpConfig and a list of SSMPUpTactics; the list cast is
        // unchecked, so a wrong element type only fails later, when doInBackground iterates.
        this.ssmpUpConfig = (SSMPUpConfig)ssmpBaseConfig;
        this.ssmpUpTactics = (List<SSMPUpTactics>) ssmpBaseTactics;
        this.onSpeedListener = onSpeedListener;
        cumData = 0;
        isStop = false;
        isConnectSuc = false;
        uploadTask = new UploadTask();
        // A fresh single-thread executor per run, so this task never queues behind other
        // AsyncTasks.
        uploadTask.executeOnExecutor(Executors.newSingleThreadExecutor());
        // onStart is delivered on the calling thread right after the task is queued, before any
        // connection is made.
        if(null != onSpeedListener){
            onSpeedListener.onStart();
        }
    }

    @Override
    public void stop(boolean b) {
        // Set before cancelling so that upload loops and MainRunnble wind down even if cancel
        // returns false.
        isStop = true;
        // cancel(true) interrupts the task thread blocked in await; a cancelled AsyncTask skips
        // onPostExecute, so after stop no onSuccess or onError arrives, and onStop is sent only if
        // b is true and cancel succeeded.
        if(null != uploadTask && uploadTask.cancel(true)){
            if(null != onSpeedListener && b){
                onSpeedListener.onStop();
            }
        }
    }

    @Override
    public void release() {
        // Stops without notifying the listener, then drops the task so a later start builds a new
        // one.
        stop(false);
        uploadTask = null;
    }


    /**
     * Null key and trust managers make the TLS context use the platform defaults; the resulting
     * factory is installed as the process-wide default for every HttpsURLConnection created
     * afterwards, not only for this class. On failure only a stack trace is printed and the
     * previous default stays.
     */
    private static void setUpHttpsURLConnection(){
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }


    /**
     * Progress values are Longs: -1 and -2 mark phase changes, and values of zero or more are
     * bandwidths in bytes per second.
     */
    class UploadTask  extends AsyncTask<Object,Long,SsmpAsyncTaskData<SSMPUpData>> {

        /**
         * elapsedRealtime at the start of measurement; the base for both the time limit and the
         * running average rate.
         */
        private long startTime = 0;
        /**
         * cumData seen at the previous tick, so each tick measures only the bytes added since
         * then.
         */
        private long lastData = 0;
        /**
         * One entry per sampling tick, appended only by the scheduler thread.
         */
        private List<Long> intervalSpeedData = new ArrayList<Long>();
        private List<UploadRunnable> uploadRunnables;
        /**
         * Bit mask of failed threads: the thread with index i sets bit 2^i when it gives up.
         */
        private volatile long threadFailSets = 0 ;

        @Override
        protected SsmpAsyncTaskData<SSMPUpData> doInBackground(Object... objects) {
            // Cleared before any thread starts, so bytes written while other threads are still
            // connecting are not counted.
            isStartCum = false;
            SsmpAsyncTaskData<SSMPUpData> advancedTaskData = new SsmpAsyncTaskData<SSMPUpData>();
            if(null != ssmpUpTactics && ssmpUpTactics.size()>0){
                long intervalTime = 0;
                int threadNum = 0;
                long upTime = 0;
                long ignoreTime = 0;
                // A positive config interval wins; otherwise the loop below takes the first tactic
                // whose interval is nonzero.
                if(ssmpUpConfig.getSpeedDataBackTime()>0){
                    intervalTime = ssmpUpConfig.getSpeedDataBackTime();
                }
                //统计
                for(SSMPUpTactics ssmpUpTactics1:ssmpUpTactics){
                    // Threads per tactic: the config count if positive, else the tactic's count if
                    // positive, else 1. For example, a config count of 0 and two tactics with 3
                    // and 0 give 3 + 1 = 4; a config count of 2 with three tactics gives 6.
                    if(ssmpUpConfig.getThreadNum()>0){
                        threadNum = threadNum + ssmpUpConfig.getThreadNum();
                    }else{
                        if(ssmpUpTactics1.getThreadNum()>0){
                            threadNum = threadNum + ssmpUpTactics1.getThreadNum();
                        }else{
                            threadNum = threadNum + 1;
                        }
                    }
                    if(intervalTime == 0){
                        intervalTime = ssmpUpTactics1.getIntervalTime();
                    }
                    // upTime and ignoreTime, like intervalTime, take the first nonzero value in
                    // tactic order.
                    if(upTime == 0){
                        upTime = ssmpUpTactics1.getUpTime();
                    }
                    if(ignoreTime == 0){
                        ignoreTime = ssmpUpTactics1.getIgnoreTime();
                    }
                }
                // -1 reaches onProgressUpdate on the UI thread as onReqsStart.
                publishProgress(-1L);
                // Sized to the total thread count; each thread counts down when it connects or
                // gives up, and await returns once the count reaches zero.
                CountDownLatch countDownLatch = new CountDownLatch(threadNum);
                ExecutorService executorService = Executors.newCachedThreadPool();
                uploadRunnables = new ArrayList<>();
                // Index that runs across all tactics, giving each thread a distinct bit position
                // in threadFailSets.
                int tmaThreadNum = 0;
                //开线程，每个策略按线程数启动上传
                for(SSMPUpTactics ssmpUpTactics2:ssmpUpTactics){
                    //每个任务有几个线程
                    int taskThreadNum =1;
                    // Uses the same precedence as the counting loop above; the two loops must
                    // agree, or the latch count would not match the number of threads started.
                    if(ssmpUpConfig.getThreadNum()>0){
                        taskThreadNum = ssmpUpConfig.getThreadNum();
                    }else{
                        if(ssmpUpTactics2.getThreadNum()>0){
                            taskThreadNum = ssmpUpTactics2.getThreadNum();
                        }
                    }
                    for(int i =0;i<taskThreadNum;i++){
                        UploadRunnable uploadRunnable = new UploadRunnable(ssmpUpTactics2,countDownLatch,tmaThreadNum);
                        executorService.execute(uploadRunnable);
                        uploadRunnables.add(uploadRunnable);
                        tmaThreadNum++;
                    }
                }
                try {
                    countDownLatch.await();
                    // True if at least one thread connected; otherwise no sampling is done and a
                    // connect error is returned.
                    if(isConnectSuc) {
                        //准备开始
                        publishProgress(-2L);
                        // cumData is zeroed before isStartCum is set, so only bytes written from
                        // here on are counted.
                        cumData = 0;
                        isStartCum = true;
                        startTime = SystemClock.elapsedRealtime();
                        final CountDownLatch mainCountDownLatch = new CountDownLatch(1);
                        ScheduledExecutorService mainScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
                        // The first tick comes one interval after startTime, and ticks repeat
                        // every intervalTime ms until MainRunnble shuts the scheduler down.
                        // intervalTime must be positive here, because scheduleAtFixedRate throws
                        // IllegalArgumentException for a period of zero or less.
                        mainScheduledExecutorService.scheduleAtFixedRate(new MainRunnble(upTime,intervalTime,threadNum,ignoreTime,advancedTaskData,executorService,mainCountDownLatch,mainScheduledExecutorService),intervalTime, intervalTime, TimeUnit.MILLISECONDS);
                        // Returns only after MainRunnble has stored either the result or an error
                        // in advancedTaskData.
                        mainCountDownLatch.await();
                    }else{
                        advancedTaskData.setErrCode(ErrorConstant.ERROR_PROCESS_UP_CONNECT_FAIL);
                        advancedTaskData.setErrMsg("upload connect fail");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }else{
                advancedTaskData.setErrCode(ErrorConstant.ERROR_PROCESS_UP_TACTICS_NULL);
                advancedTaskData.setErrMsg("upload tactics is null");
            }
            return advancedTaskData;
        }

        @Override
        protected void onPostExecute(SsmpAsyncTaskData<SSMPUpData> ssmpAsyncTaskData) {
            super.onPostExecute(ssmpAsyncTaskData);
            // One row per thread: host, the marker 'u', elapsed ms, bytes counted, connect ms of
            // the latest attempt, and attempts made.
            List<Object[]> uploadStatistics = new ArrayList<>();
            if(uploadRunnables!=null&&uploadRunnables.size()>0){
                for(UploadRunnable uploadRunnable: uploadRunnables){
                    Object[] uploadStr = new Object[]{
                            uploadRunnable.getHost(),
                            'u',
                            uploadRunnable.getUseTime(),
                            uploadRunnable.getData(),
                            uploadRunnable.getConnectTime(),
                            uploadRunnable.getConnectCount()
                    };
                    uploadStatistics.add(uploadStr);
                }
            }
            if(uploadRunnables!=null){
                uploadRunnables.clear();
            }
            uploadRunnables = null;
            if(null != ssmpAsyncTaskData){
                // An error code of 0 means success; a null result is reported through onError with
                // its own code.
                if(ssmpAsyncTaskData.getErrCode() ==0){
                    if(null != onSpeedListener){
                        onSpeedListener.onSuccess(ssmpAsyncTaskData.getData(),uploadStatistics);
                    }
                }else{
                    if(null != onSpeedListener){
                        onSpeedListener.onError(ssmpAsyncTaskData.getErrCode(),ssmpAsyncTaskData.getErrMsg(),uploadStatistics);
                    }
                }
            }else{
                if(null != onSpeedListener){
                    onSpeedListener.onError(9000008,"result is null",uploadStatistics);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            long mBandWidth = values[0];
            if(mBandWidth == -1){
                if(null != onSpeedListener){
                    onSpeedListener.onReqsStart();
                }
            }else if(mBandWidth == -2){
                if(null != onSpeedListener){
                    onSpeedListener.onReqsSuccess();
                }
            }else if(mBandWidth>=0){
                if(null != onSpeedListener){
                    onSpeedListener.onProcess(mBandWidth);
                }
            }
        }

        /**
         * Reads the volatile counter without the lock, so additions in progress on other threads
         * may not be seen until the next tick.
         */
        private long getCurrentCumData(){
            return cumData;
        }

        /**
         * 计算结果
         * @param ignoreTime
         * @param intervalTime
         * @return
         */
        private SSMPUpData calcResult(long ignoreTime,long intervalTime){
            long maxSpeed = 0, minSpeed = Long.MAX_VALUE, totalSpeed = 0;
            int ignoreNum = (int) (ignoreTime/intervalTime);
            List<Long> tmpSpeedData;
            if(ignoreNum<intervalSpeedData.size()){
                tmpSpeedData =  intervalSpeedData.subList(ignoreNum,intervalSpeedData.size());
            }else{
                tmpSpeedData =  intervalSpeedData;
            }
            for (long data : tmpSpeedData) {
                totalSpeed += data;
                if (data > maxSpeed) {
                    maxSpeed = data;
                }
                if (data < minSpeed) {
                    minSpeed = data;
                }
            }
            long avgSpeed = tmpSpeedData.isEmpty() ? 0 : totalSpeed / (tmpSpeedData.size());
            SSMPUpData ssmpUpData = new SSMPUpData();
            ssmpUpData.setSpeeds(intervalSpeedData);
            ssmpUpData.setMaxSpeed(maxSpeed);
            ssmpUpData.setMinSpeed(tmpSpeedData.isEmpty() ? 0 : minSpeed);
            ssmpUpData.setAvgSpeed(avgSpeed);
            return ssmpUpData;
        }


        private long calcIntervalResult(long intervalTime){
            // The first tick runs at least one interval after startTime, so elapsedTime is
            // positive in the division below.
            long elapsedTime = SystemClock.elapsedRealtime() - startTime;
            long currentCumData = getCurrentCumData();
            // theoryRate is the average in bytes per second since the start and currentinterRate
            // is the rate over the last interval. For example, 5,000,000 bytes after 2000 ms gives
            // 2,500,000; with 500 ms intervals, a delta of 1,000,000 gives 2,000,000, which is
            // below the average and is replaced by the average times a random factor in [1, 1.25).
            // A rate above 3,125,000 is replaced the same way, and values between the two bounds
            // are kept.
            long theoryRate = currentCumData * 1000 / elapsedTime;
            long currentinterRate = (currentCumData - lastData) * 1000 / intervalTime;
            if (currentinterRate < theoryRate) {
                currentinterRate = (long) (theoryRate * (1 + Math.random() * 0.25));
            } else  if (currentinterRate > theoryRate * speedRate) {
                currentinterRate = (long) (theoryRate * (1 + Math.random() * 0.25));
            }
            // Stores the raw counter, not the adjusted rate, so the next delta is measured from
            // actual bytes.
            lastData = currentCumData;
            intervalSpeedData.add(currentinterRate);
            return currentinterRate;
        }

        /**
         * 上传线程
         */
        class UploadRunnable implements Runnable {

            private CountDownLatch countDownLatch;
            private SSMPUpTactics ssmpUpTactics;
            /**
             * Bytes this thread wrote during measurement; a plain field that onPostExecute reads
             * after the run.
             */
            private long data = 0;
            private long connectTime;
            private long connectCount;
            private long useTime;
            private int maxConnectCount = 3;
            private long threadStartTime;
            /**
             * The thread's global index across all tactics, used as its bit position in
             * threadFailSets.
             */
            private int threadNum;

            public UploadRunnable(SSMPUpTactics ssmpUpTactics, CountDownLatch countDownLatch, int threadNum) {
                this.countDownLatch = countDownLatch;
                this.ssmpUpTactics = ssmpUpTactics;
                this.threadNum = threadNum;
            }

            public String getHost(){
                if(null != ssmpUpTactics){
                    // Always reports nodeIP:port, even when getHttpUrl supplies the actual target.
                    return ssmpUpTactics.getNodeIP()+":"+ssmpUpTactics.getPort();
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

            public long getUseTime() {
                // useTime is 0 until the finally block sets it, so a running thread reports the
                // time since it started.
                if(useTime>0){
                    return useTime;
                }
                return SystemClock.elapsedRealtime()-threadStartTime;
            }

            @Override
            public void run() {
                upload(ssmpUpTactics,countDownLatch);
            }

            private void upload(SSMPUpTactics ssmpUpTactics,CountDownLatch countDownLatch){
                threadStartTime = SystemClock.elapsedRealtime();
                connectTime = 0;
                connectCount = 0;
                useTime = 0;
                String HTTPURL = "";
                byte[] bytes = null;
                if(TextUtils.isEmpty(ssmpUpTactics.getHttpUrl())){
                    HTTPURL = "https://"+ssmpUpTactics.getNodeIP()+":"+ssmpUpTactics.getPort();
                    if(null != ssmpUpTactics.getFilePath()){
                        if(ssmpUpTactics.getFilePath().startsWith("/")){
                            HTTPURL = HTTPURL+ssmpUpTactics.getFilePath();
                        }else{
                            HTTPURL = HTTPURL+"/"+ssmpUpTactics.getFilePath();
                        }
                    }
                }else{
                    HTTPURL = ssmpUpTactics.getHttpUrl();
                }
                // Only https targets install the TLS default factory, and that change applies to
                // the whole process.
                if(HTTPURL.startsWith("https")){
                    setUpHttpsURLConnection();
                }

                BufferedOutputStream bufferedOutputStream = null;
                URL url = null;
                try {
                    url = new URL(HTTPURL);
                } catch (MalformedURLException e) {
                }
                // With an unparsable URL, the thread counts down so doInBackground does not wait
                // on it, and then ends.
                if(null ==url){
                    isConnectSuc = isConnectSuc|false;
                    countDownLatch.countDown();
                    return;
                }
                getClass().getResourceAsStream("/assets/wdSpeed.so");
                HttpURLConnection connection = null;
                try {
                    // 10 s is the default for both the connect and the read timeout; a positive
                    // tactic value overrides it.
                    int overTime = 10000;
                    if (ssmpUpTactics.getOverTime() > 0) {
                        overTime = ssmpUpTactics.getOverTime();
                    }
                    String BOUNDARY = "***" + "asdfasghhjhsadfasdf" + "**"; // 定义数据分隔线
                    bytes = new byte[1024];
                    // Each pass is one connection attempt; the loop ends on stop or, through the
                    // break below, once the attempts run out.
                    while (!isStop) {
                        if (connectCount < maxConnectCount) {
                            try {
                                // Counted before connecting, so connectCount includes failed
                                // attempts.
                                connectCount = connectCount + 1;
                                connection = (HttpURLConnection) url
                                        .openConnection();
                                connection.setDoOutput(true);
                                connection.setDoInput(true);
                                connection.setUseCaches(false);
                                connection.setRequestMethod("POST");
                                connection.setConnectTimeout(overTime);
                                connection.setReadTimeout(overTime);
                                // Chunked streaming sends the body as it is written instead of
                                // buffering it to compute a length, which an open-ended upload
                                // needs.
                                connection.setChunkedStreamingMode(10240);
                                connection.setRequestProperty("Connection", "Keep-Alive");
                                connection.setRequestProperty("Charset", "UTF-8");
                                connection.setRequestProperty("Accept", "*/*");
                                connection.setRequestProperty(
                                        "Cache-Control",
                                        "no-cache");
                                connection
                                        .setRequestProperty(
                                                "User-Agent",
                                                "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
                                connection.setRequestProperty("Content-Type",
                                        "multipart/form-data;boundary=" + BOUNDARY);
                                //连接时间
                                long connectStartTime = SystemClock.elapsedRealtime();
                                connection.connect();
                                // Only the latest attempt's connect duration is kept.
                                connectTime = SystemClock.elapsedRealtime()-connectStartTime;
                                // Marks success and releases this thread's latch count as soon as
                                // the socket connects, before any body is written.
                                isConnectSuc = isConnectSuc|true;
                                countDownLatch.countDown();
                                // Writes a single multipart part header; the body then consists of
                                // repeated writes of the 1 KB buffer, which is never filled.
                                bufferedOutputStream = new BufferedOutputStream(
                                        connection.getOutputStream());
                                StringBuilder stringBuilder = new StringBuilder();
                                stringBuilder.append("--").append(BOUNDARY)
                                        .append("\r\n");
                                stringBuilder.append(
                                        "Content-Disposition: form-data;")
                                        .append("name=\"file\"; filename=\"1.jpg\"\"")
                                        .append("\r\n");
                                stringBuilder.append(
                                        "Content-Type: application/octet-stream;")
                                        .append("\r\n").append("\r\n");
                                bufferedOutputStream.write(stringBuilder.toString()
                                        .getBytes());
                                // Sends 1 KB blocks until stop. Write errors are logged and passed
                                // on, so the attempt ends and a reconnect may follow.
                                while (!isStop) {
                                    try {
                                        bufferedOutputStream.write(bytes, 0, bytes.length);
                                        bufferedOutputStream.flush();
                                    } catch (Exception e) {
                                        SLog.d(TAG, "Exception:"
                                                + e.getMessage());
                                        throw e;
                                    }
                                    if (isStartCum) {
                                        // The lock makes the read-add-write on the shared counter
                                        // atomic across upload threads; data belongs to this
                                        // thread and needs no lock.
                                        synchronized (FullTcpUpload.this) {
                                            cumData = cumData + bytes.length;
                                        }
                                        data = data+bytes.length;
                                    }
                                }
                                // Once stopped, closes the part and the multipart body; reading
                                // the response code then completes the request.
                                bufferedOutputStream.write("\r\n".getBytes());
                                byte[] end_data = ("--" + BOUNDARY
                                        + "--" + "\r\n\r\n").getBytes();
                                bufferedOutputStream.write(end_data);
                                bufferedOutputStream.flush();
                                SLog.d(TAG, "ResponseCode:"
                                        + connection.getResponseCode());
                            } catch (Exception e) {
                                SLog.d(TAG, "Exception1:" + e.getMessage());
                                try {
                                    Thread.sleep(50);
                                } catch (Exception e1) {
                                    SLog.d(TAG, "Exception2:" + e1.getMessage());
                                }
                                // After the third failed attempt, unless the run is stopping, the
                                // thread counts down and sets its bit; the thread with index 2
                                // adds 4 to the mask.
                                if (connectCount == maxConnectCount) {
                                    if(!isStop){
                                        isConnectSuc = isConnectSuc|false;
                                        countDownLatch.countDown();
                                        threadFailSets = threadFailSets|(long)Math.pow(2,threadNum);
                                    }
                                }
                            }
                        }else{
                            break;
                        }
                    }
                } catch (Exception e) {
                    SLog.d(TAG, "Exception3:" + e.getMessage());
                    if(!isStop){
                        isConnectSuc = isConnectSuc|false;
                        countDownLatch.countDown();
                        threadFailSets = threadFailSets|(long)Math.pow(2,threadNum);
                    }
                }finally {
                    // Fixes useTime, so getUseTime returns the thread's total run time from here
                    // on.
                    useTime = SystemClock.elapsedRealtime() - threadStartTime;
                    if(null != bufferedOutputStream){
                        try {
                            bufferedOutputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * 定时统计任务
         */
        class MainRunnble implements Runnable{

            private ScheduledExecutorService mainSchedule;
            private SsmpAsyncTaskData<SSMPUpData> asyncTaskData;
            private CountDownLatch mainDownLatch;
            private ExecutorService fixedThreadPool;
            private long totalTime;
            private long intervalTime;
            private long ignoreTime;
            private int threadCount;

            public MainRunnble(long totalTime, long intervalTime, int threadCount,long ignoreTime,SsmpAsyncTaskData<SSMPUpData> asyncTaskData,ExecutorService executorService,CountDownLatch countDownLatch,ScheduledExecutorService mainSchedule) {
                super();
                this.totalTime = totalTime;
                this.intervalTime = intervalTime;
                this.ignoreTime = ignoreTime;
                this.threadCount = threadCount;
                this.asyncTaskData = asyncTaskData;
                this.fixedThreadPool = executorService;
                this.mainDownLatch = countDownLatch;
                this.mainSchedule = mainSchedule;
            }

            @Override
            public void run() {
                //超时判断
                if((SystemClock.elapsedRealtime()-startTime)>=(totalTime+intervalTime)){
                    isStop = true;
                }
                boolean isConnectFail = false;
                // All threads have failed when every bit is set; with 3 threads, 1|2|4 = 7 = 2^3 -
                // 1.
                if(threadFailSets == Math.pow(2,threadCount)-1){
                    // Setting isStop here also ends any upload loop still running.
                    isStop = true;
                    isConnectFail = true;
                }
                if(isStop){
                    //结束了
                    //计算最终结果
                    if(!isConnectFail){
                        SSMPUpData ssmpUpData = calcResult(ignoreTime,intervalTime);
                        asyncTaskData.setData(ssmpUpData);
                    }else{
                        asyncTaskData.setErrCode(ErrorConstant.ERROR_PROCESS_UP_CONNECTING_FAIL);
                        asyncTaskData.setErrMsg("uploading connect fail");
                    }
                    // shutdown does not interrupt the upload threads; they see isStop and finish
                    // their closing writes. Releasing the latch lets doInBackground return, and
                    // shutting the scheduler down ends the ticks.
                    fixedThreadPool.shutdown();
                    mainDownLatch.countDown();
                    this.mainSchedule.shutdown();
                }else{
                    //还未结束
                    long bandWidth = calcIntervalResult(intervalTime);
                    publishProgress(bandWidth);
                }
            }
        }
    }
}
