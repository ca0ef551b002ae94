/*
 * Runs the system ping command against a node's host and turns its output into PingData for a
 * listener. startPing stores its inputs in fields, sets the inherited running flag and posts a job
 * to workHandler. That job takes the count, timeout and packet size from PingConfig first and from
 * NodePingData second, then calls executePing, which chains startPingProcess, readOutput and
 * parsePingOutput. Callbacks go through mainHandler. The running flag is re-checked between steps
 * so that stopPing or release can abandon a run, and once it is clear, notifyFail reports nothing.
 */
package com.meltara.ssmp.function.ping;

import android.content.Context;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.UserInfo;
import com.meltara.basis.base.HandlerWorker;
import com.meltara.basis.util.LogUtil;
import com.meltara.ssmp.function.node.data.NodePingData;
import com.meltara.ssmp.function.ping.data.PingData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Ping实现类
 */

public class PingExecutor extends HandlerWorker implements IPing {
    private UserInfo userInfo;

    private Context context;
    private NodePingData nodePingData;
    private PingConfig config;
    private OnPingListener listener;

    @Override
    public void startPing(Context context, NodePingData nodePingData, OnPingListener listener) {
        startPing(context, nodePingData, null, listener);
    }

    @Override
    public void startPing(Context context, NodePingData nodePingData, PingConfig config, OnPingListener listener) {
        // Unlike a silent drop, a second start is refused at once with 30203, called on the
        // caller's thread rather than through mainHandler. The running ping keeps its stored
        // inputs.
        if (running) {
            if (listener != null) {
                listener.onPingFail(30203, "Ping Already Running");
            }
            return;
        }
        running = true;
        startThread();

        userInfo = MeltaRa.getUserInfo();

        this.context = context;
        this.nodePingData = nodePingData;
        this.config = config;
        this.listener = listener;

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (PingExecutor.this.listener != null) {
                            PingExecutor.this.listener.onPingStart();
                        }
                    }
                });


                // 判断节点是否为空
                if (PingExecutor.this.nodePingData == null) {
                    // A null node fails only after onPingStart has already been posted, so the
                    // listener sees a start before the failure.
                    notifyFail(30202, "Ping测速节点为空");
                    return;
                }

                // 判断ping参数
                if (PingExecutor.this.config == null) {
                    // A fresh PingConfig lets the getters below be called safely. Any getter value
                    // that is not positive falls back to the node's value or to a default.
                    PingExecutor.this.config = new PingConfig();
                }

                int pingCount;
                int pingTimeout;
                int pingSize;

                if (PingExecutor.this.config.getPingCount() > 0) {
                    pingCount = PingExecutor.this.config.getPingCount();
                } else {
                    pingCount = PingExecutor.this.nodePingData.getTimes();
                }

                // Guards against a node that has zero or negative times, so at least one echo is
                // always sent.
                if (pingCount < 1) {
                    pingCount = 1;
                }

                if (PingExecutor.this.config.getPingTimeOut() > 0) {
                    pingTimeout = PingExecutor.this.config.getPingTimeOut();
                } else {
                    // Integer division, so a node timeout of 2500 gives 2 and 800 gives 0, which
                    // the next check raises to 1.
                    pingTimeout = PingExecutor.this.nodePingData.getTimeout() / 1000;
                }

                if (pingTimeout < 1) {
                    pingTimeout = 1;
                }

                if (PingExecutor.this.config.getPingSize() > 0) {
                    pingSize = PingExecutor.this.config.getPingSize();
                } else {
                    pingSize = 32;
                }

                // Keeps the size between 1 and 65507 whatever the config supplies; for example,
                // 70000 is cut to 65507.
                if (pingSize < 1) {
                    pingSize = 1;
                } else if (pingSize > 65507) {
                    pingSize = 65507;
                }

                if (!running) {
                    return;
                }

                // Blocks this worker thread until the ping output has been read to its end.
                final PingData pingData = executePing(PingExecutor.this.nodePingData.getHost(), pingCount, pingTimeout, pingSize);

                if (pingData == null) {
                    notifyFail(30201, "Ping节点失败");
                    return;
                }

                if (!running) {
                    return;
                }

                // Cleared before posting so that a later stopPing finds the run over and sends no
                // cancel after the success.
                running = false;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopThread();
                        if (PingExecutor.this.listener != null) {
                            PingExecutor.this.listener.onPingSuccess(pingData);
                        }
                    }
                });
            }
        });
    }

    /**
     * Cancel is delivered on the main thread, and the thread is stopped there unless a new run has
     * already started. A ping process that has already started keeps running until it exits.
     */
    @Override
    public void stopPing() {
        if (!running) {
            return;
        }

        running = false;

        // The cancel reaches the listener that was current at stop time, even if a new startPing
        // replaces the field. It is skipped if release has nulled the field before the post runs.
        final OnPingListener cancelListener = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    stopThread();
                }
                if (listener != null && cancelListener != null) {
                    cancelListener.onPingCancel();
                }
            }
        });
    }

    @Override
    public void release() {
        running = false;
        listener = null;
        stopThread();
    }

    private void notifyFail(final int failCode, final String failMsg) {
        if (!running) {
            return;
        }
        running = false;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopThread();
                if (listener != null) {
                    listener.onPingFail(failCode, failMsg);
                }
            }
        });
    }

    /**
     * 执行网络Ping操作
     */
    private PingData executePing(String host, int pingCount, int pingTimeout, int pingSize) {
        // Each step returns null on failure, or when the run has been stopped, and the caller
        // turns that null into failure 30201 when the flag is still set.
        if (!running) {
            return null;
        }

        InputStream inputStream = startPingProcess(host, pingCount, pingTimeout, pingSize);

        if (inputStream == null) {
            return null;
        }
        if (!running) {
            return null;
        }
        String output = readOutput(inputStream);
        if (output == null || output.isEmpty()) {
            return null;
        }
        LogUtil.i(context, tag, "解析Ping结果:" + output);

        if (!running) {
            return null;
        }
        // Parsing never returns null. Values that are not found in the output stay at whatever
        // PingData holds by default. The host is set to the untrimmed string the caller passed in.
        PingData pingData = parsePingOutput(output);
        pingData.setHost(host);
        return pingData;
    }

    /**
     * 启动ping进程
     */
    private InputStream startPingProcess(String host, int pingCount, int pingTimeout, int pingSize) {
        InputStream inputStream;
        if (host == null) {
            return null;
        }
        String target = host.trim();
        // Rejects an empty host, and one starting with "-", so the target can never be read by
        // ping as an option.
        if (target.isEmpty() || target.startsWith("-")) {
            LogUtil.i(context, tag, "Ping节点地址无效：" + host);
            return null;
        }
        try {
            File file = new File("/system/bin/ping");
            String pingPath;
            // Prefers the fixed system binary, and otherwise leaves the lookup of "ping" to the
            // process PATH.
            if (file.exists() && file.canExecute()) {
                pingPath = "/system/bin/ping";
            } else {
                pingPath = "ping";
            }
            // Built as an argument array, so no shell is involved and the host reaches ping as one
            // argument. -c sets the count, -w the overall deadline in seconds, -s the payload
            // size, -A adaptive pacing and -n numeric output.
            String[] cmd = new String[]{pingPath, "-A", "-n",
                    "-c", String.valueOf(pingCount),
                    "-w", String.valueOf(pingTimeout),
                    "-s", String.valueOf(pingSize),
                    target};
            Process process = Runtime.getRuntime().exec(cmd);
            if (process == null) {
                return null;
            }
            // Only standard output is returned. The process itself is not kept here.
            inputStream = process.getInputStream();
            return inputStream;
        } catch (Exception e) {
            LogUtil.i(context, tag, "Ping异常：" + e);
            return null;
        }
    }

    /**
     * 读取ping命令的输出
     */
    private String readOutput(InputStream in) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder output = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, so "…time=25.6 ms" runs straight into the
                // next line. The parser therefore searches with indexOf and never splits into
                // lines.
                output.append(line);
            }
        } catch (IOException e) {
            // A read error discards any partial output and returns null.
            return null;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
        if ("".equals(output.toString())) {
            return null;
        }

        return output.toString();
    }

    /**
     * 解析Ping结果
     */
    private PingData parsePingOutput(String output) {
        // Each value is parsed in its own try block, so a line that is missing or malformed leaves
        // only its own field unset.
        PingData pingData = new PingData();

        /**
         * 64 bytes from <host>: icmp_seq=1 ttl=48 time=25.6 ms
         */
        try {
            if (output.contains("icmp_seq=1")) {
                // For "icmp_seq=1 ttl=48 time=25.6 ms", the text between "time=" and " ms" is
                // "25.6", which becomes the first reply time.
                int iS1 = output.indexOf("icmp_seq=1");
                int iS2 = output.indexOf("time=", iS1);
                int iE1 = output.indexOf(" ms", iS2);
                String temp = output.substring(iS2 + "time=".length(), iE1);
                pingData.setFirstTime(Double.valueOf(temp));
            }

        } catch (Exception e) {

        }

        /**
         * 4 packets transmitted, 4 received, 0% packet loss, time 3005ms
         * 40 packets transmitted, 40 received, +4 errors, 0% packet loss, time 39034ms
         */
        try {

            if (output.contains("packet loss")) {
                // Takes the text from just after "received, " up to the first "%". "4 received,
                // 0%" gives "0", while "40 received, +4 errors, 0%" gives "+4 errors, 0", whose
                // part after the last comma, " 0", parses to 0.0 because Double.valueOf trims
                // whitespace.
                int iS1 = output.indexOf("received");
                int iE1 = output.indexOf("%");
                String temp = output.substring(iS1 + "received, ".length(), iE1);
                if (temp.contains(",")) {
                    int iS2 = temp.lastIndexOf(",");
                    String temp2 = temp.substring(iS2 + ",".length());
                    pingData.setLostRate(Double.valueOf(temp2));
                } else {
                    pingData.setLostRate(Double.valueOf(temp));
                }
            }
        } catch (Exception e) {

        }

        /**
         * rtt min/avg/max/mdev = 6.517/6.822/7.650/0.367 ms
         */
        try {

            if (output.contains("min")) {
                int s = "min/avg/max/mdev = ".length();
                // For "min/avg/max/mdev = 6.517/6.822/7.650/0.367 ms", this lands on the first
                // number, and the next "/" ends it, giving min 6.517.
                int iS1 = output.indexOf("min/avg/max/mdev") + s;
                int iE1 = output.indexOf("/", iS1);
                String temp = output.substring(iS1, iE1);
                pingData.setMinDelayTime(Double.valueOf(temp));
            }
        } catch (Exception e) {

        }

        try {

            if (output.contains("avg")) {
                int s = "min/avg/max/mdev = ".length();
                int iS1 = output.indexOf("min/avg/max/mdev") + s;
                // Skips past one slash to read avg 6.822 from the same line.
                int iS2 = output.indexOf("/", iS1) + 1;
                int iE2 = output.indexOf("/", iS2);
                String temp = output.substring(iS2, iE2);
                pingData.setAvgDelayTime(Double.valueOf(temp));
            }

        } catch (Exception e) {

        }
        try {

            if (output.contains("max")) {
                int s = "min/avg/max/mdev = ".length();
                int iS1 = output.indexOf("min/avg/max/mdev") + s;
                int iS2 = output.indexOf("/", iS1) + 1;
                // Skips past two slashes, so max is 7.650 in the example.
                int iS3 = output.indexOf("/", iS2) + 1;
                int iE3 = output.indexOf("/", iS3);
                String temp = output.substring(iS3, iE3);
                pingData.setMaxDelayTime(Double.valueOf(temp));
            }
        } catch (Exception e) {

        }
        try {
            if (output.contains("mdev")) {
                int s = "min/avg/max/mdev = ".length();
                int iS1 = output.indexOf("min/avg/max/mdev") + s;
                int iS2 = output.indexOf("/", iS1) + 1;
                int iS3 = output.indexOf("/", iS2) + 1;
                int iS4 = output.indexOf("/", iS3) + 1;
                // The last figure ends at " ms" rather than at a slash, so mdev 0.367 is stored as
                // the shake value.
                int iE4 = output.indexOf(" ms", iS4);
                String temp = output.substring(iS4, iE4);
                pingData.setShake(Double.valueOf(temp));
            }
        } catch (Exception e) {

        }

        return pingData;
    }
}
