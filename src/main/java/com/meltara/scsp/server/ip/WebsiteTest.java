package com.meltara.scsp.server.ip;

import android.text.TextUtils;

import com.meltara.sqmp.function.website.WebsiteTester;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.concurrent.Callable;

/**
 * One website tactic: the base page of target over IPv4 and of target6 over IPv6, each timed
 * step by step (DNS, TCP connect, first answer byte, whole page).
 */
public class WebsiteTest {
    /**
     * Filled only through setters; WebsiteCallable reads the fields directly, as a nested class
     * may.
     */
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
        /**
         * An empty target and a failed load both leave http and ip null, so "not tested" and
         * "failed" look the same.
         */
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
     * One base-page load, with the figures that sqmp's WebsiteTester times.
     */
    public static class WebHttpData extends WebsiteTester.HttpResult {
    }

    /**
     * One callable per tactic. Each call builds a new WebsiteTestData, so calls never share
     * results.
     */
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
            // IPv4 runs first, then IPv6, one after the other. An empty target skips its family
            // and leaves that family's fields null.
            if (!TextUtils.isEmpty(tacticsData.target)) {
                data.http = load(tacticsData.target, Inet4Address.class);
                // ip comes from the load's own result, so it is null whenever the load failed.
                data.ip = data.http == null ? null : data.http.getRealIp();
            }
            if (!TextUtils.isEmpty(tacticsData.target6)) {
                data.http6 = load(tacticsData.target6, Inet6Address.class);
                data.ip6 = data.http6 == null ? null : data.http6.getRealIp();
            }
            return data;
        }
    }

    /**
     * The page at target from its host's first address of the family, timed as sqmp's
     * WebsiteTester fetches it; null when the host has no such address or no answer came.
     */
    private static WebHttpData load(String target, Class<? extends InetAddress> family) {
        // A fresh WebHttpData for each load, so the IPv4 and IPv6 results never overwrite each
        // other.
        WebHttpData http = WebsiteTester.fetch(target, family, new WebHttpData());
        // An HTTP code of 0 means no answer came. It is turned into null, so callers need only a
        // null check.
        return http.getHttpCode() == 0 ? null : http;
    }
}
