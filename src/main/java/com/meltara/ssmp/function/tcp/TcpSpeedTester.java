/*
 * Measures TCP connect latency to one node. startTcp checks state and posts the test to
 * workHandler, which connects repeatedly through measureDelay, folds the delays into a TcpData and
 * reports it to the listener through mainHandler. The running flag from HandlerWorker is shared by
 * the caller's thread and the work thread, and each step rechecks it so stopTcp or release can end
 * a test at any point. Every final callback (success, fail or cancel) is guarded by running, which
 * it clears. A test must end before startTcp may be called again.
 */
package com.meltara.ssmp.function.tcp;

import android.content.Context;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.UserInfo;
import com.meltara.basis.base.HandlerWorker;
import com.meltara.ssmp.function.node.data.NodeTcpData;
import com.meltara.ssmp.function.tcp.data.TcpData;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class TcpSpeedTester extends HandlerWorker implements ITcp {
    //Configs
    private UserInfo userInfo;
    private Context context;
    private NodeTcpData nodeData;
    private TcpConfig config;
    private OnTcpListener listener;

    /**
     * Kept as a field rather than a local so that closeSocket, called from stopTcp or release, can
     * close a connect that is still blocking.
     */
    private Socket socket = null;

    public TcpSpeedTester() {
    }

    @Override
    public void startTcp(Context context, NodeTcpData nodeTcpData, OnTcpListener onTcpListener) {
        // A null config means a default TcpConfig is created later on the work thread, with the
        // node's own count and timeout used where the config gives none.
        startTcp(context, nodeTcpData, null, onTcpListener);
    }

    @Override
    public void startTcp(Context context, final NodeTcpData nodeTcpData, TcpConfig tcpConfig, final OnTcpListener onTcpListener) {
        // A second start while a test runs throws rather than returning, so callers must stop or
        // wait for a result first.
        if (running) {
            throw new RuntimeException("Tcp Already Running");
        }
        if (MeltaRa.getUserInfo() == null) {
            throw new NullPointerException("请先初始化SDK！");
        }
        // running is set before the posted task runs, so the task's first check passes, and a
        // stopTcp in between makes it return without doing work.
        running = true;
        startThread();

        userInfo = MeltaRa.getUserInfo();

        this.context = context;
        this.nodeData = nodeTcpData;
        this.config = tcpConfig;
        this.listener = onTcpListener;

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }

                // onTcpStart is posted before the node is validated, so a listener may get
                // onTcpStart followed directly by onTcpFail.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onTcpStart();
                        }
                    }
                });

                if (nodeData == null) {
                    failTest(30402, "Tcp测速节点为空");
                    return;
                }

                if (nodeData.getHost() == null || nodeData.getHost().isEmpty()) {
                    failTest(30403, "Tcp测速节点地址为空");
                    return;
                }

                if (config == null) {
                    config = new TcpConfig();
                }

                // Attempt count: a positive config count wins, else the node's times, and any
                // value not positive becomes 1. For example, config 0 and node 5 gives 5 attempts,
                // while node 0 gives 1.
                int ttimes = 1;

                if (config.getTcpCount() > 0) {
                    ttimes = config.getTcpCount();

                } else {
                    ttimes = nodeData.getTimes();
                }

                if (ttimes <= 0) {
                    ttimes = 1;
                }

                // Timeout: a positive config timeout wins, else the node's timeout, which is then
                // raised to at least 100 ms. For example, config 0 and node 50 gives 100.
                int timeout = 1000;
                if (config.getTcpTimeOut() > 0) {
                    timeout = config.getTcpTimeOut();
                } else {
                    timeout = nodeData.getTimeout();
                }

                if (timeout < 100) {
                    timeout = 100;
                }

                List<Integer> delays = new ArrayList<>();

                // Each attempt is a fresh connect. Stopping ends the loop early, and the check
                // below then drops the partial results.
                for (int i = 0; i < ttimes && running; i++) {
                    delays.add(measureDelay(nodeData.getHost(), nodeData.getPort(), timeout));
                }

                if (!running) {
                    return;
                }

                int total = delays.size();
                if (total > 0) {
                    int successNum = 0;
                    int lostNum = 0;

                    int max = 0, min = Integer.MAX_VALUE;
                    int t = 0;
                    // Failed attempts are stored as -1, so negative values count as lost and are
                    // left out of max, min and the sum. For example, 20, 40 and -1 give max 40,
                    // min 20, lost 1 and a success rate of 2/3.
                    for (int v : delays) {
                        if (!running) {
                            return;
                        }

                        if (v >= 0) {
                            if (v > max) {
                                max = v;
                            }
                            if (v < min) {
                                min = v;
                            }
                            t += v;
                        } else {
                            lostNum++;
                        }
                    }

                    successNum = total - lostNum;
                    if (successNum < 0) {
                        successNum = 0;
                    }

                    double successRate = 0;
                    if (total > 0) {
                        successRate = (double) successNum / (double) total;
                    }
                    // The sum is divided by successful attempts only. For example, delays
                    // 20, 40 and -1 give a sum of 60 and an average of 30.
                    int avg = successNum > 0 ? t / successNum : 0;

                    final TcpData data = new TcpData();
                    data.setHost(nodeData.getHost());
                    data.setAvgDelayTime(avg);
                    data.setLostNum(lostNum);
                    data.setSuccessNum(successNum);
                    data.setSuccessRate(successRate);
                    data.setMaxDelayTime(max);
                    // With no successful attempt, min is still Integer.MAX_VALUE, so it is
                    // reported as 0, as max and the average already are.
                    data.setMinDelayTime(min != Integer.MAX_VALUE ? min : 0);
                    data.setTotalNum(total);

                    if (!running) {
                        return;
                    }

                    // Cleared before posting, so a stopTcp arriving now returns early and no
                    // cancel follows the success callback.
                    running = false;

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopThread();

                            if (listener != null) {
                                listener.onTcpSuccess(data);
                            }
                        }
                    });

                } else {
                    failTest(30401, "Tcp测速失败");
                }
            }
        });

    }

    @Override
    public void stopTcp() {
        if (!running) {
            return;
        }

        // Clearing running first makes the work thread's checks fail, and closing the socket ends
        // a blocking connect so the loop finishes promptly.
        running = false;

        closeSocket();

        stopThread();
        // Captured before posting. release nulls listener, so onTcpCancel fires only if a listener
        // is still set when the post runs.
        final OnTcpListener cancelListener = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelListener != null && listener != null) {
                    cancelListener.onTcpCancel();
                }
            }
        });
    }

    @Override
    public void release() {
        // Unlike stopTcp, this sends no callback, and because listener is nulled, results or
        // cancels already posted find no listener.
        running = false;

        listener = null;
        closeSocket();
        stopThread();
    }

    /**
     * Does nothing once the test has ended, so only the first ending reports. The socket is closed
     * before the failure is posted.
     */
    private void failTest(final int code, final String msg) {
        if (!running) {
            return;
        }
        running = false;
        closeSocket();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopThread();

                if (listener != null) {
                    listener.onTcpFail(code, msg);
                }
            }
        });
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {

            }
            socket = null;
        }
    }

    /**
     * TCP 测速的实现，返回连接耗时（毫秒），失败时返回 -1
     */
    private int measureDelay(String address, int port, int timeout) {
        if (!running) {
            return -1;
        }
        ByteArrayOutputStream out = null;
        // delay stays -1 unless connect completes. Any exception, a timeout included, leaves it at
        // -1 and marks the attempt lost.
        int delay = -1;
        out = new ByteArrayOutputStream();
        long startTime = 0, endTime = 0;
        // A port of 0 or less falls back to 80.
        if (port <= 0) {
            port = 80;
        }
        try {
            // The measured time covers socket creation, resolving the host in InetSocketAddress
            // and the connect, all taken from the wall clock in milliseconds.
            startTime = System.currentTimeMillis();

            socket = new Socket();
            InetSocketAddress inetSocketAddress = new InetSocketAddress(address, port);
            socket.connect(inetSocketAddress, timeout);

            endTime = System.currentTimeMillis();

            delay = (int) (endTime - startTime);

        } catch (final Exception icmpException) {

        } finally {
            // The socket is closed right after connecting, so each attempt measures only the
            // connect. The field is cleared for the next attempt.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {

                }
                socket = null;
            }
            try {
                out.close();
            } catch (Exception e) {

            }
        }

        return delay;
    }

}
