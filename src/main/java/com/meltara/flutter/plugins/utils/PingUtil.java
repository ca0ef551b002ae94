/*
 * Runs network probes from Android code by three routes: launching the system ping binary and
 * parsing its text output, timing TCP connects, and a local-network traceroute. icmping parses the
 * ping summary into a seven-slot double array. If the process fails, it falls back to
 * InetAddress.isReachable, and when asked it falls back to tcping, which fills the same layout.
 * tracerouteLan builds a ping command and calls doPingCmd once per TTL value, stopping at the
 * first hop that isLanIp rejects. All members are static and keep no state between calls.
 */
package com.meltara.flutter.plugins.utils;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingUtil {
    private static final String TAG = "PingUtil";
    /**
     * Matched with matches(), so it must cover the whole line, for example "4 packets transmitted,
     * 3 received, 25% packet loss, time 3003ms".
     */
    private static final String PACKET_SUMMARY_PATTERN =
            "^[0-9]+ packets transmitted, [0-9]+ received.*";
    /**
     * Matches a line such as "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms"; icmping splits the
     * text itself and does not read the capture group.
     */
    private static final String RTT_SUMMARY_PATTERN =
            "^rtt min\\/avg\\/max\\/mdev = [0-9\\.]+\\/[0-9\\.]+\\/([0-9\\.]+)\\/[0-9\\.]+ ms.*";

    private static final int BUFFER_SIZE = 5 * 1024;
    /**
     * Placeholders are the per-reply wait in seconds, the packet count and the host; -q leaves
     * only the header and summary lines, and -n keeps addresses numeric.
     */
    private static final String PING_CMD = "/system/bin/ping -A -q -n -W %d -c %d %s";
    private static final String PING6_CMD = "/system/bin/ping6 -A -q -n -W %d -c %d %s";

    /**
     * Passing null for ip means the resolved address is not collected.
     */
    public static double[] icmping(String host, int timeout, int count, boolean isOvert, boolean isIPv6) {
        return icmping(null, host, timeout, count, isOvert, isIPv6);
    }

    /**
     *
     * @param host 测试域名或ip
     * @param timeout 每个包超时时间，单位s
     * @param count 一个探针的总次数
     * @param isOvert 如果底层ping失败，是否用tcpping兜底测试
     * @return
     *double[0]：总包数
     *double[1]：成功数
     *double[2]：耗时；Java兜底请求不可达时为1
     *double[3]：最小时延
     *double[4]：平均时延
     *double[5]：最大时延
     *double[6]：抖动
     */
    public static double[] icmping(StringBuilder ip, String host, int timeout, int count, boolean isOvert, boolean isIPv6) {
        // Result slots stay 0 for anything the ping output never reported.
        LogUtils.d("icmping:" + host);

        double[] result = new double[7];
        LogUtils.d("icmping:" + host + " , " + host);
        // A null host returns all zeros before any process is started, so the tcping fallback is
        // not reached either.
        if (host == null) {
            return result;
        }
        Process process = null;
        BufferedReader bufr = null;
        Pattern pattern = Pattern.compile(PACKET_SUMMARY_PATTERN);
        Pattern rttPattern = Pattern.compile(RTT_SUMMARY_PATTERN);
        // ping's -W takes whole seconds, so a zero or negative timeout becomes 1 second; this
        // clamped value is also the one scaled to milliseconds for tcping.
        if (timeout <= 0) {
            timeout = 1;
        }
        try {
            process = Runtime.getRuntime().exec(String.format(isIPv6 ? PING6_CMD : PING_CMD, timeout, count, host));
            bufr = new BufferedReader(new InputStreamReader(process.getInputStream()), BUFFER_SIZE);
            String line;
            while ((line = bufr.readLine()) != null) {
                LogUtils.d("line:" + line);
                if (ip != null && line.contains("(") && line.contains(")")) {
                    String subIp = line.substring(line.indexOf("(") + 1, line.indexOf(")"));
                    ip.append(subIp);
                }
                Matcher matcher = pattern.matcher(line);
                Matcher rttMatcher = rttPattern.matcher(line);
                // Trace: "4 packets transmitted, 3 received, 25% packet loss, time 3003ms" gives
                // 4, then " 3 " (parseDouble trims it) as 3, then the text between "time" and the
                // first "ms" as 3003.
                if (matcher.matches()) {
                    // 总包数
                    result[0] = Double.parseDouble(line.substring(0, line.indexOf("packets")));
                    // 成功数
                    result[1] = Double.parseDouble(line.substring(line.indexOf("transmitted,") + 12, line.indexOf("received")));
                    // 整条链路花费的时间
                    result[2] = Double.parseDouble(line.substring(line.indexOf("time") + 4, line.indexOf("ms")));
                }

                if (rttMatcher.matches()) {
                    // The text between "=" and " ms" is split on "/" into min, avg, max and mdev,
                    // for example 10.1, 12.3, 15.0 and 1.2.
                    String[] times = line.substring(line.indexOf("=") + 1, line.indexOf(" ms")).split("/");
                    result[3] = Double.parseDouble(times[0]);
                    result[4] = Double.parseDouble(times[1]);
                    result[5] = Double.parseDouble(times[2]);
                    result[6] = Double.parseDouble(times[3]);
                }
            }
            bufr.close();

        } catch (Exception e) {
            // Reached when exec fails, for example when the binary is missing, or when a matched
            // line does not parse as expected.
            LogUtils.e(e);
            LogUtils.d("Can't use native ping: " + e.getMessage());
            // 底层ping有问题，尝试使用java自带icmp请求兜底，结果暂时抹平时延，只看最终成功失败状态
            try {
                // The fallback always counts one attempt, so result[0] becomes 1 here even if the
                // lookup below throws. That keeps the tcping check below from running after a
                // fallback.
                result[0] = 1;
                long costTime = System.nanoTime();
                // The wait is a fixed 5000 ms, whatever timeout was passed. getByName can throw
                // for an unresolvable host, which the inner catch handles.
                if (InetAddress.getByName(host).isReachable(5000)) {
                    LogUtils.d("Using Java ICMP request instead ...");
                    // A single measured elapsed time fills min, avg, max and jitter alike.
                    // result[2] stays 0 on success, and on failure it is set to 1, as the javadoc
                    // describes.
                    costTime = System.nanoTime() - costTime;
                    long cost = TimeUnit.NANOSECONDS.toMillis(costTime);
                    result[1] = 1;
                    result[3] = cost;
                    result[4] = cost;
                    result[5] = cost;
                    result[6] = cost;
                } else {
                    result[2] = 1;
                }
            } catch (Exception e1) {
                Log.e(TAG, e1.getMessage());
            }
        } finally {
            // Closing the reader again after the close inside the try has no further effect;
            // destroy ends the ping process if it is still running.
            try {
                if (bufr != null) {
                    bufr.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {
            }
        }


        // result[0] is 0 here only when the process ran but printed no matching summary line; the
        // seconds-based timeout becomes milliseconds, so 2 turns into 2000.
        if (result[0] <= 0 && isOvert) {
            return tcping(host, timeout * 1000, count);
        }

        return result;
    }

    // 用tcpping做兜底校验
    public static double[] tcping(String host, int timeout, int count) {
        // Probes TCP port 80 when no port is given.
        return tcping(host, 80, timeout, count);
    }

    /**
     * @param host    测试ip
     * @param timeout 每个包超时时间，单位ms
     * @param count   一个探针的总次数
     * @return 数组
     * double[0]：总包数
     * double[1]：成功数
     * double[2]：耗时
     * double[3]：最小时延
     * double[4]：平均时延
     * double[5]：最大时延
     * double[6]：抖动
     */
    public static double[] tcping(final String host, int port, final int timeout, final int count) {
        // The array has the same slot layout as icmping, so callers can treat either result alike.
        double[] result = new double[7];
        // start is taken before any attempt, so result[2] covers every attempt including failed
        // ones and timeouts.
        long start = SystemClock.elapsedRealtime();
        if (port <= 0) {
            port = 80;
        }
        if (TextUtils.isEmpty(host)) {
            return result;
        }
        List<Long> timects = new ArrayList<>();
        // A count of 0 or less makes no attempts and returns all zeros.
        for (int i = 0; i < count; i++) {
            Socket socket = null;
            // Constructing InetSocketAddress resolves the name after startTime is taken, so any
            // DNS lookup time is part of each measured connect.
            long startTime = SystemClock.elapsedRealtime();
            try {
                socket = new Socket();
                // The timeout is in milliseconds; per Socket.connect, 0 means waiting with no
                // limit. A failed or timed-out connect adds nothing to timects.
                socket.connect(new InetSocketAddress(host, port), timeout);
                long endTime = SystemClock.elapsedRealtime();
                timects.add(endTime - startTime);
            } catch (Exception e) {
                // ignore
            } finally {
                try {
                    if (socket != null)
                        socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        long end = SystemClock.elapsedRealtime();
        long cost = end - start;
        // Trace: count 3 with successes of 20 and 35 ms gives {3, 2, cost, 20, 27, 35, 0}, since
        // 55/2 uses integer division. If every attempt fails, all slots, including the total, stay
        // 0.
        if (timects.size() > 0) {
            long min = Long.MAX_VALUE;
            long avg = 0;
            long max = Long.MIN_VALUE;
            long sum = 0;
            for (Long time : timects) {
                if (time > max) {
                    max = time;
                }
                if (time < min) {
                    min = time;
                }
                sum = sum + time;
            }
            avg = sum / timects.size();
            result[0] = count;
            result[1] = timects.size();
            result[2] = cost;
            result[3] = min;
            result[4] = avg;
            result[5] = max;
            result[6] = 0;
        }
        return result;
    }

    public static List<String> tracerouteLan(final String host, int maxTryTime) {
        // Taken as a whole, the condition returns null exactly when host is null or empty.
        if (TextUtils.isEmpty(host) || maxTryTime <= 0 && TextUtils.isEmpty(host)) {
            return null;
        }

        // A non-positive hop limit defaults to 25 TTL values.
        if (maxTryTime <= 0) {
            maxTryTime = 25;
        }
        InetAddress hostAddress = null;
        try {
            // The host is resolved only to choose between ping and ping6; an unresolvable name
            // logs and returns null below.
            hostAddress = InetAddress.getByName(host);
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        }
        if (null == hostAddress) {
            return null;
        }
        File pingFile = new File("/system/bin/ping6");
        File pingFile2 = new File("/system/bin/ping");

        StringBuffer cmd = new StringBuffer();
        // A colon in the host text, or a name that resolves to an IPv6 address, selects ping6. The
        // absolute path is used only if that file is executable; otherwise the bare name is left
        // to the shell's path lookup.
        if (host.indexOf(":") > -1) { // 判断只要是ipv6地址
            if (pingFile.exists() && pingFile.canExecute()) {
                cmd.append("/system/bin/ping6 -A -n");
            } else {
                cmd.append("ping6 -A -n");
            }
        } else {
            if (hostAddress != null && hostAddress instanceof Inet6Address) {
                if (pingFile.exists() && pingFile.canExecute()) {
                    cmd.append("/system/bin/ping6 -A -n");
                } else {
                    cmd.append("ping6 -A -n");
                }
            } else {
                if (pingFile2.exists() && pingFile2.canExecute()) {
                    cmd.append("/system/bin/ping -A -n");
                } else {
                    cmd.append("ping -A -n");
                }
            }
        }
        // 设置发包次数
        cmd.append(" -c ").append(2);
        // 设置发包超时时间
        cmd.append(" -W ").append(1);

        List<String> list = new ArrayList<String>();
        for (int k = 1; k <= maxTryTime; k++) {
            PingData pingData = doPingCmd(cmd.toString() + " -t " + k + " " + host);
            if (!isLanIp(pingData.getHost())) {
                break;
            }
            list.add(pingData.getHost());
        }
        return list;
    }

    /**
     * 判断给定的IP地址是否为内网IP地址
     *
     * @param ip IP地址
     * @return 是否为内网IP地址
     */
    public static boolean isLanIp(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        // The dot test runs first, so any text containing "." takes the IPv4 path and must have
        // four numeric parts.
        if (ip.contains(".")) {
            //10.0.0.0/8，范围 10.0.0.0-10.255.255.255
            //172.16.0.0/12 ，范围 172.16.0.0-172.31.255.255
            //192.168.0.0/16 ，范围 192.168.0.0-192.168.255.255
            //127.0.0.1 本机地址
            long ipv4 = ipv4toLong(ip);
            long lanIP10Start = ipv4toLong("10.0.0.0");
            long lanIP10End = ipv4toLong("10.255.255.255");
            if (ipv4 >= lanIP10Start && ipv4 <= lanIP10End) return true;
            long lanIP172Start = ipv4toLong("172.16.0.0");
            long lanIP172End = ipv4toLong("172.31.255.255");
            if (ipv4 >= lanIP172Start && ipv4 <= lanIP172End) return true;
            long lanIP192Start = ipv4toLong("192.168.0.0");
            long lanIP192End = ipv4toLong("192.168.255.255");
            if (ipv4 >= lanIP192Start && ipv4 <= lanIP192End) return true;
            long lanIP127 = ipv4toLong("127.0.0.1");
            if (ipv4 == lanIP127) return true;
            else {
                return false;
            }
        } else if (ip.contains(":")) {
            //fe80::/10，范围 fe80::-febf:ffff:...
            //ff00::/8 组播地址
            //::1/128范围 ::1  0:1
            String[] ipArr = expandIpv6(ip).split(":");
            // Groups are parsed as hex, so upper or lower case digits both work.
            int lowerIp = 0;
            for (int i = 0; i < (ipArr.length - 1); i++) {
                if (TextUtils.isEmpty(ipArr[i])) {
                    return false;
                }
                // Every group except the last is ORed together, so lowerIp is 0 only when all
                // those groups are zero. A compressed form such as "::1" is first expanded to all
                // eight groups.
                lowerIp = (int) (lowerIp | Long.parseLong(ipArr[i], 16));
            }
            // After expansion, "::1" becomes seven zero groups followed by "1" and "::" becomes
            // eight zeros; both return true here.
            if ((lowerIp == 0) && (ipArr[ipArr.length - 1].equals("0") || ipArr[ipArr.length - 1].equals("1"))) {
                return true;// ipv6 ::1类的本机地址
            } else if (ipArr[0].toLowerCase().startsWith("ff")) {// ipv6组播地址
                return true;
            }
            // Link-local is fe80::/10, so the first group must lie in 0xfe80 to 0xfebf. For
            // example, "fe80::1" expands to fe80:0:0:0:0:0:0:1 and passes.
            long lanIpv6Start = Long.parseLong("fe80", 16);
            long lanIpv6End = Long.parseLong("febf", 16);
            long ipv6 = Long.parseLong(ipArr[0], 16);
            if (ipv6 >= lanIpv6Start && ipv6 <= lanIpv6End) return true;
            else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Replaces "::" with enough "0" groups to make eight. For example, "fe80::1" gives head "fe80"
     * and tail "1", counts 2 groups and inserts 6 zeros. Text without "::" is returned unchanged.
     */
    private static String expandIpv6(String ip) {
        int idx = ip.indexOf("::");
        if (idx < 0) {
            return ip;
        }
        String head = ip.substring(0, idx);
        String tail = ip.substring(idx + 2);
        int groups = (head.isEmpty() ? 0 : head.split(":").length) + (tail.isEmpty() ? 0 : tail.split(":").length);
        StringBuilder sb = new StringBuilder(head);
        for (int i = 0; i < 8 - groups; i++) {
            // The first inserted zero has no leading colon when head is empty, so "::1" becomes
            // "0:0:0:0:0:0:0:1" rather than starting with a colon.
            sb.append(sb.length() > 0 ? ":0" : "0");
        }
        if (!tail.isEmpty()) {
            sb.append(":").append(tail);
        }
        return sb.toString();
    }

    public static long ipv4toLong(String strIp) {
        if (!TextUtils.isEmpty(strIp)) {
            String[] ipArray = strIp.split("\\.");
            return (Long.parseLong(ipArray[0]) << 24) +
                    (Long.parseLong(ipArray[1]) << 16) +
                    (Long.parseLong(ipArray[2]) << 8) +
                    Long.parseLong(ipArray[3]);
        }
        return 0;
    }


    public static PingData doPingCmd(final String cmd) {
        System.currentTimeMillis();
        Math.random();
        // Only targetIp, host and avg are filled; every other PingData field keeps its default.
        PingData pingData = new PingData();
        // IPv4 and IPv6 ping print different header and time-exceeded wording, so the command name
        // decides which formats to look for.
        boolean isIPV6 = cmd.contains("ping6");
        Process process = null;
        BufferedReader bufr = null;
        String address = null;
        String host = null;
        // When several lines match, the last one wins, and host stays null if none does.
        String line = null;
        double avg = -1;
        long endTime = 0;
        long startTime = 0;
        try {
            process = Runtime.getRuntime().exec(cmd.toString());
            bufr = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            while ((line = bufr.readLine()) != null) {
                if (isIPV6) {
                    // The header gives the target address in parentheses and marks the start time
                    // for the elapsed-time fallback.
                    if (line.startsWith("PING") && line.endsWith("data bytes")) {
                        // PING host.example(target.example) 56 data bytes
                        address = line.substring(line.indexOf("(") + 1, line.indexOf(")"));
                        startTime = SystemClock.elapsedRealtime();
                        continue;
                    } else if (line.toLowerCase().startsWith("from") && line.toLowerCase().endsWith("time exceeded: hop limit")) {
                        // From 2001:db8::1 icmp_seq=1 Time exceeded: Hop limit
                        host = line.substring(5, line.indexOf("icmp_seq=")).trim();
                        endTime = SystemClock.elapsedRealtime();
                        continue;
                    } else if (line.contains("bytes from")) {
                        // 64 bytes from 2001:db8::1: icmp_seq=1 ttl=55 time=30.4 ms
                        host = line.substring(line.indexOf("bytes from") + 11, line.indexOf("icmp_seq=")).trim();
                        endTime = SystemClock.elapsedRealtime();
                    } else {
                        continue;
                    }
                } else {
                    if (line.startsWith("PING") && line.endsWith("bytes of data.")) {
                        // PING host.example (203.0.113.10) 56(84) bytes of data.
                        address = line.substring(line.indexOf("(") + 1, line.indexOf(")"));
                        startTime = SystemClock.elapsedRealtime();
                        continue;
                    } else if (line.toLowerCase().startsWith("from") && line.toLowerCase().endsWith("time to live exceeded")) {
                        // From 10.112.32.1 icmp_seq=1 Time to live exceeded
                        // From 10.92.216.9: icmp_seq=1 Time to live exceeded
                        host = line.substring(5, line.indexOf("icmp_seq=")).replaceAll(":", "").trim();
                        endTime = SystemClock.elapsedRealtime();
                        continue;
                    } else if (line.contains("bytes from")) {
                        // 64 bytes from 203.0.113.10: icmp_seq=1 ttl=55 time=30.4 ms
                        host = line.substring(line.indexOf("bytes from") + 11, line.indexOf("icmp_seq=")).replaceAll(":", "").trim();
                        endTime = SystemClock.elapsedRealtime();
                    } else {
                        continue;
                    }
                }
                // Colons cannot all be stripped from an IPv6 address, so only a trailing one is
                // removed.
                if (host.endsWith(":")) {
                    host = host.substring(0, host.length() - 1);
                }
                String avgStr = line.substring(line.indexOf("time=") + 5, line.indexOf("ms")).trim();
                if (!TextUtils.isEmpty(avgStr)) {
                    avg = Double.parseDouble(avgStr);
                }
            }
            // With no time= value but a hop line seen, avg becomes the wall time in ms between the
            // header and that line; with neither, it stays -1.
            if (avg <= 0 && endTime > 0) {
                avg = endTime - startTime;
            }
            bufr.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufr != null) {
                try {
                    bufr.close();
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
        pingData.setTargetIp(address);
        pingData.setHost(host);
        pingData.setAvg(avg);
        return pingData;
    }

    /**
     * Holds one probe's figures; host starts as an empty string, but doPingCmd may set it to null
     * when no reply line matched.
     */
    public static class PingData {
        private String host = "";
        private int code;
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
