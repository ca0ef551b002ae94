/*
 * Runs network probes against an IPv4 and/or IPv6 target described by a PingTacticsData and
 * gathers the results into a PingTestData. PingCallable implements Callable, so it can be handed
 * to an executor. Its call() first resolves both targets to addresses. It then builds the probe
 * settings from the optional PingParams, falling back to built-in defaults. Finally it runs each
 * test kind named in the comma-separated type string. A target written as "host,port" makes the
 * ping step a TCP probe on that port, while a bare host gets an ICMP ping; any exception, or a
 * null tactics object, yields null instead of a result.
 */
package com.meltara.scsp.server.ip;

import android.system.OsConstants;
import android.text.TextUtils;

import com.meltara.scsp.utils.IpUtil;
import com.meltara.scsp.utils.PingUtil2;
import com.meltara.scsp.utils.SLog;

import java.util.concurrent.Callable;

public class PingTest {

    /**
     * Result holder filled by PingCallable.call(); the ping and trace fields stay null for a
     * family whose target was empty or for a test kind that was not requested.
     */
    public static class PingTestData {
        private String busiType;
        private String target;
        private String target6;
        private String ip;
        private String ip6;
        private IpUtil.PingData ping;
        private IpUtil.PingData ping6;
        private PingUtil2.TracerouteData trace;
        private PingUtil2.TracerouteData trace6;

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public String getTarget6() {
            return target6;
        }

        public void setTarget6(String target6) {
            this.target6 = target6;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public String getIp6() {
            return ip6;
        }

        public void setIp6(String ip6) {
            this.ip6 = ip6;
        }

        public String getBusiType() {
            return busiType;
        }

        public void setBusiType(String busiType) {
            this.busiType = busiType;
        }

        public IpUtil.PingData getPing() {
            return ping;
        }

        public void setPing(IpUtil.PingData ping) {
            this.ping = ping;
        }

        public IpUtil.PingData getPing6() {
            return ping6;
        }

        public void setPing6(IpUtil.PingData ping6) {
            this.ping6 = ping6;
        }

        public PingUtil2.TracerouteData getTrace() {
            return trace;
        }

        public void setTrace(PingUtil2.TracerouteData trace) {
            this.trace = trace;
        }

        public PingUtil2.TracerouteData getTrace6() {
            return trace6;
        }

        public void setTrace6(PingUtil2.TracerouteData trace6) {
            this.trace6 = trace6;
        }
    }


    /**
     * Input for one probe job; type is a comma-separated list of test kinds compared exactly
     * against "PING" and "TRACEROUTE", with no trimming or case folding, so an entry such as "
     * PING" matches neither.
     */
    public static class PingTacticsData {
        private String target;
        private String target6;
        private String busiType;
        private String type;
        private PingParams params;

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public String getBusiType() {
            return busiType;
        }

        public void setBusiType(String busiType) {
            this.busiType = busiType;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTarget6() {
            return target6;
        }

        public void setTarget6(String target6) {
            this.target6 = target6;
        }

        public PingParams getParams() {
            return params;
        }

        public void setParams(PingParams params) {
            this.params = params;
        }

        /**
         * Numeric overrides for the probes; call() keeps its default for count, timeout, interval
         * or maxttl whenever the value here is zero or negative, but copies size as given.
         */
        public static class PingParams {
            private int count;
            private int size;
            private int maxttl;
            private int interval;
            private int timeout;
            private String type;

            public int getCount() {
                return count;
            }

            public void setCount(int count) {
                this.count = count;
            }

            public int getSize() {
                return size;
            }

            public void setSize(int size) {
                this.size = size;
            }

            public int getMaxttl() {
                return maxttl;
            }

            public void setMaxttl(int maxttl) {
                this.maxttl = maxttl;
            }

            public int getInterval() {
                return interval;
            }

            public void setInterval(int interval) {
                this.interval = interval;
            }

            public int getTimeout() {
                return timeout;
            }

            public void setTimeout(int timeout) {
                this.timeout = timeout;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }
        }
    }


    /**
     * Holds one tactics object and turns it into a PingTestData when the executor invokes call();
     * each instance works only on its own data.
     */
    public static class PingCallable implements Callable<PingTestData> {

        private PingTacticsData tacticsData;

        public PingCallable(PingTacticsData data) {
            this.tacticsData = data;
        }

        @Override
        public PingTestData call() throws Exception {
            // A null tactics object skips all probing and falls through to the "fail" log and a
            // null return.
            if (tacticsData != null) {
                try {
                    SLog.d("PINGTest", "start:" + tacticsData.getTarget());
                    PingTestData pingTestData = new PingTestData();
                    String target = tacticsData.getTarget();
                    String target6 = tacticsData.getTarget6();
                    String busiType = tacticsData.getBusiType();

                    // A null type throws here; the catch below handles it and the whole call
                    // returns null.
                    String[] ipTypeArr = tacticsData.getType().split(",");

                    // ipv6 地址：去掉端口和 % 之后的部分再解析
                    if (!TextUtils.isEmpty(target6)) {

                        // A value such as "2001:db8::1,443" splits into two parts, so only the
                        // address before the comma is resolved; any other shape is resolved as a
                        // whole.
                        String[] addrInfo = target6.split(",");
                        String ipaddr = null;
                        if (addrInfo.length == 2) {
                            ipaddr = addrInfo[0];
                        } else {
                            ipaddr = target6;
                        }
                        // When a zone suffix is present, the address is cut from the full target6
                        // up to "%", replacing the split result; for example "fe80::1%wlan0"
                        // resolves as "fe80::1".
                        if (target6.indexOf("%") > -1) {
                            ipaddr = target6.substring(0, target6.indexOf("%"));
                        }
                        String ip6 = IpUtil.getByName6(ipaddr);

                        // The stored IPv6 target is the stripped address, while the IPv4 branch
                        // below stores the raw target with any ",port" suffix kept.
                        pingTestData.setTarget6(ipaddr);
                        pingTestData.setIp6(ip6);
                    }
                    if (!TextUtils.isEmpty(target)) {

                        String[] addrInfo = target.split(",");
                        String ipaddr = null;
                        if (addrInfo.length == 2) {
                            ipaddr = addrInfo[0];
                        } else {
                            ipaddr = target;
                        }

                        String ip4 = IpUtil.getByName4(ipaddr);
                        pingTestData.setIp(ip4);
                        pingTestData.setTarget(target);
                    }

                    // Defaults used when params is null or a field is not positive: 10 probes,
                    // size 0, interval 300, timeout 1 and at most 30 hops for traceroute.
                    int count = 10;
                    int size = 0;
                    int interval= 300;
                    int timeout = 1;
                    int TTL = 30;
                    //拨测参数
                    PingTacticsData.PingParams params = tacticsData.getParams();
                    if (params != null) {
                        if (params.getCount() > 0) {
                            count = params.getCount();
                        }
                        if (params.getTimeout() > 0) {
                            timeout = params.getTimeout();
                        }
                        // Size is taken without a range check, so zero or a negative value reaches
                        // the probe calls unchanged.
                        size = params.getSize();
                        if (params.getInterval() > 0) {
                            interval = params.getInterval();
                        }
                        if (params.getMaxttl() > 0) {
                            TTL = params.getMaxttl();
                        }
                    }

                    // Tests run in the order listed in type; a kind listed twice runs again and
                    // overwrites the earlier result.
                    for (String testType : ipTypeArr) {
                        if ("PING".equals(testType)) {
                            //ping ipv6
                            if (!TextUtils.isEmpty(target6)) {

                                String[] addrInfo = target6.split(",");
                                IpUtil.PingData pingData = null;
                                if (addrInfo.length == 2) {
                                    // A port that is not a number makes parseInt throw, and the
                                    // whole result is discarded; the TCP probe gets the timeout
                                    // multiplied by 1000, so a timeout of 2 becomes 2000.
                                    pingData = IpUtil.tcping6(addrInfo[0], Integer.parseInt(addrInfo[1]), count, timeout * 1000);
                                } else {
                                    // The ICMP path passes the unmodified target6 from the
                                    // tactics, not the stripped address, and receives the raw
                                    // timeout and interval values.
                                    pingData = IpUtil.ipv6Icmping(tacticsData.getTarget6(), count, timeout, 0, size, 0, interval);
                                }

                                pingTestData.setPing6(pingData);

                                // If the probe returned null, this log call throws and the catch
                                // discards the whole result.
                                SLog.d("PingTest", pingData.getHost());
                            }

                            //ping ipv4
                            if (!TextUtils.isEmpty(target)) {

                                String[] addrInfo = target.split(",");
                                IpUtil.PingData pingData = null;
                                if (addrInfo.length == 2) {
                                    // Unlike the IPv6 TCP probe, the IPv4 one is also given the
                                    // interval between attempts.
                                    pingData = IpUtil.tcping4(addrInfo[0], Integer.parseInt(addrInfo[1]), count, timeout * 1000, interval);
                                } else {
                                    pingData = IpUtil.ipv4Icmping(tacticsData.getTarget(), count, timeout, 0, size, 0, interval);
                                }
                                pingTestData.setPing(pingData);

                                SLog.d("PingTest", pingData.getHost());
                            }
                        } else if ("TRACEROUTE".equals(testType)) {
                            //trace ipv6
                            if (!TextUtils.isEmpty(target6)) {
                                // Traceroute uses the address before the comma when a port is
                                // given, otherwise the whole target6 including any "%" suffix.
                                String[] addrInfo = target6.split(",");
                                String ipaddr = tacticsData.getTarget6();
                                String rip = ipaddr;
                                if (addrInfo.length == 2) {
                                    rip = addrInfo[0];
                                }
                                // The same count, timeout, interval and size as the ping step are
                                // reused, and TTL caps the number of hops.
                                PingUtil2.TracerouteData traceData = PingUtil2.tracerouteConcurrency(OsConstants.AF_INET6, rip, count, timeout, interval, size, TTL);

                                pingTestData.setTrace6(traceData);

                                SLog.d("traceTest", traceData.getHost() + "," + traceData.getTargetIp());
                            }

                            //trace ipv4
                            if (!TextUtils.isEmpty(target)) {

                                String[] addrInfo = target.split(",");
                                String ipaddr = tacticsData.getTarget();
                                String rip = ipaddr;
                                if (addrInfo.length == 2) {
                                    rip = addrInfo[0];
                                }
                                // Same as the IPv6 traceroute, but with the IPv4 address family
                                // and the IPv4 target.
                                PingUtil2.TracerouteData trace = PingUtil2.tracerouteConcurrency(OsConstants.AF_INET, rip, count, timeout, interval, size, TTL);
                                pingTestData.setTrace(trace);
                                SLog.d("traceTest", trace.getHost() + "," + trace.getTargetIp());
                            }
                        }
                    }

                    // The business type is only set on the success path, just before returning.
                    pingTestData.setBusiType(busiType);

                    SLog.d("PINGTest", "suc:" + tacticsData.getTarget());
                    return pingTestData;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            SLog.d("PINGTest", "fail:" + (tacticsData != null ? tacticsData.getTarget() : null));
            return null;
        }
    }

}
