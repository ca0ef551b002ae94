/*
 * Runs a speed-test sequence of up to three steps (ping, download, upload) in that fixed order,
 * reporting progress and results through abstract callbacks a subclass implements. start launches
 * the first step enabled in the config's run-module bits. Each runner reports back through one
 * shared listener, whose success handler stores that step's data and starts the next enabled step.
 * The process field tells the listener which step is running, so callbacks are tagged with the
 * matching PROCESS_ code. After the last enabled step, the combined data and collected thread
 * infos are reported once as PROCESS_ALL.
 */
package com.meltara.ssmp.controller;

import com.meltara.scsp.utils.NetUtil;
import com.meltara.ssmp.ErrorConstant;
import com.meltara.ssmp.config.SSMPConfig;
import com.meltara.ssmp.config.SSMPDownConfig;
import com.meltara.ssmp.config.SSMPPingConfig;
import com.meltara.ssmp.config.SSMPUpConfig;
import com.meltara.ssmp.controller.base.IProcessController;
import com.meltara.ssmp.controller.base.ISpeedController;
import com.meltara.ssmp.data.SSMPBaseData;
import com.meltara.ssmp.data.SSMPData;
import com.meltara.ssmp.data.SSMPDownData;
import com.meltara.ssmp.data.SSMPPingData;
import com.meltara.ssmp.data.SSMPUpData;
import com.meltara.ssmp.speed.OnSpeedListener;
import com.meltara.ssmp.speed.download.full.tcp.FullTcpDownload;
import com.meltara.ssmp.speed.ping.Ssmping;
import com.meltara.ssmp.speed.upload.full.tcp.FullTcpUpload;
import com.meltara.ssmp.tactics.SSMPDownTactics;
import com.meltara.ssmp.tactics.SSMPPingTactics;
import com.meltara.ssmp.tactics.SSMPTactics;
import com.meltara.ssmp.tactics.SSMPUpTactics;

import java.util.ArrayList;
import java.util.List;

public abstract class ProcessController implements IProcessController {

    /**
     * Type codes passed to onStart, onProcess and onSuccess. The _REQS codes mark a runner's
     * request phase within download or upload, and PROCESS_ALL marks the final combined result.
     */
    public static final int PROCESS_ALL = 0;
    public static final int PROCESS_PING = 1;
    public static final int PROCESS_DOWNLOAD = 2;
    public static final int PROCESS_DOWNLOAD_REQS = 3;
    public static final int PROCESS_UPLOAD = 4;
    public static final int PROCESS_UPLOAD_REQS = 5;

    private SSMPConfig ssmpConfig;
    private SSMPData ssmpData;
    private SSMPTactics ssmpTactics;
    /**
     * Holds rows from the download and upload runners' success callbacks, appended in step order.
     * Ping rows are not kept.
     */
    private List<Object[]> threadRunInfos;
    /**
     * The current step's runner. It is released before a new step selects its replacement.
     */
    private ISpeedController speedController;
    private int[] modules;
    /**
     * Each start method sets this before its runner starts, so listener callbacks arriving during
     * that run carry the right step code.
     */
    private int process = PROCESS_ALL;


    /**
     * A null config is replaced by a default one whose run module enables all three steps. The
     * tactics are stored so later steps can fetch their lists from them.
     */
    @Override
    public void start(SSMPConfig ssmpConfig, SSMPTactics ssmpTactics) {
        if (ssmpConfig != null) {
            this.ssmpConfig = ssmpConfig;
        } else {
            this.ssmpConfig = new SSMPConfig();
        }
        this.ssmpTactics = ssmpTactics;
        controler(this.ssmpConfig, ssmpTactics);
    }

    /**
     * Stops only the current step's runner. If no step has started, this does nothing.
     */
    @Override
    public void stop() {
        if (speedController != null) {
            speedController.stop(true);
        }
    }

    @Override
    public void release() {
        if (speedController != null) {
            speedController.release();
        }
    }

    /**
     * Resets the collected data and thread infos, then launches only the first enabled step; later
     * steps are chained from the listener's success handler. With no bits set, an error is
     * reported and nothing runs.
     */
    private void controler(SSMPConfig ssmpConfig, SSMPTactics ssmpTactics) {
        modules = getTestModule(ssmpConfig);
        ssmpData = new SSMPData();
        threadRunInfos = new ArrayList<Object[]>();
        if (modules[0] == 1) {
            startPing(ssmpConfig.getSsmpPingConfig(), ssmpTactics.getSsmpPingTactics());
        } else if (modules[1] == 1) {
            startDownload(ssmpConfig.getSsmpDownConfig(), ssmpTactics.getSsmpDownTactics());
        } else if (modules[2] == 1) {
            startUpload(ssmpConfig.getSsmpUpConfig(), ssmpTactics.getSsmpUpTactics());
        } else {
            onError(ErrorConstant.ERROR_PROCESS_MODULE_NULL, "module is null", null);
        }
    }

    private void startPing(SSMPPingConfig ssmpPingConfig, List<SSMPPingTactics> ssmpPingTacticses) {
        process = PROCESS_PING;
        // The previous step's runner is released before its replacement is created.
        if (speedController != null) {
            speedController.release();
        }
        speedController = new Ssmping();
        speedController.start(ssmpPingConfig, ssmpPingTacticses, onSpeedListener);
    }

    private void startUpload(SSMPUpConfig ssmpUpConfig, List<SSMPUpTactics> ssmpUpTacticses) {
        process = PROCESS_UPLOAD;
        if (speedController != null) {
            speedController.release();
        }
        // Only FULL with TCP starts a runner. MISS and UDP report a not-open error through
        // onError, and since no success callback follows, the sequence stops there.
        String testType = getTestType(ssmpUpConfig.getSpeedTestType());
        if ("FULL".equals(testType)) {
            String testMethod = getTestMethod(ssmpUpConfig.getSpeedTestMethod());
            if ("TCP".equals(testMethod)) {
                startFullTcpUpload(ssmpUpConfig, ssmpUpTacticses);
            } else if ("UDP".equals(testMethod)) {
                startFullUdpUpload(ssmpUpConfig, ssmpUpTacticses);
            }
        } else if ("MISS".equals(testType)) {
            startMissUpload(ssmpUpConfig, ssmpUpTacticses);
        }
    }

    private void startDownload(SSMPDownConfig ssmpDownConfig, List<SSMPDownTactics> ssmpDownTacticses) {
        process = PROCESS_DOWNLOAD;
        if (speedController != null) {
            speedController.release();
        }
        String testType = getTestType(ssmpDownConfig.getSpeedTestType());

        if ("FULL".equals(testType)) {
            String testMethod = getTestMethod(ssmpDownConfig.getSpeedTestMethod());
            if ("TCP".equals(testMethod)) {
                startFullTcpDownload(ssmpDownConfig, ssmpDownTacticses);
            } else if ("UDP".equals(testMethod)) {
                startFullUdpDownload(ssmpDownConfig, ssmpDownTacticses);
            }

        } else if ("MISS".equals(testType)) {
            startMissDownload(ssmpDownConfig, ssmpDownTacticses);
        }

    }

    /**
     * Reports the not-open error without starting a runner. The UDP upload and both download
     * variants follow the same pattern.
     */
    private void startMissUpload(SSMPUpConfig ssmpUpConfig, List<SSMPUpTactics> ssmpUpTacticses) {
        onError(ErrorConstant.ERROR_PROCESS_MISS_NOTOPEN, "miss temporary not open", null);
    }

    private void startFullUdpUpload(SSMPUpConfig ssmpUpConfig, List<SSMPUpTactics> ssmpUpTacticses) {
        onError(ErrorConstant.ERROR_PROCESS_UDP_NOTOPEN, "udp temporary not open", null);
    }

    private void startFullTcpUpload(SSMPUpConfig ssmpUpConfig, List<SSMPUpTactics> ssmpUpTacticses) {
        speedController = new FullTcpUpload();
        speedController.start(ssmpUpConfig, ssmpUpTacticses, onSpeedListener);
    }

    private void startMissDownload(SSMPDownConfig ssmpDownConfig, List<SSMPDownTactics> ssmpDownTacticses) {
        onError(ErrorConstant.ERROR_PROCESS_MISS_NOTOPEN, "miss temporary not open", null);
    }

    private void startFullUdpDownload(SSMPDownConfig ssmpDownConfig, List<SSMPDownTactics> ssmpDownTacticses) {
        onError(ErrorConstant.ERROR_PROCESS_UDP_NOTOPEN, "udp temporary not open", null);
    }

    private void startFullTcpDownload(SSMPDownConfig ssmpDownConfig, List<SSMPDownTactics> ssmpDownTacticses) {
        speedController = new FullTcpDownload();
        speedController.start(ssmpDownConfig, ssmpDownTacticses, onSpeedListener);
    }


    /**
     * One listener instance serves every runner. It reads process at call time, so its events are
     * labelled with whichever step started most recently.
     */
    OnSpeedListener onSpeedListener = new OnSpeedListener() {

        @Override
        public void onStart() {
            ProcessController.this.onStart(process);
        }

        @Override
        public void onStop() {
            ProcessController.this.onStop();
        }

        // Request-phase events are relabelled with the running step's _REQS code. During ping they
        // are not forwarded.
        @Override
        public void onReqsStart() {
            if (process == PROCESS_DOWNLOAD) {
                ProcessController.this.onStart(PROCESS_DOWNLOAD_REQS);
            } else if (process == PROCESS_UPLOAD) {
                ProcessController.this.onStart(PROCESS_UPLOAD_REQS);
            }

        }

        @Override
        public void onReqsSuccess() {
            if (process == PROCESS_DOWNLOAD) {
                ProcessController.this.onSuccess(PROCESS_DOWNLOAD_REQS, null, null);
            } else if (process == PROCESS_UPLOAD) {
                ProcessController.this.onSuccess(PROCESS_UPLOAD_REQS, null, null);
            }
        }

        @Override
        public void onProcess(long progress) {
            ProcessController.this.onProcess(process, progress);
        }

        @Override
        public void onSuccess(SSMPBaseData ssmpBaseData, List<Object[]> infos) {
            // Forwards the step's own result first, then stores it and picks the next step.
            // Example: run module 5 (ping and upload) runs ping, skips download because modules[1]
            // is 0, runs upload, then calls finish.
            ProcessController.this.onSuccess(process, ssmpBaseData, null);
            if (process == PROCESS_PING) {
                ssmpData.setSsmpPingData((SSMPPingData) ssmpBaseData);
                if (modules[1] == 1) {
                    startDownload(ssmpConfig.getSsmpDownConfig(), ssmpTactics.getSsmpDownTactics());
                } else if (modules[2] == 1) {
                    startUpload(ssmpConfig.getSsmpUpConfig(), ssmpTactics.getSsmpUpTactics());
                } else {
                    finish();
                }
            } else if (process == PROCESS_DOWNLOAD) {
                // Download infos are appended here so that finish reports them together with any
                // upload infos.
                threadRunInfos.addAll(infos);
                ssmpData.setSsmpDownData((SSMPDownData) ssmpBaseData);
                if (modules[2] == 1) {
                    startUpload(ssmpConfig.getSsmpUpConfig(), ssmpTactics.getSsmpUpTactics());
                } else {
                    finish();
                }
            } else if (process == PROCESS_UPLOAD) {
                threadRunInfos.addAll(infos);
                ssmpData.setSsmpUpData((SSMPUpData) ssmpBaseData);
                finish();
            }
        }

        // Errors pass straight through and no next step is started, so a failed step ends the
        // sequence.
        @Override
        public void onError(int errCode, String reason, List<Object[]> infos) {
            ProcessController.this.onError(errCode, reason, infos);
        }
    };

    /**
     * Releases the last runner, then reports the combined data as PROCESS_ALL.
     */
    private void finish() {
        if (speedController != null) {
            speedController.release();
        }
        onSuccess(PROCESS_ALL, ssmpData, threadRunInfos);
    }

    public abstract void onProcess(int type, long progress);

    public abstract void onSuccess(int type, SSMPBaseData ssmpBaseData, List<Object[]> infos);

    public abstract void onError(int errCode, String reason, List<Object[]> infos);

    public abstract void onStart(int type);

    public abstract void onStop();

    /**
     * Maps 1 to FULL and 2 to MISS. Any other value asks NetUtil for the network type and chooses
     * MISS only when it reports MOBILE. The initial MISS is always overwritten.
     */
    private String getTestType(int testType) {
        String type = "MISS";
        switch (testType) {
            case 2:
                type = "MISS";
                break;
            case 1:
                type = "FULL";
                break;

            default:
                if ("MOBILE".equals(NetUtil.getNetType())) {
                    type = "MISS";
                } else {
                    type = "FULL";
                }
                break;
        }
        return type;
    }

    private int[] getTestModule(SSMPConfig ssmpConfig) {
        return toModuleBits(ssmpConfig.getRunModule());
    }

    /**
     * Only 1 gives UDP; every other value, including the config default 2, gives TCP.
     */
    private String getTestMethod(int testMethod) {
        String method = "TCP";
        switch (testMethod) {
            case 1:
                method = "UDP";
                break;
            default:
                method = "TCP";
                break;
        }
        return method;
    }

    // bit 0: ping, bit 1: download, bit 2: upload
    private int[] toModuleBits(int num) {
        // Out-of-range values are clamped first. For example, 9 becomes 7 (all steps), and -3
        // becomes 0, which makes controler report ERROR_PROCESS_MODULE_NULL.
        if (num > 7) {
            num = 7;
        }
        if (num < 0) {
            num = 0;
        }
        int[] nums = new int[3];
        // Example: 6 is binary 110, giving nums = {0, 1, 1}, so download then upload run and ping
        // is skipped.
        nums[2] = (num & 0x4) >> 2;
        nums[1] = (num & 0x2) >> 1;
        nums[0] = num & 0x1;
        return nums;
    }
}
