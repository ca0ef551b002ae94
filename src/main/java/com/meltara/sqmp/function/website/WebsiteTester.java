package com.meltara.sqmp.function.website;

import android.os.SystemClock;
import android.text.TextUtils;

import com.meltara.basis.util.LogUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * The website targets of a dial task: each page (target over IPv4, target6 over IPv6) is fetched
 * once with a GET, timing its name lookup, its TCP connect, the first answer and the whole page.
 */
public class WebsiteTester {

    private static final String TAG = "WebsiteTester";
    /**
     * In ms. It applies on its own to the TCP connect, the HTTP connect and the HTTP read, so one
     * fetch can take several times this. The name lookup has no such limit.
     */
    private static final int TIMEOUT = 5000;

    /**
     * A page to test: its URL over IPv4 (target) and over IPv6 (target6, may be empty), as the
     * dial server gives them with the test type ("HTTP") and the business labels.
     */
    public static class WebsiteTarget {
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
     * Fetches target over IPv4 and then target6 over IPv6 on the calling thread. An empty URL
     * leaves that family's http and ip fields null.
     */
    public static class WebsiteTaskCallable implements Callable<WebsiteResult> {
        private final WebsiteTarget target;

        public WebsiteTaskCallable(WebsiteTarget target) {
            this.target = target;
        }

        @Override
        public WebsiteResult call() {
            WebsiteResult result = new WebsiteResult();
            result.busiType = target.busiType;
            result.target = target.target;
            result.target6 = target.target6;
            if (!TextUtils.isEmpty(target.target)) {
                result.http = fetch(target.target, Inet4Address.class, new HttpResult());
                // realIp is null when the lookup found no address of this family.
                result.ip = result.http.realIp;
            }
            if (!TextUtils.isEmpty(target.target6)) {
                result.http6 = fetch(target.target6, Inet6Address.class, new HttpResult());
                result.ip6 = result.http6.realIp;
            }
            return result;
        }
    }

    /**
     * Times the lookup of url's host and a TCP connect to its first address of family, then
     * fetches url, filling result. Each step that isn't reached keeps -1 as its time; httpCode
     * stays 0 without an answer.
     */
    public static <T extends HttpResult> T fetch(String url, Class<? extends InetAddress> family, T result) {
        // T's inherited view can't reach HttpResult's private fields, so they are set through this
        // upcast.
        HttpResult http = result;
        HttpURLConnection connection = null;
        try {
            URL u = new URL(url);
            long start = SystemClock.elapsedRealtime();
            InetAddress address = null;
            // Keeps the first address of the requested family in the resolver's order and skips
            // the others.
            for (InetAddress a : InetAddress.getAllByName(u.getHost())) {
                if (address == null && family.isInstance(a)) {
                    address = a;
                }
            }
            // No address of this family: every time stays -1, realIp stays null and httpCode stays
            // 0.
            if (address == null) {
                return result;
            }
            http.dnsDelay = SystemClock.elapsedRealtime() - start;
            http.realIp = address.getHostAddress();
            start = SystemClock.elapsedRealtime();
            // This socket only times the connect and is closed at once. The request below resolves
            // and connects on its own.
            try (Socket socket = new Socket()) {
                // A URL without a port gives -1, so the scheme's default is used: 80 for http, 443
                // for https.
                socket.connect(new InetSocketAddress(address, u.getPort() < 0 ? u.getDefaultPort() : u.getPort()), TIMEOUT);
            }
            http.tcpDelay = SystemClock.elapsedRealtime() - start;
            start = SystemClock.elapsedRealtime();
            connection = (HttpURLConnection) u.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // getResponseCode sends the request and waits for the status line, so
            // firstPackageDelay includes that request's own connect.
            http.httpCode = connection.getResponseCode();
            http.firstPackageDelay = SystemClock.elapsedRealtime() - start;
            // The body of a status of 400 or higher comes from the error stream. That stream can
            // be null, and the loop then counts no bytes.
            InputStream in = http.httpCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                http.basePageSize += n;
            }
            // Counted from the start of the request, so it includes firstPackageDelay. The rate
            // divides by at least 1 ms: 51200 bytes in 200 ms give 256000 bytes per second.
            http.basePageTime = SystemClock.elapsedRealtime() - start;
            // bytes per second
            http.basePageRate = http.basePageSize * 1000 / Math.max(http.basePageTime, 1);
        } catch (Exception e) {
            // Any failure ends the fetch here. Steps already timed keep their values, the rest
            // stay -1, and the partly filled result is still returned.
            LogUtil.d(TAG, "fetch " + url + ": " + e);
        } finally {
            // Runs on every path, including the early return, where connection is still null.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Filled by WebsiteTaskCallable. A family whose URL was empty has null http and ip fields.
     */
    public static class WebsiteResult {
        private String busiType;
        private String target;
        private String target6;
        private String ip;
        private String ip6;
        private HttpResult http;
        private HttpResult http6;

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

        public HttpResult getHttp() {
            return http;
        }

        public HttpResult getHttp6() {
            return http6;
        }
    }

    /**
     * One fetch: the address it went to, the lookup, connect and first-answer times and the whole
     * page's time (ms), the HTTP status, the page's size (bytes) and rate (bytes per second).
     */
    public static class HttpResult {
        private String realIp;
        private long dnsDelay = -1;
        private long tcpDelay = -1;
        private long firstPackageDelay = -1;
        /**
         * 0 until an answer arrives, then the status as received, including 4xx and 5xx.
         */
        private int httpCode;
        private long basePageSize;
        private long basePageTime = -1;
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
}
