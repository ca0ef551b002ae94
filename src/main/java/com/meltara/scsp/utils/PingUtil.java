/*
 * Measures reachability and latency in three ways: by running the system ping binary as a child
 * process and parsing its text output, by timing TCP connects, and by timing an HTTP download over
 * a raw socket. The ping-based methods compile the PTN1 and PTN2 pattern strings to find the
 * summary line and the round-trip line. Their numbers go into either a seven-slot double array or
 * a PingData object. traceroute repeats a one-packet ping with a rising TTL and may call icmping
 * to time a hop. Every PingUtil method is static and keeps its state in locals, so calls share
 * only the constant strings.
 */
package com.meltara.scsp.utils;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.meltara.baseutil.utils.NetUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingUtil {

    /**
     * Command used by icmping, filled by String.format with the -W timeout, the -c packet count
     * and the target; -q limits output to the summary lines, and -n keeps addresses numeric.
     */
    private static final String CMD = "/system/bin/ping -A -q -n -W %d -c %d %s";

    private static final String CMD_D = "ping -A -n -W %d -c %d %s";

    /**
     * Matches a summary line such as "5 packets transmitted, 4 received, 20% packet loss, time
     * 4005ms"; callers cut the numbers out by the positions of "packets", "transmitted,",
     * "received", "time" and "ms", not by groups.
     */
    private static final String PTN1 = "^[0-9]+ packets transmitted, [0-9]+ received.*";
    /**
     * Matches a line such as "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.7 ms"; callers take the text
     * between "=" and " ms" and split it on "/" into four numbers in that order.
     */
    private static final String PTN2 = "^rtt min\\/avg\\/max\\/mdev = [0-9\\.]+\\/[0-9\\.]+\\/([0-9\\.]+)\\/[0-9\\.]+ ms.*";

    /**
     * Character buffer size for the BufferedReader over ping's standard output.
     */
    private static final int BUF = 5120;

    private static final String TAG = "PingUtil";

    /**
     * Performs an ICMP echo request to an IP address
     */
    public static double[] icmping(String ip, int timeout, int retry) {
        // Result slots: 0 packets sent, 1 replies received, 2 total time in ms from the summary, 3
        // min, 4 avg, 5 max, 6 mdev; a slot stays 0 when ping prints no matching line.
        SLog.d(TAG, "icmping:" + ip);
        double[] result = new double[7];

        Pattern ptn1 = Pattern.compile(PTN1);
        Pattern ptn2 = Pattern.compile(PTN2);
        // Zero or negative timeouts are raised to 1 before they go into the -W option.
        if (timeout <= 0) {
            timeout = 1;
        }
        Process p = null;
        BufferedReader reader = null;
        try {
            // retry goes straight into the -c packet count.
            String cmd = String.format(CMD, timeout, retry, ip);
            p = Runtime.getRuntime().exec(cmd);
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()), BUF);
            String line;
            while ((line = reader.readLine()) != null) {
                SLog.d(TAG, "line:" + line);
                Matcher m1 = ptn1.matcher(line);
                Matcher m2 = ptn2.matcher(line);
                if (m1.matches()) {
                    // For "5 packets transmitted, 4 received, 20% packet loss, time 4005ms": the
                    // text before "packets" gives 5, the slice after the 12-character
                    // "transmitted," up to "received" gives 4, and the slice after "time" up to
                    // "ms" gives 4005. Double.parseDouble ignores the surrounding spaces.
                    result[0] = Double.parseDouble(line.substring(0, line
                            .indexOf("packets")));
                    result[1] = Double.parseDouble(line.substring(
                            line.indexOf("transmitted,") + 12, line.indexOf("received")));
                    result[2] = Double.parseDouble(line.substring(line.indexOf("time") + 4,
                            line.indexOf("ms")));
                }
                if (m2.matches()) {
                    // For "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.7 ms" the slice is "
                    // 10.1/12.3/15.0/1.7", which splits into slots 3 to 6 as 10.1, 12.3, 15.0 and
                    // 1.7.
                    String s = line.substring(line.indexOf("=") + 1, line.indexOf(" ms"));
                    String[] sr = s.split("/");
                    result[3] = Double.parseDouble(sr[0]);
                    result[4] = Double.parseDouble(sr[1]);
                    result[5] = Double.parseDouble(sr[2]);
                    result[6] = Double.parseDouble(sr[3]);
                }
            }
            // Closing here and then nulling p lets the finally block skip a second destroy; if
            // reading throws, the finally block does the cleanup instead.
            reader.close();
            p.destroy();
            p = null; // Avoid finally repeated destroy
        } catch (Exception e) {
            // Reached when exec fails or any parse in the loop throws, and slots set before the
            // throw are kept. A run whose output never matches does not come here; it returns
            // zeros.
            SLog.e(TAG, "Can't use native ping: " + e.getMessage());

            // Fallback: one probe is counted in slot 0, then InetAddress.isReachable gets a fixed
            // 5000 ms limit whatever the timeout argument. On a reply, slot 1 becomes 1 and all
            // four round-trip slots get the measured time. With no reply, slot 2 is set to 1 and
            // slot 1 stays 0.
            try {
                // Try to use normal java ICMP request
                result[0] = 1;
                long start = System.nanoTime();
                if (InetAddress.getByName(ip).isReachable(5000)) {
                    SLog.i(TAG, "Using Java ICMP request instead ...");
                    // The nanoTime difference divided by 1,000,000 gives milliseconds; for
                    // example, 23,400,000 ns becomes 23.4.
                    double requestTime = (System.nanoTime() - start) / 1000000.0;
                    result[1] = 1;
                    result[3] = requestTime;
                    result[4] = requestTime;
                    result[5] = requestTime;
                    result[6] = requestTime;
                } else {
                    // Ip address not reachable
                    result[2] = 1;
                }
            } catch (Exception e2) {
                // If the name cannot be resolved, the error is only logged and the slots already
                // set are returned.
                Log.e(TAG, e2.getMessage());
            }
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception e) {
                // ignore
            }
        }
        // Never null; slot 0 stays 0 when ping ran but printed no summary line.
        return result;
    }

    /**
     * Runs ping, or ping6 for addresses with a colon, and fills a PingData from the summary line,
     * the rtt line and each reply line. Returns null for an empty ip or a count of 0 or less.
     * Otherwise it returns a PingData even when the command cannot run, with zero fields and an
     * empty detail list. timeout is added as -W and flood as -w, each only when positive.
     */
    public static PingData _icmping(String ip, int count, int timeout, int flood) {
        SLog.d(TAG, "icmping:" + ip);
        PingData pingData = null;
        if (TextUtils.isEmpty(ip) || count <= 0) {
            return null;
        }
        pingData = new PingData();
        List<Double> detailN = new ArrayList<Double>();
        Pattern ptn1 = Pattern.compile(PTN1);
        Pattern ptn2 = Pattern.compile(PTN2);
        String cmd;
        // A colon in the address is taken as an IPv6 literal, so ping6 is used.
        if (ip.indexOf(":") > -1) {
            cmd = "ping6 -A -n -c " + count;
        } else {
            cmd = "ping -A -n -c " + count;
        }
        if (timeout > 0) {
            cmd += " -W " + timeout;
        }
        // -w sets ping's overall deadline in seconds, which can end the run before count replies
        // arrive.
        if (flood > 0) {
            cmd += " -w " + flood;
        }
        Process p = null;
        BufferedReader reader = null;
        try {
            cmd += " " + ip;
            SLog.d(TAG, "cmd:" + cmd);
            p = Runtime.getRuntime().exec(cmd);
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()), BUF);
            String line;
            double time;
            while ((line = reader.readLine()) != null) {
                SLog.d(TAG, "line:" + line);
                Matcher m1 = ptn1.matcher(line);
                Matcher m2 = ptn2.matcher(line);
                if (m1.matches()) {
                    // Unlike icmping, the counts are parsed as int, and Integer.parseInt rejects
                    // surrounding spaces, so each slice is trimmed first.
                    int total = Integer.parseInt(line.substring(0, line.indexOf("packets")).trim());
                    int suc = Integer.parseInt(line.substring(line.indexOf("transmitted,") + 12,
                            line.indexOf("received")).trim());
                    time = Double.parseDouble(line.substring(line.indexOf("time") + 4,
                            line.indexOf("ms")).trim());
                    pingData.setTotal(total);
                    pingData.setSuc(suc);
                    pingData.setTime(time);
                }
                if (m2.matches()) {
                    String s = line.substring(line.indexOf("=") + 1, line.indexOf(" ms"));
                    String[] sr = s.split("/");
                    double min = Double.parseDouble(sr[0].trim());
                    double avg = Double.parseDouble(sr[1].trim());
                    double max = Double.parseDouble(sr[2].trim());
                    // The fourth value is the mdev figure, stored as jitter.
                    double jitter = Double.parseDouble(sr[3].trim());
                    pingData.setMin(min);
                    pingData.setAvg(avg);
                    pingData.setMax(max);
                    pingData.setJitter(jitter);
                }

                int index = line.toLowerCase().indexOf("bytes from");
                if (index > -1) {
                    try {
                        time = Double.parseDouble(line.substring(line.indexOf("time=") + 5,
                                line.indexOf(" ms")).trim());
                        detailN.add(time);
                    } catch (NumberFormatException nfe) {
                        // skip replies without a parsable time
                    }
                }
            }
            reader.close();
            p.destroy();
            p = null; // Avoid finally repeated destroy
        } catch (Exception e) {
            SLog.e(TAG, "Can't use native ping: " + e.getMessage());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception e) {
                // ignore
            }
        }
        // Detail and host are set after the finally block, so they are present even when the
        // command failed.
        pingData.setDetail(detailN);
        pingData.setHost(ip);
        return pingData;
    }

    /**
     * Builds the command and parses output the same way as the four-argument overload, but also
     * adds a payload size and a send interval, and does not log the command.
     */
    public static PingData _icmping(String ip, int count, int timeout, int flood, int buffer,
                                    int interval) {
        SLog.d(TAG, "icmping:" + ip);
        PingData pingData = null;
        if (TextUtils.isEmpty(ip) || count <= 0) {
            return null;
        }
        pingData = new PingData();
        List<Double> detailN = new ArrayList<Double>();
        Pattern ptn1 = Pattern.compile(PTN1);
        Pattern ptn2 = Pattern.compile(PTN2);
        String cmd;
        if (ip.indexOf(":") > -1) {
            cmd = "ping6 -A -n -c " + count;
        } else {
            cmd = "ping -A -n -c " + count;
        }
        if (timeout > 0) {
            cmd += " -W " + timeout;
        }
        if (flood > 0) {
            cmd += " -w " + flood;
        }
        // -s is added only for sizes from 1 to 65507 bytes; 65507 is 65535 minus a 20-byte IPv4
        // header and an 8-byte ICMP header.
        if (buffer > 0 && buffer <= 65507) {
            cmd += " -s " + buffer;
        }
        if (interval > 0) {
            // interval arrives in ms, while ping's -i takes seconds, so 1500 becomes "1.50";
            // Locale.US keeps the decimal separator a period in any device locale.
            double i = interval;
            i = i / 1000; // ms->s
            cmd += " -i " + String.format(Locale.US, "%.2f", i);
        }
        Process p = null;
        BufferedReader reader = null;
        try {
            cmd += " " + ip;
            p = Runtime.getRuntime().exec(cmd);
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()), BUF);
            String line;
            double time;
            while ((line = reader.readLine()) != null) {
                SLog.d(TAG, "line:" + line);
                Matcher m1 = ptn1.matcher(line);
                Matcher m2 = ptn2.matcher(line);
                if (m1.matches()) {
                    int total = Integer.parseInt(line.substring(0, line.indexOf("packets")).trim());
                    int suc = Integer.parseInt(line.substring(line.indexOf("transmitted,") + 12,
                            line.indexOf("received")).trim());
                    time = Double.parseDouble(line.substring(line.indexOf("time") + 4,
                            line.indexOf("ms")).trim());
                    pingData.setTotal(total);
                    pingData.setSuc(suc);
                    pingData.setTime(time);
                }
                if (m2.matches()) {
                    String s = line.substring(line.indexOf("=") + 1, line.indexOf(" ms"));
                    String[] sr = s.split("/");
                    double min = Double.parseDouble(sr[0].trim());
                    double avg = Double.parseDouble(sr[1].trim());
                    double max = Double.parseDouble(sr[2].trim());
                    double jitter = Double.parseDouble(sr[3].trim());
                    pingData.setMin(min);
                    pingData.setAvg(avg);
                    pingData.setMax(max);
                    pingData.setJitter(jitter);
                }

                int index = line.toLowerCase().indexOf("bytes from");
                if (index > -1) {
                    try {
                        time = Double.parseDouble(line.substring(line.indexOf("time=") + 5,
                                line.indexOf(" ms")).trim());
                        detailN.add(time);
                    } catch (NumberFormatException nfe) {
                        // skip replies without a parsable time
                    }
                }
            }
            reader.close();
            p.destroy();
            p = null; // Avoid finally repeated destroy
        } catch (Exception e) {
            SLog.e(TAG, "Can't use native ping: " + e.getMessage());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception e) {
                // ignore
            }
        }
        pingData.setDetail(detailN);
        pingData.setHost(ip);
        return pingData;
    }

    /**
     * Measures TCP connect times to a host on port 80
     */
    public static double[] tcping(String ip, int timeout, int retry) {
        // Port 80 form of the four-argument tcping, with the same seven-slot result.
        return tcping(ip, 80, timeout, retry);
    }

    /**
     * Resolves the host once, then makes retry connect attempts, keeping the time in ms of each
     * successful connect and dropping failed ones. Slots: 0 attempts, 1 successful connects, 2
     * total ms, 3 min, 4 avg, 5 max, 6 mdev, which stays 0 in this method.
     */
    public static double[] tcping(String ip, int port, int timeout, int retry) {
        SLog.d(TAG, "tcping:" + ip + "," + port);
        double[] result = new double[7];

        double mdev = 0;

        // Taken before the DNS lookup, so slot 2 includes the lookup and every attempt, failed
        // ones too.
        long start = SystemClock.elapsedRealtime();
        String ipAddress = null;
        try {
            InetAddress serverAddr = InetAddress.getByName(ip);
            ipAddress = serverAddr.getHostAddress();
            // Zero or negative ports become 80; this runs only after the lookup succeeds.
            if (port <= 0)
                port = 80;
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        }

        // An unresolvable host leaves ipAddress null, and the all-zero array is returned.
        if (TextUtils.isEmpty(ipAddress)) {
            return result;
        }
        List<Long> time = new ArrayList<Long>();
        // A retry of 0 or less skips the loop and returns zeros; timeout is the connect limit in
        // ms, and each socket is closed in finally whether or not it connected.
        for (int i = 0; i < retry; i++) {
            long startTest = SystemClock.elapsedRealtime();
            Socket smtpSocket1 = null;
            try {
                smtpSocket1 = new Socket();
                smtpSocket1.connect(new InetSocketAddress(ipAddress, port), timeout);
                long endTest = SystemClock.elapsedRealtime();
                long tim = endTest - startTest;
                time.add(tim);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (smtpSocket1 != null) {
                    try {
                        smtpSocket1.close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }

        long end = SystemClock.elapsedRealtime() - start;
        // For connect times of 30, 40 and 55 ms: min 30, max 55, sum 125 and avg 41, because long
        // division drops the remainder. If no connect succeeds, every slot stays 0, slot 0
        // included.
        if (time.size() > 0) {
            long max = Long.MIN_VALUE, min = Long.MAX_VALUE;
            long sum = 0;
            for (long t : time) {
                if (t > max) {
                    max = t;
                }
                if (t < min) {
                    min = t;
                }
                sum += t;
            }
            long avg = sum / time.size();
            result[0] = retry;
            result[1] = time.size();
            result[2] = end;
            result[3] = min;
            result[4] = avg;
            result[5] = max;
            result[6] = mdev;
        }
        return result;
    }

    /**
     * Downloads a URL over a raw socket and measures the timings.
     * If headers is empty, a plain GET request is sent.
     */
    public static long[] tcpDownload(String url, String headers, long time_out, long buffer) {
        // result[0] http ret_code
        // result[1] total_time
        // result[2] connect_time
        // result[3] time_to_receive
        // result[4] content_transfer_time
        // result[5] speed
        long result[] = new long[6];
        // Connects with a 2000 ms connect limit and a 5000 ms read limit, sends the request, reads
        // the status from the first chunk, then counts bytes until end of stream, a read timeout,
        // buffer bytes or time_out ms. The slots are written only at the end, so a malformed URL
        // or any exception returns all zeros.
        Socket smtpSocket1 = null;
        OutputStream os = null;
        InputStream is = null;
        URL httpUrl;
        try {
            httpUrl = new URL(url);
        } catch (MalformedURLException e2) {
            e2.printStackTrace();
            httpUrl = null;
        }
        if (httpUrl == null)
            return result;
        // The URL host is resolved here and is also used for the Host header below; URL.getPort
        // gives -1 when the URL has no port, and that becomes 80.
        String ip = httpUrl.getHost();
        try {
            InetAddress serverAddr = InetAddress.getByName(ip);
            String ipAddress = serverAddr.getHostAddress();
            int port = httpUrl.getPort();
            if (port <= 0)
                port = 80;
            // getFile includes any query string, so it becomes the request target; an empty file
            // part becomes "/".
            String path = TextUtils.isEmpty(httpUrl.getFile()) ? "/" : httpUrl.getFile();
            long startTest = System.currentTimeMillis();
            smtpSocket1 = new Socket();
            smtpSocket1.setSoTimeout(5000);
            smtpSocket1.connect(new InetSocketAddress(ipAddress, port), 2000);
            os = smtpSocket1.getOutputStream();
            is = smtpSocket1.getInputStream();

            long connected = System.currentTimeMillis();

            // A caller-supplied headers string is written as is, so it must be the whole request,
            // including the request line and the closing blank line; getBytes uses the default
            // charset.
            if (TextUtils.isEmpty(headers)) {
                headers = "GET " + path + " HTTP/1.1\r\n" + "Host: " + ip + "\r\n"
                        + "Connection: keep-alive\r\n" + "Accept: */*\r\n\r\n";
            }

            os.write(headers.getBytes());

            byte r[] = new byte[1024];
            long recv = 0;
            long retCode = 0;
            // the first chunk holds the response status line
            if (is.read(r) > -1) {
                // For a first chunk beginning "HTTP/1.1 200 OK", the part before the first blank
                // line is split on spaces and the second token gives 200; any other first chunk
                // leaves the code at 0. Bytes from this first read are not added to recv.
                String tmp = new String(r);
                String[] res = tmp.split("\r\n\r\n");
                if (res[0].startsWith("HTTP")) {
                    retCode = Long.parseLong(res[0].split(" ")[1]);
                }
            }

            // Slot 3 (this moment minus connected) covers sending the request and waiting for the
            // first chunk; the transfer time in slot 4 starts here.
            long time_to_receive = System.currentTimeMillis();
            int num;
            // The size and time limits are checked only after each read, so recv can pass buffer
            // by up to 1023 bytes, and one read can run past time_out by up to the 5000 ms socket
            // timeout.
            do {
                try {
                    num = is.read(r);
                } catch (SocketTimeoutException ste) {
                    break;
                }
                if (num <= -1) {
                    break;
                }
                recv += num;
            } while (recv < buffer && System.currentTimeMillis() - time_to_receive < time_out);

            // Slot 1 runs from just before connect to the end of reading; URL parsing and the DNS
            // lookup happen before startTest and are in no slot.
            long total = System.currentTimeMillis();
            long use_time = total - time_to_receive;
            // Bytes per second, scaled by 1000 before the division. For example, 1500 bytes in
            // 2000 ms gives 750.
            long speed = use_time > 0 ? recv * 1000 / use_time : 0;
            result[0] = retCode;
            result[1] = total - startTest;
            result[2] = connected - startTest;
            result[3] = time_to_receive - connected;
            result[4] = use_time;
            result[5] = speed;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (smtpSocket1 != null)
                try {
                    smtpSocket1.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            if (os != null)
                try {
                    os.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            if (is != null)
                try {
                    is.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
        }

        return result;
    }

    /**
     * Pings the address from NetUtils.getGatewayByWifi through icmping; returns null instead of an
     * array when that address is null or empty.
     */
    public static double[] icmpingGateway(Context context, int timeout, int retry) {
        String gatewayIP = NetUtils.getGatewayByWifi(context);
        if (!TextUtils.isEmpty(gatewayIP)) {
            return icmping(gatewayIP, timeout, retry);
        }
        return null;
    }

    /**
     * Traces the route to a host by pinging it with increasing TTL values.
     */
    public static List<TracerouteData> traceroute(String ip, int timeout, int buffer, int flood) {
        // For each TTL from 1 to flood, runs a one-packet ping limited to that TTL and records
        // which address answered and the time. The loop stops after the first hop whose address
        // equals the target address from ping's header line. Each TTL gets a new TracerouteData,
        // which is added only when its run ends without an exception.
        SLog.d(TAG, "icmping:" + ip);
        List<TracerouteData> data = null;
        if (TextUtils.isEmpty(ip) && flood <= 0) {
            return null;
        }
        data = new ArrayList<TracerouteData>();

        boolean isSuc = false;
        // flood is the largest TTL tried; a flood of 0 or less gives an empty list, or null when
        // ip is also empty.
        for (int i = 1; i <= flood; i++) {
            Pattern ptn1 = Pattern.compile(PTN1);
            Pattern ptn2 = Pattern.compile(PTN2);
            String cmd;
            // -c 1 sends a single probe and -t sets its TTL to i, so the router i hops away
            // answers with a time-exceeded message.
            cmd = "ping -A -n -c 1 -t " + i;
            if (timeout > 0) {
                cmd += " -W " + timeout;
            }
            if (buffer > 0 && buffer <= 65507) {
                cmd += " -s " + buffer;
            }
            TracerouteData tData = new TracerouteData();
            tData.setTtl(i);
            Process p = null;
            BufferedReader reader = null;
            try {
                cmd += " " + ip;
                SLog.d(TAG, "cmd:" + cmd);
                p = Runtime.getRuntime().exec(cmd);
                reader = new BufferedReader(new InputStreamReader(p.getInputStream()), BUF);
                String line;
                String _ip = null;
                while ((line = reader.readLine()) != null) {
                    SLog.d(TAG, "line:" + line);
                    if (line.startsWith("PING") && line.endsWith("bytes of data.")) {
                        _ip = line.substring(line.indexOf("(") + 1, line.indexOf(")"));
                    } else if (line.toLowerCase().startsWith("from")
                            && line.toLowerCase().endsWith("time to live exceeded")) {
                        String fromIp = line.substring(5, line.indexOf("icmp_seq=")).replaceAll(":",
                                "").trim();
                        tData.setFromIp(fromIp);
                        if (fromIp.equals(_ip)) {
                            isSuc = true;
                        }
                    } else if (line.indexOf("packets transmitted") > -1) {
                        // The summary's time follows the five characters "time ", so "time 0ms"
                        // gives 0.
                        double time = Double.parseDouble(line.substring(line.indexOf("time") + 5,
                                line.indexOf("ms")).trim());
                        tData.setTime(time);
                    } else if (line.indexOf("bytes from") > -1) {
                        String fromIp = line.substring(line.indexOf("bytes from") + 11,
                                line.indexOf("icmp_seq=")).replaceAll(":", "").trim();
                        double time = Double.parseDouble(line.substring(
                                line.indexOf("time=") + 5, line.indexOf("ms")).trim());
                        tData.setFromIp(fromIp);
                        tData.setTime(time);
                        if (fromIp.equals(_ip)) {
                            isSuc = true;
                        }
                    }
                }
                // When a hop answered but its time is still 0, that hop is pinged directly through
                // icmping with timeout 2 and one packet. Its average is used, or its slot 2 when
                // the average is 0.
                if (tData.getTime() == 0 && !TextUtils.isEmpty(tData.getFromIp())) {
                    double[] icmpingResult = icmping(tData.getFromIp(), 2, 1);
                    double time = (icmpingResult[4] == 0) ? icmpingResult[2] : icmpingResult[4];
                    tData.setTime(time);
                }
                data.add(tData);
                reader.close();
                p.destroy();
                p = null; // Avoid finally repeated destroy
            } catch (Exception e) {
                SLog.e(TAG, "Can't use native ping: " + e.getMessage());
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (p != null) {
                        p.destroy();
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
            // Checked after cleanup, so the matching hop's entry is already in the list when the
            // loop ends.
            if (isSuc) {
                break;
            }
        }
        return data;
    }

    /**
     * Holder filled by _icmping: total and suc are the sent and received counts, time is the
     * summary's total ms, min, avg, max and jitter are the four rtt values, detail is each reply's
     * time in order, and host is the address string passed in.
     */
    public static class PingData {

        private String host;
        private int total;
        private int suc;
        private double time;
        private double min;
        private double avg;
        private double max;
        private double jitter;
        private List<Double> detail;

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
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

    /**
     * One traceroute hop: the TTL used, the address that answered (null if none did), and its time
     * in ms, which stays 0 when no time was found.
     */
    public static class TracerouteData {

        private int ttl;
        private String fromIp;
        private double time;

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

        public double getTime() {
            return time;
        }

        public void setTime(double time) {
            this.time = time;
        }

    }
}
