/*
 * Measures network reachability and latency from an Android process in several ways: by running
 * the system ping or ping6 binary and parsing its text output, by timing InetAddress.isReachable,
 * TCP connects and UDP request/reply exchanges, and by timing a raw HTTP GET over a socket. Most
 * probes reduce their per-attempt delays to the same statistics (count sent, successes, total
 * time, min, average, max and jitter) and return them either in a seven-slot double array or in a
 * PingData object. Traceroute is built from repeated ping runs with a growing TTL: doOncePingCmd
 * finds the hop that answers at one TTL, traceTtl then pings that hop for statistics, and the
 * traceroute methods run these per TTL, in sequence or on a thread pool, stopping at the first hop
 * whose address equals the destination. Hosts that go into a ping command line are first screened
 * by hasOptionOrSeparator.
 */
package com.meltara.scsp.utils;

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
 * All members are static and the only class-level fields are constants, so calls share no mutable
 * state and can run concurrently, as the traceroute methods do on worker threads.
 */
public class PingUtil2 {
    private final static String TAG = "PingUtil";
    /**
     * Matches the packet summary of Linux-style ping output, such as '3 packets transmitted, 3
     * received, 0% packet loss, time 4000ms'; the numbers are then cut out with indexOf rather
     * than with groups.
     */
    private final static String PTN1 = "^[0-9]+ packets transmitted, [0-9]+ received.*";
    /**
     * Matches the rtt summary line; its one capture group is not read, because the callers split
     * the text between '=' and ' ms' on '/' instead.
     */
    private final static String PTN2 = "^rtt min\\/avg\\/max\\/mdev = [0-9\\.]+\\/[0-9\\.]+\\/([0-9\\.]+)\\/[0-9\\.]+ ms.*";

    /**
     * Runtime.exec splits this string on whitespace into arguments: -W is the per-reply wait in
     * seconds, -c the echo count, and -A, -q and -n request adaptive spacing, summary-only output
     * and numeric addresses.
     */
    private final static String CMD = "/system/bin/ping -A -q -n -W %d -c %d %s";
    private final static String CMD_D = "ping -A -n -W %d -c %d %s";
    /**
     * Character buffer size for the BufferedReader over ping's standard output.
     */
    private final static int BUF = 5 * 1024;

    /**
     * Runs one ping process for count echoes and returns seven slots: [0] packets transmitted, [1]
     * received, [2] total time in ms from the summary, [3] min, [4] avg, [5] max and [6] mdev, all
     * in ms. Slots stay 0 when the matching summary line never appears; if anything in the try
     * throws, a single isReachable probe fills the array instead.
     */
    public static double[] icmping(String url, int timeout, int count) {
        SLog.d(TAG, "icmping:" + url);
        double[] res = new double[7];
        Pattern p1 = Pattern.compile(PTN1);
        Pattern p2 = Pattern.compile(PTN2);
        // A non-positive timeout becomes 1, so -W always receives a positive number of seconds.
        if (timeout <= 0) {
            timeout = 1;
        }
        Process pro = null;
        BufferedReader r = null;
        try {
            // Runtime.exec tokenizes on whitespace, so a host with a space would add arguments and
            // a leading '-' would be read as an option; the exception is handled by the catch
            // below and its fallback.
            if (hasOptionOrSeparator(url)) {
                throw new IllegalArgumentException("Invalid host: " + url);
            }
            String cmd = String.format(CMD, timeout, count, url);
            pro = Runtime.getRuntime().exec(cmd);
            r = new BufferedReader(new InputStreamReader(pro.getInputStream()), BUF);
            String line = null;
            while ((line = r.readLine()) != null) {
                SLog.d(TAG, "line:" + line);
                Matcher m1 = p1.matcher(line);
                Matcher m2 = p2.matcher(line);
                // Trace for '3 packets transmitted, 3 received, 0% packet loss, time 4000ms': the
                // text before 'packets' gives 3, the text from 'transmitted,' plus its 12
                // characters up to 'received' gives ' 3 ', and the text after 'time' up to 'ms'
                // gives 4000. Double.parseDouble ignores the surrounding spaces.
                if (m1.matches()) {
                    int il = line.indexOf("packets");
                    res[0] = Double.parseDouble(line.substring(0, il));
                    il = line.indexOf("transmitted,");
                    il += 12;
                    int is = line.indexOf("received");
                    res[1] = Double.parseDouble(line.substring(il, is));
                    il = line.indexOf("time");
                    il += 4;
                    is = line.indexOf("ms");
                    res[2] = Double.parseDouble(line.substring(il, is));
                }
                if (m2.matches()) {
                    // The slice between '=' and ' ms' splits on '/' into exactly four values,
                    // taken in order as min, avg, max and mdev.
                    int il = line.indexOf("=");
                    il += 1;
                    int is = line.indexOf(" ms");
                    String[] ts = line.substring(il, is).split("/");
                    // rtt min/avg/max/mdev = 994.138/994.138/994.138/0.000 ms, pipe 2
                    res[3] = Double.parseDouble(ts[0]);
                    res[4] = Double.parseDouble(ts[1]);
                    res[5] = Double.parseDouble(ts[2]);
                    res[6] = Double.parseDouble(ts[3]);
                }
            }
            r.close();
        } catch (Exception e) {
            SLog.e(TAG, "Can't use native ping: " + e.getMessage());
            try {
                // Fallback: one reachability check with a 5 s limit. On success [3..6] all hold
                // the elapsed time in ms.
                res[0] = 1;
                // The measured time includes the DNS lookup in getByName as well as the
                // reachability check itself.
                long start = SystemClock.elapsedRealtime();
                InetAddress ia = InetAddress.getByName(url);
                boolean ok = ia.isReachable(5000);
                if (ok) {
                    SLog.i(TAG, "Using Java ICMP request instead ...");
                    long et = SystemClock.elapsedRealtime();
                    res[1] = 1;
                    res[3] = et - start;
                    res[4] = et - start;
                    res[5] = et - start;
                    res[6] = et - start;
                }else{
                    // On an unreachable result res[0] stays 1, res[1] stays 0 and slot 2 is set to
                    // 1.
                    res[2] = 1;
                }
            } catch (Exception e1) {
                Log.e(TAG, e1.getMessage());
            }
        } finally {
            // Closing the reader and destroying the process run on every path, including after a
            // parse failure; errors raised while doing so are dropped.
            try {
                if (r != null) {
                    r.close();
                }
                if (pro != null) {
                    pro.destroy();
                }
            } catch (Exception e) {
            }
        }
        return res;
    }

    /**
     * Shorthand with no -s size and no interval, so ping runs in adaptive -A mode.
     */
    public static PingData _icmping(String url, int count, int timeout, int debug) {
        return _icmping(url, count, timeout, debug, 0, 0);
    }

    /**
     * Shorthand that passes false for the IPv6 flag, so no -q is added.
     */
    public static PingData _icmping(String url, int count, int timeout, int debug, int size, int interval) {
    	return _icmping(false, url, count, timeout, debug, size, interval);
    }

    /**
     * Command prefixes ending in -c, so the caller must append the count right after them. The
     * CMD_ forms use the absolute binary path; CMD6_4 and CMD6_6 give a bare name that is resolved
     * through PATH.
     */
    private static final String CMD_4 = "/system/bin/ping -n -c";
    private static final String CMD6_4 = "ping -n -c";
    private static final String CMD_6 = "/system/bin/ping6 -A -n -c";
    private static final String CMD6_6 = "ping6 -A -n -c";
    /**
     * Runs ping with the given count and optional timeout, size and interval, and returns a
     * PingData whose detail holds count delays in ms, one per icmp_seq, with -1 where no reply
     * line was parsed, and whose min, avg, max and jitter come from ping's own rtt summary.
     * Returns null for an empty host, a non-positive count or a host rejected by
     * hasOptionOrSeparator. The IPv6 flag only appends -q; the binary is picked by whether the
     * host contains ':'.
     */
    public static PingData _icmping(boolean IPv6, String url, int count, int timeout, int debug, int size, int interval) {
        SLog.d(TAG, "icmping:" + url);
        if(TextUtils.isEmpty(url) || count <= 0 || hasOptionOrSeparator(url)){
            return null;
        }
        PingData pingData = new PingData();
        // Preset to the requested count and replaced by ping's own transmitted count when the
        // summary line is parsed.
        pingData.setTotal(count);
        List<Double> delays = new ArrayList<Double>();
        // Slot i collects the time of the reply with icmp_seq i+1; slots still 0 after reading
        // become -1 in detail.
        double[] res = new double[count];
        Pattern p1 = Pattern.compile(PTN1);
        Pattern p2 = Pattern.compile(PTN2);
        String cmd = "";
        // A ':' marks a literal IPv6 address. The absolute ping6 path is used when it exists and
        // is executable; otherwise the bare name is left to a PATH lookup.
        if (url.indexOf(":") >-1) {
            File file = new File("/system/bin/ping6");
            if (file != null && file.exists() && file.canExecute()) {
                cmd = CMD_6 + " " + count;
            }else{
                cmd = CMD6_6 + " " + count;
            }
        }else {
        	 File file = new File("/system/bin/ping");
            if (file != null && file.exists() && file.canExecute()) {
                cmd = CMD_4 + " " + count;
            }else{
                cmd = CMD6_4 + " " + count;
            }
        }
        // With -q, ping prints no per-reply lines, so only the header and summary feed the result
        // and every detail slot ends up -1.
        if (IPv6) {
        	cmd += " -q";
        }
        // -W is ping's wait for each reply, in seconds.
        if (timeout > 0) {
        	cmd += " -W " + timeout;
        }
        // -s sets the payload size in bytes; values outside 1..65507 leave ping at its default
        // size.
        if (size > 0 && size <= 65507) {
        	cmd += " -s " + size;
        }
        if (interval > 0) {
        	// Milliseconds become seconds with two decimals, and Locale.US keeps '.' as the
        	// separator: 250 gives '-i 0.25' and 1500 gives '-i 1.50', while 1 gives '-i 0.00'.
        	double interval_second = ((double)interval)/1000;
        	cmd += " -i " + String.format(Locale.US, "%.2f", interval_second);
        }else{
        	// With no interval, -A lets ping send the next echo as soon as a reply arrives.
        	cmd += " -A";
        }
        cmd += " " + url;
        SLog.d(TAG, "cmd:" + cmd);

        Process pro = null;
        BufferedReader r = null;
        String line = null;
        try {
            pro = Runtime.getRuntime().exec(cmd);
            r = new BufferedReader(new InputStreamReader(pro.getInputStream()), BUF);
            while ((line = r.readLine()) != null) {
                SLog.d(TAG, "line:" + line);
                Matcher m1 = p1.matcher(line);
                Matcher m2 = p2.matcher(line);
                
                // 获取目标IP：ping
            	if(line.startsWith("PING")){
            		// For a header like 'PING host (<ip>) 56(84) bytes of data.', the first
            		// parenthesised text is the resolved address ping is sending to.
            		int il = line.indexOf("(");
            		int is = line.indexOf(")");
            		pingData.setTargetIp(line.substring(il + 1, is));
            	}
            	
                if (m1.matches()) { //3 packets transmitted, 3 received, 0% packet loss, time 4000ms
                	int total = Integer.parseInt(line.substring(0, line.indexOf("packets")).trim());
                    // Integer.parseInt does not skip spaces the way Double.parseDouble does, hence
                    // the trim calls on every slice here.
                    int suc = Integer.parseInt(line.substring(line.indexOf("transmitted,") + 12, line.indexOf("received")).trim());
                    double time = Double.parseDouble(line.substring(line.indexOf("time") + 4, line.indexOf("ms")).trim());
                    pingData.setTotal(total);
                    pingData.setSuc(suc);
                    pingData.setTime(time);
                }
                if (m2.matches()) { //rtt min/avg/max/mdev = 2.249/2.343/2.515/0.108 ms, ipg/ewma 1333.491/2.371 ms
                	String[] ts = line.substring(line.indexOf("=") + 1, line.indexOf(" ms")).split("/");
                    double min = Double.parseDouble(ts[0].trim());
                    double avg = Double.parseDouble(ts[1].trim());
                    double max = Double.parseDouble(ts[2].trim());
                    double jitter = Double.parseDouble(ts[3].trim());
                    pingData.setMin(min);
                    pingData.setAvg(avg);
                    pingData.setMax(max);
                    pingData.setJitter(jitter);
                }
                
            	int  ib = line.toLowerCase().indexOf("bytes from");
            	// Trace for '64 bytes from <ip>: icmp_seq=1 ttl=57 time=3.12 ms': time is the text
            	// between 'time=' and ' ms', 3.12; the sequence is the text from 'icmp_seq' plus 9
            	// characters up to 'ttl', '1 ', so the time lands in res[0]. A line that fails to
            	// parse is skipped and its slot keeps 0.
            	if (ib > -1 ) { //64 bytes from <ip>: icmp_seq=1 ttl=57 time=3.12 ms
            		try {
	            		double time = Double.parseDouble(line.substring(line.indexOf("time=") + 5, line.indexOf(" ms")).trim());
	            		int index = Integer.parseInt(line.substring(line.indexOf("icmp_seq") + 9, line.indexOf("ttl")).trim()) - 1;
	            		res[index] = time;
            		} catch (NumberFormatException numberFormatException) {
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
            }
            // Reached only when the whole output was read; if anything in the try throws,
            // including a summary line that fails to parse, detail stays an empty list instead of
            // count entries.
            for (int i = 0; i < count; i++) {
        		double r2 = res[i];
        		if (r2 > 0) {
        			delays.add(r2);
        		}else{
        			delays.add((double) -1);
        		}
    		}
            r.close();
        } catch (Exception e) {
            /* ping命令不存在 */
            SLog.e(TAG, "Can't use native ping: " + e.getMessage());
        } finally {
        	try {
				if (r != null) {
					r.close();
				}
				if (pro != null) {
					pro.destroy();
				}
			} catch (Exception e2) {
			}
        }
        
        // host is the string passed in, while targetIp is the address ping printed in its header
        // line.
        pingData.setDetail(delays);
        pingData.setHost(url);
        SLog.d(TAG, "icmping:" + pingData.getHost() + "," + pingData.getAvg());
        return pingData;
    }
    
	/**
	 * Same as the overload above except for the choice of binary: ipType AF_INET6 selects ping6
	 * and AF_INET selects ping whatever the host looks like, and any other value falls back on the
	 * ':' test of the host.
	 */
	public static PingData _icmping(int ipType, boolean IPv6, String url, int count, int timeout, int debug, int size, int interval) {
		SLog.d(TAG, "icmping:" + url);
		if (TextUtils.isEmpty(url) || count <= 0 || hasOptionOrSeparator(url)) {
			return null;
		}
		PingData pingData = new PingData();
		pingData.setTotal(count);
		List<Double> delays = new ArrayList<Double>();
		double[] res = new double[count];
		Pattern p1 = Pattern.compile(PTN1);
		Pattern p2 = Pattern.compile(PTN2);
		String cmd = "";
		if (ipType == OsConstants.AF_INET6) {
			File file = new File("/system/bin/ping6");
			if (file != null && file.exists() && file.canExecute()) {
				cmd = CMD_6 + " " + count;
			} else {
				cmd = CMD6_6 + " " + count;
			}
		} else if (ipType == OsConstants.AF_INET) {
			File file = new File("/system/bin/ping");
			if (file != null && file.exists() && file.canExecute()) {
				cmd = CMD_4 + " " + count;
			} else {
				cmd = CMD6_4 + " " + count;
			}
		} else {
			if (url.indexOf(":") >-1) {
				File file = new File("/system/bin/ping6");
				if (file != null && file.exists() && file.canExecute()) {
					cmd = CMD_6 + " " + count;
				} else {
					cmd = CMD6_6 + " " + count;
				}
			} else {
				File file = new File("/system/bin/ping");
				if (file != null && file.exists() && file.canExecute()) {
					cmd = CMD_4 + " " + count;
				} else {
					cmd = CMD6_4 + " " + count;
				}
			}
		}
		
		if (IPv6) {
			cmd += " -q";
		}
		if (timeout > 0) {
			cmd += " -W " + timeout;
        }
		if (size > 0 && size <= 65507) { //ping -s
			cmd += " -s " + size;
        }
		if (interval > 0) {
			double interval_second = ((double)interval)/1000;
			cmd += " -i " + String.format(Locale.US, "%.2f", interval_second);
		}else{
			cmd += " -A";
		}
		cmd += " " + url;
		SLog.d(TAG, "cmd:" + cmd);

		Process pro = null;
		BufferedReader r = null;
		String line = null;
		
		try {
			pro = Runtime.getRuntime().exec(cmd);
			r = new BufferedReader(new InputStreamReader(pro.getInputStream()), BUF);
			while ((line = r.readLine()) != null) {
				SLog.d(TAG, "line:" + line);
				Matcher m1 = p1.matcher(line);
				Matcher m2 = p2.matcher(line);

				// 获取目标IP：ping
				if (line.startsWith("PING")) {
					int il = line.indexOf("(");
					int is = line.indexOf(")");
					pingData.setTargetIp(line.substring(il + 1, is));
				}

				if (m1.matches()) { // 3 packets transmitted, 3 received, 0% packet loss, time 4000ms
					int total = Integer.parseInt(line.substring(0, line.indexOf("packets")).trim());
					int suc = Integer.parseInt(line.substring(line.indexOf("transmitted,") + 12, line.indexOf("received")).trim());
					double time = Double.parseDouble(line.substring(line.indexOf("time") + 4, line.indexOf("ms")).trim());
					pingData.setTotal(total);
					pingData.setSuc(suc);
					pingData.setTime(time);
				}
				if (m2.matches()) { //rtt min/avg/max/mdev = 2.249/2.343/2.515/0.108 ms, ipg/ewma 1333.491/2.371 ms
					String[] ts = line.substring(line.indexOf("=") + 1, line.indexOf(" ms")).split("/");
					double min = Double.parseDouble(ts[0].trim());
					double avg = Double.parseDouble(ts[1].trim());
					double max = Double.parseDouble(ts[2].trim());
					double jitter = Double.parseDouble(ts[3].trim());
					pingData.setMin(min);
					pingData.setAvg(avg);
					pingData.setMax(max);
					pingData.setJitter(jitter);
				}

				int ib = line.toLowerCase().indexOf("bytes from");
				if (ib > -1) {
					try {
						double time = Double.parseDouble(line.substring(line.indexOf("time=") + 5, line.indexOf(" ms")).trim());
						int index = Integer.parseInt(line.substring(line.indexOf("icmp_seq") + 9, line.indexOf("ttl")).trim()) - 1;
						res[index] = time;
					} catch (NumberFormatException numberFormatException) {

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			for (int i = 0; i < count; i++) {
				double r2 = res[i];
				if (r2 > 0) {
					delays.add(r2);
				} else {
					delays.add((double) -1);
				}
			}
			r.close();
		} catch (Exception e) {
			/* ping命令不存在 */
        	SLog.e(TAG, "Can't use native ping: " + e.getMessage());
		} finally {
			try {
				if (r != null) {
					r.close();
				}
				if (pro != null) {
					pro.destroy();
				}
			} catch (Exception e2) {
			}
		}

		pingData.setDetail(delays);
		pingData.setHost(url);
		SLog.d(TAG, "icmping:" + pingData.getHost() + "," + pingData.getAvg());
		return pingData;
	}
	
	/**
	 * Plain variant that passes only -c and the host: no -n, so ping may print names and do
	 * reverse lookups, and no -W, -s, -i, -A or -q. Screening, parsing and the result are as in
	 * _icmping, and it logs under its own tag.
	 */
	public static PingData _icmping2(String url, int count, int timeout, int debug, int size, int interval) {
		SLog.d("---------PingUtil-----", "icmping:" + url);
		if (TextUtils.isEmpty(url) || count <= 0 || hasOptionOrSeparator(url)) {
			return null;
		}
		PingData pingData = new PingData();
		pingData.setTotal(count);
		List<Double> delays = new ArrayList<Double>();
		double[] res = new double[count];
		Pattern p1 = Pattern.compile(PTN1);
		Pattern p2 = Pattern.compile(PTN2);
		String cmd = "";
		if (url.indexOf(":") >-1) {
			File file = new File("/system/bin/ping6");
			if (file != null && file.exists() && file.canExecute()) {
				cmd = "/system/bin/ping6 -c " + count;
			} else {
				cmd = "ping6 -c " + count;
			}
		} else {
			File file = new File("/system/bin/ping");
			if (file != null && file.exists() && file.canExecute()) {
				cmd = "/system/bin/ping -c " + count;
			} else {
				cmd = "ping -c " + count;
			}
		}
		
		cmd += " " + url;
		SLog.d("---------PingUtil-----", "cmd:" + cmd);

		Process pro = null;
		BufferedReader r = null;
		String line = null;
		
		try {
			pro = Runtime.getRuntime().exec(cmd);
			r = new BufferedReader(new InputStreamReader(pro.getInputStream()), BUF);
			while ((line = r.readLine()) != null) {
				SLog.d("---------PingUtil-----", "line:" + line);
				Matcher m1 = p1.matcher(line);
				Matcher m2 = p2.matcher(line);

				// 获取目标IP：ping
				if (line.startsWith("PING")) {
					int il = line.indexOf("(");
					int is = line.indexOf(")");
					pingData.setTargetIp(line.substring(il + 1, is));
				}

				if (m1.matches()) { // 3 packets transmitted, 3 received, 0% packet loss, time 4000ms
					int total = Integer.parseInt(line.substring(0, line.indexOf("packets")).trim());
					int suc = Integer.parseInt(line.substring(line.indexOf("transmitted,") + 12, line.indexOf("received")).trim());
					double time = Double.parseDouble(line.substring(line.indexOf("time") + 4, line.indexOf("ms")).trim());
					pingData.setTotal(total);
					pingData.setSuc(suc);
					pingData.setTime(time);
				}
				if (m2.matches()) { //rtt min/avg/max/mdev = 2.249/2.343/2.515/0.108 ms, ipg/ewma 1333.491/2.371 ms
					String[] ts = line.substring(line.indexOf("=") + 1, line.indexOf(" ms")).split("/");
					double min = Double.parseDouble(ts[0].trim());
					double avg = Double.parseDouble(ts[1].trim());
					double max = Double.parseDouble(ts[2].trim());
					double jitter = Double.parseDouble(ts[3].trim());
					pingData.setMin(min);
					pingData.setAvg(avg);
					pingData.setMax(max);
					pingData.setJitter(jitter);
				}

				int ib = line.toLowerCase().indexOf("bytes from");
				if (ib > -1) {
					try {
						double time = Double.parseDouble(line.substring(line.indexOf("time=") + 5, line.indexOf(" ms")).trim());
						int index = Integer.parseInt(line.substring(line.indexOf("icmp_seq") + 9, line.indexOf("ttl")).trim()) - 1;
						res[index] = time;
					} catch (NumberFormatException numberFormatException) {

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			for (int i = 0; i < count; i++) {
				double r2 = res[i];
				if (r2 > 0) {
					delays.add(r2);
				} else {
					delays.add((double) -1);
				}
			}
			r.close();
		} catch (Exception e) {
			/* ping命令不存在 */
			SLog.e("---------PingUtil-----", "Can't use native ping: " + e.getMessage());
		} finally {
			try {
				if (r != null) {
					r.close();
				}
				if (pro != null) {
					pro.destroy();
				}
			} catch (Exception e2) {
			}
		}

		pingData.setDetail(delays);
		pingData.setHost(url);
		return pingData;
	}
	
    /**
     * Probes count times with InetAddress.isReachable and a 1000 ms limit, resolving the host
     * again each time and timing each attempt with elapsedRealtime, so a delay includes the
     * lookup. detail holds one entry per attempt, -1 on failure; min, avg, max and jitter are
     * whole milliseconds over the successful attempts only. Returns null for an empty host.
     */
    public static PingData javaIcmping(String url, int count, int timeout, int debug, int size, int interval) {
        PingData pingData = new PingData();
        pingData.setTotal(count);

        if (TextUtils.isEmpty(url)) {
            return null;
        }
        List<Double> delays = new ArrayList<Double>();
        List<Long> successDelays = new ArrayList<Long>();

        long startTime = SystemClock.elapsedRealtime();
        for (int i = 0; i < count; i++) {
            long tempStartTime = SystemClock.elapsedRealtime();
            boolean reachable = false;
            long tempDelay = -1;
            try {
                InetAddress ia = InetAddress.getByName(url);
                reachable = ia.isReachable(1000);
            } catch (IOException e) {
                e.printStackTrace();
            }
            long tempEndTime = SystemClock.elapsedRealtime();
            if (reachable) {
                tempDelay = tempEndTime - tempStartTime;
                successDelays.add(tempDelay);
            }
            delays.add((double) tempDelay);
        }
        long endTime = SystemClock.elapsedRealtime();

        // With no success only total is set: suc, time and the statistics stay 0 and detail stays
        // null.
        if (successDelays.size() > 0) {
            long max = Long.MIN_VALUE;
            long min = Long.MAX_VALUE;
            long sum = 0;
            long jitter = 0;
            long jitterSum = 0;
            long preDelay = -1;
            // Jitter is the summed absolute change between consecutive successes divided by the
            // number of successes, not by the number of changes. For 10, 14 and 12 ms: avg 36/3 =
            // 12, changes 4 + 2 = 6, jitter 6/3 = 2, min 10, max 14.
            for (long item : successDelays) {
                if (item > max) {
                    max = item;
                }
                if (item < min) {
                    min = item;
                }
                sum += item;
                if (preDelay != -1) {
                    jitterSum += Math.abs(item - preDelay);
                }
                preDelay = item;
            }
            // Both are long divisions, so fractions are truncated: delays 10 and 13 give avg 23/2
            // = 11 and jitter 3/2 = 1.
            jitter = jitterSum / successDelays.size();
            sum /= successDelays.size();
            pingData.setSuc(successDelays.size());
            // time spans the whole loop, failed attempts included.
            pingData.setTime(endTime - startTime);
            pingData.setMin(min);
            pingData.setAvg(sum);
            pingData.setMax(max);
            pingData.setJitter(jitter);
            pingData.setDetail(delays);
        }

        // the statistics above are handed back to the caller
        return pingData;
    }

    /**
     * Times one HTTP exchange over a plain socket and returns six longs: [0] status code, [1] ms
     * from just before connecting to the end of reading, [2] connect time, [3] ms from connected
     * until the request was written and the first read parsed, [4] the later read duration, [5]
     * bytes per second. A non-empty cmd is sent verbatim instead of the built GET. The array is
     * filled only at the end, so any failure leaves it all zeros.
     */
    public static long[] tcpDownload(String url, String cmd, long costtime, long filesizes) {
        long[] returnCode = new long[6]; // code,time,response,download,times,speed
        Socket socket = null;
        OutputStream os = null;
        InputStream is = null;
        String getKey = "";
        URL tempURL = null;

        try {
            // A malformed URL is logged and yields the all-zero array.
            tempURL = new URL(url);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        if (tempURL == null) {
            return returnCode;
        }

        try {
            String host = tempURL.getHost();
            String ip = "";
            // The host is resolved once here and the socket connects to that address, while the
            // Host header keeps the name.
            ip = InetAddress.getByName(host).getHostAddress();

            // getPort returns -1 when the URL has no explicit port, and that maps to 80 whatever
            // the scheme.
            int port = tempURL.getPort();
            if (port <= 0) {
                port = 80;
            }
            // getFile includes any query string; an empty one becomes '/'.
            String path = TextUtils.isEmpty(tempURL.getFile()) ? "/" : tempURL.getFile();
            // start is taken before the connect, so [1] and [2] include connection setup.
            long start = System.currentTimeMillis();
            socket = new Socket();
            // Each read may block up to 5 s and the connect up to 2 s; a timeout throws out of the
            // try and leaves the array zeroed.
            socket.setSoTimeout(5 * 1000);
            socket.connect(new InetSocketAddress(ip, port), 2 * 1000);
            os = socket.getOutputStream();
            is = socket.getInputStream();
            long afterCon = System.currentTimeMillis();
            if (!TextUtils.isEmpty(cmd)) {
                getKey = cmd;
            } else {
                // Connection: close asks the server to end the stream after the response, so the
                // read loop below can finish on -1.
                getKey = "GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\nAccept: */*\r\n\r\n";
            }
            // getBytes encodes the request with the platform default charset.
            os.write(getKey.getBytes());
            
            byte[] buffer = new byte[1024];
            long totalResponse = 0;
            long conTime = 0;
            long startretime = 0;
            long enddetime = 0;
            long responseCode = 0;

            // Only the first read is inspected for the status line. Its bytes are also added to
            // totalResponse.
            int first = is.read(buffer);
            // A first read of -1 means the stream ended at once; the code stays 0 and the loop
            // below ends on its first read.
            if (first > -1) {
                totalResponse += first;
                // The whole 1024-byte buffer is decoded and cut at the first blank line; for
                // 'HTTP/1.1 200 OK' the second space-separated token gives 200, and any other
                // start leaves the code 0.
                String response = new String(buffer).split("\r\n\r\n")[0];
                if (response.startsWith("HTTP")) {
                    responseCode = Long.parseLong(response.split(" ")[1]);
                }
            }

            startretime = System.currentTimeMillis();
            int read;
            // With costtime 3000 and filesizes 1000000, the loop ends at whichever comes first:
            // end of stream, one million bytes counted (the first read included), or 3 s since
            // startretime.
            while ((read = is.read(buffer)) > -1) {
                totalResponse += read;
                if ((totalResponse >= filesizes) || (System.currentTimeMillis() - startretime) >= costtime) {
                    break;
                }
            }
            enddetime = System.currentTimeMillis();

            conTime = enddetime - startretime;
            // Bytes are scaled by 1000 before the division. For example, 1500 bytes in 2000 ms
            // gives 750; a 0 ms read reports a speed of 0.
            long speed = conTime > 0 ? totalResponse * 1000 / conTime : 0;
            returnCode[0] = responseCode;
            // Each slot is a difference of currentTimeMillis readings, in ms.
            returnCode[1] = enddetime - start;
            returnCode[2] = afterCon - start;
            returnCode[3] = startretime - afterCon;
            returnCode[4] = conTime;
            returnCode[5] = speed;

        } catch (Exception e) {
            e.printStackTrace();
        }  finally {
            // The socket is closed first; closing a socket also closes its streams, so the later
            // closes act on streams that are already closed.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return returnCode;
    }
    
    /**
     * Defaults to port 80.
     */
    public static PingData _tcping(String ip, int timeout, int count) {
        return _tcping(ip, 80, timeout, count);
    }

    /**
     * Defaults to 200 ms between the starts of attempts.
     */
    public static PingData _tcping(String ip, int port, int timeout, int count) {
        return _tcping(ip, port, timeout, count, 200);
    }

    /**
     * Times count TCP connects to ip:port, each on a fresh socket closed right after, and returns
     * a PingData whose detail has one entry per attempt (-1 on failure) and whose statistics, in
     * whole ms, cover only the successful connects and are computed as in javaIcmping.
     */
    public static PingData _tcping(String ip, int port, int timeout, int count, int interval) {

        PingData pingData = new PingData();

        pingData.setTotal(count);
        pingData.setHost(ip);
        pingData.setPort(port);

        long startTime = SystemClock.elapsedRealtime();
        InetSocketAddress socketAddress = null;
        // The InetSocketAddress constructor does not throw on a failed lookup; it leaves the
        // address unresolved and getAddress returns null, so the NullPointerException on the next
        // line is what triggers the second attempt. If both fail, every connect below fails and
        // detail is all -1.
        for (int i = 0; i < 2; i++) {
            try {
                socketAddress = new InetSocketAddress(ip, port);
                pingData.setTargetIp(socketAddress.getAddress().getHostAddress());
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        List<Long> delays = new ArrayList<Long>();
        List<Double> detail = new ArrayList<Double>();

        for (int i = 0; i < count; i++) {
            long startDelayTime = SystemClock.elapsedRealtime();
            long tempDelay = -1;
            Socket socket = null;
            try {
                socket = new Socket();
                // timeout is the connect limit in ms; 0 waits without limit, as Socket.connect
                // defines.
                socket.connect(socketAddress, timeout);
                long endDelayTime = SystemClock.elapsedRealtime();
                tempDelay = endDelayTime - startDelayTime;
                delays.add(tempDelay);
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                detail.add((double) tempDelay);
                // Sleeps for what is left of the interval, so attempts start about interval ms
                // apart: a 50 ms connect with interval 200 sleeps 150 ms. If an attempt took
                // longer, the negative time makes Thread.sleep throw IllegalArgumentException,
                // which is ignored, and the next attempt starts at once.
                if (interval > 0) {
                    long time = interval - (SystemClock.elapsedRealtime() - startDelayTime);
                    try {
                        Thread.sleep(time);
                    } catch (Exception e) {

                    }
                }
            }
        }
        long endTime = SystemClock.elapsedRealtime();
        long costTime = endTime - startTime;

        // With no successful connect, only total, host, port and targetIp are set and detail stays
        // null.
        if (delays.size() > 0) {
            long max = Long.MIN_VALUE;
            long min = Long.MAX_VALUE;
            long sum = 0;
            long jitter = 0;
            long jitterSum = 0;
            long preDelay = -1;
            for (long delay : delays) {
                if (delay > max) {
                    max = delay;
                }
                if (delay < min) {
                    min = delay;
                }
                sum += delay;
                if (preDelay != -1) {
                    jitterSum += Math.abs(delay - preDelay);
                }
                preDelay = delay;
            }
            jitter = jitterSum / delays.size();
            sum /= delays.size();
            pingData.setSuc(delays.size());
            pingData.setTime(costTime);
            pingData.setMin(min);
            pingData.setAvg(sum);
            pingData.setMax(max);
            pingData.setJitter(jitter);
            pingData.setDetail(detail);
        }

        return pingData;
    }
    
    /**
     * Defaults to port 80.
     */
    public static double[] tcping(String ip, int timeout, int count) {
        return tcping(ip, 80, timeout, count);
    }

    /**
     * Defaults to 200 ms between the starts of attempts.
     */
    public static double[] tcping(String ip, int port, int timeout, int count) {
        return tcping(ip, port, timeout, count, 200);
    }

    /**
     * Same probing as _tcping but returns the seven slots used by icmping: [0] count, [1]
     * successes, [2] total ms, [3] min, [4] avg, [5] max, [6] jitter, with slots 1 to 6 left 0
     * when no connect succeeds. No per-attempt detail is kept.
     */
    public static double[] tcping(String ip, int port, int timeout, int count, int interval) {
        SLog.d(TAG, "tcping:" + ip + "," + port);
        double[] res = new double[7];
        List<Long> tempres = new ArrayList<Long>();

        res[0] = count;

        InetSocketAddress socketAddress = null;
        // The host is looked up once; an unresolved address makes every connect below throw, so
        // all attempts fail.
        try {
            socketAddress = new InetSocketAddress(ip, port);
        } catch (Exception e) {
            e.printStackTrace();
        }

        long start = SystemClock.elapsedRealtime();

        for (int i = 0; i < count; i++) {
            long one = SystemClock.elapsedRealtime();
            Socket socket = null;
            try {
                socket = new Socket();
                socket.connect(socketAddress, timeout);
                long two = SystemClock.elapsedRealtime();
                tempres.add(two - one);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

                if (interval > 0) {
                    long time = interval - (SystemClock.elapsedRealtime() - one);
                    try {
                        Thread.sleep(time);
                    } catch (Exception e) {

                    }
                }
            }
        }
        long end = SystemClock.elapsedRealtime();
        long costTime = end - start;

        if (tempres.size() > 0) {
            long max = Long.MIN_VALUE;
            long min = Long.MAX_VALUE;
            long sum = 0;
            long jitter = 0;
            long jitterSum = 0;
            long preTime = -1;
            for (long temp : tempres) {
                if (temp > max) {
                    max = temp;
                }
                if (temp < min) {
                    min = temp;
                }
                sum += temp;
                if (preTime != -1) {
                    jitterSum += Math.abs(temp - preTime);
                }
                preTime = temp;
            }
            jitter = jitterSum / tempres.size();
            sum /= tempres.size();
            res[1] = tempres.size();
            res[2] = costTime;
            res[3] = (double) min;
            res[4] = (double) sum;
            res[5] = (double) max;
            res[6] = (double) jitter;
        }

        return res;
    }

    /**
     * Defaults to a 64-byte zero payload, no reply filter and 200 ms between probes.
     */
    public static PingData _udping(String host, int port, int timeout, int count) {
        return _udping(host, port, null, null, timeout, count, 200);
    }

	/**
	 * Sends count UDP datagrams, each from a new socket, and times how long until one datagram
	 * comes back within timeout ms. When receiveData is non-empty a reply counts only if its
	 * received bytes contain that sequence; otherwise any reply counts. detail holds one entry per
	 * probe (-1 for no reply, a timeout or a mismatch) and the statistics, in whole ms, cover the
	 * counted replies.
	 */
	public static PingData _udping(String ip, int port, byte[] data, byte[] receiveData, int timeout, int count, int interval) {
		PingData pingData = new PingData();
		List<Long> delays = new ArrayList<Long>();
		List<Double> detail = new ArrayList<Double>();
		pingData.setTotal(count);
		pingData.setHost(ip);
		pingData.setPort(port);

		long start = SystemClock.elapsedRealtime();

		// Replies longer than 1024 bytes are cut to this buffer's length by the receive.
		byte[] buffer = new byte[1024];
		// A 64-byte array of zeros is the payload unless data is non-empty.
		byte[] temp = new byte[64];
		if (data != null && data.length > 0) {
			temp = data;
		}
		DatagramSocket ds = null;
		DatagramPacket sendPacket = null;
		DatagramPacket dp = null;
		InetAddress inetAddress = null;
		// Resolved up to twice; on success targetIp holds the numeric address.
		for (int i = 0; i < 2; i++) {
			try {
				inetAddress = InetAddress.getByName(ip);
				pingData.setTargetIp(inetAddress.getHostAddress());
				break;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (int i = 0; i < count; i++) {
			long recount = SystemClock.elapsedRealtime();
			long tempres = -1;
			try {
				ds = new DatagramSocket();
				dp = new DatagramPacket(buffer, buffer.length);
				// A receive that waits longer than timeout ms throws SocketTimeoutException and
				// the probe counts as failed; 0 waits without limit.
				ds.setSoTimeout(timeout);
				sendPacket = new DatagramPacket(temp, temp.length, inetAddress, port);
				ds.send(sendPacket); // 用 DatagramSocket 发送数据包
				// Only the first datagram that arrives is examined; a non-matching reply is not
				// followed by another receive.
				ds.receive(dp);  //阻塞，timeout
				if (receiveData != null && receiveData.length > 0) {
					byte[] receive = dp.getData();

					byte[] copyOf = Arrays.copyOf(receive, dp.getLength()); // 截取 dp.getLength()之前的数据
					if (isIncludeByteArray(copyOf, receiveData)) {
						tempres = SystemClock.elapsedRealtime() - recount;
						delays.add(tempres);
					}
				} else {
					tempres = SystemClock.elapsedRealtime() - recount;
					delays.add(tempres);
				}
			} catch (Exception e) {
			    e.printStackTrace();
			} finally {
				if (ds != null) {
					try {
						ds.close();
					} catch (Exception e) {
					    e.printStackTrace();
					}
				}
				detail.add((double) tempres);
				// Spacing works as in _tcping: the rest of interval is slept, and a negative
				// remainder is ignored.
				if (interval > 0) {
					long time = interval - (SystemClock.elapsedRealtime() - recount);
					SLog.d(TAG, "count:" + count + "_udping:delayTime = " + time);
					try {
						Thread.sleep(time);
					} catch (Exception e) {

					}
				}
			}
		}

		long end = SystemClock.elapsedRealtime();
		long costTime = end - start;

		// Aggregation matches javaIcmping's; with no counted reply, suc, time, the statistics and
		// detail are left unset.
		if (delays.size() > 0) {
			long max = Long.MIN_VALUE;
			long min = Long.MAX_VALUE;
			long sum = 0;
			long jitter = 0;
			long jitterSum = 0;
			long preDelay = -1;
			for (long delay : delays) {
				if (delay > max) {
					max = delay;
				}
				if (delay < min) {
					min = delay;
				}
				sum += delay;
				if (preDelay != -1) {
					jitterSum += Math.abs(delay - preDelay);
				}
				preDelay = delay;
			}
			jitter = jitterSum / delays.size();
			sum /= delays.size();
			pingData.setSuc(delays.size());
			pingData.setTime(costTime);
			pingData.setMin(min);
			pingData.setAvg(sum);
			pingData.setMax(max);
			pingData.setJitter(jitter);
			pingData.setDetail(detail);
		}

		return pingData;
	}

	/**
	 * Returns true when arr occurs as a contiguous run inside src, by naive matching that restarts
	 * after each mismatch. Trace src {1,2,1,2,3}, arr {1,2,3}: bytes 0 and 1 match, byte 2 fails,
	 * i steps back to 0 and the loop moves to 1; the run starting at index 2 then matches all
	 * three bytes and true is returned. arr must be non-empty, as _udping ensures, since arr[0] is
	 * read.
	 */
	public static boolean isIncludeByteArray(byte[] src, byte[] arr) {
		boolean existFlg = false;
		int arrLen = src.length;
		int arrLen1 = arr.length;

		if (arrLen < arrLen1) { // 如果被查数组的length小于查的字节数，则返回false
			return existFlg;
		}
		int index1 = 0;
		for (int i = 0; i < arrLen; i++) {
			if (src[i] == arr[index1]) {// 如果src[i]==arr[index1]，则index1加1
				index1++;
			} else {
				// restart the comparison one byte after the start of the failed partial match
				i -= index1;
				index1 = 0;
				// Stops early once fewer than arr.length bytes remain after i: with src length 5
				// and arr length 3, a reset at i = 2 leaves only 2 bytes.
				if ((arrLen - i - 1) < arr.length) {
					return existFlg;
				}
			}
			if (index1 == arr.length) {// 如果index1=arr.length等于，证明arr与src中的某段数组相等，则返回true
				return true;
			}
		}
		return existFlg;
	}    

    /**
     * Like _udping but returns the seven slots ([0] count, [1] replies counted, [2] total ms,
     * [3..6] min, avg, max, jitter), resolves the host on every probe and sends probes back to
     * back with no interval. A reply counts when contain is empty or when the decoded receive
     * buffer contains the decoded contain.
     */
    public static double[] udping(String url, int port, byte[] cmd, byte[] contain, int timeout, int count) {
        double[] res = new double[7];
        List<Long> tempres = new ArrayList<Long>();

        long start = SystemClock.elapsedRealtime();

        byte[] buffer = new byte[1024];

        byte[] temp = new byte[64];
        if (cmd != null && cmd.length > 0) {
            temp = cmd;
        }

        res[0] = count;

        for (int i = 0; i < count; i++) {
            DatagramSocket ds = null;
            try {
                long recount = SystemClock.elapsedRealtime();
                // The socket is closed after each probe, and the fresh port per probe makes stale
                // replies unlikely.
                ds = new DatagramSocket();
                DatagramPacket dp = new DatagramPacket(buffer, buffer.length); // 数据包

                ds.setSoTimeout(timeout);
                DatagramPacket sendPacket = new DatagramPacket(temp, temp.length, InetAddress.getByName(url), port);
                ds.send(sendPacket); // 用 DatagramSocket 发送数据包
                ds.receive(dp);

                if (contain != null && contain.length > 0) {
                	byte[] receive = dp.getData();
                    if ((new String(receive)).indexOf(new String(contain)) != -1) {
                        tempres.add(SystemClock.elapsedRealtime() - recount);
                    }
                } else {
                    tempres.add(SystemClock.elapsedRealtime() - recount);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }

        long end = SystemClock.elapsedRealtime();
        long costTime = end - start;

        if (tempres.size() > 0) {
            long max = Long.MIN_VALUE;
            long min = Long.MAX_VALUE;
            long sum = 0;
            long jitter = 0;
            long jitterSum = 0;
            long preDelay = -1;
            for (long delay : tempres) {
                if (delay > max) {
                    max = delay;
                }
                if (delay < min) {
                    min = delay;
                }
                sum += delay;
                if (preDelay != -1) {
                    jitterSum += Math.abs(delay - preDelay);
                }
                preDelay = delay;
            }
            jitter = jitterSum / tempres.size();
            sum /= tempres.size();
            res[1] = tempres.size();
            res[2] = costTime;
            res[3] = (double) min;
            res[4] = (double) sum;
            res[5] = (double) max;
            res[6] = (double) jitter;
        }

        return res;
    }

    /**
     * Same as the byte-array overload with the payload and expected reply text given as strings;
     * cmd is encoded with the platform default charset, and an empty cmd falls back to the 64 zero
     * bytes.
     */
    public static double[] udping(String url, int port, String cmd, String contain, int timeout, int count) {
        double[] res = new double[7];
        List<Long> tempres = new ArrayList<Long>();

        long start = SystemClock.elapsedRealtime();

        byte[] buffer = new byte[1024];

        byte[] temp = new byte[64];
        if (!TextUtils.isEmpty(cmd)) {
            temp = cmd.getBytes();
        }

        res[0] = count;

        for (int i = 0; i < count; i++) {
            DatagramSocket ds = null;
            try {
                long recount = SystemClock.elapsedRealtime();
                ds = new DatagramSocket();
                DatagramPacket dp = new DatagramPacket(buffer, buffer.length); // 数据包

                ds.setSoTimeout(timeout);
                DatagramPacket sendPacket = new DatagramPacket(temp, temp.length, InetAddress.getByName(url), port);
                ds.send(sendPacket); // 用 DatagramSocket 发送数据包
                ds.receive(dp);

                if (!TextUtils.isEmpty(contain)) {
                	byte[] receive = dp.getData();
                    if ((new String(receive)).indexOf(contain) != -1) {
                        tempres.add(SystemClock.elapsedRealtime() - recount);
                    }
                } else {
                    tempres.add(SystemClock.elapsedRealtime() - recount);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }

        long end = SystemClock.elapsedRealtime();
        long costTime = end - start;

        if (tempres.size() > 0) {
            long max = Long.MIN_VALUE;
            long min = Long.MAX_VALUE;
            long sum = 0;
            long jitter = 0;
            long jitterSum = 0;
            long preDelay = -1;
            for (long delay : tempres) {
                if (delay > max) {
                    max = delay;
                }
                if (delay < min) {
                    min = delay;
                }
                sum += delay;
                if (preDelay != -1) {
                    jitterSum += Math.abs(delay - preDelay);
                }
                preDelay = delay;
            }
            jitter = jitterSum / tempres.size();
            sum /= tempres.size();
            res[1] = tempres.size();
            res[2] = costTime;
            res[3] = (double) min;
            res[4] = (double) sum;
            res[5] = (double) max;
            res[6] = (double) jitter;
        }

        return res;
    }

    /**
     * Prefixes for single-hop probes: -i 0.2 spaces echoes 200 ms apart. CMD_5_1 and CMDA_5_1 use
     * the absolute ping6 and ping paths, while CMD6_5_1 and CMDA6_5_1 rely on a PATH lookup.
     */
    private static final String CMD6_5_1 = "ping6 -A -n -i 0.2";
    private static final String CMD_5_1 = "/system/bin/ping6 -A -n -i 0.2";
    private static final String CMDA6_5_1 = "ping -A -n -i 0.2";
    private static final String CMDA_5_1 = "/system/bin/ping -A -n -i 0.2";
    /**
     * Builds a ping command with -c 1 and optional -W and -s, then runs traceTtl for each TTL from
     * 1 to maxttl on a 15-thread pool. Results are read back in TTL order; the first hop whose
     * responder equals its destination ends the collection. Returns the collected hops and, as
     * targetIp, the destination reported by the last hop that had one, or the host string if none
     * did.
     */
    public static TracerouteData tracerouteConcurrency(int ipType, String url, int count, int timeout, int interval, int packageSize, int maxttl) {
        SLog.d(TAG, "tracerouteConcurrency-start:" + url);
        // null comes back only when the host is empty and maxttl is not positive; an empty host
        // with a positive maxttl carries on.
        if(TextUtils.isEmpty(url) && maxttl <= 0){
            return null;
        }
        // Defaults: 5 pings per hop and at most 25 hops.
        if(count <= 0){
            count = 5;
        }
        if(maxttl <= 0){
            maxttl = 25;
        }
        
        String destIp = url;
        InetAddress inetAddress = null;
        // A failed lookup leaves inetAddress null, which only affects the choice of binary below.
        try {
        	inetAddress = InetAddress.getByName(url);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
    	
        TracerouteData tracerouteData = new TracerouteData();
        List<TracerouteData.TracerouteTtlData> datas = new ArrayList<TracerouteData.TracerouteTtlData>();
        
		File file = new File("/system/bin/ping6");
		File file4 = new File("/system/bin/ping");
		StringBuffer cmd = new StringBuffer();
		
		if (ipType == OsConstants.AF_INET6) {
			if (file != null && file.exists() && file.canExecute()) {
				cmd.append(CMD_5_1);
			} else {
				cmd.append(CMD6_5_1);
			}
		} else if (ipType == OsConstants.AF_INET) {
			if (file4 != null && file4.exists() && file4.canExecute()) {
				cmd.append(CMDA_5_1);
			} else {
				cmd.append(CMDA6_5_1);
			}
		} else {
			if (url.indexOf(":") > -1) {
				if (file != null && file.exists() && file.canExecute()) {
					cmd.append(CMD_5_1);
				} else {
					cmd.append(CMD6_5_1);
				}
			} else if(inetAddress != null && inetAddress instanceof Inet6Address) {
				if (file != null && file.exists() && file.canExecute()) {
					cmd.append(CMD_5_1);
				} else {
					cmd.append(CMD6_5_1);
				}
			}else{
				if (file4 != null && file4.exists() && file4.canExecute()) {
					cmd.append(CMDA_5_1);
				} else {
					cmd.append(CMDA6_5_1);
				}
			}
		}
		// A single echo is enough to find the hop; traceTtl appends -t and the host for each TTL.
		cmd.append(" -c 1");
		if (timeout > 0) {
			cmd.append(" -W " + timeout);
		}
		if (packageSize > 0 && packageSize <= 65507) { //ping -s
			cmd.append(" -s " + packageSize);
		}
		SLog.d(TAG, "tracerouteConcurrency."+"cmd:" + cmd);
		
		List<FutureTask<TracerouteData.TracerouteTtlData>> tasks = new ArrayList<FutureTask<TracerouteData.TracerouteTtlData>>();
		// All maxttl tasks are queued at once, so up to 15 TTLs are probed in parallel and the
		// rest wait in the queue.
		ExecutorService executorService = Executors.newFixedThreadPool(15);
		for (int i = 1; i <= maxttl; i++) {
			final int ttl = i;
			final int count2 = count;
			FutureTask<TracerouteData.TracerouteTtlData> futureTask = new FutureTask<TracerouteData.TracerouteTtlData>(new Callable<TracerouteData.TracerouteTtlData>(){
				@Override
				public TracerouteData.TracerouteTtlData call() throws Exception {
					// The shared StringBuffer is synchronized, and traceTtl only reads it through
					// toString.
					return traceTtl(ipType, cmd, url, ttl, count2, timeout, interval);
				}
			});
			tasks.add(futureTask);
			executorService.submit(futureTask);
		}
		for (FutureTask<TracerouteData.TracerouteTtlData> futureTask : tasks) {
            try {
            	//futureTask无返回将一直阻塞
            	TracerouteData.TracerouteTtlData tracerouteTtlData = futureTask.get();
            	if (tracerouteTtlData == null) {
					continue;
				}
            	SLog.d(TAG, "tracerouteTtlData.ttl = " + tracerouteTtlData.getTtl());
            	datas.add(tracerouteTtlData);
            	// destIp keeps the last non-empty destination seen, so hops that never answered do
            	// not clear it.
            	if(!TextUtils.isEmpty(tracerouteTtlData.getDestIp())){
                    destIp = tracerouteTtlData.getDestIp();
                    // 达到目标地址，不再继续
                    if(tracerouteTtlData.getDestIp().equals(tracerouteTtlData.getFromIp())){
                        break;
                    }
                }
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
		// After an early break, shutdownNow interrupts tasks still running and discards queued
		// ones, whose results are no longer read.
		executorService.shutdownNow();
        
        tracerouteData.setHost(url);
        tracerouteData.setTargetIp(destIp);
        tracerouteData.setMaxttl(maxttl);
        tracerouteData.setList(datas);
        SLog.d(TAG, "tracerouteConcurrency-end:" + url);
        return tracerouteData;
    }
	
    /**
     * Two-phase traceroute: tracerouteLink2 first lists the responding address for each TTL, then
     * every listed hop is pinged concurrently with _icmping using count, timeout, packageSize and
     * interval. Each hop entry gets ttl index+1 and the last listed address as destIp. If the list
     * is null or empty, a TracerouteData with no fields set is returned.
     */
    public static TracerouteData tracerouteConcurrency2(String url, int count, int timeout, int interval, int packageSize, int maxttl) {
        SLog.v(TAG, "tracerouteConcurrency2-start:" + url);
        if(TextUtils.isEmpty(url) && maxttl <= 0){
            return null;
        }
        if(count <= 0){
            count = 5;
        }
        if(maxttl <= 0){
            maxttl = 25;
        }
        
        TracerouteData tracerouteData = new TracerouteData();
        List<TracerouteData.TracerouteTtlData> datas = new ArrayList<TracerouteData.TracerouteTtlData>();
        
        List<String> ips = tracerouteLink2(url, maxttl, packageSize);
		if (ips != null && ips.size() > 0) {
			List<FutureTask<PingData>> tasks = new ArrayList<FutureTask<PingData>>();
	        // One thread per listed hop, so all hops are pinged at the same time.
	        ExecutorService executorService = Executors.newFixedThreadPool(ips.size());
	        for (final String ip : ips) {
	        	final int count2 = count; 
	            FutureTask<PingData> futureTask = new FutureTask<PingData>(new Callable<PingData>(){
	                @Override
	                public PingData call() throws Exception {
	                    return _icmping(false, ip, count2, timeout, 0, packageSize, interval);
	                }
	            });
	            tasks.add(futureTask);
	            executorService.submit(futureTask);
	        }
	        
	        // When the trace reached the destination, the last entry is that address; otherwise it
	        // is the last hop seen or ''.
	        String hostip2 = ips.get(ips.size()-1);
			for (int i = 0; i < tasks.size(); i++) {
	            try {
	                PingData pingData = tasks.get(i).get();
	                
	                TracerouteData.TracerouteTtlData tracerouteTtlData = new TracerouteData.TracerouteTtlData();
	                tracerouteTtlData.setTtl(i + 1);
	                tracerouteTtlData.setDestIp(hostip2);
	                // _icmping returns null for the '' placeholders of silent hops, so those
	                // entries get an empty fromIp and 0 successes out of count.
	                if(pingData != null){
	                    tracerouteTtlData.setTotal(pingData.getTotal());
	                    tracerouteTtlData.setSuc(pingData.getSuc());
	                    tracerouteTtlData.setMax(pingData.getMax());
	                    tracerouteTtlData.setMin(pingData.getMin());
	                    // TracerouteTtlData has no avg field; its time holds the average round
	                    // trip.
	                    tracerouteTtlData.setTime(pingData.getAvg());
	                    tracerouteTtlData.setJitter(pingData.getJitter());
	                    tracerouteTtlData.setFromIp(pingData.getTargetIp());
	                }else{
	                    tracerouteTtlData.setFromIp("");
	                    tracerouteTtlData.setTotal(count);
	                    tracerouteTtlData.setSuc(0);
	                }
	                datas.add(tracerouteTtlData);
	                
	            } catch (ExecutionException e) {
	                e.printStackTrace();
	            } catch(InterruptedException e){
	                e.printStackTrace();
	            }
	        }
			executorService.shutdownNow();
	        
	        tracerouteData.setHost(url);
	        tracerouteData.setTargetIp(hostip2);
	        tracerouteData.setMaxttl(maxttl);
	        tracerouteData.setList(datas);
	        
		}
        
        SLog.v(TAG, "tracerouteConcurrency2-end:" + url);
        return tracerouteData;
    }
    
    /**
     * Returns the responding address for each TTL from 1 up, with '' where no hop answered,
     * stopping after the TTL whose responder equals the destination address ping printed. Each TTL
     * runs doOncePingCmd with -c 2 -W 1 on a 15-thread pool, and results are read in TTL order.
     * Returns null for a host rejected by hasOptionOrSeparator, or when the host is empty and
     * maxttl is not positive.
     */
    public static List<String> tracerouteLink(String url, int maxttl) {
        SLog.d(TAG, "tracerouteConcurrency-start:" + url);
        if(TextUtils.isEmpty(url) && maxttl <= 0){
            return null;
        }
        if (hasOptionOrSeparator(url)) {
            return null;
        }
        if(maxttl <= 0){
            maxttl = 25;
        }
        
        InetAddress inetAddress = null;
        try {
        	inetAddress = InetAddress.getByName(url);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
        File file = new File("/system/bin/ping6");
        File file4 = new File("/system/bin/ping");
        final StringBuffer cmd = new StringBuffer();
        if (url.indexOf(":") >-1) {
            if (file != null && file.exists() && file.canExecute()) {
                cmd.append(CMD_5_1);
            }else{
                cmd.append(CMD6_5_1);
            }
        }else {
            if (inetAddress != null && inetAddress instanceof Inet6Address) {
                if (file != null && file.exists() && file.canExecute()) {
                    cmd.append(CMD_5_1);
                }else{
                    cmd.append(CMD6_5_1);
                }
            }else {
                if (file4 != null && file4.exists() && file4.canExecute()) {
                    cmd.append(CMDA_5_1);
                }else{
                    cmd.append(CMDA6_5_1);
                }
            }
        }
		cmd.append(" -c 2");
		cmd.append(" -W 1");

        List<FutureTask<PingData>> tasks = new ArrayList<FutureTask<PingData>>();
        ExecutorService executorService = Executors.newFixedThreadPool(15);
        for (int i = 1; i <= maxttl; i++) {
        	final int ttl = i;
            FutureTask<PingData> futureTask = new FutureTask<PingData>(new Callable<PingData>(){
                @Override
                public PingData call() throws Exception {
                    // The hop limit goes in as -t; doOncePingCmd's host is then the router that
                    // reported the expired packet or the destination that replied.
                    String cmd2 = cmd.toString() + " -t " + ttl + " " + url;
                    PingData tempPingData = null;
                    try {
                        tempPingData = doOncePingCmd(cmd2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return tempPingData;
                }
            });
            tasks.add(futureTask);
            executorService.submit(futureTask);
        }
        
        List<String> lastIps = new ArrayList<String>();
        for (FutureTask<PingData> futureTask : tasks) {
            try {
                PingData pingData = futureTask.get();
                if(pingData == null || TextUtils.isEmpty(pingData.getHost())){
                    lastIps.add("");
                }else{
                    lastIps.add(pingData.getHost());
                }
                if(pingData != null && !TextUtils.isEmpty(pingData.getTargetIp())){
                    // Stops once the responder equals the destination, so the last entry is the
                    // destination and higher TTLs are dropped.
                    if(pingData.getTargetIp().equals(pingData.getHost())){
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        executorService.shutdownNow();

        return lastIps;
    }

    /**
     * Same as tracerouteLink, except that a host which fails to resolve returns null and a
     * positive packageSize is passed to ping as -s.
     */
    public static List<String> tracerouteLink2(String url, int maxttl, int packageSize) {
        SLog.v(TAG, "tracerouteConcurrency-start:" + url);
        if(TextUtils.isEmpty(url) && maxttl <= 0){
            return null;
        }
        if (hasOptionOrSeparator(url)) {
            return null;
        }
        if(maxttl <= 0){
            maxttl = 25;
        }
        
        InetAddress inetAddress = null;
        try {
        	inetAddress = InetAddress.getByName(url);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
        
        if (inetAddress == null) {
			return null;
		}
        
        File file = new File("/system/bin/ping6");
        File file4 = new File("/system/bin/ping");
        final StringBuffer cmd = new StringBuffer();
        if (url.indexOf(":") >-1) {
            if (file != null && file.exists() && file.canExecute()) {
                cmd.append(CMD_5_1);
            }else{
                cmd.append(CMD6_5_1);
            }
        }else {
            if (inetAddress != null && inetAddress instanceof Inet6Address) {
                if (file != null && file.exists() && file.canExecute()) {
                    cmd.append(CMD_5_1);
                }else{
                    cmd.append(CMD6_5_1);
                }
            }else {
                if (file4 != null && file4.exists() && file4.canExecute()) {
                    cmd.append(CMDA_5_1);
                }else{
                    cmd.append(CMDA6_5_1);
                }
            }
        }
		cmd.append(" -c 2");
		cmd.append(" -W 1");
		if (packageSize > 0) { //ping -s
			cmd.append(" -s " + packageSize);
		}

        List<FutureTask<PingData>> tasks = new ArrayList<FutureTask<PingData>>();
        ExecutorService executorService = Executors.newFixedThreadPool(15);
        for (int i = 1; i <= maxttl; i++) {
        	final int ttl = i;
            FutureTask<PingData> futureTask = new FutureTask<PingData>(new Callable<PingData>(){
                @Override
                public PingData call() throws Exception {
                    String cmd2 = cmd.toString() + " -t " + ttl + " " + url;
                    PingData tempPingData = null;
                    try {
                        tempPingData = doOncePingCmd(cmd2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return tempPingData;
                }
            });
            tasks.add(futureTask);
            executorService.submit(futureTask);
        }
        
        List<String> lastIps = new ArrayList<String>();
        for (FutureTask<PingData> futureTask : tasks) {
            try {
                PingData pingData = futureTask.get();
                if(pingData == null || TextUtils.isEmpty(pingData.getHost())){
                    lastIps.add("");
                }else{
                    lastIps.add(pingData.getHost());
                }
                if(pingData != null && !TextUtils.isEmpty(pingData.getTargetIp())){
                    if(pingData.getTargetIp().equals(pingData.getHost())){
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        executorService.shutdownNow();

        return lastIps;
    }
    
    /**
     * Sequential traceroute: for each TTL from 1 to maxttl it calls traceTtl in turn and stops
     * after the hop whose responder equals its destination. The binary is chosen from ':' in the
     * host or the resolved address type, and traceTtl gets 0 as ipType, so its per-hop ping picks
     * its binary from the hop's address.
     */
    public static TracerouteData traceroute(String url, int count, int timeout, int interval, int ipType, int maxttl) {
        SLog.d(TAG, "traceroute:" + url);
        if(TextUtils.isEmpty(url) && maxttl <= 0){
            return null;
        }
        if(count <= 0){
            count = 5;
        }
        if(maxttl <= 0){
            maxttl = 25;
        }

        String destIp = url;
        InetAddress inetAddress = null;
        try {
        	inetAddress = InetAddress.getByName(url);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
        
        TracerouteData tracerouteData = new TracerouteData();
        List<TracerouteData.TracerouteTtlData> datas = new ArrayList<TracerouteData.TracerouteTtlData>();
        
		File file = new File("/system/bin/ping6");
		File file4 = new File("/system/bin/ping");
		StringBuffer cmd = new StringBuffer();

		if (url.indexOf(":") > -1) {
			if (file != null && file.exists() && file.canExecute()) {
				cmd.append(CMD_5_1);
			} else {
				cmd.append(CMD6_5_1);
			}
		} else if (inetAddress != null && inetAddress instanceof Inet6Address) {
			if (file != null && file.exists() && file.canExecute()) {
				cmd.append(CMD_5_1);
			} else {
				cmd.append(CMD6_5_1);
			}
		} else {
			if (file4 != null && file4.exists() && file4.canExecute()) {
				cmd.append(CMDA_5_1);
			} else {
				cmd.append(CMDA6_5_1);
			}
		}
		cmd.append(" -c 1");
		if (timeout > 0) {
			cmd.append(" -W " + timeout);
		}
		if (ipType > 0 && ipType <= 65507) { //ping -s
			cmd.append(" -s " + ipType);
		}
		
        for (int i = 1; i <= maxttl; i++) {
            TracerouteData.TracerouteTtlData tracerouteTtlData = traceTtl(0, cmd, url, i, count, timeout, interval);
            // Every TTL probed gets an entry, including hops that never answered, whose fromIp
            // stays null.
            datas.add(tracerouteTtlData);
            if(tracerouteTtlData != null && !TextUtils.isEmpty(tracerouteTtlData.getDestIp())){
                destIp = tracerouteTtlData.getDestIp();
                // 达到目标地址，不再继续
                if(tracerouteTtlData.getDestIp().equals(tracerouteTtlData.getFromIp())){
                    break;
                }
            }
        }
        
        tracerouteData.setHost(url);
        tracerouteData.setTargetIp(destIp);
        tracerouteData.setMaxttl(maxttl);
        tracerouteData.setList(datas);
        return tracerouteData;
    }
    
    /**
     * Finds and measures the hop at one TTL. doOncePingCmd runs with -t ttl up to three times
     * until a run names a responder; that responder is then pinged count times through _icmping,
     * whose true flag appends -q, and its successes, avg, min, max and jitter fill the entry only
     * when avg is positive. fromIp is the responder or null, destIp the destination ping printed,
     * and total is count in every case.
     */
    public static TracerouteData.TracerouteTtlData traceTtl(int ipType, StringBuffer initTracerouteCmd, String url, int ttl, int count, int timeout, int interval) {
        String cmd = initTracerouteCmd.toString() + " -t " + ttl + " " + url;
        SLog.d(TAG, cmd);
        PingData tempPingData = null;
        TracerouteData.TracerouteTtlData tracerouteTtlData = new TracerouteData.TracerouteTtlData();
        tracerouteTtlData.setTtl(ttl);
        String pingHost = null;
        String pingTargetIp = null;
        // The host check sits in the loop condition, so a rejected host runs no command and the
        // entry comes back with null addresses.
        for (int i = 0; i < 3 && !hasOptionOrSeparator(url); i++) { // 最多尝试3次
            PingData tempPing = doOncePingCmd(cmd);
            // A run counts only if it named a responder; the destination address is taken from
            // that same run.
            if(tempPing != null && tempPing.getAvg() >= 0
                    && !TextUtils.isEmpty(tempPing.getHost())){
                if(!TextUtils.isEmpty(tempPing.getTargetIp())){
                    pingTargetIp = tempPing.getTargetIp();
                }
                if(!TextUtils.isEmpty(tempPing.getHost())){
                    pingHost = tempPing.getHost();
                    break;
                }
            }
        }
        
        if(!TextUtils.isEmpty(pingHost)){
            tempPingData = _icmping(ipType, true, pingHost, count, timeout, 0, 0, interval);
        }
        // When the hop ping failed or its avg is 0, suc and the statistics stay 0.
        if (tempPingData != null && tempPingData.getAvg() > 0) {
            tracerouteTtlData.setSuc(tempPingData.getSuc());
            tracerouteTtlData.setTime(tempPingData.getAvg());
            tracerouteTtlData.setJitter(tempPingData.getJitter());
            tracerouteTtlData.setMax(tempPingData.getMax());
            tracerouteTtlData.setMin(tempPingData.getMin());
        }
        tracerouteTtlData.setFromIp(pingHost);
        tracerouteTtlData.setDestIp(pingTargetIp);
        tracerouteTtlData.setTotal(count);
        return tracerouteTtlData;
    }
    
    /**
     * Returns true for a host that starts with '-' or contains any character
     * Character.isWhitespace accepts, the two ways a string spliced into an exec command line can
     * change its arguments. null returns false and is left to the callers' own checks.
     */
    private static boolean hasOptionOrSeparator(String host) {
        if (host == null) {
            return false;
        }
        if (host.startsWith("-")) {
            return true;
        }
        for (int i = 0; i < host.length(); i++) {
            if (Character.isWhitespace(host.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs one ping command and reduces its output to three values: targetIp from the header line,
     * host as the address on the last 'From ... exceeded' or 'bytes from' line, and avg as that
     * reply's time= value. When no time= value was read but a responder line was, avg is the
     * wall-clock ms between the header line and that line; with no responder line avg stays -1.
     * ping and ping6 print different formats, told apart by the command text.
     */
    public static PingData doOncePingCmd(String cmd) {
        PingData tempPingData = new PingData();
        Process pro = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader r = null;
        String tempPingHost = null;
        String tempPingTargetIp = null;
        double tempAvg = -1;
        boolean isipv6 = false;
        // The test is on the command text, so both the absolute and the bare ping6 forms are
        // detected.
        if(cmd.indexOf("ping6") > -1){
            isipv6 = true;
        }
        try {
            pro = Runtime.getRuntime().exec(cmd);
            inputStreamReader = new InputStreamReader(pro.getInputStream());
            r = new BufferedReader(inputStreamReader, BUF);
            String line = null;
            long startTime = 0l;
            long endTime = 0l;
            while ((line = r.readLine()) != null) {
                SLog.d(TAG, "line:" + line);
                if(isipv6){
                	if(line.startsWith("PING") && line.endsWith("data bytes")){ //PING <ip> (<ip>) 56 data bytes
                    	startTime = SystemClock.elapsedRealtime();
                		SLog.e(TAG, "startTime:" + startTime); 
                        tempPingTargetIp = line.substring(line.indexOf("(") + 1, line.indexOf(")"));
                    }else if(line.toLowerCase().startsWith("from") && line.toLowerCase().endsWith("time exceeded: hop limit")){ //From <ip> icmp_seq=1 Time exceeded: Hop limit
                		endTime = SystemClock.elapsedRealtime();
                        // Trace for 'From <ip> icmp_seq=1 Time exceeded: Hop limit': the text from
                        // index 5, just after 'From ', up to 'icmp_seq=' is the router address
                        // once trimmed.
                        tempPingHost = line.substring(5, line.indexOf("icmp_seq=")).trim();
                    }else if(line.indexOf("bytes from") > -1){ //64 bytes from <ip>: icmp_seq=2 hl=63 time=19.0 ms
                    	endTime = SystemClock.elapsedRealtime();
                    	// Adding 11 skips 'bytes from' and the space after it; only a trailing ':'
                    	// is removed afterwards, since IPv6 addresses contain colons themselves.
                    	tempPingHost = line.substring(line.indexOf("bytes from") + 11, line.indexOf("icmp_seq=")).trim();
                        if (tempPingHost.endsWith(":")) {
                        	tempPingHost = tempPingHost.substring(0, tempPingHost.length() - 1);
    					}
                        // The slice ends at the first 'ms', so 'time=19.0 ms' gives '19.0'.
                        String tempD = line.substring(line.indexOf("time=") + 5, line.indexOf("ms")).trim();
                        if (!TextUtils.isEmpty(tempD)) {
                            tempAvg = Double.parseDouble(tempD);
                        }
                    }
                }else{
                	if(line.startsWith("PING") && line.endsWith("bytes of data.")){     
                    	startTime = SystemClock.elapsedRealtime();
                		SLog.e(TAG, "startTime:" + startTime); 
                        tempPingTargetIp = line.substring(line.indexOf("(") + 1, line.indexOf(")"));
                    }else if(line.toLowerCase().startsWith("from") && line.toLowerCase().endsWith("time to live exceeded")){ //From <ip> icmp_seq=1 Time to live exceeded
                    	endTime = SystemClock.elapsedRealtime();
                        // IPv4 addresses contain no ':', so every colon can be stripped here.
                        tempPingHost = line.substring(5, line.indexOf("icmp_seq=")).replaceAll(":", "").trim();
                    }else if(line.indexOf("bytes from") > -1){ //64 bytes from <ip>: icmp_seq=1 ttl=128 time=10.5 ms
                    	endTime = SystemClock.elapsedRealtime();
                    	tempPingHost = line.substring(line.indexOf("bytes from") + 11, line.indexOf("icmp_seq=")).replaceAll(":", "").trim();
                        String tempD = line.substring(line.indexOf("time=") + 5, line.indexOf("ms")).trim();
                        if (!TextUtils.isEmpty(tempD)) {
                            tempAvg = Double.parseDouble(tempD);
                        }
                    }
                }
            }
            // Example: header read at 1000 ms and the Time exceeded line at 1042 ms of
            // elapsedRealtime give avg 42.
            if (tempAvg <= 0 && endTime > 0) {
            	long diffTime = endTime - startTime;
            	SLog.e(TAG, "endTime:" + endTime + ",diffTime:" + diffTime);
            	tempAvg = diffTime;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(r != null){
                try {
                    r.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(pro != null){
                try {
                    pro.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Exceptions from running or parsing are swallowed, so the caller gets this object with
        // whatever was parsed, possibly a null host and avg -1.
        tempPingData.setTargetIp(tempPingTargetIp);
        tempPingData.setHost(tempPingHost);
        tempPingData.setAvg(tempAvg);
        return tempPingData;
    }
    
    /**
     * Result holder shared by the probes: total is the count requested or reported, suc the
     * successes, time the total duration in ms, min, avg, max and jitter in ms, and detail one
     * delay per attempt with -1 for failures. From doOncePingCmd, host is the responding hop and
     * targetIp the destination; from the other probes, host is the queried name and targetIp its
     * resolved address.
     */
    public static class PingData {
		private int code;
		private String host;
		private int port;
		private String targetIp;
		private int total;
		private int suc;
		private double time, min, avg, max, jitter;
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

    /**
     * Traceroute result: host as given, targetIp the destination address, maxttl after defaulting,
     * and list one TracerouteTtlData per collected hop in TTL order.
     */
    public static class TracerouteData implements Serializable{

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
		 * Per-hop entry: fromIp is the address that answered at this TTL, destIp the final
		 * destination, time the average round trip in ms, total the pings sent and suc those
		 * answered.
		 */
		public static class TracerouteTtlData implements Serializable,Cloneable{
            private int ttl;

            private String fromIp;
            private String destIp;
            private double time, min, max, jitter;
            private int total;// ping数量
            private int suc;// 成功数量
			
	        /**
	         * Object.clone makes a shallow copy; every field is a primitive or an immutable
	         * String, so the copy shares nothing mutable with the original.
	         */
	        @Override
	        public Object clone() throws CloneNotSupportedException
	        {
	            return (TracerouteTtlData)super.clone();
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

}
