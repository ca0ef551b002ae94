package com.meltara.sqmp.function.ping;

import com.meltara.basis.util.IpUtil;
import com.meltara.basis.util.PingUtil;

import java.util.concurrent.Callable;

/**
 * The game (ping) targets of a dial task as the dial server gives them, probed by PingTools: a
 * target is "host" or "host,port" (a TCP ping then), for IPv4 and IPv6, with the types PING and
 * TRACEROUTE; the result keeps the target's business type beside PingTools' result.
 */
public class PingTester {

    public static class PingTarget {
        /**
         * "host" or "host,port". The same string is used as both the IPv4 target and the host.
         */
        private String target;
        private String target6;
        private String busiType;
        /**
         * The test types handed to PingTools as the server sends them, e.g. PING or TRACEROUTE.
         */
        private String type;
        private PingParams params;

        public void setTarget(String target) {
            this.target = target;
        }

        public String getTarget6() {
            return target6;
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

        public void setParams(PingParams params) {
            this.params = params;
        }

        /**
         * How to probe: times per target (and per hop), payload size, the traceroute's highest
         * TTL, the interval between probes in ms and the reply timeout in seconds; 0 keeps
         * PingTools' default. type is the server's own label.
         */
        public static class PingParams {
            private int times;
            private int size;
            private int maxTtl;
            private int interval;
            private int timeout;
            private String type;

            public void setTimes(int times) {
                this.times = times;
            }

            public void setSize(int size) {
                this.size = size;
            }

            public void setMaxTtl(int maxTtl) {
                this.maxTtl = maxTtl;
            }

            public void setInterval(int interval) {
                this.interval = interval;
            }

            public void setTimeout(int timeout) {
                this.timeout = timeout;
            }

            public void setType(String type) {
                this.type = type;
            }
        }
    }

    /**
     * Probes one target; null when it can't be probed (see PingTools.PingTaskCallable.execute).
     */
    public static class PingTaskCallable implements Callable<PingTaskResult> {
        private final PingTarget target;

        public PingTaskCallable(PingTarget target) {
            this.target = target;
        }

        @Override
        public PingTaskResult call() {
            PingTools.PingTarget config = new PingTools.PingTarget();
            config.setIpv4Target(target.target);
            config.setIpv6Target(target.target6);
            // The host is the IPv4 target as given, including any ",port".
            config.setHost(target.target);
            config.setTestTypes(target.type);
            PingTarget.PingParams params = target.params;
            // Without params no options are set, so PingTools keeps all its defaults.
            if (params != null) {
                PingTools.PingTarget.PingParams options = new PingTools.PingTarget.PingParams();
                options.setCount(params.times);
                options.setMaxHop(params.maxTtl);
                // PingTools hands its "interval" on where IpUtil and PingUtil take the reply
                // timeout in seconds, its "timeout" where they take the gap between probes in ms,
                // and its "firstHop" where they take the payload size.
                options.setInterval(params.timeout);
                options.setTimeout(params.interval);
                options.setFirstHop(params.size);
                // The server's own label goes through as the options' tag. It is separate from the
                // target's type set above.
                options.setTag(params.type);
                config.setOptions(options);
            }
            // Blocks until every probe of this target is done, so call() takes the whole probe
            // time.
            PingTools.PingTaskResult result = new PingTools.PingTaskCallable(config).execute();
            // busiType never reaches PingTools, so it is put back here beside the result.
            return result == null ? null : new PingTaskResult(result, target.busiType);
        }
    }

    /**
     * One target's results: its IPv4 and IPv6 addresses, pings and traceroutes, each null when
     * not asked for.
     */
    public static class PingTaskResult {
        /**
         * call() only builds one of these from a non-null result. Every getter except getBusiType
         * reads through to it.
         */
        private final PingTools.PingTaskResult result;
        private final String busiType;

        PingTaskResult(PingTools.PingTaskResult result, String busiType) {
            this.result = result;
            this.busiType = busiType;
        }

        /**
         * The target string as configured. getIp gives the IPv4 address that PingTools reports for
         * it.
         */
        public String getTarget() {
            return result.getIpv4Target();
        }

        public String getTarget6() {
            return result.getIpv6Target();
        }

        public String getBusiType() {
            return busiType;
        }

        public String getIp() {
            return result.getIpv4Address();
        }

        public String getIp6() {
            return result.getIpv6Address();
        }

        public IpUtil.PingData getPing() {
            return result.getIpv4PingData();
        }

        public IpUtil.PingData getPing6() {
            return result.getIpv6PingData();
        }

        public PingUtil.TracerouteData getTraceroute() {
            return result.getIpv4Traceroute();
        }

        public PingUtil.TracerouteData getTraceroute6() {
            return result.getIpv6Traceroute();
        }
    }
}
