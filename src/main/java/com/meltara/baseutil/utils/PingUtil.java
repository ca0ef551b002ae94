/*
 * Measures reachability and latency of a host and returns the figures in a seven-slot double
 * array. icmping runs the system ping binary and parses its summary lines with two regular
 * expressions; if starting or reading it throws, it falls back to InetAddress.isReachable. When no
 * sent count was recorded and autoTcping is set, it hands over to tcping, which times repeated TCP
 * connects and derives min, average and max from the ones that succeed. No state is shared between
 * calls.
 */
package com.meltara.baseutil.utils;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingUtil {

    /**
     * Matches the summary line, e.g. "4 packets transmitted, 4 received, 0% packet loss, time
     * 3004ms".
     */
    private static final String PTN1 = "^[0-9]+ packets transmitted, [0-9]+ received.*";
    /**
     * Matches e.g. "rtt min/avg/max/mdev = 1.2/3.4/5.6/0.7 ms"; the capture group is never read,
     * since the numbers are split out by hand below.
     */
    private static final String PTN2 = "^rtt min\\/avg\\/max\\/mdev = [0-9\\.]+\\/[0-9\\.]+\\/([0-9\\.]+)\\/[0-9\\.]+ ms.*";
    /**
     * Placeholders fill the -W wait time (over), the -c probe count (size) and the target; -q
     * limits output to the summary lines parsed below.
     */
    private static final String CMD = "/system/bin/ping -A -q -n -W %d -c %d %s";
    private static final String TAG = "PingUtil";
    private static final int BUF = 5120;

    /**
     * ICMP
     *
     * @param ip   IP
     * @param over 超时时间
     * @param size 发包数量
     * @return 0 发包数量，1 回包数量，2 总耗时，3 最小时间，4 平均时间，5 最大时间, 6 抖动
     */
    public static double[] icmping(String ip, int over, int size, boolean autoTcping) {
        double[] result = new double[7];
        if (ip == null)
            return result;
        Pattern p1 = Pattern.compile(PTN1);
        Pattern p2 = Pattern.compile(PTN2);

        Process p = null;
        BufferedReader br = null;
        // A non-positive timeout is raised to 1, giving ping a valid -W value and the TCP fallback
        // a connect timeout of 1000 ms.
        if (over <= 0) {
            over = 1;
        }
        try {
            String cmd = String.format(CMD, over, size, ip);
            p = Runtime.getRuntime().exec(cmd);
            br = new BufferedReader(new InputStreamReader(p.getInputStream()), BUF);
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                Matcher m1 = p1.matcher(line);
                Matcher m2 = p2.matcher(line);
                if (m1.matches()) {
                    // Double.parseDouble trims whitespace, so with the sample line the pieces "4
                    // ", " 4 " and " 3004" become 4, 4 and 3004.
                    result[0] = Double.parseDouble(line.substring(0, line.indexOf("packets")));
                    result[1] = Double.parseDouble(line.substring(line.indexOf("transmitted,") + 12, line.indexOf("received")));
                    result[2] = Double.parseDouble(line.substring(line.indexOf("time") + 4, line.indexOf("ms")));
                }
                if (m2.matches()) {
                    // Text between '=' and " ms" split on '/' gives min, avg, max and mdev in
                    // order, e.g. " 1.2/3.4/5.6/0.7" yields 1.2, 3.4, 5.6, 0.7.
                    String[] timeInfo = line.substring(line.indexOf("=") + 1, line.indexOf(" ms")).split("/");
                    result[3] = Double.parseDouble(timeInfo[0]);
                    result[4] = Double.parseDouble(timeInfo[1]);
                    result[5] = Double.parseDouble(timeInfo[2]);
                    result[6] = Double.parseDouble(timeInfo[3]);
                }
            }
            br.close();
            if (null != p)
                p.destroy();
        } catch (Exception e) {
            // Runs when ping cannot be started or read: one probe with a 5000 ms limit; on success
            // slots 1 and 3 to 6 hold the elapsed milliseconds, otherwise slot 2 is set to 1. Slot
            // 0 is set to 1 either way, so the TCP fallback below is not taken after this path.
            try {
                result[0] = 1;
                long time = System.nanoTime();
                InetAddress inetAddress = InetAddress.getByName(ip);
                if (inetAddress.isReachable(5000)) {
                    long future = System.nanoTime();
                    long delta = future - time;
                    long latency = TimeUnit.NANOSECONDS.toMillis(delta);
                    result[1] = 1;
                    result[3] = latency;
                    result[4] = latency;
                    result[5] = latency;
                    result[6] = latency;
                } else {
                    result[2] = 1;
                }
            } catch (Exception e1) {
                Log.e(TAG, e1.getMessage());
            }
        } finally {
            // Runs on every exit path; it may repeat the close and destroy done in the try block,
            // and any exception here is ignored.
            try {
                if (null != p) {
                    if (null != br) {
                        br.close();
                    }
                    p.destroy();
                }
            } catch (Exception e) {
                // doNothing
            }
        }
        // Falls back to TCP port 80 when nothing was recorded as sent. over is converted from
        // seconds to milliseconds for the connect timeout.
        if (result[0] <= 0 && autoTcping) {
            return tcping(ip, over * 1000, size);
        }
        return result;
    }

    /**
     * Delegates to the four-argument tcping with port 80; over is used as the connect timeout in
     * milliseconds.
     */
    public static double[] tcping(String ip, int over, int size) {
        return tcping(ip, 80, over, size);
    }

    /**
     * TCP
     *
     * @param ip      IP
     * @param port    端口
     * @param timeout 超时时长
     * @param size    发包数量
     * @return 0 发包数量，1 回包数量，2 总耗时，3 最小时间，4 平均时间，5 最大时间, 6 固定为0
     */
    public static double[] tcping(String ip, int port, int timeout, int size) {
        // Slot 6 is always 0 here; all slots stay 0 for an empty ip, a size of zero or less, or no
        // successful connect.
        double[] result = new double[7];
        long start = SystemClock.elapsedRealtime();

        if (port <= 0) {
            port = 80;
        }
        if (TextUtils.isEmpty(ip)) {
            return result;
        }
        List<Long> times = new ArrayList<>();
        // Attempts run one after another, each socket closed at once; only successful connects add
        // a duration, and failed ones are skipped.
        for (int i = 0; i < size; i++) {
            long tcpstart = SystemClock.elapsedRealtime();
            Socket socket = null;
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(ip, port), timeout);
                times.add(SystemClock.elapsedRealtime() - tcpstart);
            } catch (Exception e) {
                continue;
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Wall time of the whole loop, including failed attempts and their timeouts.
        long allTime = SystemClock.elapsedRealtime() - start;

        if (times.size() > 0) {
            long max = Long.MIN_VALUE;
            long min = Long.MAX_VALUE;
            long avg = 0;
            long timeout2 = 0;

            for (long time : times) {

                if (time > max) {
                    max = time;
                }

                if (time < min) {
                    min = time;
                }

                avg = avg + time;
            }

            // Integer division truncates to whole milliseconds, e.g. times 10, 11 and 13 give 34 /
            // 3 = 11.
            avg = avg / times.size();

            // Slot 0 is the number of attempts requested, not the number made successfully; slot 1
            // counts the connects that succeeded.
            result[0] = size;
            result[1] = times.size();
            result[2] = allTime;
            result[3] = min;
            result[4] = avg;
            result[5] = max;
            result[6] = timeout2;
        }
        return result;
    }

}
