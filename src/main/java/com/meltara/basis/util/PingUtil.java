/*
 * Measures how reachable and how fast a remote host is, using several kinds of probe: running the
 * system ping or ping6 binary and parsing its text output, InetAddress.isReachable, timed TCP
 * connects, UDP request/response exchanges, a raw-socket HTTP fetch, and ping-based traceroute
 * that limits the TTL per hop. Results come back as seven-slot double arrays (sent, succeeded,
 * total time, min, avg, max, jitter), as a six-slot long array for the HTTP fetch, or in the
 * PingData and TracerouteData holders at the end. The traceroute methods build one ping command
 * prefix and append "-t ttl host" for each hop. doOncePingCmd learns which router answered, and
 * traceTtl then pings that router through _icmping for statistics. The concurrent variants submit
 * one FutureTask per TTL to a thread pool, read the futures in TTL order and stop at the hop that
 * replied from the destination. No mutable state is shared between calls; the only static fields
 * are constants.
 */
package com.meltara.basis.util;

import android.os.SystemClock;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ping工具类
 */
public class PingUtil {

    private static final String TAG = "PingUtil";

    /**
     * ping命令默认格式
     */
    private static final String PING_FORMAT = "/system/bin/ping -A -q -n -W %d -c %d %s";
    private static final String PING_FORMAT_DEBUG = "ping -A -n -W %d -c %d %s";
    /**
     * 输出结果形如3 packets transmitted, 3 received, 0% packet loss, time 2002ms
     */
    private static final String SUMMARY_PATTERN = "^[0-9]+ packets transmitted, [0-9]+ received.*";
    /**
     * 输出结果形如rtt min/avg/max/mdev = 3.754/4.232/4.785/0.446 ms
     */
    private static final String RTT_PATTERN = "^rtt min\\/avg\\/max\\/mdev = [0-9\\.]+\\/[0-9\\.]+\\/([0-9\\.]+)\\/[0-9\\.]+ ms.*";
    /**
     * Character buffer size for every BufferedReader that reads a ping process's standard output.
     */
    private static final int BUFFER_SIZE = 5120;

    /**
     * 判断目标地址能否作为ping命令的单个参数（不以'-'开头且不含空白字符）
     */
    private static boolean isHostArg(String host) {
        if (TextUtils.isEmpty(host) || host.startsWith("-")) {
            return false;
        }
        // Character.isWhitespace also catches tabs and line breaks, not just spaces.
        for (int i = 0; i < host.length(); i++) {
            if (Character.isWhitespace(host.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 通过ICMP ping指定ip的地址
     *
     * @param ip 指定的ip地址
     * @return ping统计结果数组
     */
    public static double[] icmping(String ip, int interval, int total) {
        // Fills a seven-slot array from one ping run: slot 0 is packets sent, slot 1 received,
        // slot 2 the run time in ms from the summary line, and slots 3 to 6 min/avg/max/mdev from
        // the rtt line. Slots stay 0 when their line never appears. If starting or parsing the
        // process fails, a single isReachable check is used instead: slot 0 becomes 1, then either
        // slot 1 becomes 1 and slots 3 to 6 hold the elapsed time, or slot 2 becomes 1 when the
        // host was not reached.
        LogUtil.d(TAG, "icmping:" + ip);
        double[] mPingRply = new double[7];
        Process process = null;
        BufferedReader bufferedReader = null;
        String line = null;
        Pattern summaryPattern = Pattern.compile(SUMMARY_PATTERN);
        Pattern rttPattern = Pattern.compile(RTT_PATTERN);
        // The interval fills the -W placeholder, ping's wait for a reply in seconds, so
        // non-positive values become 1; for example interval 0 gives "-W 1".
        if (interval <= 0) {
            interval = 1;
        }
        try {
            // Thrown inside the try, so the catch below handles it like a failed process and still
            // runs the isReachable fallback instead of letting the exception escape.
            if (!isHostArg(ip)) {
                throw new IllegalArgumentException("invalid host: " + ip);
            }
            process = Runtime.getRuntime().exec(String.format(PING_FORMAT, interval, total, ip));
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()),
                                                BUFFER_SIZE);
            while ((line = bufferedReader.readLine()) != null) {
                LogUtil.d(TAG, "line:" + line);
                Matcher matcherSummaryPattern = summaryPattern.matcher(line);
                Matcher matcherRttPattern = rttPattern.matcher(line);
                if (matcherSummaryPattern.matches()) {
                    // For "3 packets transmitted, 3 received, 0% packet loss, time 2002ms": slot 0
                    // parses "3 ". Slot 1 parses the text between "transmitted," (12 characters
                    // long) and "received", i.e. " 3 ". Slot 2 parses the text between "time" and
                    // the first "ms", i.e. " 2002". Double.parseDouble ignores the surrounding
                    // blanks.
                    mPingRply[0] = Double.parseDouble(line.substring(0, line.indexOf("packets")));
                    mPingRply[1] = Double.parseDouble(line.substring(line.indexOf("transmitted,")
                                                                     + 12, line.indexOf("received")));
                    mPingRply[2] = Double.parseDouble(line.substring(line.indexOf("time") + 4,
                                                                     line.indexOf("ms")));
                }
                if (matcherRttPattern.matches()) {
                    // For "rtt min/avg/max/mdev = 3.754/4.232/4.785/0.446 ms" the text between "="
                    // and " ms" is " 3.754/4.232/4.785/0.446", which splits into the four values
                    // in min, avg, max, mdev order.
                    String tempLine = line.substring(line.indexOf("=") + 1, line.indexOf(" ms"));
                    String[] rrt = tempLine.split("/");
                    mPingRply[3] = Double.parseDouble(rrt[0]);
                    mPingRply[4] = Double.parseDouble(rrt[1]);
                    mPingRply[5] = Double.parseDouble(rrt[2]);
                    mPingRply[6] = Double.parseDouble(rrt[3]);
                }
            }
            // Returning here still runs the finally block, so the reader is closed and the process
            // destroyed on the normal path too.
            return mPingRply;
        } catch (Exception e) {
            LogUtil.e(TAG, "Can't use native ping: " + e.getMessage());
            try {
                // Slot 0 counts the single fallback attempt; isReachable gets a fixed 5000 ms
                // limit whatever the interval argument.
                mPingRply[0] = 1;
                long start = SystemClock.elapsedRealtime();
                boolean ping = InetAddress.getByName(ip).isReachable(5000);

                if (ping) {
                    LogUtil.i(TAG, "Using Java ICMP request instead ...");
                    // On this path slots 3 to 6 all hold the same single elapsed time, measured
                    // with SystemClock.elapsedRealtime and therefore in ms.
                    long continues = SystemClock.elapsedRealtime() - start;
                    mPingRply[1] = 1;
                    mPingRply[3] = continues;
                    mPingRply[4] = continues;
                    mPingRply[5] = continues;
                    mPingRply[6] = continues;
                } else {
                    mPingRply[2] = 1;
                }
            } catch (Exception e00) {
                // A failure of the fallback itself, such as an unresolvable name, is logged, and
                // the array goes back with only slot 0 set.
                Log.e(TAG, e00.getMessage());
            }
        } finally {
            // Cleanup errors are swallowed so the filled array is still returned.
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {

            }
        }
        // Reached only after the fallback path, since the normal path returns inside the try.
        return mPingRply;
    }

    /**
     * Delegates with size 0 and interval 0, so no -s option is added and ping runs in adaptive -A
     * mode.
     */
    public static PingData _icmping(String host, int total, int level, int timeout) {
        return _icmping(host, total, level, timeout, 0, 0);
    }

    public static PingData _icmping(String host, int total, int level, int timeout, int size,
                                    int interval) {
        // Not quiet, so ping prints one line per reply, which the per-packet detail parsing
        // depends on.
        return _icmping(false, host, total, level, timeout, size, interval);
    }

    public static PingData _icmping(boolean quiet, String host, int total, int level, int timeout,
                                    int size, int interval) {
        // Runs one ping or ping6 process for total packets and parses its output into a PingData.
        // The header gives the resolved address; the summary line gives the sent count, received
        // count and run time; the rtt line gives min/avg/max, with mdev stored as jitter; and each
        // reply line gives one round-trip time by sequence number. Detail ends up with total
        // entries, -1 for a sequence without a reply. Returns null for an empty host, total <= 0
        // or a host isHostArg rejects. level becomes -W in seconds.
        LogUtil.d(TAG, "icmping:" + host);
        if (TextUtils.isEmpty(host) == true || total <= 0 || !isHostArg(host)) {
            return null;
        }
        // Starts at the requested count and is overwritten by the packet count from the summary
        // line when ping prints one.
        PingData pDatal = new PingData();
        pDatal.setTotal(total);

        List<Double> temp = new ArrayList<Double>();
        // Indexed by icmp_seq - 1; a slot still 0 after reading means no reply for that sequence.
        double[] tempArr = new double[total];

        Process process = null;
        BufferedReader bufferedReader = null;
        String line = null;
        Pattern summaryPattern = Pattern.compile(SUMMARY_PATTERN);
        Pattern rttPattern = Pattern.compile(RTT_PATTERN);

        String cmd = "";

        // A colon in the host is taken to mean an IPv6 literal, which goes to ping6. Both branches
        // prefer the absolute binary when it exists and is executable, and otherwise pass the bare
        // name for exec to look up.
        if (host.indexOf(":") > -1) {
            File file = new File("/system/bin/ping6");
            if (file.exists() && file.canExecute()) {
                cmd = "/system/bin/ping6 -A -n -c " + total;
            } else {
                cmd = "ping6 -A -n -c " + total;
            }
        } else {
            File file = new File("/system/bin/ping");
            if (file.exists() && file.canExecute()) {
                cmd = "/system/bin/ping -n -c " + total;
            } else {
                cmd = "ping -n -c " + total;
            }
        }
        if (quiet) {
            cmd += " -q";
        }
        if (level > 0) {
            cmd += " -W " + level;
        }
        // -s is added only for sizes 1 to 65507; any other value leaves ping's default packet
        // size.
        if (size > 0 && size <= 65507) {
            cmd += " -s " + size;

        }
        // ping's -i takes seconds, so milliseconds are divided by 1000 and printed with two
        // decimals in Locale.US, which keeps a '.' separator whatever the device locale: 200 gives
        // "-i 0.20" and 1500 gives "-i 1.50". Without an interval, -A selects adaptive pacing
        // based on the measured round trip.
        if (interval > 0) {
            double times = ((double) interval / (double) 1000);
            cmd += " -i " + String.format(Locale.US, "%.2f", times);
        } else {
            cmd += " -A";
        }
        // The destination goes last, after every option.
        cmd += " " + host;

        try {
            LogUtil.d(TAG, "cmd:" + cmd);
            process = Runtime.getRuntime().exec(cmd);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()),
                                                BUFFER_SIZE);
            while ((line = bufferedReader.readLine()) != null) {
                LogUtil.d(TAG, "line:" + line);
                Matcher matcherSummaryPattern = summaryPattern.matcher(line);
                Matcher matcherRttPattern = rttPattern.matcher(line);
                if (line.startsWith("PING")) {
                    pDatal.setTargetIp(line.substring(line.indexOf("(") + 1, line.indexOf(")")));
                }
                if (matcherSummaryPattern.matches()) {
                    // Integer.parseInt does not accept surrounding blanks, hence the trim calls
                    // that Double.parseDouble alone would not need.
                    int _total = Integer.parseInt(line.substring(0, line.indexOf("packets"))
                                                      .trim());
                    int _suc = Integer.parseInt(line.substring(line.indexOf("transmitted,") + 12,
                                                               line.indexOf("received")).trim());
                    double _time = Double
                        .parseDouble(line.substring(line.indexOf("time") + 4, line.indexOf("ms"))
                                         .trim());
                    pDatal.setTotal(_total);
                    pDatal.setSuc(_suc);
                    pDatal.setTime(_time);

                }
                // ping's mdev value is stored as the jitter.
                if (matcherRttPattern.matches()) {
                    String tempLine = line.substring(line.indexOf("=") + 1, line.indexOf(" ms"));
                    String[] rrt = tempLine.split("/");
                    double _min = Double.parseDouble(rrt[0].trim());
                    double _avg = Double.parseDouble(rrt[1].trim());
                    double _max = Double.parseDouble(rrt[2].trim());
                    double _jitter = Double.parseDouble(rrt[3].trim());
                    pDatal.setMin(_min);
                    pDatal.setAvg(_avg);
                    pDatal.setMax(_max);
                    pDatal.setJitter(_jitter);
                }
                int index = line.toLowerCase().indexOf("bytes from");
                if (index > -1) {
                    double _time;
                    int icmp_seq;
                    try {
                        _time = Double.parseDouble(
                            line.substring(line.indexOf("time=") + 5, line.indexOf(" ms")).trim());
                        icmp_seq = Integer.parseInt(
                            line.substring(line.indexOf("icmp_seq") + 9, line.indexOf("ttl")).trim())
                            - 1;
                    } catch (NumberFormatException e) {
                        // A line whose numbers do not parse is skipped rather than ending the
                        // read.
                        continue;
                    }
                    // A sequence number above total, or below 1, is out of range for the array;
                    // the exception is printed and that reply dropped while reading goes on.
                    try {
                        tempArr[icmp_seq] = _time;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Turns the array into the detail list in sequence order; with total 3 and replies
            // only for sequences 1 and 3 it becomes [t1, -1, t3].
            for (int i = 0; i < tempArr.length; i++) {
                Double m = tempArr[i];
                if (m > 0) {
                    temp.add(m);
                } else {
                    temp.add((double) -1);
                }
            }
            bufferedReader.close();
            if (process != null) {
                process.destroy();
            }
        } catch (Exception e) {
            // If exec or reading fails, the detail list stays empty because the fill loop above is
            // never reached, and any statistics parsed before the failure are kept.
            LogUtil.e(TAG, "Can't use native ping: " + e.getMessage());
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {

            }
        }
        // Detail and host are set on every path past the argument checks, even when the process
        // could not be started.
        pDatal.setDetail(temp);
        pDatal.setHost(host);
        LogUtil.d(TAG, "icmping:" + pDatal.getHost() + "," + pDatal.getAvg());
        return pDatal;
    }

    /**
     * @param v4 ping4使用AF_INET;ping6使用AF_INET6;为0时自动判断
     */
    public static PingData _icmping(int v4, boolean quiet, String host, int total, int level,
                                    int timeout, int size, int interval) {
        // Same options and parsing as the overload above; v4 only chooses the binary. AF_INET6
        // forces ping6 and AF_INET forces ping. Any other value, such as 0, falls back to the
        // colon test on the host. traceTtl reaches this method with quiet set to true.
        LogUtil.d(TAG, "icmping:" + host);
        if (TextUtils.isEmpty(host) == true || total <= 0 || !isHostArg(host)) {
            return null;
        }
        PingData pDatal = new PingData();
        pDatal.setTotal(total);

        List<Double> temp = new ArrayList<Double>();
        double[] tempArr = new double[total];

        Process process = null;
        BufferedReader bulReader = null;
        String line = null;
        Pattern summaryPattern = Pattern.compile(SUMMARY_PATTERN);
        Pattern rttPattern = Pattern.compile(RTT_PATTERN);

        String cmd = "";

        if (v4 == OsConstants.AF_INET6) {
            File file = new File("/system/bin/ping6");
            if (file.exists() && file.canExecute()) {
                cmd = "/system/bin/ping6 -A -n -c " + total;
            } else {
                cmd = "ping6 -A -n -c " + total;
            }
        } else if (v4 == OsConstants.AF_INET) {
            File file = new File("/system/bin/ping");
            if (file.exists() && file.canExecute()) {
                cmd = "/system/bin/ping -n -c " + total;
            } else {
                cmd = "ping -n -c " + total;
            }
        } else {
            if (host.indexOf(":") > -1) {
                File file = new File("/system/bin/ping6");
                if (file.exists() && file.canExecute()) {
                    cmd = "/system/bin/ping6 -A -n -c " + total;
                } else {
                    cmd = "ping6 -A -n -c " + total;
                }
            } else {
                File file = new File("/system/bin/ping");
                if (file.exists() && file.canExecute()) {
                    cmd = "/system/bin/ping -n -c " + total;
                } else {
                    cmd = "ping -n -c " + total;
                }
            }
        }
        if (quiet) {
            cmd += " -q";
        }
        if (level > 0) {
            cmd += " -W " + level;
        }
        if (size > 0 && size <= 65507) {
            cmd += " -s " + size;

        }
        if (interval > 0) {
            double times = ((double) interval / (double) 1000);
            cmd += " -i " + String.format(Locale.US, "%.2f", times);
        } else {
            cmd += " -A";
        }
        cmd += " " + host;

        try {
            LogUtil.d(TAG, "cmd:" + cmd);
            process = Runtime.getRuntime().exec(cmd);
            bulReader = new BufferedReader(new InputStreamReader(process.getInputStream()),
                                           BUFFER_SIZE);
            while ((line = bulReader.readLine()) != null) {
                LogUtil.d(TAG, "line:" + line);
                Matcher matcherSummaryPattern = summaryPattern.matcher(line);
                Matcher matcherRttPattern = rttPattern.matcher(line);
                if (line.startsWith("PING")) {
                    pDatal.setTargetIp(line.substring(line.indexOf("(") + 1, line.indexOf(")")));
                }
                if (matcherSummaryPattern.matches()) {
                    int _total = Integer.parseInt(line.substring(0, line.indexOf("packets"))
                                                      .trim());
                    int _suc = Integer.parseInt(line.substring(line.indexOf("transmitted,") + 12,
                                                               line.indexOf("received")).trim());
                    double _time = Double
                        .parseDouble(line.substring(line.indexOf("time") + 4, line.indexOf("ms"))
                                         .trim());
                    pDatal.setTotal(_total);
                    pDatal.setSuc(_suc);
                    pDatal.setTime(_time);

                }
                if (matcherRttPattern.matches()) {
                    String tempLine = line.substring(line.indexOf("=") + 1, line.indexOf(" ms"));
                    String[] rrt = tempLine.split("/");
                    double _min = Double.parseDouble(rrt[0].trim());
                    double _avg = Double.parseDouble(rrt[1].trim());
                    double _max = Double.parseDouble(rrt[2].trim());
                    double _jitter = Double.parseDouble(rrt[3].trim());
                    pDatal.setMin(_min);
                    pDatal.setAvg(_avg);
                    pDatal.setMax(_max);
                    pDatal.setJitter(_jitter);
                }
                int index = line.toLowerCase().indexOf("bytes from");
                if (index > -1) {
                    double _time;
                    int icmp_seq;
                    try {
                        _time = Double.parseDouble(
                            line.substring(line.indexOf("time=") + 5, line.indexOf(" ms")).trim());
                        icmp_seq = Integer.parseInt(
                            line.substring(line.indexOf("icmp_seq") + 9, line.indexOf("ttl")).trim())
                            - 1;
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    try {
                        tempArr[icmp_seq] = _time;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            for (int i = 0; i < tempArr.length; i++) {
                Double m = tempArr[i];
                if (m > 0) {
                    temp.add(m);
                } else {
                    temp.add((double) -1);
                }
            }
            bulReader.close();
            if (process != null) {
                process.destroy();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Can't use native ping: " + e.getMessage());
        } finally {
            try {
                if (bulReader != null) {
                    bulReader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {

            }
        }
        pDatal.setDetail(temp);
        pDatal.setHost(host);
        LogUtil.d(TAG, "icmping:" + pDatal.getHost() + "," + pDatal.getAvg());
        return pDatal;
    }

    /**
     * Runs ping or ping6 with only -c total and the host, so packet size, interval and reply wait
     * are ping's defaults and -n is not passed. The output is parsed exactly as in _icmping and
     * the result has the same shape.
     */
    public static PingData _icmping2(String host, int total, int interval, int size, int level,
                                     int timeout) {
        LogUtil.d("---------PingUtil-----", "icmping:" + host);
        if (TextUtils.isEmpty(host) == true || total <= 0 || !isHostArg(host)) {
            return null;
        }
        PingData pDatal = new PingData();
        pDatal.setTotal(total);

        List<Double> temp = new ArrayList<Double>();
        double[] tempArr = new double[total];

        Process process = null;
        BufferedReader bulReader = null;
        String line = null;
        Pattern summaryPattern = Pattern.compile(SUMMARY_PATTERN);
        Pattern rttPattern = Pattern.compile(RTT_PATTERN);

        String cmd = "";

        if (host.indexOf(":") > -1) {
            File file = new File("/system/bin/ping6");
            if (file.exists() && file.canExecute()) {
                cmd = "/system/bin/ping6 -c " + total;
            } else {
                cmd = "ping6 -c " + total;
            }
        } else {
            File file = new File("/system/bin/ping");
            if (file.exists() && file.canExecute()) {
                cmd = "/system/bin/ping -c " + total;
            } else {
                cmd = "ping -c " + total;
            }
        }
        cmd += " " + host;
        try {
            LogUtil.d("---------PingUtil-----", "cmd:" + cmd);
            process = Runtime.getRuntime().exec(cmd);
            bulReader = new BufferedReader(new InputStreamReader(process.getInputStream()),
                                           BUFFER_SIZE);
            while ((line = bulReader.readLine()) != null) {
                LogUtil.d("---------PingUtil-----", "line:" + line);
                Matcher matcherSummaryPattern = summaryPattern.matcher(line);
                Matcher matcherRttPattern = rttPattern.matcher(line);
                if (line.startsWith("PING")) {
                    pDatal.setTargetIp(line.substring(line.indexOf("(") + 1, line.indexOf(")")));
                }
                if (matcherSummaryPattern.matches()) {
                    int _total = Integer.parseInt(line.substring(0, line.indexOf("packets"))
                                                      .trim());
                    int _suc = Integer.parseInt(line.substring(line.indexOf("transmitted,") + 12,
                                                               line.indexOf("received")).trim());
                    double _time = Double
                        .parseDouble(line.substring(line.indexOf("time") + 4, line.indexOf("ms"))
                                         .trim());
                    pDatal.setTotal(_total);
                    pDatal.setSuc(_suc);
                    pDatal.setTime(_time);

                }
                if (matcherRttPattern.matches()) {
                    String tempLine = line.substring(line.indexOf("=") + 1, line.indexOf(" ms"));
                    String[] rrt = tempLine.split("/");
                    double _min = Double.parseDouble(rrt[0].trim());
                    double _avg = Double.parseDouble(rrt[1].trim());
                    double _max = Double.parseDouble(rrt[2].trim());
                    double _jitter = Double.parseDouble(rrt[3].trim());
                    pDatal.setMin(_min);
                    pDatal.setAvg(_avg);
                    pDatal.setMax(_max);
                    pDatal.setJitter(_jitter);
                }
                int index = line.toLowerCase().indexOf("bytes from");
                if (index > -1) {
                    double _time;
                    int icmp_seq;
                    try {
                        _time = Double.parseDouble(
                            line.substring(line.indexOf("time=") + 5, line.indexOf(" ms")).trim());
                        icmp_seq = Integer.parseInt(
                            line.substring(line.indexOf("icmp_seq") + 9, line.indexOf("ttl")).trim())
                            - 1;
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    try {
                        tempArr[icmp_seq] = _time;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            for (int i = 0; i < tempArr.length; i++) {
                Double m = tempArr[i];
                if (m > 0) {
                    temp.add(m);
                } else {
                    temp.add((double) -1);
                }
            }
            bulReader.close();
            if (process != null) {
                process.destroy();
            }
        } catch (Exception e) {
            LogUtil.e("---------PingUtil-----", "Can't use native ping: " + e.getMessage());
        } finally {
            try {
                if (bulReader != null) {
                    bulReader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {

            }
        }
        pDatal.setDetail(temp);
        pDatal.setHost(host);
        return pDatal;
    }

    /**
     * 通过ICMP ping指定ip的地址
     *
     * @param ip 指定的ip地址
     * @return ping统计结果
     */
    public static PingData javaIcmping(String ip, int total, int interval, int size, int level,
                                       int timeout) {
        // Times total sequential InetAddress.isReachable calls, each limited to 1000 ms. Name
        // resolution runs again for every probe, and its time counts toward that probe. Statistics
        // come only from probes that succeeded; when none did, only total is set and detail stays
        // null.
        PingData pDatal = new PingData();
        pDatal.setTotal(total);
        if (TextUtils.isEmpty(ip) == true) {
            return null;
        }
        List<Double> temp = new ArrayList<Double>();
        List<Long> detail = new ArrayList<>();

        long timeStart = SystemClock.elapsedRealtime();

        for (int i = 0; i < total; i++) {
            long startTime = SystemClock.elapsedRealtime();
            boolean isReached = false;
            // 首先将mark至为-1,表示请求失败,如果请求成功后,再将具体的时间赋给mark
            long mark = -1;
            try {
                // An IOException leaves isReached false, so this probe keeps mark -1; an
                // unresolvable name arrives as UnknownHostException, which is an IOException.
                isReached = InetAddress.getByName(ip).isReachable(1000);
            } catch (IOException e) {
                e.printStackTrace();
            }
            long endTime = SystemClock.elapsedRealtime();
            if (isReached) {
                long continues = endTime - startTime;
                mark = continues;
                detail.add(mark);
            }
            temp.add((double) mark);
        }
        long timeEnd = SystemClock.elapsedRealtime();
        // Computed over the successful times only: min and max directly, avg and jitter by integer
        // division. For [10, 14, 12] ms, avg is 36 / 3 = 12. Jitter sums the gaps between
        // consecutive samples, |14-10| + |12-14| = 6, and divides by the sample count 3, not the
        // gap count, giving 2. lastData -1 means no previous sample, a value no measured duration
        // can take.
        if (detail.size() > 0) {
            long _min = Long.MAX_VALUE;
            long _avg = 0;
            long _max = Long.MIN_VALUE;
            long _jitter = 0;
            long _suc = detail.size();
            long lastData = -1;
            for (long data : detail) {
                if (data > _max) {
                    _max = data;
                }
                if (data < _min) {
                    _min = data;
                }
                _avg += data;
                if (lastData != -1) {
                    _jitter += Math.abs(data - lastData);
                }
                lastData = data;

            }
            _jitter = _jitter / detail.size();
            _avg = _avg / detail.size();
            pDatal.setSuc((int) _suc);
            // Time is the wall time of the whole probe loop in ms, including failed probes.
            pDatal.setTime(timeEnd - timeStart);
            pDatal.setMin(_min);
            pDatal.setAvg(_avg);
            pDatal.setMax(_max);
            pDatal.setJitter(_jitter);
            pDatal.setDetail(temp);
        }
        return pDatal;
    }

    /**
     * Delegates with port 80: level is the connect timeout in ms and total the probe count.
     */
    public static PingData _tcping(String host, int level, int total) {
        return _tcping(host, 80, level, total);
    }

    public static PingData _tcping(String host, int port, int level, int total) {
        // 200 is the default pacing per probe in ms.
        return _tcping(host, port, level, total, 200);
    }

    public static PingData _tcping(String host, int port, int level, int total, int length) {
        // Each probe opens a fresh Socket, connects with level as the timeout in ms and records
        // the elapsed time; a failed connect leaves -1 in detail. It then sleeps length minus the
        // time already spent, so each probe cycle lasts at least length ms: with length 200 and a
        // 35 ms connect it sleeps 165 ms. When a probe took longer than length, the negative sleep
        // argument throws IllegalArgumentException, which is ignored. Statistics follow
        // javaIcmping and are filled only when some connect succeeded.
        PingData pData = new PingData();
        pData.setTotal(total);
        pData.setHost(host);
        pData.setPort(port);
        long timeStart = SystemClock.elapsedRealtime();
        int open = 0;
        InetSocketAddress endPoint = null;
        // The InetSocketAddress constructor tries to resolve the host. When it cannot,
        // getAddress() is null, getHostAddress throws, and the loop tries once more. After two
        // failures, endPoint holds the unresolved address and each connect below fails, recording
        // -1.
        for (; open < 2; open++) {
            try {
                endPoint = new InetSocketAddress(host, port);
                pData.setTargetIp(endPoint.getAddress().getHostAddress());
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        List<Long> allTime = new ArrayList<Long>();
        List<Double> temp = new ArrayList<Double>();
        for (int i = 0; i < total; i++) {
            long itStart = SystemClock.elapsedRealtime();
            long time = -1;
            Socket socket = null;
            try {
                socket = new Socket();
                socket.connect(endPoint, level);
                time = SystemClock.elapsedRealtime() - itStart;
                allTime.add(time);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // Runs in finally, so detail gets exactly one entry per probe whether or not the
                // connect succeeded.
                temp.add((double) time);
                if (length > 0) {
                    long itEnd = length - (SystemClock.elapsedRealtime() - itStart);
                    try {
                        Thread.sleep(itEnd);
                    } catch (Exception e) {
                    }
                }
            }

        }
        long timeEnd = SystemClock.elapsedRealtime();
        long costTime = timeEnd - timeStart;
        // Same min/avg/max/jitter computation as javaIcmping. When no connect succeeded, only
        // total, host, port and possibly targetIp are set, and detail stays null.
        if (allTime.size() > 0) {
            long _min = Long.MAX_VALUE;
            long _avg = 0;
            long _max = Long.MIN_VALUE;
            long _jitter = 0;
            long _suc = allTime.size();
            long lastData = -1;
            for (long data : allTime) {
                if (data > _max) {
                    _max = data;
                }
                if (data < _min) {
                    _min = data;
                }
                _avg += data;
                if (lastData != -1) {
                    _jitter += Math.abs(data - lastData);
                }
                lastData = data;
            }
            _jitter = _jitter / allTime.size();
            _avg = _avg / allTime.size();
            pData.setSuc((int) _suc);
            pData.setTime(costTime);
            pData.setMin(_min);
            pData.setAvg(_avg);
            pData.setMax(_max);
            pData.setJitter(_jitter);
            pData.setDetail(temp);
        }
        return pData;
    }

    /**
     * tcping()函数数组下标与_tcping()方法返回值字段的映射关系：
     * 0-total(发包总数)	》3-min(ms,最小值)
     * 1-suc(发包成功数) 》4-avg(ms,平均值)
     * 2-time(ms,一组tcping总时间) 》5-max(ms,最大值)
     * 》6-jitter(ms,抖动值)
     */
    public static double[] tcping(String ip, int interval, int total) {
        return tcping(ip, 80, interval, total);
    }

    public static double[] tcping(String ip, int port, int interval, int total) {
        // Default pacing of 200 ms between probe starts.
        return tcping(ip, port, interval, total, 200);
    }

    public static double[] tcping(String ip, int port, int interval, int total, int delaym) {
        // Array form of _tcping. Slot 0 is always total; slots 1 to 6 (successes, loop time, min,
        // avg, max, jitter in ms) stay 0 unless at least one connect succeeds. interval is the
        // connect timeout in ms, and delaym is the pacing per probe, handled as in _tcping.
        LogUtil.d(TAG, "tcping:" + ip + "," + port);
        double[] tcpings = new double[7];
        tcpings[0] = (double) total;

        InetSocketAddress endPoint = null;
        try {
            // A port outside 0 to 65535 makes the constructor throw and leaves endPoint null; each
            // connect then throws and is caught, so only slot 0 is set.
            endPoint = new InetSocketAddress(ip, port);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Started after the address was resolved, so slot 2 excludes the lookup, unlike _tcping.
        long timeStart = SystemClock.elapsedRealtime();
        List<Long> detail = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            long itStart = SystemClock.elapsedRealtime();
            Socket socket = null;
            try {
                socket = new Socket();
                socket.connect(endPoint, interval);
                long costTime = SystemClock.elapsedRealtime() - itStart;
                detail.add(costTime);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // Sleeps for the rest of delaym after the probe. A probe longer than delaym makes
                // the sleep argument negative; the exception is ignored and the next probe starts
                // at once.
                if (delaym > 0) {
                    long itEnd = delaym - (SystemClock.elapsedRealtime() - itStart);
                    try {
                        Thread.sleep(itEnd);
                    } catch (Exception e) {
                    }
                }
            }
        }
        long timeEnd = SystemClock.elapsedRealtime();
        long costTime = timeEnd - timeStart;
        // Same statistics as javaIcmping: integer averages, and jitter as the summed gaps between
        // consecutive successes divided by the success count.
        if (detail.size() > 0) {
            long _min = Long.MAX_VALUE;
            long _avg = 0;
            long _max = Long.MIN_VALUE;
            long _jitter = 0;
            long _suc = detail.size();
            long lastData = -1;
            for (long data : detail) {
                if (data > _max) {
                    _max = data;
                }
                if (data < _min) {
                    _min = data;
                }
                _avg += data;
                if (lastData != -1) {
                    _jitter += Math.abs(data - lastData);
                }
                lastData = data;

            }
            _jitter = _jitter / detail.size();
            _avg = _avg / detail.size();
            tcpings[1] = _suc;
            tcpings[2] = costTime;
            tcpings[3] = _min;
            tcpings[4] = _avg;
            tcpings[5] = _max;
            tcpings[6] = _jitter;
        }
        return tcpings;
    }

    public static PingData _udping(String host, int port, int level, int total) {
        // Sends the default 64-byte zero payload, accepts any reply and paces probes 200 ms apart.
        return _udping(host, port, null, null, level, total, 200);
    }

    public static PingData _udping(String host, int port, byte sdata[], byte rdata[], int level,
                                   int total, int length) {
        // Each probe opens a new DatagramSocket, sends sendData to the resolved address and waits
        // up to level ms for one datagram. The probe succeeds when rdata is null or empty, or when
        // the received bytes contain rdata as a contiguous run. The elapsed time then goes into
        // the statistics and detail; otherwise detail gets -1. Pacing, statistics and the
        // no-success case match _tcping.
        List<Long> detail = new ArrayList<>();
        List<Double> temp = new ArrayList<Double>();
        PingData pData = new PingData();
        pData.setTotal(total);
        pData.setHost(host);
        pData.setPort(port);
        long timeStart = SystemClock.elapsedRealtime();

        // Reused by every probe; DatagramPacket cuts a reply longer than 1024 bytes to 1024.
        byte[] buf = new byte[1024];
        // 64 zero bytes unless the caller supplies a non-empty payload.
        byte[] sendData = new byte[64];
        if (sdata != null && sdata.length > 0) {
            sendData = sdata;
        }
        DatagramPacket pack = null;
        InetAddress inet = null;
        // Up to two lookups; the first success stops the loop and records the address.
        for (int i = 0; i < 2; i++) {
            try {
                inet = InetAddress.getByName(host);
                pData.setTargetIp(inet.getHostAddress());
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < total; i++) {
            long mark = -1;
            long itstart = SystemClock.elapsedRealtime();
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                pack = new DatagramPacket(buf, 1024);
                // receive gives up with a SocketTimeoutException after level ms, which the catch
                // treats as a lost probe; a level of 0 makes receive wait with no limit.
                socket.setSoTimeout(level);
                int len = sendData.length;
                socket.send(new DatagramPacket(sendData, len, inet, port));
                socket.receive(pack);
                if (rdata != null && rdata.length > 0) {
                    // Copying only getLength() bytes keeps bytes left in the shared buffer by an
                    // earlier, longer reply out of the match.
                    if (isIncludeByteArray(Arrays.copyOf(pack.getData(), pack.getLength()), rdata)) {
                        mark = SystemClock.elapsedRealtime() - itstart;
                        detail.add(mark);

                    }
                } else {
                    mark = SystemClock.elapsedRealtime() - itstart;
                    detail.add(mark);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // mark is still -1 when sending, receiving or the content match failed.
                temp.add((double) mark);
                // Same pacing as _tcping; the remaining delay is logged before sleeping.
                if (length > 0) {
                    long itEnd = length - (SystemClock.elapsedRealtime() - itstart);
                    LogUtil.d(TAG, "count:" + total + "_udping:delayTime = " + itEnd);
                    try {
                        Thread.sleep(itEnd);
                    } catch (Exception e) {
                    }
                }

            }

        }
        long timeEnd = SystemClock.elapsedRealtime();
        long costTime = timeEnd - timeStart;

        if (detail.size() > 0) {
            long _min = Long.MAX_VALUE;
            long _avg = 0;
            long _max = Long.MIN_VALUE;
            long _jitter = 0;
            long _suc = detail.size();
            long lastData = -1;
            for (long data : detail) {
                if (data > _max) {
                    _max = data;
                }
                if (data < _min) {
                    _min = data;
                }
                _avg += data;
                if (lastData != -1) {
                    _jitter += Math.abs(data - lastData);
                }
                lastData = data;

            }
            _jitter = _jitter / detail.size();
            _avg = _avg / detail.size();
            pData.setSuc((int) _suc);
            pData.setTime(costTime);
            pData.setMin(_min);
            pData.setAvg(_avg);
            pData.setMax(_max);
            pData.setJitter(_jitter);
            pData.setDetail(temp);
        }
        return pData;
    }

    /**
     * 判断一个数组中是否存在另一个数组
     */
    public static boolean isIncludeByteArray(byte[] baseArray, byte[] sonArray) {

        // Naive search for sonArray as a contiguous run inside baseArray. index counts how many
        // bytes of sonArray have matched so far. On a mismatch, i jumps back to the start of the
        // current attempt and the loop's i++ moves to the next start. sonArray must be non-empty,
        // since sonArray[0] is read on the first step. Example with base {1,2,1,2,3} and son
        // {1,2,3}: matching starts at 0 and fails at position 2, restarts at 1 and fails, then
        // restarts at 2 and completes at position 4, returning true.
        int baseLen = baseArray.length;
        int sonLen = sonArray.length;

        // 如果子数组比父数组长，则返回false
        if (baseLen < sonLen) {
            return false;
        }
        boolean flag = false;

        int index = 0;

        for (int i = 0; i < baseLen; i++) {
            if (baseArray[i] == sonArray[index]) {
                index++;
            } else {
                // 回到本次匹配起点，从其下一位重新匹配
                i -= index;
                // 剩余长度不足以包含子数组时结束
                if (baseLen - i - 1 < sonArray.length) {
                    break;
                } else {
                    index = 0;
                }
            }
            // Checked after every step, so a complete match ends the scan at once.
            if (index == sonArray.length) {
                flag = true;
                break;
            }
        }
        return flag;

    }

    public static double[] udping(String ip, int port, byte sdata[], byte rdata[], int interval,
                                  int total) {
        // Array form of UDP probing: slot 0 is total, and slots 1 to 6 are as in tcping, left 0
        // when no probe succeeds. Unlike _udping, the name is resolved inside each probe, so a
        // failed lookup fails only that probe and the lookup time counts toward it. There is no
        // pacing between probes, and interval is the receive timeout in ms.
        double[] udpings = new double[7];
        List<Long> detail = new ArrayList<>();
        long timeStart = SystemClock.elapsedRealtime();
        byte[] buf = new byte[1024];
        byte[] sendData = new byte[64];
        if (sdata != null && sdata.length > 0) {
            sendData = sdata;
        }

        udpings[0] = (double) total;

        for (int i = 0; i < total; i++) {
            DatagramSocket socket = null;
            try {
                long itstart = SystemClock.elapsedRealtime();
                socket = new DatagramSocket();
                DatagramPacket pack = new DatagramPacket(buf, 1024);
                socket.setSoTimeout(interval);
                int len = sendData.length;
                InetAddress destination = InetAddress.getByName(ip);
                socket.send(new DatagramPacket(sendData, len, destination, port));
                socket.receive(pack);
                // The buffer is decoded with the platform charset and searched for rdata decoded
                // the same way; any reply counts when rdata is null or empty.
                String data = new String(pack.getData());
                if (rdata != null && rdata.length > 0) {
                    String target = new String(rdata);
                    int idx = data.indexOf(target);
                    if (idx != -1) {
                        detail.add(SystemClock.elapsedRealtime() - itstart);
                    }
                } else {
                    detail.add(SystemClock.elapsedRealtime() - itstart);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }
        long timeEnd = SystemClock.elapsedRealtime();
        long costTime = timeEnd - timeStart;
        if (detail.size() > 0) {
            long _min = Long.MAX_VALUE;
            long _avg = 0;
            long _max = Long.MIN_VALUE;
            long _jitter = 0;
            long _suc = detail.size();
            long lastData = -1;
            for (long data : detail) {
                if (data > _max) {
                    _max = data;
                }
                if (data < _min) {
                    _min = data;
                }
                _avg += data;
                if (lastData != -1) {
                    _jitter += Math.abs(data - lastData);
                }
                lastData = data;
            }

            _jitter = _jitter / detail.size();
            _avg = _avg / detail.size();
            udpings[1] = _suc;
            udpings[2] = costTime;
            udpings[3] = _min;
            udpings[4] = _avg;
            udpings[5] = _max;
            udpings[6] = _jitter;
        }
        return udpings;
    }

    public static double[] udping(String ip, int port, String sdata, String rdata, int interval,
                                  int total) {
        // String version of the method above. sdata is sent as its bytes in the platform charset,
        // or as the default 64 zero bytes when empty. rdata is searched for in the decoded reply,
        // and an empty rdata accepts any reply.
        double[] udpings = new double[7];
        List<Long> detail = new ArrayList<>();
        long timeStart = SystemClock.elapsedRealtime();
        byte[] buf = new byte[1024];
        byte[] sendData = new byte[64];
        if (TextUtils.isEmpty(sdata) == false) {
            sendData = sdata.getBytes();
        }

        udpings[0] = (double) total;

        for (int i = 0; i < total; i++) {
            DatagramSocket socket = null;
            try {
                long itstart = SystemClock.elapsedRealtime();
                socket = new DatagramSocket();
                DatagramPacket pack = new DatagramPacket(buf, 1024);
                socket.setSoTimeout(interval);
                int len = sendData.length;
                InetAddress destination = InetAddress.getByName(ip);
                socket.send(new DatagramPacket(sendData, len, destination, port));
                socket.receive(pack);
                String data = new String(pack.getData());
                if (TextUtils.isEmpty(rdata) == false) {
                    int idx = data.indexOf(rdata);
                    if (idx != -1) {
                        detail.add(SystemClock.elapsedRealtime() - itstart);
                    }
                } else {
                    detail.add(SystemClock.elapsedRealtime() - itstart);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }
        long timeEnd = SystemClock.elapsedRealtime();
        long costTime = timeEnd - timeStart;
        if (detail.size() > 0) {
            long _min = Long.MAX_VALUE;
            long _avg = 0;
            long _max = Long.MIN_VALUE;
            long _jitter = 0;
            long _suc = detail.size();
            long lastData = -1;
            for (long data : detail) {
                if (data > _max) {
                    _max = data;
                }
                if (data < _min) {
                    _min = data;
                }
                _avg += data;
                if (lastData != -1) {
                    _jitter += Math.abs(data - lastData);
                }
                lastData = data;
            }

            _jitter = _jitter / detail.size();
            _avg = _avg / detail.size();
            udpings[1] = _suc;
            udpings[2] = costTime;
            udpings[3] = _min;
            udpings[4] = _avg;
            udpings[5] = _max;
            udpings[6] = _jitter;
        }
        return udpings;
    }

    /**
     * @param testUrl     测试地址
     * @param httpRequest 请求报文,为空时使用默认GET请求
     * @param outime      下载超时
     * @param speed       下载字节数上限
     * @return [HTTP 状态码, 总时间, 连接时间, 响应时间, 下载时间, 下载速度]
     */
    public static long[] tcpDownload(String testUrl, String httpRequest, long outime, long speed) {
        // Opens a raw socket to the URL's host and writes the request. It parses the status code
        // from the first chunk, then reads the body until end of stream, speed bytes or outime ms,
        // whichever comes first. Times are in ms and the rate is in bytes per second. The array
        // stays all zeros when the URL is malformed or any step throws, since slots are written
        // only at the end.
        long[] httpInfo = new long[6];

        URL url = null;
        try {
            url = new URL(testUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url == null) {
            return httpInfo;
        }
        // 目标 host
        String host = url.getHost();
        Socket s = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            // The host is resolved first and the connection made to the literal address, so lookup
            // time stays out of every timing slot.
            InetAddress ia = InetAddress.getByName(host);
            // 找到目标 IP 地址
            String targetIP = ia.getHostAddress();
            int defaultPort = 80;
            int port = url.getPort();
            // URL.getPort returns -1 when the URL names no port, which falls back to 80.
            if (port <= 0) {
                port = defaultPort;
            }
            // 请求的文件
            String pageFile = url.getPath();
            if (TextUtils.isEmpty(pageFile)) {
                pageFile = "/";
            }
            // 开始时间
            long httpStart = System.currentTimeMillis();
            s = new Socket();
            // Each read blocks at most 5000 ms and the connect at most 2000 ms; exceeding either
            // throws and leaves the array at zeros.
            s.setSoTimeout(5000);// 设置阻塞时间
            s.connect(new InetSocketAddress(targetIP, port), 2000);// 设置连接超时时间
            os = s.getOutputStream();
            is = s.getInputStream();
            // Taken once connected, so slot 2 is the connect time and slot 3 runs from here to the
            // end of the first read.
            long startDown = System.currentTimeMillis();
            // Without a caller request, a minimal HTTP/1.1 GET is sent. Its Connection: close
            // header asks the server to end the stream after the body, which lets the read loop
            // below finish on end of stream.
            if (TextUtils.isEmpty(httpRequest)) {
                httpRequest = "GET " + pageFile + " HTTP/1.1\r\nHost: " + host
                    + "\r\nConnection: close\r\nAccept: */*\r\n\r\n";
            }
            os.write(httpRequest.getBytes());
            byte[] data = new byte[1024];
            // 这里其实读的是返回的第一行，一般是端口的状态，可能还夹带首部...
            int len = is.read(data);
            // 状态码
            long code = 0;
            if (len > -1) {
                // The whole 1024-byte buffer is decoded and cut at the first blank line. When the
                // head starts with "HTTP", the second space-separated token is the code: "HTTP/1.1
                // 200 OK" gives 200. Otherwise code stays 0, and a non-numeric token throws,
                // ending the method with zeros.
                String sinfo = new String(data);
                String[] sHead = sinfo.split("\r\n\r\n");
                String sHtpCode = "HTTP";
                if (sHead[0].startsWith(sHtpCode)) {
                    // HTTP/1.1 200 OK
                    String[] sList = sHead[0].split(" ");
                    code = Long.parseLong(sList[1]);
                }
            }
            // Bytes from the first read are not added to length below, so the rate covers only
            // later reads.
            long endResponse = System.currentTimeMillis();
            // 累计文件大小，用于计算下载速率
            long length = 0;
            // Each read can block for up to the 5000 ms socket timeout, so the outime check only
            // takes effect between reads.
            do {
                len = is.read(data);
                if (len > -1) {
                    // 取得数据大小，异常的长度为-1
                    length += len;
                }
                // 下载完毕、下载超时或达到字节上限时退出
            } while (len > -1 && length < speed
                && System.currentTimeMillis() - endResponse < outime);

            long endDown = System.currentTimeMillis();
            long httpSpeed = (endDown - endResponse);
            // Integer division runs before the multiplication: 150000 bytes in 300 ms gives 150000
            // / 300 * 1000 = 500000 bytes/s, while 200 bytes in 300 ms gives 0. A zero duration
            // yields 0 instead of dividing by zero.
            long speedLimt = httpSpeed > 0 ? length / httpSpeed * 1000 : 0;

            httpInfo[0] = code;
            // Slot 1 spans from just before the connect to the end of the download.
            httpInfo[1] = (endDown - httpStart);
            httpInfo[2] = (startDown - httpStart);
            httpInfo[3] = (endResponse - startDown);
            httpInfo[4] = httpSpeed;
            httpInfo[5] = speedLimt;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each close has its own try, so one failure does not skip the others.
            try {
                if (s != null) {
                    s.close();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return httpInfo;
    }

    /**
     * 并发版traceroute
     *
     * @param host target目标测试地址
     * @param sum  每一跳的测试次数
     */
    public static TracerouteData tracerouteConcurrency(int v4, final String host, int sum,
                                                       final int timeout, final int interval,
                                                       final int size, int max_ttl) {
        // Runs one task per TTL from 1 to max, at most 15 at once; each task calls traceTtl to
        // find the replying router and ping it total times. Results are read in TTL order, and the
        // walk stops at the first hop whose replying address equals the destination address from
        // ping's header. targetIp ends as the last destination address seen, or the host string if
        // none was. The binary is chosen from v4 as in _icmping, otherwise from a colon in the
        // host or the type of the resolved address.
        LogUtil.d(TAG, "tracerouteConcurrency-start:" + host);
        // With an empty host and a positive max_ttl this test passes, but isHostArg below rejects
        // an empty host, so both cases return null.
        if (TextUtils.isEmpty(host) == true && max_ttl <= 0) {
            return null;
        }
        if (!isHostArg(host)) {
            return null;
        }
        // Defaults are 5 pings per hop and 25 hops.
        final int total = sum <= 0 ? 5 : sum;
        final int max = max_ttl <= 0 ? 25 : max_ttl;
        InetAddress address = null;
        try {
            // A failed lookup leaves address null, which sends a host without a colon to IPv4
            // ping.
            address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        String targetIp = host;
        TracerouteData tData = new TracerouteData();
        List<TracerouteData.TracerouteTtlData> list = new ArrayList<TracerouteData.TracerouteTtlData>();
        File v6_file = new File("/system/bin/ping6");
        File v4_file = new File("/system/bin/ping");
        // Completed before any task is submitted and only read afterwards, through toString in
        // each task, so all threads use the same prefix.
        final StringBuffer cmd = new StringBuffer();
        if (v4 == OsConstants.AF_INET6) {
            if (v6_file.exists() && v6_file.canExecute()) {
                cmd.append("/system/bin/ping6 -A -n -i 0.2");
            } else {
                cmd.append("ping6 -A -n -i 0.2");
            }
        } else if (v4 == OsConstants.AF_INET) {
            if (v4_file.exists() && v4_file.canExecute()) {
                cmd.append("/system/bin/ping -A -n -i 0.2");
            } else {
                cmd.append("ping -A -n -i 0.2");
            }
        } else {
            if (host.indexOf(":") > -1) {
                if (v6_file.exists() && v6_file.canExecute()) {
                    cmd.append("/system/bin/ping6 -A -n -i 0.2");
                } else {
                    cmd.append("ping6 -A -n -i 0.2");
                }
            } else {
                if (address != null && address instanceof Inet6Address) {
                    if (v6_file.exists() && v6_file.canExecute()) {
                        cmd.append("/system/bin/ping6 -A -n -i 0.2");
                    } else {
                        cmd.append("ping6 -A -n -i 0.2");
                    }
                } else {
                    if (v4_file.exists() && v4_file.canExecute()) {
                        cmd.append("/system/bin/ping -A -n -i 0.2");
                    } else {
                        cmd.append("ping -A -n -i 0.2");
                    }
                }
            }
        }
        // One packet per probe; timeout becomes -W in seconds, and size becomes -s within the same
        // bound as _icmping.
        cmd.append(" -c 1");
        if (timeout > 0) {
            cmd.append(" -W " + timeout);
        }
        if (size > 0 && size <= 65507) {
            cmd.append(" -s " + size);
        }
        LogUtil.d(TAG, "tracerouteConcurrency.cmd:" + cmd);
        List<FutureTask<TracerouteData.TracerouteTtlData>> taskList = new ArrayList<FutureTask<TracerouteData.TracerouteTtlData>>();
        // Fifteen threads; tasks for TTLs above 15 wait in the pool's queue until a thread frees
        // up.
        ExecutorService executorService = Executors.newFixedThreadPool(15);
        for (int i = 1; i <= max; i++) {
            final int ttl = i;
            Callable<TracerouteData.TracerouteTtlData> callable = new Callable<TracerouteData.TracerouteTtlData>() {
                @Override
                public TracerouteData.TracerouteTtlData call() {
                    // traceTtl returns a hop object even when no router replied, with its
                    // addresses left null.
                    TracerouteData.TracerouteTtlData tracerouteTtlData = traceTtl(v4, cmd, host, ttl, total, timeout, interval);
                    return tracerouteTtlData;
                }
            };

            FutureTask<TracerouteData.TracerouteTtlData> future = new FutureTask<TracerouteData.TracerouteTtlData>(callable);

            taskList.add(future);
            executorService.submit(future);
        }

        for (FutureTask<TracerouteData.TracerouteTtlData> f : taskList) {
            try {
                // get blocks on the futures in submission order, so the list stays ordered by TTL
                // although tasks finish out of order. An exception from a task is printed and that
                // hop is left out.
                TracerouteData.TracerouteTtlData tracerouteTtlData = f.get();
                if (tracerouteTtlData != null) {
                    LogUtil.d(TAG, "tracerouteTtlData.ttl = " + tracerouteTtlData.getTtl());
                    list.add(tracerouteTtlData);
                    // A hop whose header gave no destination address is kept in the list but
                    // cannot end the walk.
                    if (!TextUtils.isEmpty(tracerouteTtlData.getDestIp())) {
                        targetIp = tracerouteTtlData.getDestIp();
                    } else {
                        continue;
                    }
                    // The destination answered itself, so deeper TTLs are not needed.
                    if (tracerouteTtlData.getDestIp().equals(tracerouteTtlData.getFromIp())) {
                        break;
                    }
                }
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // shutdownNow interrupts tasks still running and drops queued ones; their hops are never
        // read. It also runs when no hop reached the destination, after every future was read.
        executorService.shutdownNow();
        tData.setHost(host);
        tData.setTargetIp(targetIp);
        tData.setMaxttl(max);
        tData.setList(list);
        LogUtil.d(TAG, "tracerouteConcurrency-end:" + host);
        return tData;
    }

    public static TracerouteData tracerouteConcurrency2(final String host, int sum,
                                                        final int timeout, final int interval,
                                                        final int size, int max_ttl) {
        // Works in two phases. First, tracerouteLink2 finds the address that answered at each TTL,
        // with "" for silent hops. Then every address is pinged total times at once, one thread
        // per hop. Hop i gets TTL i + 1, every hop's destIp is the last address in the list, and
        // the average RTT goes into time. A silent hop's "" makes _icmping return null, which
        // becomes fromIp "" with suc 0.
        LogUtil.v(TAG, "tracerouteConcurrency2-start:" + host);
        if (TextUtils.isEmpty(host) == true && max_ttl <= 0) {
            return null;
        }
        final int total = sum <= 0 ? 5 : sum;
        final int max = max_ttl <= 0 ? 25 : max_ttl;

        TracerouteData tData = new TracerouteData();
        List<TracerouteData.TracerouteTtlData> list = new ArrayList<TracerouteData.TracerouteTtlData>();
        // When no hop list comes back, the result is returned with host, targetIp and list still
        // unset.
        List<String> dataIps = tracerouteLink2(host, max, size);
        if (dataIps == null || dataIps.size() <= 0) {
            LogUtil.v(TAG, "tracerouteConcurrency2-end:" + host);
            return tData;
        }
        List<FutureTask<PingData>> taskList = new ArrayList<FutureTask<PingData>>();
        // Sized to the hop count so every ping runs in parallel; the check above guarantees at
        // least one thread.
        ExecutorService executorService = Executors.newFixedThreadPool(dataIps.size());

        for (final String mhost : dataIps) {
            Callable<PingData> callable = new Callable<PingData>() {
                @Override
                public PingData call() {
                    // Not quiet; timeout fills the level parameter and so becomes ping's -W, and
                    // interval is in ms.
                    PingData cData = PingUtil._icmping(false, mhost, total, timeout, 0, size, interval);
                    return cData;
                }
            };

            FutureTask<PingData> future = new FutureTask<PingData>(callable);

            taskList.add(future);
            executorService.submit(future);
        }
        // The last discovered address: the destination itself when the walk reached it, otherwise
        // whatever the last TTL returned, possibly "".
        String targetIp = dataIps.get(dataIps.size() - 1);
        for (int i = 0; i < taskList.size(); i++) {
            try {
                FutureTask<PingData> f = taskList.get(i);
                PingData pingData = f.get();
                TracerouteData.TracerouteTtlData tracerouteTtlData = new TracerouteData.TracerouteTtlData();
                tracerouteTtlData.setTtl(i + 1);
                tracerouteTtlData.setDestIp(targetIp);
                if (pingData != null) {
                    tracerouteTtlData.setTotal(pingData.getTotal());
                    tracerouteTtlData.setSuc(pingData.getSuc());
                    tracerouteTtlData.setMax(pingData.getMax());
                    tracerouteTtlData.setMin(pingData.getMin());
                    tracerouteTtlData.setTime(pingData.getAvg());
                    tracerouteTtlData.setJitter(pingData.getJitter());
                    tracerouteTtlData.setFromIp(pingData.getTargetIp());
                } else {
                    tracerouteTtlData.setFromIp("");
                    tracerouteTtlData.setTotal(total);
                    tracerouteTtlData.setSuc(0);
                }
                list.add(tracerouteTtlData);
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        executorService.shutdownNow();
        tData.setHost(host);
        tData.setTargetIp(targetIp);
        tData.setMaxttl(max);
        tData.setList(list);
        LogUtil.v(TAG, "tracerouteConcurrency2-end:" + host);
        return tData;
    }

    public static List<String> tracerouteLink(final String host, int max_ttl) {
        // For each TTL up to max, runs one ping with two packets, -W 1 and 0.2 s spacing, and
        // keeps the address of the router that answered, or "" when none did. The list is in TTL
        // order and ends at the first hop whose address equals the target address from ping's
        // header. An empty host with a positive max_ttl passes the first check but is rejected by
        // isHostArg.
        LogUtil.d(TAG, "tracerouteConcurrency-start:" + host);
        if (TextUtils.isEmpty(host) == true && max_ttl <= 0) {
            return null;
        }
        if (!isHostArg(host)) {
            return null;
        }
        final int max = max_ttl <= 0 ? 25 : max_ttl;


        InetAddress address = null;
        try {
            address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        File v6_file = new File("/system/bin/ping6");
        File v4_file = new File("/system/bin/ping");
        final StringBuffer cmd = new StringBuffer();

        if (host.indexOf(":") > -1) {
            if (v6_file.exists() && v6_file.canExecute()) {
                cmd.append("/system/bin/ping6 -A -n -i 0.2");
            } else {
                cmd.append("ping6 -A -n -i 0.2");
            }
        } else {
            if (address != null && address instanceof Inet6Address) {
                if (v6_file.exists() && v6_file.canExecute()) {
                    cmd.append("/system/bin/ping6 -A -n -i 0.2");
                } else {
                    cmd.append("ping6 -A -n -i 0.2");
                }
            } else {
                if (v4_file.exists() && v4_file.canExecute()) {
                    cmd.append("/system/bin/ping -A -n -i 0.2");
                } else {
                    cmd.append("ping -A -n -i 0.2");
                }
            }
        }
        cmd.append(" -c 2");
        cmd.append(" -W 1");
        List<FutureTask<PingData>> taskList = new ArrayList<FutureTask<PingData>>();
        ExecutorService executorService = Executors.newFixedThreadPool(15);
        for (int i = 1; i <= max; i++) {

            final int ttl = i;
            Callable<PingData> callable = new Callable<PingData>() {
                @Override
                public PingData call() {
                    String m_cmd = cmd.toString() + " -t " + ttl + " " + host;
                    PingData cPingData = null;
                    try {
                        cPingData = doOncePingCmd(m_cmd);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return cPingData;
                }
            };
            FutureTask<PingData> future = new FutureTask<PingData>(callable);
            taskList.add(future);
            executorService.submit(future);
        }
        List<String> list = new ArrayList<>();
        for (FutureTask<PingData> tp : taskList) {
            try {
                PingData tPingData = tp.get();
                if (tPingData != null && !TextUtils.isEmpty(tPingData.getHost())) {
                    list.add(tPingData.getHost());
                } else {
                    list.add("");
                }

                // When the header address differs from the replying address the walk goes on, and
                // a match ends it; when ping printed no header, the walk also goes on.
                if (tPingData != null && !TextUtils.isEmpty(tPingData.getTargetIp())) {
                    if (!tPingData.getTargetIp().equals(tPingData.getHost())) {
                        continue;
                    }
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Interrupts tasks for TTLs beyond the destination, whose results are never read.
        executorService.shutdownNow();

        return list;
    }


    public static List<String> tracerouteLink2(final String host, int max_ttl, final int size) {
        // Same as tracerouteLink with two differences: a host that does not resolve returns null,
        // and a positive size adds -s with no upper bound. tracerouteConcurrency2 uses the
        // returned list as its hops.
        LogUtil.v(TAG, "tracerouteConcurrency-start:" + host);
        if (TextUtils.isEmpty(host) == true && max_ttl <= 0) {
            return null;
        }
        if (!isHostArg(host)) {
            return null;
        }
        final int max = max_ttl <= 0 ? 25 : max_ttl;

        InetAddress address = null;
        try {
            address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        if (address == null) {
            return null;
        }

        File v6_file = new File("/system/bin/ping6");
        File v4_file = new File("/system/bin/ping");
        final StringBuffer cmd = new StringBuffer();

        if (host.indexOf(":") > -1) {
            if (v6_file.exists() && v6_file.canExecute()) {
                cmd.append("/system/bin/ping6 -A -n -i 0.2");
            } else {
                cmd.append("ping6 -A -n -i 0.2");
            }
        } else {
            if (address != null && address instanceof Inet6Address) {
                if (v6_file.exists() && v6_file.canExecute()) {
                    cmd.append("/system/bin/ping6 -A -n -i 0.2");
                } else {
                    cmd.append("ping6 -A -n -i 0.2");
                }
            } else {
                if (v4_file.exists() && v4_file.canExecute()) {
                    cmd.append("/system/bin/ping -A -n -i 0.2");
                } else {
                    cmd.append("ping -A -n -i 0.2");
                }
            }
        }
        cmd.append(" -c 2");
        cmd.append(" -W 1");
        if (size > 0) {
            cmd.append(" -s " + size);
        }
        List<FutureTask<PingData>> taskList = new ArrayList<FutureTask<PingData>>();
        ExecutorService executorService = Executors.newFixedThreadPool(15);
        for (int i = 1; i <= max; i++) {

            final int ttl = i;
            Callable<PingData> callable = new Callable<PingData>() {
                @Override
                public PingData call() {
                    String m_cmd = cmd.toString() + " -t " + ttl + " " + host;
                    PingData cPingData = null;
                    try {
                        cPingData = doOncePingCmd(m_cmd);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return cPingData;
                }
            };
            FutureTask<PingData> future = new FutureTask<PingData>(callable);
            taskList.add(future);
            executorService.submit(future);
        }
        List<String> list = new ArrayList<>();
        for (FutureTask<PingData> tp : taskList) {
            try {
                PingData tPingData = tp.get();
                if (tPingData != null && !TextUtils.isEmpty(tPingData.getHost())) {
                    list.add(tPingData.getHost());
                } else {
                    list.add("");
                }

                if (tPingData != null && !TextUtils.isEmpty(tPingData.getTargetIp())) {
                    if (!tPingData.getTargetIp().equals(tPingData.getHost())) {
                        continue;
                    }
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        executorService.shutdownNow();
        return list;
    }

    /**
     * For each TTL up to max, traceTtl finds the replying router and pings it, one hop after
     * another. Hops are appended in order, and the loop stops once the replying address equals the
     * destination address. The binary is chosen from a colon in the host or the type of the
     * resolved address, and a failed lookup picks IPv4 ping.
     */
    public static TracerouteData traceroute(String host, int sum, int timeout, int interval, int size,
                                            int max_ttl) {
        LogUtil.d(TAG, "traceroute:" + host);
        if (TextUtils.isEmpty(host) == true && max_ttl <= 0) {
            return null;
        }
        if (!isHostArg(host)) {
            return null;
        }
        int total = sum <= 0 ? 5 : sum;
        int max = max_ttl <= 0 ? 25 : max_ttl;

        String targetIp = host;
        TracerouteData tData = new TracerouteData();
        List<TracerouteData.TracerouteTtlData> list = new ArrayList<TracerouteData.TracerouteTtlData>();
        InetAddress address = null;
        try {
            address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        File v6_file = new File("/system/bin/ping6");
        File v4_file = new File("/system/bin/ping");
        StringBuffer cmd = new StringBuffer();
        if (host.indexOf(":") > -1) {
            if (v6_file.exists() && v6_file.canExecute()) {
                cmd.append("/system/bin/ping6 -A -n -i 0.2");
            } else {
                cmd.append("ping6 -A -n -i 0.2");
            }
        } else {
            if (address != null && address instanceof Inet6Address) {
                if (v6_file.exists() && v6_file.canExecute()) {
                    cmd.append("/system/bin/ping6 -A -n -i 0.2");
                } else {
                    cmd.append("ping6 -A -n -i 0.2");
                }
            } else {
                if (v4_file.exists() && v4_file.canExecute()) {
                    cmd.append("/system/bin/ping -A -n -i 0.2");
                } else {
                    cmd.append("ping -A -n -i 0.2");
                }
            }
        }
        cmd.append(" -c 1");
        if (timeout > 0) {
            cmd.append(" -W " + timeout);
        }
        if (size > 0 && size <= 65507) {
            cmd.append(" -s " + size);
        }
        for (int i = 1; i <= max; i++) {
            // v4 is 0, so the follow-up ping for each hop picks ping or ping6 from a colon in the
            // hop's address.
            TracerouteData.TracerouteTtlData tracerouteTtlData = traceTtl(0, cmd, host, i, total, timeout, interval);
            list.add(tracerouteTtlData);
            if (tracerouteTtlData != null && !TextUtils.isEmpty(tracerouteTtlData.getDestIp())) {
                targetIp = tracerouteTtlData.getDestIp();
                if (tracerouteTtlData.getDestIp().equals(tracerouteTtlData.getFromIp())) {
                    break;
                }
            }
        }
        tData.setHost(host);
        tData.setTargetIp(targetIp);
        tData.setMaxttl(max);
        tData.setList(list);
        return tData;
    }

    public static TracerouteData.TracerouteTtlData traceTtl(int v4, StringBuffer cmd, String host, int ttl,
                                                            int total, int timeout, int interval) {
        String m_cmd = cmd.toString() + " -t " + ttl + " " + host;
        LogUtil.d(TAG, m_cmd);
        TracerouteData.TracerouteTtlData tracerouteTtlData = new TracerouteData.TracerouteTtlData();
        tracerouteTtlData.setTtl(ttl);
        PingData cPingData = null;
        // Three attempts for a valid host and none for a rejected one, which leaves the hop with
        // null addresses.
        int flag = isHostArg(host) ? 3 : 0;
        String destip = null;
        String fromIp = null;
        for (int j = 0; j < flag; j++) {
            PingData tPingData = doOncePingCmd(m_cmd);

            // doOncePingCmd reports -1 when it saw neither a reply time nor a time-exceeded line,
            // so this requires an actual answer with a sender address.
            if (tPingData != null && tPingData.getAvg() >= 0 && !TextUtils.isEmpty(tPingData.getHost())) {
                if (!TextUtils.isEmpty(tPingData.getTargetIp())) {
                    destip = tPingData.getTargetIp();
                }
                if (!TextUtils.isEmpty(tPingData.getHost())) {
                    fromIp = tPingData.getHost();
                    break;
                }
            }
        }
        if (!TextUtils.isEmpty(fromIp)) {
            // Quiet ping prints only the summary and rtt lines, which is enough for the statistics
            // copied below; timeout goes in as the -W level and interval in ms.
            cPingData = _icmping(v4, true, fromIp, total, timeout, 0, 0, interval);
        }
        // A zero or missing average leaves min, max, time, jitter and suc at 0.
        if (cPingData != null && cPingData.getAvg() > 0) {
            tracerouteTtlData.setSuc(cPingData.getSuc());
            tracerouteTtlData.setTime(cPingData.getAvg());
            tracerouteTtlData.setJitter(cPingData.getJitter());
            tracerouteTtlData.setMax(cPingData.getMax());
            tracerouteTtlData.setMin(cPingData.getMin());
        }
        tracerouteTtlData.setFromIp(fromIp);
        tracerouteTtlData.setDestIp(destip);
        tracerouteTtlData.setTotal(total);
        return tracerouteTtlData;
    }

    /**
     * 执行一次ping命令，解析目标ip、响应主机和耗时
     *
     * @param cmd
     */
    public static PingData doOncePingCmd(String cmd) {
        // Runs one ping command and scans its lines for three things: the address inside the
        // header's parentheses, the sender of a reply or of a time-exceeded error, and the reply's
        // round-trip time. The returned PingData carries them as targetIp, host and avg; any part
        // not seen stays null, or -1 for avg. ping6 output is recognised by "ping6" in the
        // command, since its line formats differ. Exceptions are printed, and whatever was parsed
        // until then is returned.
        PingData pingData = new PingData();
        boolean isv6 = false;
        if (cmd.indexOf("ping6") > -1) {
            isv6 = true;
        }
        String targetIp = null;
        String host = null;
        double min = -1;
        long startTime = 0;
        long endTime = 0;
        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            process = Runtime.getRuntime().exec(cmd.toString());
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()),
                                               BUFFER_SIZE);
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                LogUtil.d(TAG, "line:"+line);
                if (isv6) {
                    if (line.startsWith("PING") && line.endsWith("data bytes")) {
                        // Reading the header marks the start of the probe, used below when no
                        // time= value is printed.
                        startTime = SystemClock.elapsedRealtime();
                        LogUtil.e(TAG, "startTime:" + startTime);
                        targetIp = line.substring(line.indexOf("(") + 1, line.indexOf(")"));
                    } else if (line.toLowerCase().startsWith("from") && line.toLowerCase()
                        .endsWith("time exceeded: hop limit")) {
                        endTime = SystemClock.elapsedRealtime();
                        // For "From fd00::1 icmp_seq=1 Time exceeded: Hop limit", the sender is
                        // the text after "From " up to "icmp_seq=", trimmed; colons stay because
                        // they belong to the address.
                        host = line.substring(5, line.indexOf("icmp_seq=")).trim();
                    } else if (line.indexOf("bytes from") > -1) {
                        endTime = SystemClock.elapsedRealtime();
                        host = line.substring(line.indexOf("bytes from") + 11,
                                              line.indexOf("icmp_seq=")).trim();
                        // ping6 reply lines put a colon after the sender, which is cut here. Only
                        // a trailing colon is removed, since an IPv6 address contains colons
                        // itself.
                        if (host.endsWith(":")) {
                            host = host.substring(0, host.length() - 1);
                        }

                        // "time=4.23 ms" gives "4.23", read up to the first "ms" on the line.
                        String _time = line.substring(line.indexOf("time=") + 5, line.indexOf("ms"))
                            .trim();
                        if (!TextUtils.isEmpty(_time)) {
                            min = Double.parseDouble(_time);
                        }
                    }
                } else {
                    if (line.startsWith("PING") && line.endsWith("bytes of data.")) {
                        startTime = SystemClock.elapsedRealtime();
                        LogUtil.e(TAG, "startTime:" + startTime);
                        targetIp = line.substring(line.indexOf("(") + 1, line.indexOf(")"));
                    } else if (line.toLowerCase().startsWith("from") && line.toLowerCase()
                        .endsWith("time to live exceeded")) {
                        endTime = SystemClock.elapsedRealtime();
                        host = line.substring(5, line.indexOf("icmp_seq=")).replaceAll(":", "").trim();
                    } else if (line.indexOf("bytes from") > -1) {
                        endTime = SystemClock.elapsedRealtime();
                        host = line.substring(line.indexOf("bytes from") + 11,
                                              line.indexOf("icmp_seq=")).replaceAll(":", "").trim();
                        String _time = line.substring(line.indexOf("time=") + 5, line.indexOf("ms"))
                            .trim();
                        if (!TextUtils.isEmpty(_time)) {
                            min = Double.parseDouble(_time);
                        }
                    }
                }
            }
            // Time-exceeded lines carry no time= value, so the gap between reading the header and
            // reading that line is used instead. A header read at 1000 ms and an error at 1042 ms
            // give 42. This gap includes the buffering of the process output.
            if (min <= 0 && endTime > 0) {
                long difftime = endTime - startTime;
                LogUtil.e(TAG, "endTime:" + endTime + ",diffTime:" + difftime);
                min = (double) difftime;
            }
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        pingData.setTargetIp(targetIp);
        pingData.setHost(host);
        pingData.setAvg(min);
        return pingData;
    }

    /**
     * Result of a traceroute: host as given, targetIp the destination address that ended the walk
     * or was last seen, maxttl the hop limit used, and list the hops in TTL order.
     */
    public static class TracerouteData implements Serializable {
        private String host;
        private String targetIp;
        private int maxttl;
        private List<TracerouteTtlData> list;

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public String getTargetIp() {
            return targetIp;
        }

        public void setTargetIp(String targetIp) {
            this.targetIp = targetIp;
        }

        public int getMaxttl() {
            return maxttl;
        }

        public void setMaxttl(int maxttl) {
            this.maxttl = maxttl;
        }

        public List<TracerouteTtlData> getList() {
            return list;
        }

        public void setList(List<TracerouteTtlData> list) {
            this.list = list;
        }

        /**
         * One hop: fromIp is the router that answered at ttl and destIp the destination address.
         * time is the average round trip of the follow-up ping, and total, suc, min, max and
         * jitter are that ping's statistics.
         */
        public static class TracerouteTtlData implements Serializable, Cloneable {
            private int ttl;
            private String fromIp;
            private String destIp;
            private double time;
            private int total;
            private int suc;
            private double min;
            private double max;
            private double jitter;

            /**
             * Field-by-field copy; every field is a primitive or an immutable String, so the copy
             * shares nothing that can change. Because the class implements Cloneable, super.clone
             * does not throw here.
             */
            @Override
            public Object clone() {
                TracerouteTtlData o = null;
                try {
                    o = (TracerouteTtlData) super.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                return o;
            }

            public int getTtl() {
                return ttl;
            }

            public void setTtl(int ttl) {
                this.ttl = ttl;
            }

            public String getFromIp() {
                return fromIp;
            }

            public void setFromIp(String fromIp) {
                this.fromIp = fromIp;
            }

            public String getDestIp() {
                return destIp;
            }

            public void setDestIp(String destIp) {
                this.destIp = destIp;
            }

            public double getTime() {
                return time;
            }

            public void setTime(double time) {
                this.time = time;
            }

            public int getTotal() {
                return total;
            }

            public void setTotal(int total) {
                this.total = total;
            }

            public int getSuc() {
                return suc;
            }

            public void setSuc(int suc) {
                this.suc = suc;
            }

            public double getMin() {
                return min;
            }

            public void setMin(double min) {
                this.min = min;
            }

            public double getMax() {
                return max;
            }

            public void setMax(double max) {
                this.max = max;
            }

            public double getJitter() {
                return jitter;
            }

            public void setJitter(double jitter) {
                this.jitter = jitter;
            }
        }
    }

    /**
     * Shared result holder for the ping, TCP and UDP probes. Times are in ms, and detail has one
     * entry per probe, with -1 for a failed one. jitter is ping's mdev for the shell-based
     * methods. For the Java probes it is the summed gaps between consecutive successful samples
     * divided by the sample count. In doOncePingCmd results, host is the router that answered and
     * targetIp the destination from ping's header.
     */
    public static class PingData {
        private int code;
        private String host;
        private int port;
        private String targetIp;

        private int total;
        private int suc;
        private double time;
        private double min;
        private double avg;
        private double max;
        private double jitter;
        private List<Double> detail;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getTargetIp() {
            return targetIp;
        }

        public void setTargetIp(String targetIp) {
            this.targetIp = targetIp;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public int getSuc() {
            return suc;
        }

        public void setSuc(int suc) {
            this.suc = suc;
        }

        public double getTime() {
            return time;
        }

        public void setTime(double time) {
            this.time = time;
        }

        public double getMin() {
            return min;
        }

        public void setMin(double min) {
            this.min = min;
        }

        public double getAvg() {
            return avg;
        }

        public void setAvg(double avg) {
            this.avg = avg;
        }

        public double getMax() {
            return max;
        }

        public void setMax(double max) {
            this.max = max;
        }

        public double getJitter() {
            return jitter;
        }

        public void setJitter(double jitter) {
            this.jitter = jitter;
        }

        public List<Double> getDetail() {
            return detail;
        }

        public void setDetail(List<Double> detail) {
            this.detail = detail;
        }
    }
}
