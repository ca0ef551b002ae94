package com.meltara.scsp.server.ip;

import android.text.TextUtils;

import com.meltara.scsp.utils.SLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One website tactic: the base page of target over IPv4 and of target6 over IPv6, each timed
 * step by step (DNS, TCP connect, first answer byte, whole page).
 */
public class WebsiteTest {
    private static final String TAG = "WebsiteTest";
    private static final int TIMEOUT = 5000;

    public static class WebsiteTacticsData {
        private String target;
        private String target6;
        private String busiType;
        private String type;
        private String netIndustry;

        public void setTarget(String target) {
            this.target = target;
        }

        public void setTarget6(String target6) {
            this.target6 = target6;
        }

        public void setBusiType(String busiType) {
            this.busiType = busiType;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setNetIndustry(String netIndustry) {
            this.netIndustry = netIndustry;
        }
    }

    /**
     * A tactic's outcome: the addresses its targets resolved to and the base-page timings; http or
     * http6 is null when that page could not be loaded.
     */
    public static class WebsiteTestData {
        private String busiType;
        private String target;
        private String target6;
        private String ip;
        private String ip6;
        private WebHttpData http;
        private WebHttpData http6;

        public String getBusiType() {
            return busiType;
        }

        public String getTarget() {
            return target;
        }

        public String getTarget6() {
            return target6;
        }

        public String getIp() {
            return ip;
        }

        public String getIp6() {
            return ip6;
        }

        public WebHttpData getHttp() {
            return http;
        }

        public WebHttpData getHttp6() {
            return http6;
        }
    }

    /**
     * One base-page load: the address connected to; the DNS, TCP connect and first-byte delays
     * and the page's load time (from the connection to its last byte) in ms; the HTTP status; the
     * page's size in bytes and its rate in bytes/s.
     */
    public static class WebHttpData {
        private String realIp;
        private long dnsDelay;
        private long tcpDelay;
        private long firstPackageDelay;
        private int httpCode;
        private long basePageSize;
        private long basePageTime;
        private long basePageRate;

        public String getRealIp() {
            return realIp;
        }

        public long getDnsDelay() {
            return dnsDelay;
        }

        public long getTcpDelay() {
            return tcpDelay;
        }

        public long getFirstPackageDelay() {
            return firstPackageDelay;
        }

        public int getHttpCode() {
            return httpCode;
        }

        public long getBasePageSize() {
            return basePageSize;
        }

        public long getBasePageTime() {
            return basePageTime;
        }

        public long getBasePageRate() {
            return basePageRate;
        }
    }

    public static class WebsiteCallable implements Callable<WebsiteTestData> {
        private WebsiteTacticsData tacticsData;

        public WebsiteCallable(WebsiteTacticsData data) {
            this.tacticsData = data;
        }

        @Override
        public WebsiteTestData call() {
            WebsiteTestData data = new WebsiteTestData();
            data.busiType = tacticsData.busiType;
            data.target = tacticsData.target;
            data.target6 = tacticsData.target6;
            if (!TextUtils.isEmpty(tacticsData.target)) {
                data.http = load(tacticsData.target, Inet4Address.class);
                data.ip = data.http == null ? null : data.http.realIp;
            }
            if (!TextUtils.isEmpty(tacticsData.target6)) {
                data.http6 = load(tacticsData.target6, Inet6Address.class);
                data.ip6 = data.http6 == null ? null : data.http6.realIp;
            }
            return data;
        }
    }

    /**
     * GETs the page at target from its host's first address of the family, over TLS for https;
     * null when the host has no such address or the page can't be had.
     */
    private static WebHttpData load(String target, Class<? extends InetAddress> family) {
        Socket socket = null;
        try {
            URL url = new URL(target);
            WebHttpData http = new WebHttpData();
            long start = System.currentTimeMillis();
            InetAddress address = null;
            for (InetAddress a : InetAddress.getAllByName(url.getHost())) {
                if (family.isInstance(a)) {
                    address = a;
                    break;
                }
            }
            if (address == null) {
                return null;
            }
            long resolved = System.currentTimeMillis();
            http.dnsDelay = resolved - start;
            http.realIp = address.getHostAddress();
            int port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
            socket = new Socket();
            socket.connect(new InetSocketAddress(address, port), TIMEOUT);
            long connected = System.currentTimeMillis();
            http.tcpDelay = connected - resolved;
            socket.setSoTimeout(TIMEOUT);
            if ("https".equals(url.getProtocol())) {
                SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(socket, url.getHost(), port, true);
                SSLParameters parameters = tls.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                tls.setSSLParameters(parameters);
                socket = tls;
            }
            String path = TextUtils.isEmpty(url.getFile()) ? "/" : url.getFile();
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + path + " HTTP/1.1\r\nHost: " + url.getHost() + "\r\nAccept: */*\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            long sent = System.currentTimeMillis();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            int first = in.read();
            if (first < 0) {
                return null;
            }
            http.firstPackageDelay = System.currentTimeMillis() - sent;
            answer.write(first);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            long end = System.currentTimeMillis();
            String text = answer.toString(StandardCharsets.ISO_8859_1.name());
            int headerEnd = text.indexOf("\r\n\r\n");
            http.httpCode = Integer.parseInt(text.split(" ", 3)[1]);
            http.basePageSize = headerEnd < 0 ? 0 : answer.size() - headerEnd - 4;
            http.basePageTime = end - connected;
            http.basePageRate = http.basePageSize * 1000 / Math.max(1, http.basePageTime);
            return http;
        } catch (Exception e) {
            SLog.e(TAG, "load " + target + ": " + e);
            return null;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    // nothing left to do with it
                }
            }
        }
    }
}
