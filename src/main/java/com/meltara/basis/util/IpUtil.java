package com.meltara.basis.util;

import android.system.OsConstants;
import android.text.TextUtils;

import com.meltara.ssmp.function.download.thread.NodeDownloadThread;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

/**
 * The device's addresses: the one it is seen from on the network (IpIpData) and those of its own
 * interface (LocalIpInfoData); name lookups; and ICMP and TCP pings (PingUtil's) summed up as
 * PingData.
 */
public class IpUtil {

    private static final String TAG = "IpUtil";

    /**
     * The IP query server of the operator lookup, asked when the caller names no server.
     */
    private static final String IP_QUERY_SERVER = "api.netprobe.example:8443";

    /**
     * The query that answers with the caller's address ("data": [{"ip", "port", …}]).
     */
    private static final String IP_QUERY_PATH = "/ipQuery/common/ipQueryList";

    /**
     * The IPv6 address and port this device is seen from on a connection to server ("host:port";
     * the IP query server when null), as the server answers, and the milliseconds the connection
     * and query took; null when the server has no IPv6 address, can't be reached within timeout
     * ms, or gives no address.
     */
    public static IpIpData getIpv6(String server, int timeout) {
        return lookup(server, timeout, Inet6Address.class);
    }

    /**
     * getIpv6 from the IP query server, within 3000 ms.
     */
    public static IpIpData getIpv6() {
        return getIpv6(null, 3000);
    }

    /**
     * The IPv4 address and port this device is seen from on a connection to the IP query server,
     * as getIpv6.
     */
    public static IpIpData getIpv4(int timeout) {
        return lookup(null, timeout, Inet4Address.class);
    }

    public static IpIpData getIpv4() {
        return getIpv4(3000);
    }

    /**
     * The first IPv4 address of host; null when it has none or doesn't resolve.
     */
    public static String getByName4(String host) {
        return byName(host, Inet4Address.class);
    }

    /**
     * The first IPv6 address of host; null when it has none or doesn't resolve.
     */
    public static String getByName6(String host) {
        return byName(host, Inet6Address.class);
    }

    private static String byName(String host, Class<? extends InetAddress> family) {
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (family.isInstance(address)) {
                    return hostAddress(address);
                }
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "byName " + host + ": " + e);
        }
        return null;
    }

    /**
     * count ICMP pings of host with ping, as PingUtil._icmping makes them: waiting up to timeout
     * seconds for each reply, size bytes of payload (0: ping's default), interval ms apart (0:
     * adaptive); quiet (not 0) leaves the replies' lines out. deadline is not used.
     */
    public static PingData ipv4Icmping(String host, int count, int timeout, int deadline, int size, int quiet, int interval) {
        return new PingData(host, PingUtil._icmping(OsConstants.AF_INET, quiet != 0, host, count, timeout, deadline, size, interval));
    }

    /**
     * ipv4Icmping with ping6.
     */
    public static PingData ipv6Icmping(String host, int count, int timeout, int deadline, int size, int quiet, int interval) {
        return new PingData(host, PingUtil._icmping(OsConstants.AF_INET6, quiet != 0, host, count, timeout, deadline, size, interval));
    }

    /**
     * count timed TCP connects to host:port, each within timeout ms, one every interval ms.
     */
    public static PingData tcping4(String host, int port, int count, int timeout, int interval) {
        return new PingData(host, PingUtil._tcping(host, port, timeout, count, interval));
    }

    /**
     * tcping4 to an IPv6 host, one connect every 200 ms.
     */
    public static PingData tcping6(String host, int port, int count, int timeout) {
        return new PingData(host, PingUtil._tcping(host, port, timeout, count));
    }

    private static IpIpData lookup(String server, int timeout, Class<? extends InetAddress> family) {
        String hostPort = TextUtils.isEmpty(server) ? IP_QUERY_SERVER : server;
        int colon = hostPort.lastIndexOf(':');
        try {
            String host = hostPort.substring(0, colon);
            int port = Integer.parseInt(hostPort.substring(colon + 1));
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (!family.isInstance(address)) {
                    continue;
                }
                long start = System.currentTimeMillis();
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(address, port), timeout);
                    socket.setSoTimeout(timeout);
                    // The query server answers with the address and port it sees this connection
                    // come from, which behind NAT are not the socket's own.
                    SSLSocket tls = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, host, port, true);
                    NodeDownloadThread.verifyHost(tls, host);
                    tls.getOutputStream().write(("POST " + IP_QUERY_PATH + " HTTP/1.1\r\nHost: " + host
                            + "\r\nContent-Type: application/json\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}")
                            .getBytes(StandardCharsets.UTF_8));
                    String reply = new Scanner(tls.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                    JSONObject seen = new JSONObject(reply.substring(reply.indexOf("\r\n\r\n") + 4))
                            .getJSONArray("data").getJSONObject(0);
                    return new IpIpData(seen.getString("ip"), seen.getInt("port"), System.currentTimeMillis() - start);
                }
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "lookup " + hostPort + ": " + e);
        }
        return null;
    }

    /**
     * The first interface that is up, not loopback, and has an address beyond link-local: its name
     * and its first IPv4 and IPv6 address; null when there is none.
     */
    public static LocalIpInfoData getLocalIpInfo() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                LocalIpInfoData info = new LocalIpInfoData();
                info.iface = nif.getName();
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address.isLinkLocalAddress()) {
                        continue;
                    }
                    if (address instanceof Inet4Address && info.ipv4 == null) {
                        info.ipv4 = hostAddress(address);
                    } else if (address instanceof Inet6Address && info.ipv6 == null) {
                        info.ipv6 = hostAddress(address);
                    }
                }
                if (info.ipv4 != null || info.ipv6 != null) {
                    return info;
                }
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "getLocalIpInfo: " + e);
        }
        return null;
    }

    /**
     * The address as text, without an IPv6 scope ("%wlan0").
     */
    private static String hostAddress(InetAddress address) {
        String text = address.getHostAddress();
        int scope = text.indexOf('%');
        return scope < 0 ? text : text.substring(0, scope);
    }

    public static class IpIpData {
        private final String ip;
        private final int port;
        private final long time;

        public IpIpData(String ip, int port, long time) {
            this.ip = ip;
            this.port = port;
            this.time = time;
        }

        public String getIp() {
            return ip;
        }

        public int getPort() {
            return port;
        }

        public long getTime() {
            return time;
        }

        /**
         * "ip:port:ms", as the reports carry the client.
         */
        @Override
        public String toString() {
            return ip + ":" + port + ":" + time;
        }
    }

    public static class LocalIpInfoData {
        private String iface;
        private String ipv4;
        private String ipv6;

        public String getIface() {
            return iface;
        }

        public String getIpv4() {
            return ipv4;
        }

        public String getIpv6() {
            return ipv6;
        }
    }

    /**
     * A ping's summary: how many probes were sent (0 when none could be), the average delay and its
     * mean deviation in ms, and the lost share in percent.
     */
    public static class PingData {
        private final String host;
        private final int total;
        private final double avg;
        private final double mdev;
        private final double lossRate;

        PingData(String host, PingUtil.PingData data) {
            this.host = host;
            this.total = data == null ? 0 : data.getTotal();
            this.avg = data == null ? 0 : data.getAvg();
            this.mdev = data == null ? 0 : data.getJitter();
            this.lossRate = total == 0 ? 100 : (total - data.getSuc()) * 100.0 / total;
        }

        public String getHost() {
            return host;
        }

        public int getTotal() {
            return total;
        }

        public double getAvg() {
            return avg;
        }

        public double getMdev() {
            return mdev;
        }

        public double getLossRate() {
            return lossRate;
        }
    }
}
