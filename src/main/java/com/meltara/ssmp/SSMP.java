/*
 * Runs one network measurement round as a process-wide singleton. start claims the state flag
 * under a lock, keeps the config and listener, builds a data controller (supplied or default) and
 * an inner process controller, announces TYPE_PROGRESS_ALL, then runs an AsyncTask that asks the
 * data controller for tactics. When that succeeds the tactics summary is reported as
 * TYPE_PROGRESS_REQS and handed to the process controller. The inner controller's callbacks
 * translate PROCESS_* codes to TYPE_PROGRESS_* codes, pass the data through the data controller,
 * and fan each event out to the start listener and then the registered listener list. state is 1
 * from start until finishSSMP, stop or a failure resets it.
 */
package com.meltara.ssmp;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.meltara.scsp.utils.SLog;
import com.meltara.scsp.utils.VersionUtil;
import com.meltara.ssmp.config.SSMPConfig;
import com.meltara.ssmp.controller.DataController;
import com.meltara.ssmp.controller.ProcessController;
import com.meltara.ssmp.controller.base.IDataController;
import com.meltara.ssmp.controller.base.IProcessController;
import com.meltara.ssmp.data.SSMPBaseData;
import com.meltara.ssmp.data.SSMPData;
import com.meltara.ssmp.data.SSMPNodeData;
import com.meltara.ssmp.data.SsmpAsyncTaskData;
import com.meltara.ssmp.tactics.SSMPDownTactics;
import com.meltara.ssmp.tactics.SSMPTactics;
import com.meltara.ssmp.tactics.SSMPUpTactics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 进行ssmp调度
 */
public class SSMP {

    /**
     * Also the lock for getInstance; string literals are interned, so any code synchronizing on
     * the literal "SSMP" shares this lock.
     */
    private static final String TAG = "SSMP";

    // 执行所有模块的类型常量
    public static final int MODULE_ALL = 1 | (1 << 1) | (1 << 2);
    // 0x1执行ping模块的类型常量
    public static final int MODULE_PING = 1; // 1
    // 0x2执行下载模块的类型常量
    public static final int MODULE_DWON = 1 << 1; // 2
    // 0x4执行上传模块的类型常量
    public static final int MODULE_UP = 1 << 2; // 4

    // ssmp进程回调的细分类型：所有
    public static final int TYPE_PROGRESS_ALL = 0;
    // ssmp进程回调的细分类型：ping
    public static final int TYPE_PROGRESS_PING = 1;
    // ssmp进程回调的细分类型：下载
    public static final int TYPE_PROGRESS_DOWN = 2;
    // ssmp进程回调的细分类型：上传
    public static final int TYPE_PROGRESS_UP = 3;
    // ssmp进程回调的细分类型：请求调度
    public static final int TYPE_PROGRESS_REQS = 4;
    // ssmp进程回调的细分类型：请求下载调度
    public static final int TYPE_PROGRESS_DOWN_REQS = 5;
    // ssmp进程回调的细分类型：请求上传调度
    public static final int TYPE_PROGRESS_UP_REQS = 6;

    // ssmp版本号
    public static final String version = "2.5.1";
    // lib本支持版本号
    private static final String libVersion = "2.0.2";

    /**
     * release sets this to null, so the next getInstance builds a fresh instance while callers
     * holding the old one keep using it.
     */
    private static SSMP ssmp;

    // SSMP的监听
    private List<OnSSMPListener> onSSMPListeners = new ArrayList<OnSSMPListener>();

    private IDataController dataController;
    private IProcessController processController;
    private SSMPConfig ssmpConfig;
    private String unionCode;
    /**
     * Only replaced when start receives a non-null listener, so a later start(null) run still
     * reports to the previous listener until release clears it.
     */
    private OnSSMPListener onSSMPListenerSoftReference;
    /**
     * The dispatch task of the latest start; stop cancels it, and a cancelled AsyncTask does not
     * run onPostExecute, so no tactics reach the process controller.
     */
    private AsyncTask dataTask;
    // 0：idel 1：startflag
    private int state = 0;
    /**
     * Persists across runs and is pushed into the data controller by the public initController
     * only when non-empty.
     */
    private String url = null;

    // 错误：SSMP 运行中
    public static final int ERROR_RUNNING = 2900001;
    // 错误：SSMP 版本错误
    public static final int ERROR_LIB_VERSION = 2900002;
    // 错误：SSMP contrller为空
    public static final int ERROR_CONTROLLER_NULL = 2900003;


    /**
     * Protected so subclasses can be created, but getInstance only ever returns the shared
     * instance.
     */
    protected SSMP() {
    }

    public static SSMP getInstance() {
        synchronized (TAG) {
            if (ssmp == null) {
                ssmp = new SSMP();
            }
            return ssmp;
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 开始一次调度过程 不使用listener和使用SSMP单例mode时
     */
    public void start() {
        // Each shorter overload passes null for what it lacks down to the four-argument start.
        start(null);
    }

    /**
     * 开始一次调度过程
     *
     * @param onSSMPListener onSSMPListener
     */
    public void start(OnSSMPListener onSSMPListener) {
        start(null, onSSMPListener);
    }

    /**
     * 开始一次调度过程
     *
     * @param ssmpConfig     ssmp配置
     * @param onSSMPListener onSSMPListener
     */
    public void start(SSMPConfig ssmpConfig, OnSSMPListener onSSMPListener) {
        start(ssmpConfig, null, onSSMPListener);
    }


    /**
     * 开始一次调度过程
     *
     * @param ssmpConfig     ssmp配置
     * @param unionCode      标识码
     * @param onSSMPListener onSSMPListener
     */
    public void start(SSMPConfig ssmpConfig, String unionCode, OnSSMPListener onSSMPListener) {
        start(ssmpConfig, unionCode, onSSMPListener, null);
    }

    /**
     * 开始一次调度过程
     *
     * @param ssmpConfig     ssmp配置
     * @param unionCode      标识码
     * @param onSSMPListener onSSMPListener
     * @param DataController contrller
     */
    public void start(SSMPConfig ssmpConfig, String unionCode, OnSSMPListener onSSMPListener, IDataController DataController) {
        // The version check, running check and state claim happen under one lock so two concurrent
        // starts cannot both pass.
        synchronized (this) {
            // Version and running errors go only to the listener passed in, not to registered
            // listeners, and leave state and the current run untouched.
            if (VersionUtil.getVersionCode(libVersion) > VersionUtil.getVersionCode(version)) {
                if (null != onSSMPListener) {
                    onSSMPListener.onFailure(ERROR_LIB_VERSION, "The ssmp need scsp lib version " + libVersion + "+");
                }
                return;
            }
            // A value above 0 means a round is active; the new request is rejected rather than
            // restarting it.
            if (state > 0) {
                if (null != onSSMPListener) {
                    onSSMPListener.onFailure(ERROR_RUNNING, "The ssmp process is running.");
                }
                return;
            }
            state = 1;
            this.unionCode = unionCode;
        }
        // These assignments run outside the lock, after state is already 1.
        this.ssmpConfig = ssmpConfig;
        if (null != onSSMPListener) {
            this.onSSMPListenerSoftReference = onSSMPListener;
        }
        // 初始化control
        initController(DataController);

        // Fired before the dispatch task exists, so listeners see the ALL start ahead of the REQS
        // start.
        onStarts(TYPE_PROGRESS_ALL);

        // 开始调度请求
        doTask();
    }

    /**
     * 停止当前的ssmp过程
     */
    public void stop() {
        SLog.d(TAG, "ssmp.stop");
        if (null != dataController) {
            dataController.stop();
        }
        if (null != processController) {
            processController.stop();
        }
        if (null != dataTask) {
            // cancel(true) may interrupt the background fetch in getSSMPTactics.
            dataTask.cancel(true);
        }
        // state is reset without sending onStop; a dispatch task still running is cancelled here.
        state = 0;
    }


    /**
     * 释放SSMP_LIB资源
     */
    public void release() {
        // Clears controllers, the start listener and the singleton reference; state, the dispatch
        // task and the registered listener list are left as they are.
        SLog.d(TAG, "ssmp.release");
        if (dataController != null) {
            dataController.release();
            dataController = null;
        }
        if (processController != null) {
            processController.release();
            processController = null;
        }
        if (null != onSSMPListenerSoftReference) {
            onSSMPListenerSoftReference = null;
        }
        ssmp = null;
    }


    /**
     * 获取SSMP状态，用于完成回调
     *
     * @return 0-未运行 1-运行中
     */
    public int getState() {
        // Read without the start lock; it is 1 only between a successful start and finishSSMP or
        // stop.
        return state;
    }


    /**
     * 添加监听器
     */
    public void addListener(OnSSMPListener OnSSMPListener) {
        synchronized (onSSMPListeners) {
            // The list allows the same listener twice, and it then gets every callback twice;
            // removeListener removes one occurrence.
            onSSMPListeners.add(OnSSMPListener);
        }
    }

    /**
     * 删除一个监听器
     */
    public void removeListener(OnSSMPListener onSSMPListener) {
        synchronized (onSSMPListeners) {
            onSSMPListeners.remove(onSSMPListener);
        }
    }

    /**
     * 清除所有监听器
     */
    public void clearListener() {
        synchronized (onSSMPListeners) {
            onSSMPListeners.clear();
        }
    }

    /**
     * 获取SSMP的数据信息
     *
     * @return 返回SSMP信息数据
     */
    public SSMPBaseData getSSMPData() {
        // Null before the first start and after release.
        if (dataController != null) {
            return dataController.getSSMPData();
        } else {
            return null;
        }
    }

    /**
     * 获取SSMP的数据信息
     *
     * @return 返回DataController中SSMP对象
     */
    public SSMPBaseData getD() {
        if (dataController != null) {
            // Requires the data controller to be a DataController; another IDataController passed
            // to start makes this cast throw ClassCastException.
            return ((DataController)dataController).getRelSSMPData();
        } else {
            return null;
        }
    }

    /**
     * 初始化API
     */
    private void initController() {
        // Unlike the public overload, this one never applies url.
        this.dataController = null;
        this.processController = null;
        this.dataController = new DataController();
        this.processController = new SsmpProcessController();
    }

    /**
     * 初始化API
     */
    public void initController(IDataController dataController) {
        this.dataController = null;
        this.processController = null;
        // A supplied controller is used as is; otherwise a default DataController is created for
        // each start.
        if (null != dataController) {
            this.dataController = dataController;
        } else {
            this.dataController = new DataController();
        }
        if (!TextUtils.isEmpty(url)) {
            this.dataController.setUrl(url);
        }
        // Always a fresh inner instance so its callbacks reach this object's notify methods.
        this.processController = new SsmpProcessController();
    }

    /**
     * 开启调度任务
     */
    private void doTask() {
        dataTask = new AsyncTask<Object, Integer, SsmpAsyncTaskData<SSMPTactics>>() {
            @Override
            protected SsmpAsyncTaskData doInBackground(Object[] objects) {
                // Triggers onProgressUpdate on the main thread, which announces TYPE_PROGRESS_REQS
                // while the fetch runs.
                publishProgress(1);
                // 返回结果，并同步到onPostExecute()方法
                return dataController.getSSMPTactics(ssmpConfig, unionCode);
            }

            @Override
            protected void onPostExecute(SsmpAsyncTaskData<SSMPTactics> asyncTaskData) {
                super.onPostExecute(asyncTaskData);
                // An error code of 0 marks success; any other code ends the round with that code
                // and message.
                if (asyncTaskData.getErrCode() == 0) {
                    // Summary for the REQS success: counts of download and upload tactics plus
                    // timing from the first of each; fields stay unset for a null or empty list.
                    SSMPNodeData data = new SSMPNodeData();
                    SSMPTactics ssmpTactics = asyncTaskData.getData();
                    if (null != ssmpTactics) {
                        if (ssmpTactics.getSsmpDownTactics() != null && !ssmpTactics.getSsmpDownTactics().isEmpty()) {
                            data.setDownloadNumbers(ssmpTactics.getSsmpDownTactics().size());
                            // Only the first download tactic supplies the node name and down time;
                            // an empty list leaves them unset.
                            data.setNodeName(((SSMPDownTactics) ssmpTactics.getSsmpDownTactics().get(0)).getNodeName());
                            data.setDownTime(((SSMPDownTactics) ssmpTactics.getSsmpDownTactics().get(0)).getDownTime());
                        }
                        if (ssmpTactics.getSsmpUpTactics() != null && !ssmpTactics.getSsmpUpTactics().isEmpty()) {
                            data.setUploadNumbers(ssmpTactics.getSsmpUpTactics().size());
                            data.setUpTime(((SSMPUpTactics) ssmpTactics.getSsmpUpTactics().get(0)).getUpTime());
                        }
                    }
                    // Delivered before the process controller starts, and even when the tactics
                    // are null, in which case the node data is empty and null tactics are passed
                    // on.
                    onSuccesss(TYPE_PROGRESS_REQS, data);
                    if (processController != null) {
                        processController.start(ssmpConfig, ssmpTactics);
                    } else {
                        // onFailures calls stop, so state returns to 0 on this path as well.
                        onFailures(ERROR_CONTROLLER_NULL, "process contrl is null", null);
                    }
                } else {
                    // state is cleared first; onFailures then also stops the controllers and
                    // notifies listeners.
                    finishSSMP();
                    onFailures(asyncTaskData.getErrCode(), asyncTaskData.getErrMsg(), null);
                }
            }

            @Override
            protected void onProgressUpdate(Integer[] values) {
                super.onProgressUpdate(values);
                // Only value 1 is published, so this is the single REQS start notification.
                if (values[0] == 1) {
                    onStarts(TYPE_PROGRESS_REQS);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // 指定任务执行使用的线程池
    }


    /**
     * 完成线程
     */
    private void finishSSMP() {
        // Resets only the flag; controllers and the dispatch task are left as they are.
        state = 0;
    }

    /**
     * 用于通知任务失败
     */
    private void onFailures(final int errCode, final String errMsg, final List<Object[]> results) {
        // 设置数据 失败
        if (dataController != null) {
            // The data controller records the error before any listener is told, so getSSMPData
            // reflects the failure inside the callbacks.
            dataController.onErrorData(errCode, errMsg, results);
        }
        // Every failure stops both controllers and sets state back to 0 before listeners are told.
        stop();
        // 失败回调
        if (onSSMPListenerSoftReference != null) {
            // As in every notify method, the start listener is told before the registered
            // listeners.
            onSSMPListenerSoftReference.onFailure(errCode, errMsg);
        }
        // The lock is held while callbacks run, so a listener that calls addListener or
        // removeListener here only nests on the same lock; the loop goes over a copy.
        synchronized (onSSMPListeners) {
            if (onSSMPListeners != null) {
                Iterator iterator = new ArrayList<OnSSMPListener>(onSSMPListeners).iterator();
                while (iterator.hasNext()) {
                    OnSSMPListener onSSMPListener = (OnSSMPListener) iterator.next();
                    if (onSSMPListener != null) {
                        onSSMPListener.onFailure(errCode, errMsg);
                    }
                }
            }
        }
    }

    /**
     * 用于通知任务完成
     */
    private void onSuccesss(final int type, final SSMPBaseData results) {
        // 成功回调
        if (onSSMPListenerSoftReference != null) {
            onSSMPListenerSoftReference.onSuccess(type, results);
        }
        // Iterates a snapshot so listeners added or removed during a callback do not affect this
        // round; null entries are skipped.
        synchronized (onSSMPListeners) {
            if (onSSMPListeners != null) {
                Iterator iterator = new ArrayList<OnSSMPListener>(onSSMPListeners).iterator();
                while (iterator.hasNext()) {
                    OnSSMPListener onSSMPListener = (OnSSMPListener) iterator.next();
                    if (onSSMPListener != null) {
                        onSSMPListener.onSuccess(type, results);
                    }
                }
            }
        }
    }

    /**
     * 用于通知过程中...
     */
    private void onProgresss(final int type, final long progress) {
        // 过程回调
        if (onSSMPListenerSoftReference != null) {
            onSSMPListenerSoftReference.onProgress(type, progress);
        }
        synchronized (onSSMPListeners) {
            if (onSSMPListeners != null) {
                Iterator iterator = new ArrayList<OnSSMPListener>(onSSMPListeners).iterator();
                while (iterator.hasNext()) {
                    OnSSMPListener onSSMPListener = (OnSSMPListener) iterator.next();
                    if (onSSMPListener != null) {
                        onSSMPListener.onProgress(type, progress);
                    }
                }
            }
        }
    }


    /**
     * 用于通知任务停止
     */
    private void onStops() {
        // 停止回调
        if (onSSMPListenerSoftReference != null) {
            onSSMPListenerSoftReference.onStop();
        }
        synchronized (onSSMPListeners) {
            if (onSSMPListeners != null) {
                Iterator iterator = new ArrayList<OnSSMPListener>(onSSMPListeners).iterator();
                while (iterator.hasNext()) {
                    OnSSMPListener onSSMPListener = (OnSSMPListener) iterator.next();
                    if (onSSMPListener != null) {
                        onSSMPListener.onStop();
                    }
                }
            }
        }
    }

    /**
     * 用于通知任务开始
     */
    private void onStarts(final int type) {
        // 开始回调
        if (onSSMPListenerSoftReference != null) {
            onSSMPListenerSoftReference.onStart(type);
        }
        synchronized (onSSMPListeners) {
            if (onSSMPListeners != null) {
                Iterator iterator = new ArrayList<OnSSMPListener>(onSSMPListeners).iterator();
                while (iterator.hasNext()) {
                    OnSSMPListener onSSMPListener = (OnSSMPListener) iterator.next();
                    if (onSSMPListener != null) {
                        onSSMPListener.onStart(type);
                    }
                }
            }
        }
    }

    /**
     * 用于处理执行过程中的回调信息
     */
    private class SsmpProcessController extends ProcessController {

        /**
         * Maps each PROCESS_* value to its TYPE_PROGRESS_* counterpart; any other value is ignored
         * and nothing is announced.
         */
        @Override
        public void onStart(final int type) {
            switch (type) {
                case PROCESS_ALL:
                    onStarts(TYPE_PROGRESS_ALL);
                    break;
                case PROCESS_PING:
                    onStarts(TYPE_PROGRESS_PING);
                    break;
                case PROCESS_DOWNLOAD:
                    onStarts(TYPE_PROGRESS_DOWN);
                    break;
                case PROCESS_UPLOAD:
                    onStarts(TYPE_PROGRESS_UP);
                    break;
                case PROCESS_DOWNLOAD_REQS:
                    onStarts(TYPE_PROGRESS_DOWN_REQS);
                    break;
                case PROCESS_UPLOAD_REQS:
                    onStarts(TYPE_PROGRESS_UP_REQS);
                    break;
            }
        }

        @Override
        public void onStop() {
            // State is cleared before onStop listeners run, so getState reads 0 inside their
            // callbacks.
            finishSSMP();
            onStops();
        }

        @Override
        public void onProcess(final int type, long progress) {
            // Progress is first passed through onProcessData, whose return value replaces it; per
            // the listener contract ping is in ms and transfers in bytes.
            switch (type) {
                case PROCESS_PING:
                    if (dataController != null) {
                        progress = dataController.onProcessData(TYPE_PROGRESS_PING, progress);
                    }
                    onProgresss(TYPE_PROGRESS_PING, progress);
                    break;
                case PROCESS_DOWNLOAD:
                    if (dataController != null) {
                        progress = dataController.onProcessData(TYPE_PROGRESS_DOWN, progress);
                    }
                    onProgresss(TYPE_PROGRESS_DOWN, progress);
                    break;
                case PROCESS_UPLOAD:
                    if (dataController != null) {
                        progress = dataController.onProcessData(TYPE_PROGRESS_UP, progress);
                    }
                    onProgresss(TYPE_PROGRESS_UP, progress);
                    break;
            }
        }

        @Override
        public void onSuccess(final int type, SSMPBaseData baseData, List<Object[]> results) {
            switch (type) {
                case PROCESS_ALL:
                    if (dataController != null) {
                        // For ALL, the data controller builds the final data from results; state
                        // is reset before listeners are told.
                        baseData = dataController.onSuccessData(TYPE_PROGRESS_ALL, baseData, results);
                    }
                    finishSSMP();
                    // A non-null result must be an SSMPData; it gets a new list holding the same
                    // entries as results, so later changes to the results list do not reach it.
                    if (null != baseData) {
                        ((SSMPData) baseData).setThreadRunInfos(new ArrayList<Object[]>(results));
                    }
                    onSuccesss(TYPE_PROGRESS_ALL, baseData);
                    break;
                case PROCESS_PING:
                    if (dataController != null) {
                        baseData = dataController.onSuccessData(TYPE_PROGRESS_PING, baseData, null);
                    }
                    onSuccesss(TYPE_PROGRESS_PING, baseData);
                    break;
                case PROCESS_DOWNLOAD:
                    if (dataController != null) {
                        baseData = dataController.onSuccessData(TYPE_PROGRESS_DOWN, baseData, null);
                    }
                    onSuccesss(TYPE_PROGRESS_DOWN, baseData);
                    break;
                case PROCESS_UPLOAD:
                    if (dataController != null) {
                        baseData = dataController.onSuccessData(TYPE_PROGRESS_UP, baseData, null);
                    }
                    onSuccesss(TYPE_PROGRESS_UP, baseData);
                    break;
                case PROCESS_DOWNLOAD_REQS:
                    // Sub-dispatch successes for download and upload carry no data.
                    onSuccesss(TYPE_PROGRESS_DOWN_REQS, null);
                    break;
                case PROCESS_UPLOAD_REQS:
                    onSuccesss(TYPE_PROGRESS_UP_REQS, null);
                    break;
            }
        }

        @Override
        public void onError(final int errCode, final String errMsg, final List<Object[]> results) {
            // State is cleared, then onFailures records the error, stops both controllers and
            // notifies listeners.
            finishSSMP();
            onFailures(errCode, errMsg, results);
        }


    }
}
