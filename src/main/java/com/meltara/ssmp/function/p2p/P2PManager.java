/*
 * Runs a two-phase speed test against one server, download then upload, and relays its progress to
 * an OnP2PListener on the main thread. startP2P checks state, starts the worker thread and posts
 * the work. On the worker, runTransfer builds one download node and one upload node from P2PConfig
 * and starts the upload inside the download's success callback. An OnP2PCallback adapter converts
 * speeds, keeps per-phase sample lists and posts each event to mainHandler. The inherited running
 * flag is shared by all paths: onFinish, handleFailure and stopP2P clear it, after which every
 * callback but onCancel is dropped.
 */
package com.meltara.ssmp.function.p2p;

import android.content.Context;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.UserInfo;
import com.meltara.basis.base.HandlerWorker;
import com.meltara.ssmp.function.download.DownloadSpeedTest;
import com.meltara.ssmp.function.download.OnDownloadListener;
import com.meltara.ssmp.function.download.data.DownloadData;
import com.meltara.ssmp.function.node.data.NodeDownloadData;
import com.meltara.ssmp.function.node.data.NodeUploadData;
import com.meltara.ssmp.function.p2p.data.P2PData;
import com.meltara.ssmp.function.upload.OnUploadListener;
import com.meltara.ssmp.function.upload.UploadSpeedTester;
import com.meltara.ssmp.function.upload.data.UploadData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * P2P 业务管理器
 */
public class P2PManager extends HandlerWorker implements IP2P {

    private UserInfo userInfo;
    /**
     * Set by startP2P; a null value is replaced with a default P2PConfig on the work thread before
     * runTransfer reads it.
     */
    private P2PConfig config;
    private Context context;
    /**
     * Read only inside runnables on the main thread, each null-checked, so release clearing it
     * silences events already posted.
     */
    private OnP2PListener listener;
    /**
     * Recreated by each runTransfer and kept so cancelTransfers can stop it.
     */
    private DownloadSpeedTest download;
    /**
     * Assigned only when the download phase succeeds, so on a first run it stays null until then.
     */
    private UploadSpeedTester upload;

    // placeholder, set the real 16-byte value
    public static byte[] configBytesE = new byte[16];
    // placeholder, set the real 16-byte value
    public static byte[] configBytesF = new byte[16];

    /**
     * Needs the SDK user info to exist and no run in progress. running is set before the worker
     * thread starts and before anything is posted, so a second call right after fails fast instead
     * of starting a parallel test. onP2PStart is posted to the main thread from the work task
     * rather than called here.
     */
    @Override
    public void startP2P(Context context, P2PConfig config, OnP2PListener listener) {
        if (running) {
            throw new RuntimeException("P2P already running");
        }
        if (MeltaRa.getUserInfo() == null) {
            throw new NullPointerException("请先初始化SDK！");
        }

        running = true;

        startThread();

        userInfo = MeltaRa.getUserInfo();

        this.context = context;
        this.config = config;
        this.listener = listener;

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // stopP2P or release may clear running before the work thread reaches this task;
                // then no test is started.
                if (!running) {
                    return;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (P2PManager.this.listener != null) {
                            P2PManager.this.listener.onP2PStart();
                        }
                    }
                });

                // The two-argument startP2P passes null here.
                if (P2PManager.this.config == null) {
                    P2PManager.this.config = new P2PConfig();
                }

                // Hold the samples of each phase after the divide by 8 below. The same list
                // objects are passed to DownloadData and UploadData when a phase succeeds, and a
                // type 0 start clears both.
                final List<Long> downloadList = new ArrayList<>();
                final List<Long> uploadList = new ArrayList<>();

                runTransfer(P2PManager.this.config, new OnP2PCallback() {
                    @Override
                    public void onStart(int type) {
                        if (!running) {
                            return;
                        }
                        // Types 1 and 2 mark the download and upload phases, which runTransfer
                        // raises in that order. Type 0 empties both sample lists and repeats
                        // onP2PStart.
                        switch (type) {
                            case 0:
                                downloadList.clear();
                                uploadList.clear();
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (P2PManager.this.listener != null) {
                                            P2PManager.this.listener.onP2PStart();
                                        }
                                    }
                                });
                                break;
                            case 1:
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (P2PManager.this.listener != null) {
                                            P2PManager.this.listener.onDownloadStart();
                                        }
                                    }
                                });
                                break;
                            case 2:
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (P2PManager.this.listener != null) {
                                            P2PManager.this.listener.onUploadStart();
                                        }
                                    }
                                });
                                break;
                        }
                    }

                    @Override
                    public void onProcess(int type, float speed) {
                        if (!running) {
                            return;
                        }
                        // Undoes runTransfer's multiply by 8: a node reading of 1250 arrives as
                        // 10000f and is stored as 1250. The cast truncates any fraction, and a
                        // negative value is clamped to 0.
                        long kbps = (long) (speed / 8);
                        if (kbps < 0) {
                            kbps = 0;
                        }
                        switch (type) {
                            case 1:
                                downloadList.add(kbps);
                                // A final copy is needed because the posted Runnable can capture
                                // only an effectively final value, and kbps is reassigned above.
                                final long downloadKbps = kbps;
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (P2PManager.this.listener != null) {
                                            P2PManager.this.listener.onDownloadProcess(downloadKbps);
                                        }
                                    }
                                });
                                break;
                            case 2:
                                uploadList.add(kbps);
                                final long uploadKbps = kbps;
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (P2PManager.this.listener != null) {
                                            P2PManager.this.listener.onUploadProcess(uploadKbps);
                                        }
                                    }
                                });
                                break;
                        }
                    }

                    @Override
                    public void onSuccess(int type, float average, float max, float min) {
                        if (!running) {
                            return;
                        }
                        // Same divide, truncate and clamp as in onProcess, applied to each
                        // statistic; e.g. a max of 8004f becomes 1000.
                        long maxKbps = (long) (max / 8);
                        if (maxKbps < 0) {
                            maxKbps = 0;
                        }
                        long averageKbps = (long) (average / 8);
                        if (averageKbps < 0) {
                            averageKbps = 0;
                        }
                        long minKbps = (long) (min / 8);
                        if (minKbps < 0) {
                            minKbps = 0;
                        }

                        switch (type) {
                            case 1:
                                final long copyMaxKbps = maxKbps;
                                final long copyAverageKbps = averageKbps;
                                final long copyMinKbps = minKbps;
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (P2PManager.this.listener != null) {
                                            // DownloadData takes min, average, then max, followed
                                            // by the sample list; the second listener argument is
                                            // null on this path.
                                            P2PManager.this.listener.onDownloadSuccess(
                                                    new DownloadData(
                                                            copyMinKbps,
                                                            copyAverageKbps,
                                                            copyMaxKbps,
                                                            downloadList),
                                                    null);
                                        }
                                    }
                                });
                                break;
                            case 2:
                                final long copyMaxKbps2 = maxKbps;
                                final long copyAverageKbps2 = averageKbps;
                                final long copyMinKbps2 = minKbps;
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (P2PManager.this.listener != null) {
                                            P2PManager.this.listener.onUploadSuccess(
                                                    new UploadData(
                                                            copyMinKbps2,
                                                            copyAverageKbps2,
                                                            copyMaxKbps2,
                                                            uploadList),
                                                    null);
                                        }
                                    }
                                });
                                break;
                        }
                    }

                    @Override
                    public void onFinish(final P2PData data) {
                        if (!running) {
                            return;
                        }
                        // Cleared on the work thread before posting, so later start, progress,
                        // success and failure callbacks of this run are dropped.
                        running = false;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopThread();
                                if (P2PManager.this.listener != null) {
                                    P2PManager.this.listener.onP2PSuccess(data);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFail(String msg) {
                        // Every transfer failure, including a bad server port, is reported with
                        // code 30601; handleFailure passes on only the first one while running.
                        handleFailure(30601, msg);
                    }

                    @Override
                    public void onCancel() {
                        // Unlike the other callbacks this one does not test running. stopP2P
                        // clears running before cancelTransfers, so a cancel caused by stopP2P
                        // must still reach the listener.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopThread();
                                if (P2PManager.this.listener != null) {
                                    P2PManager.this.listener.onP2PCancel();
                                }
                            }
                        });
                    }
                });

            }
        });
    }

    @Override
    public void startP2P(Context context, OnP2PListener listener) {
        // A null config is replaced by a default P2PConfig inside the work task.
        startP2P(context, null, listener);
    }

    @Override
    public void stopP2P() {
        // Clearing running before cancelling makes any progress, success or failure callback that
        // the cancel triggers return early; only onCancel still reaches the listener.
        if (!running) {
            return;
        }
        running = false;
        cancelTransfers();
    }

    @Override
    public void release() {
        // Unlike stopP2P, this runs even when nothing is running. Clearing listener first means
        // runnables already posted to the main thread skip their listener call.
        running = false;
        listener = null;
        cancelTransfers();
        stopThread();
    }

    private void handleFailure(final int errCode, final String errMsg) {
        // Only the first failure of a run is reported; after a finish, a stop or an earlier
        // failure, this returns without posting.
        if (!running) {
            return;
        }
        running = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopThread();
                // The field is read when the runnable runs, so a release in between suppresses the
                // callback.
                if (listener != null) {
                    listener.onP2PFail(errCode, errMsg);
                }
            }
        });
    }

    /**
     * Runs the transfer against the strategy's server, on the work thread: a download test, then
     * an upload test, each as the node tests make them (plain TCP to svrIp:svrPort, testTime
     * seconds with the first ignoreTime left out of the average, a sample every intervalTime; 0
     * keeps the node tests' defaults). The speeds go to listener in bits per second.
     */
    public void runTransfer(P2PConfig config, final OnP2PCallback listener) {
        // Both nodes are filled before any test starts. Fields not set here keep 0 or null.
        final NodeDownloadData downloadNode = new NodeDownloadData();
        final NodeUploadData uploadNode = new NodeUploadData();
        try {
            // Integer.parseInt throws NumberFormatException for null, empty or non-numeric text,
            // so a bad port ends the run through onFail before either test starts.
            downloadNode.setPort(Integer.parseInt(config.getSvrPort()));
        } catch (NumberFormatException e) {
            listener.onFail("P2P服务器端口错误：" + config.getSvrPort());
            return;
        }
        downloadNode.setNodeIP(config.getSvrIp());
        // Config times are multiplied by 1000 for the node; e.g. a testTime of 10 gives a downTime
        // of 10000.
        downloadNode.setDownTime(config.getTestTime() * 1000);
        downloadNode.setIgnoreTime(config.getIgnoreTime() * 1000);
        downloadNode.setIntervalTime(config.getIntervalTime() * 1000);
        uploadNode.setNodeIP(config.getSvrIp());
        // Reuses the already parsed port, so the port string is parsed only once.
        uploadNode.setPort(downloadNode.getPort());
        uploadNode.setUpTime(config.getTestTime() * 1000);
        uploadNode.setIgnoreTime(config.getIgnoreTime() * 1000);
        uploadNode.setIntervalTime(config.getIntervalTime() * 1000);
        // Raised before the download begins; the upload's onStart(2) follows only after the
        // download succeeds.
        listener.onStart(1);
        download = new DownloadSpeedTest();
        download.startDownload(context, Collections.singletonList(downloadNode), new OnDownloadListener() {
            @Override
            public void onDownloadStart() {
            }

            @Override
            public void onDownloadProcess(long speed) {
                // The node reading is multiplied by 8 here (e.g. 1250 becomes 10000f) and divided
                // back in startP2P's adapter.
                listener.onProcess(1, speed * 8f);
            }

            @Override
            public void onDownloadSuccess(DownloadData data, List<Object[]> records) {
                listener.onSuccess(1, data.getAvgSpeed() * 8f, data.getMaxSpeed() * 8f, data.getMinSpeed() * 8f);
                // The upload starts from inside this success callback, which keeps the two phases
                // sequential; a failed or cancelled download does not start it.
                listener.onStart(2);
                upload = new UploadSpeedTester();
                upload.startUpload(context, Collections.singletonList(uploadNode), new OnUploadListener() {
                    @Override
                    public void onUploadStart() {
                    }

                    @Override
                    public void onUploadProcess(long speed) {
                        listener.onProcess(2, speed * 8f);
                    }

                    @Override
                    public void onUploadSuccess(UploadData data, List<Object[]> records) {
                        listener.onSuccess(2, data.getAvgSpeed() * 8f, data.getMaxSpeed() * 8f, data.getMinSpeed() * 8f);
                        // Reached only after both phases succeed. The P2PData is newly built and
                        // gets no values set here.
                        listener.onFinish(new P2PData());
                    }

                    @Override
                    public void onUploadFail(int code, String msg, List<Object[]> records) {
                        listener.onFail(msg);
                    }

                    @Override
                    public void onUploadCancel() {
                        listener.onCancel();
                    }
                });
            }

            @Override
            public void onDownloadFail(int code, String msg, List<Object[]> records) {
                listener.onFail(msg);
            }

            @Override
            public void onDownloadCancel() {
                listener.onCancel();
            }
        });
    }

    /**
     * Stops the phase that is running; its cancel reaches the transfer's onCancel.
     */
    public void cancelTransfers() {
        // Either tester may be null, because upload is assigned only after a successful download.
        if (download != null) {
            download.stopDownload();
        }
        if (upload != null) {
            upload.stopUpload();
        }
    }
}
