/*
 * Runs repeated ping rounds against one host on a cached thread pool and reports a growing text
 * log. startPing resets the counters and starts doPing. Each round probes once through icmping,
 * resolves the host, appends a line to pingResult and passes the whole log to onPing, then posts a
 * message that handler turns into the next round 700 ms later. The loop runs until stopPing clears
 * pingIsRun and drops pending messages, and a normal stop also appends max, min, average,
 * deviation and loss. icmping parses a system ping command, falling back to tcping or
 * InetAddress.isReachable, and both give the same seven-slot array.
 */
package com.meltara.PingUtil;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingUtil {
    private static final String TAG = "PingUtil";
    private static final String CMD = "";
    private static final String CMD6 = "";
    /**
     * Matches the summary line: slot 0 takes the number before "packets", slot 1 the number before
     * "received", and slot 2 the number after "time".
     */
    private static final String PTN1 = "^[0-9]+ packets transmitted, [0-9]+ received.*";
    /**
     * Matches the round-trip line; its four slash-separated values become slots 3 to 6 as min,
     * avg, max and mdev.
     */
    private static final String PTN2 = "^rtt min\\/avg\\/max\\/mdev = [0-9\\.]+\\/[0-9\\.]+\\/([0-9\\.]+)\\/[0-9\\.]+ ms.*";
    private ExecutorService excecute;
    private PingStateListener pingStateListener;
    private static final int BUF = 5 * 1024;

    private boolean pingIsRun = false;
    private String pingResult = "";
    /**
     * Rounds started since startPing; stopPing divides failedCount by it to get the loss.
     */
    private int pingCount = 0;

    private int failedCount = 0;
    private double maxPing = 0;
    /**
     * Zero means no reply yet, so the first reply always sets it.
     */
    private double miniPing = 0;
    /**
     * Times of successful rounds, used only by stopPing for average and deviation.
     */
    List<Double> listPing = new ArrayList<>();

    public PingUtil() {
        excecute = Executors.newCachedThreadPool();
    }

    public boolean isPingIsRun() {
        return pingIsRun;
    }

    public void startPing(String host, boolean IpV6, PingStateListener listener) {
        // A second start while a run is active is ignored, so the first listener keeps receiving.
        if (pingIsRun) return;
        pingIsRun = true;
        pingCount = 0;
        failedCount = 0;
        pingResult = "";
        miniPing = 0;
        maxPing = 0;
        listPing.clear();

        pingStateListener = listener;
        doPing(host, IpV6);
    }

    private void doPing(final String host, final boolean ipV6) {
        excecute.execute(new Runnable() {
            @Override
            public void run() {
                // Checked before and after the blocking probe so a round already running when
                // stopPing is called ends without logging.
                if (!pingIsRun) return;
                // One probe with TCP fallback enabled; slot 4 is the average time, which for a
                // single probe is its only reply time.
                double[] result = icmping(host, 2, 1, true, ipV6);
                if (!pingIsRun) return;
                double time = result[4];

                String target = "";
                try {
                    // Keeps the last address of the requested family, so target stays empty when
                    // none resolves or the lookup throws.
                    InetAddress[] ips = InetAddress.getAllByName(host);
                    for (InetAddress ip : ips) {
                        if (ipV6) {
                            if (ip instanceof Inet6Address) {
                                target = ip.getHostAddress();
                            }
                        } else {
                            if (ip instanceof Inet4Address) {
                                target = ip.getHostAddress();
                            }
                        }
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }

                if (pingStateListener != null) {
                    pingStateListener.onStart();
                }
                // No address and no time means the host is unusable: the run stops as failed,
                // which keeps the listener, and the check below then returns.
                if (target.isEmpty() && time <= 0) {
                    pingResult += "无法解析主机 " + host + "\n";
                    if (pingStateListener != null) {
                        pingStateListener.onPing(pingResult);
                    }
                    stopPing(true);
                }
                if (!pingIsRun) return;
                pingCount++;

                // Slot 1 counts replies, so zero is a timeout and counts toward loss.
                if (result[1] <= 0) {
                    //请求超时
                    pingResult += "Ping " + host + "";
                    failedCount++;
                    if (pingStateListener != null) {
                        if (pingStateListener != null) {
                            pingStateListener.onPing(pingResult);
                        }
                    }

                } else {
                    //正在 Ping
                    if (pingCount == 1) {
                        pingResult += "" + host + "[" + target + "]具有 " + 64 + " 字节的数据\n";
                        if (pingStateListener != null) {
                            if (pingStateListener != null) {
                                pingStateListener.onPing(pingResult);
                            }
                        }
                    }
                    if (time > maxPing) {
                        maxPing = time;
                    }
                    // Example: times 30, 20 and 25 leave miniPing at 20 and maxPing at 30.
                    if (time < miniPing || miniPing == 0) {
                        miniPing = time;
                    }
                    listPing.add(time);
                    pingResult += "" + target + " 的回复:字节=" + 64 + " 时间=" + time + " TTL=" + pingCount + "\n";
                    if (pingStateListener != null) {
                        if (pingStateListener != null) {
                            pingStateListener.onPing(pingResult);
                        }
                    }
                }
                if (!pingIsRun) return;
                // Host and address family travel in the message bundle so the handler can rebuild
                // the call.
                Message message = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putBoolean("", ipV6);
                bundle.putString("", host);
                message.setData(bundle);
                // Rounds are spaced on the handler's looper rather than by sleeping in a pool
                // thread.
                handler.sendMessageDelayed(message, 700);
            }
        });
    }

    private void stopPing(boolean isFailded) {
        pingIsRun = false;
        // Removing every queued message stops the loop even when a round is still waiting out its
        // delay.
        handler.removeCallbacksAndMessages(null);

        if (!isFailded) {

            double averageTime = 0, deviationTime = 0;
            // With one sample, average and deviation stay 0. Example: times 10 and 20 give average
            // 15 and population deviation sqrt((25 + 25) / 2) = 5.
            if (listPing.size() > 1) {
                double sum = 0.0;
                for (Double tmp : listPing) {
                    sum += tmp;
                }
                averageTime = sum / listPing.size();

                sum = 0;
                for (Double tmp : listPing) {
                    sum += Math.pow(tmp - averageTime, 2);
                }
                deviationTime = Math.sqrt(sum / listPing.size());
            }

            double packetLoss = 0;

            // Example: 1 failed round out of 4 gives 25; a single round always reports 0 loss.
            if (pingCount > 1) {
                packetLoss = ((double) failedCount / pingCount) * 100;
            }
            pingResult += "" + String.format("", maxPing) + ""
                    + String.format("", miniPing) + ""
                    + String.format("", averageTime) + ""
                    + String.format("", deviationTime) + ""
                    + String.format("", packetLoss) + "% \n";
            if (pingStateListener != null) {
                pingStateListener.onPing(pingResult);
            }
        }

        if (pingStateListener != null) {
            // pingIsRun was cleared above, so this flag is always false here.
            pingStateListener.onEnd(this.pingResult, pingIsRun);
        }
        pingCount = 0;
        // A failed stop keeps the listener; only a normal stop detaches it.
        if (!isFailded) {
            pingStateListener = null;
        }
    }

    public void stopPing() {
        stopPing(false);
    }

    /**
     * Bound to the looper of the thread that constructs PingUtil; each message only resubmits
     * doPing to the pool.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String host = msg.getData().getString("");
            boolean ipV6 = msg.getData().getBoolean("");
            doPing(host, ipV6);
        }
    };

    /**
     * Returns {transmitted, received, total time, min, avg, max, mdev}; a null host gives an
     * all-zero array.
     */
    public static double[] icmping(String host, int delay, int count, boolean auto, boolean ipV6) {
        Process process = null;

        BufferedReader reader = null;
        double[] pingResult = new double[7];
        try {
            if (host == null) {
                return pingResult;
            }

            Pattern p1 = Pattern.compile(PTN1);
            Pattern p2 = Pattern.compile(PTN2);

            // delay is raised to at least 1 and, multiplied by 1000, also becomes the TCP timeout:
            // 2 gives 2000 ms.
            if (delay <= 0) {
                delay = 1;
            }

            String command;
            // ipV6 selects between the two command templates, each formatted with delay, count and
            // host.
            if (ipV6) {
                command = String.format(CMD6, delay, count, host);
            } else {
                command = String.format(CMD, delay, count, host);
            }

            process = Runtime.getRuntime().exec(command);

            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), BUF);
            String msg;
            while ((msg = reader.readLine()) != null) {
                Matcher m1 = p1.matcher(msg);
                Matcher m2 = p2.matcher(msg);
                if (m1.matches()) {
                    // Numbers are cut between fixed words of the line, so output in another format
                    // leaves the slots at 0.
                    pingResult[0] = Double.parseDouble(msg.substring(0, msg.indexOf("packets")));
                    pingResult[1] = Double.parseDouble(msg.substring(msg.indexOf("transmitted,") + 12, msg.indexOf("received")));
                    pingResult[2] = Double.parseDouble(msg.substring(msg.indexOf("time") + 4, msg.indexOf("")));
                }
                if (m2.matches()) {
                    String detail = msg.substring(msg.indexOf("=") + 1, msg.indexOf(""));
                    String[] array = detail.split("/");
                    pingResult[3] = Double.parseDouble(array[0]);
                    pingResult[4] = Double.parseDouble(array[1]);
                    pingResult[5] = Double.parseDouble(array[2]);
                    pingResult[6] = Double.parseDouble(array[3]);
                }
            }
            reader.close();
            // When no summary set slot 0 and auto is true, a TCP connect test replaces the whole
            // result.
            if (pingResult[0] <= 0 && auto) {
                return tcping(host, delay * 1000, count);
            }
            return pingResult;
        } catch (Exception e) {
            try {
                // Any exception falls back to isReachable with a 5000 ms limit; timing starts
                // before the name lookup, so it includes resolution. Reachable fills received and
                // all four times with the same milliseconds; otherwise slot 2 is set to 1.
                pingResult[0] = 1;
                long startTime = System.nanoTime();
                InetAddress sitedest = InetAddress.getByName(host);
                if (sitedest.isReachable(5000)) {
                    long endTime = System.nanoTime();
                    long ping = TimeUnit.NANOSECONDS.toMillis(endTime - startTime);
                    pingResult[1] = 1;
                    pingResult[3] = ping;
                    pingResult[4] = ping;
                    pingResult[5] = ping;
                    pingResult[6] = ping;
                } else {
                    pingResult[2] = 1;
                }

            } catch (Exception e1) {
                Log.e(TAG, e1.getMessage());
            }
            return pingResult;
        } finally {
            // The reader is closed and the process destroyed on every path, and errors from either
            // are ignored.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {
            }
        }
    }

    public static double[] tcping(String host, int delay, int count) {
        // Uses port 80; delay is the connect timeout in milliseconds.
        return tcping(host, 80, delay, count);
    }

    public static double[] tcping(String host, int port, int delay, int count) {
        double[] pingResult = new double[7];
        long tsTotal = SystemClock.elapsedRealtime();
        if (port <= 0) {
            port = 80;
        }
        if (TextUtils.isEmpty(host))
            return pingResult;

        List<Long> listDelay = new ArrayList<Long>();
        // Each attempt opens a new socket; only successful connects are timed, and failures are
        // skipped without a record.
        for (int i = 0; i < count; ++i) {
            long ts = SystemClock.elapsedRealtime();
            Socket s = null;
            try {
                s = new Socket();
                s.connect(new InetSocketAddress(host, port), delay);
                listDelay.add(SystemClock.elapsedRealtime() - ts);

            } catch (Exception e) {
            } finally {
                try {
                    if (s != null) {
                        s.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Total time includes failed attempts and their timeouts.
        tsTotal = SystemClock.elapsedRealtime() - tsTotal;

        // If no connect succeeded the array stays all zero, which doPing treats as a timeout.
        if (listDelay.size() > 0) {
            long min = Long.MAX_VALUE, max = Long.MIN_VALUE, total = 0;
            for (long v : listDelay) {
                if (v > max) {
                    max = v;
                }
                if (v < min) {
                    min = v;
                }
                total += v;
            }
            // Integer division: delays 10 and 15 give an average of 12.
            long avg = total / listDelay.size();

            pingResult[0] = count;
            pingResult[1] = listDelay.size();
            pingResult[2] = tsTotal;
            pingResult[3] = min;
            pingResult[4] = avg;
            pingResult[5] = max;
            pingResult[6] = 0;
        }

        return pingResult;
    }


}
