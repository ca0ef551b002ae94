/*
 * Traces the route to a host by running a single-packet shell ping with TTL 1, 2, 3 and so on, one
 * hop per task on a cached thread pool. Each task reads the address that answered, reports it to
 * the listener as a TraceRouteBean, appends a line to tracetResult and submits the next TTL, so
 * hops run strictly in order. tracetMap holds the host and every address seen; a repeated address
 * or reaching 30 hops ends the trace through stopTracert, which calls onEnd and drops the
 * listener.
 */
package com.meltara.PingUtil;

import com.blankj.utilcode.util.ShellUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TracerUtil {

    private ExecutorService executor;

    private TracertStateListener tracertStateListener;

    private boolean tracertRun = false;

    private String tracetResult = "";

    List<String> tracetMap = new ArrayList<>();

    /**
     * Captures the text before ": icmp_seq=N" on one line; the last space-separated word of that
     * text is taken as the hop address.
     */
    private static final Pattern pattern = Pattern.compile("(.+): icmp_seq=(\\d+)");

    public TracerUtil() {
        executor = Executors.newCachedThreadPool();
    }

    private static final int kMaxTracetCount = 30;

    public boolean isTracertRun() {
        return tracertRun;
    }

    //任务开始调用
    public void startTracet(String host, TracertStateListener listener) {
        // A running trace ignores new starts; the listener is replaced only when none is held, and
        // stopTracert always clears it after a run.
        if (tracertRun) {
            return;
        }
        if (tracertStateListener == null) {
            tracertStateListener = listener;
            tracertStateListener.onStart();
        }

        tracertRun = true;
        tracetResult = "";
        //清除路由跟踪数据
        tracetMap.clear();
        tracetMap.add(host);


        doTracer(host, 1, "");
    }

    private void doTracer(final String host, final int ttl, final String router) {
        // Taken when the task is queued, so a hop's cost includes time waiting in the pool as well
        // as the shell call.
        final double ts = System.currentTimeMillis();
        executor.execute(new Runnable() {
            @Override
            public void run() {

                TraceRouteBean kMsg = new TraceRouteBean();
                String kHost = router;
                int kTrace = ttl;
                if (!tracertRun) {
                    return;
                }
                // shellQuote keeps the host a single shell word.
                ShellUtils.CommandResult commandResult
                        = ShellUtils.execCmd("ping -c 1 -t " + ttl + "" + shellQuote(host), false);
                if (!tracertRun) return;
                String kDetail = commandResult.successMsg;
                String kCost = String.valueOf(System.currentTimeMillis() - ts);
                //打印路由跟踪
                if (!kDetail.isEmpty() && kDetail != null) {

                    if (kTrace == 1) {
                        if (kDetail.contains("bytes of data")) {
                            String[] kArgus = kDetail.toString().split(" ");
                        }

                        // The header is written on the first hop; later hops append to it.
                        tracetResult = "通过最大" + kMaxTracetCount + "个跃点跟踪\n" + "到 " + host + "";


                    }
                    String kSubDetail;
                    Matcher matcher = pattern.matcher(kDetail);
                    if (matcher.find()) {
                        kSubDetail = matcher.group();
                    } else {
                        kSubDetail = "";
                    }
                    if (!kSubDetail.isEmpty() && kSubDetail != null) {
                        try {
                            String[] kResult = kSubDetail.split("\\:")[0].split(" ");
                            kHost = kResult[kResult.length - 1].replaceAll("\\(", "").replaceAll("\\)", "");
                            //完成
                            if (tracetMap.contains(kHost)) {
                                //到达以 IP 给出的目标：报告这一跳
                                if (kHost.equals(host)) {
                                    // Reached only for an address already seen; it is reported as
                                    // a hop only when it equals the target host itself.
                                    kMsg.setHost(kHost);
                                    kMsg.setTime(kCost);
                                    kMsg.setTtl(kTrace);
                                }
                                // Setting kTrace to 30 makes this the final hop.
                                kTrace = kMaxTracetCount;
                            } else {
                                tracetMap.add(kHost);
                                //跳数，当前ip，Ping耗时
                                tracetResult += kTrace + "\t\t\t" + kHost + "\t\t\t" + kCost;
                                kMsg.setHost(kHost);
                                kMsg.setTime(kCost);
                                kMsg.setTtl(kTrace);
                                if (kTrace == 1) {
                                    if ("".contains(host))
                                        kTrace = kMaxTracetCount; //到达
                                }
                            }
                        } catch (Exception ex) {
                            // A parse failure is shown as an unanswered hop with time "*".
                            kMsg.setHost("");
                            kMsg.setTime("*");
                            kMsg.setTtl(kTrace);
                            tracetResult += kTrace + "";
                            ex.printStackTrace();
                        }
                    } else {
                        // Output without a matching line also counts as an unanswered hop.
                        tracetResult += kTrace + "";
                        kMsg.setHost("");
                        kMsg.setTime("*");
                        kMsg.setTtl(kTrace);
                    }
                    // Hops whose bean got no ttl are not reported.
                    if (tracertStateListener != null && kMsg.getTtl() != 0) {
                        tracertStateListener.onTracert(kMsg);
                    }
                    //跳数低于30则继续
                    if (kTrace < kMaxTracetCount) {
                        // Each hop submits the next from inside its own task, so a trace has only
                        // one ping in flight.
                        doTracer(host, kTrace + 1, kHost);
                    } else {
                        stopTracert(false);
                    }
                } else {
                    // Empty command output ends the trace as failed.
                    tracetResult += "无法解析主机$ip";
                    stopTracert(true);
                }


            }
        });
    }

    public void stopTracert() {
        stopTracert(false);
    }

    private static String shellQuote(String value) {
        // Each quote inside becomes '\'' so the quoting closes, escapes the quote and reopens: a'b
        // becomes 'a'\''b'.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    private void stopTracert(boolean isfailde) {
        tracertRun = false;
        // Only a normal end gets the completion line; both outcomes clear the listener.
        if(!isfailde){
            tracetResult += "---路由跟踪完成\n";
        }
        if (tracertStateListener != null) {
            tracertStateListener.onEnd(isfailde);
        }
        tracertStateListener = null;
    }
}
