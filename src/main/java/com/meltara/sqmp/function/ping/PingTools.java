/*
 * Runs ping and traceroute probes against an IPv4 target, an IPv6 target or both, and gathers the
 * outcomes into one result object. A PingTarget holds the two target strings, a host label, a
 * comma-separated list of test types and optional PingParams. PingTaskCallable reads that target,
 * resolves each address, fills in defaulted probe settings, runs the requested probes through
 * IpUtil and PingUtil, and returns a PingTaskResult. A target is either a bare host or host,port,
 * and a port switches ping from ICMP to TCP. The callable keeps no state between runs other than
 * its config, so it can be handed to an executor as it is.
 */
package com.meltara.sqmp.function.ping;

import android.system.OsConstants;
import android.text.TextUtils;

import com.meltara.basis.util.IpUtil;
import com.meltara.basis.util.LogUtil;
import com.meltara.basis.util.PingUtil;

import java.util.concurrent.Callable;

public class PingTools {

    /**
     * Callable wrapper around a probe run; it is raw-typed, so call() returns Object and a caller
     * either casts it to PingTaskResult or calls execute() directly.
     */
    public static class PingTaskCallable implements Callable {

        public PingTaskCallable(PingTarget config) {
            this.config = config;
        }

        /**
         * Set once by the constructor; a null config makes execute() log a failure and return null
         * without probing anything.
         */
        private PingTarget config;

        @Override
        public Object call() {
            return execute();
        }

        /**
         * Returns the filled result, or null when config is null or any step throws, such as a
         * null test-type string or a port that Integer.parseInt rejects; a throw part way through
         * discards whatever probe data was already gathered.
         */
        public PingTaskResult execute() {

            if (config != null) {
                try {
                    LogUtil.d("PINGTest", "start:" + config.getIpv4Target());

                    PingTaskResult result = new PingTaskResult();
                    String ipv4 = config.getIpv4Target();
                    String ipv6 = config.getIpv6Target();
                    String host = config.getHost();
                    // Types are matched case-sensitively and without trimming, so only exact PING
                    // and TRACEROUTE entries run, in the order listed; an entry matching neither
                    // is skipped silently.
                    String[] types = config.getTestTypes().split(",");
                    if (!TextUtils.isEmpty(ipv6)) {
                        String v6String = ipv6;
                        // A two-part value is host,port and only the host is resolved; a value
                        // with one part or more than two parts is used whole.
                        String[] splits = ipv6.split(",");
                        if (splits.length == 2) {
                            v6String = splits[0];
                        }
                        // 去除%和之后的IPV6地址
                        if (ipv6.indexOf("%") > -1) {
                            // This check reads the full ipv6 string, not the split result, so when
                            // a % is present its cut replaces the host chosen above.
                            v6String = ipv6.substring(0, ipv6.indexOf("%"));
                        }
                        String ip6 = IpUtil.getByName6(v6String);

                        result.setIpv6Target(v6String);
                        result.setIpv6Address(ip6);
                    }
                    if (!TextUtils.isEmpty(ipv4)) {
                        String v4String = ipv4;
                        String[] splits = ipv4.split(",");
                        if (splits.length == 2) {
                            v4String = splits[0];
                        }
                        String ip4 = IpUtil.getByName4(v4String);
                        result.setIpv4Address(ip4);
                        // Unlike the IPv6 side, the IPv4 target is recorded as given, port suffix
                        // included, while resolution used only the host part.
                        result.setIpv4Target(ipv4);
                    }
                    // 地址格式：host 或 host,port（带端口时使用TCP ping）
                    int count = 10, interval = 1, firstHop = 0, timeout = 300, maxHop = 30;
                    // Each option replaces its default only when positive, so 0 or a negative
                    // value keeps the default, while firstHop is copied whatever its value.
                    // Example: count 5 and timeout 0 give count 5 and timeout 300.
                    PingTarget.PingParams options = config.getOptions();
                    if (options != null) {
                        if (options.getCount() > 0)
                            count = options.getCount();

                        if (options.getInterval() > 0)
                            interval = options.getInterval();

                        firstHop = options.getFirstHop();

                        if (options.getTimeout() > 0)
                            timeout = options.getTimeout();

                        if (options.getMaxHop() > 0)
                            maxHop = options.getMaxHop();

                    }
                    for (String type : types) {
                        if ("PING".equals(type)) {
                            if (!TextUtils.isEmpty(ipv6)) {
                                String[] splits = ipv6.split(",");
                                IpUtil.PingData ipv6data;
                                // With a port, a TCP ping runs on splits[0] and interval is
                                // multiplied by 1000 for it (interval 1 passes 1000). Without a
                                // port, ICMP runs on the full configured target with interval
                                // unscaled and timeout passed through.
                                if (splits.length == 2) {
                                    // A non-numeric port throws NumberFormatException, which the
                                    // outer catch turns into a null result.
                                    int tport = Integer.parseInt(splits[1]);
                                    ipv6data = IpUtil.tcping6(splits[0], tport, count, 1000 * interval);
                                } else {
                                    ipv6data = IpUtil.ipv6Icmping(config.getIpv6Target(), count, interval, 0, firstHop, 0, timeout);
                                }
                                result.setIpv6PingData(ipv6data);
                                LogUtil.d("PingTest", ipv6data.getHost());
                            }

                            if (!TextUtils.isEmpty(ipv4)) {
                                String[] splits = ipv4.split(",");
                                IpUtil.PingData ipv4data;
                                // The IPv4 TCP ping, unlike the IPv6 one, also receives timeout.
                                if (splits.length == 2) {
                                    int tport = Integer.parseInt(splits[1]);
                                    ipv4data = IpUtil.tcping4(splits[0], tport, count, 1000 * interval, timeout);
                                } else {
                                    ipv4data = IpUtil.ipv4Icmping(config.getIpv4Target(), count, interval, 0, firstHop, 0, timeout);
                                }
                                result.setIpv4PingData(ipv4data);
                                LogUtil.d("PingTest", ipv4data.getHost());
                            }
                        } else if ("TRACEROUTE".equals(type)) {
                            if (!TextUtils.isEmpty(ipv6)) {
                                String addr = ipv6;
                                // Traceroute ignores any port: it traces the host part of a
                                // host,port target, otherwise the target exactly as configured.
                                String[] splits = ipv6.split(",");
                                if (splits.length == 2) {
                                    addr = splits[0];
                                } else {
                                    addr = config.getIpv6Target();
                                }
                                // OsConstants.AF_INET6 selects the IPv6 family for the trace; the
                                // IPv4 branch below passes AF_INET with the same count, interval,
                                // timeout and hop range.
                                PingUtil.TracerouteData tracerouteData = PingUtil.tracerouteConcurrency(OsConstants.AF_INET6, addr, count, interval, timeout, firstHop, maxHop);
                                result.setIpv6Traceroute(tracerouteData);
                                LogUtil.d("traceTest", tracerouteData.getHost() + "," + tracerouteData.getTargetIp());
                            }
                            if (!TextUtils.isEmpty(ipv4)) {
                                String addr = ipv4;
                                String[] splits = ipv4.split(",");
                                if (splits.length == 2) {
                                    addr = splits[0];
                                } else {
                                    addr = config.getIpv4Target();
                                }
                                PingUtil.TracerouteData tracerouteData = PingUtil.tracerouteConcurrency(OsConstants.AF_INET, addr, count, interval, timeout, firstHop, maxHop);
                                result.setIpv4Traceroute(tracerouteData);
                                LogUtil.d("traceTest", tracerouteData.getHost() + "," + tracerouteData.getTargetIp());
                            }
                        }
                    }
                    // The host label is only copied into the result and is never probed.
                    result.setHost(host);
                    LogUtil.d("PINGTest", "suc:" + config.getIpv4Target());
                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached on a null config or after any exception, because the success path has
            // already returned.
            LogUtil.d("PINGTest", "fail:" + (config != null ? config.getIpv4Target() : null));
            return null;
        }

    }

    /**
     * Plain holder filled by execute(); a family's fields stay null when its target was empty or
     * its test type was not requested, so readers must null-check each family.
     */
    public static class PingTaskResult {
        private String host;
        private String ipv4Target;
        private String ipv6Target;
        private String ipv4Address;
        private String ipv6Address;
        private IpUtil.PingData ipv4PingData;
        private IpUtil.PingData ipv6PingData;
        private PingUtil.TracerouteData ipv4Traceroute;
        private PingUtil.TracerouteData ipv6Traceroute;

        public String getIpv4Target() {
            return ipv4Target;
        }

        public void setIpv4Target(String ipv4Target) {
            this.ipv4Target = ipv4Target;
        }

        public String getIpv6Target() {
            return ipv6Target;
        }

        public void setIpv6Target(String ipv6Target) {
            this.ipv6Target = ipv6Target;
        }

        public String getIpv4Address() {
            return ipv4Address;
        }

        public void setIpv4Address(String ipv4Address) {
            this.ipv4Address = ipv4Address;
        }

        public String getIpv6Address() {
            return ipv6Address;
        }

        public void setIpv6Address(String ipv6Address) {
            this.ipv6Address = ipv6Address;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public IpUtil.PingData getIpv4PingData() {
            return ipv4PingData;
        }

        public void setIpv4PingData(IpUtil.PingData ipv4PingData) {
            this.ipv4PingData = ipv4PingData;
        }

        public IpUtil.PingData getIpv6PingData() {
            return ipv6PingData;
        }

        public void setIpv6PingData(IpUtil.PingData ipv6PingData) {
            this.ipv6PingData = ipv6PingData;
        }

        public PingUtil.TracerouteData getIpv4Traceroute() {
            return ipv4Traceroute;
        }

        public void setIpv4Traceroute(PingUtil.TracerouteData ipv4Traceroute) {
            this.ipv4Traceroute = ipv4Traceroute;
        }

        public PingUtil.TracerouteData getIpv6Traceroute() {
            return ipv6Traceroute;
        }

        public void setIpv6Traceroute(PingUtil.TracerouteData ipv6Traceroute) {
            this.ipv6Traceroute = ipv6Traceroute;
        }
    }


    /**
     * Input for one run: either target may be empty to skip that family, and testTypes must be
     * non-null or execute() returns null.
     */
    public static class PingTarget {
        private String ipv4Target;
        private String ipv6Target;
        private String host;
        private String testTypes;
        private PingParams options;

        public String getIpv4Target() {
            return ipv4Target;
        }

        public void setIpv4Target(String ipv4Target) {
            this.ipv4Target = ipv4Target;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public String getTestTypes() {
            return testTypes;
        }

        public void setTestTypes(String testTypes) {
            this.testTypes = testTypes;
        }

        public String getIpv6Target() {
            return ipv6Target;
        }

        public void setIpv6Target(String ipv6Target) {
            this.ipv6Target = ipv6Target;
        }

        public PingParams getOptions() {
            return options;
        }

        public void setOptions(PingParams options) {
            this.options = options;
        }

        /**
         * Optional overrides; fields left at 0 fall back to the defaults in execute(), except
         * firstHop, which is used as given.
         */
        public static class PingParams {
            private int count;
            private int firstHop;
            private int maxHop;
            private int timeout;
            private int interval;
            private String tag;

            public int getCount() {
                return count;
            }

            public void setCount(int count) {
                this.count = count;
            }

            public int getFirstHop() {
                return firstHop;
            }

            public void setFirstHop(int firstHop) {
                this.firstHop = firstHop;
            }

            public int getMaxHop() {
                return maxHop;
            }

            public void setMaxHop(int maxHop) {
                this.maxHop = maxHop;
            }

            public int getTimeout() {
                return timeout;
            }

            public void setTimeout(int timeout) {
                this.timeout = timeout;
            }

            public int getInterval() {
                return interval;
            }

            public void setInterval(int interval) {
                this.interval = interval;
            }

            public void setTag(String tag) {
                this.tag = tag;
            }
        }

    }
}
