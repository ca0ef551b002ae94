/*
 * Runs a server-scheduled network probe round on a background AsyncTask and reports each result to
 * a Kafka endpoint named by the server. runIpTest checks a stored next-run time, starts IpTestTask
 * and waits on a latch for at most 60 seconds. The task first posts a request for dial tasks,
 * which also stores the next-run time. It then reads local and public address data and runs every
 * dial task on a five-thread pool. Each dial task fans its ping targets out over another
 * five-thread pool and probes its website targets one at a time, and each TaskResult is turned
 * into JSON and handed to KafkaUtil. The nested DialTask, Tactics, TaskResult and IpInfo classes
 * are plain holders that carry data between these steps.
 */
package com.meltara.sqmp.function.ip;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.UserInfo;
import com.meltara.basis.function.strategy.data.StrategyData;
import com.meltara.basis.http.HttpUtil;
import com.meltara.basis.kafka.KafkaUtil;
import com.meltara.basis.util.IpUtil;
import com.meltara.basis.util.NetUtil;
import com.meltara.basis.util.PingUtil;
import com.meltara.scsp.utils.SpUtil;
import com.meltara.sqmp.function.ping.PingTester.PingTarget;
import com.meltara.sqmp.function.ping.PingTester.PingTarget.PingParams;
import com.meltara.sqmp.function.ping.PingTester.PingTaskCallable;
import com.meltara.sqmp.function.ping.PingTester.PingTaskResult;
import com.meltara.sqmp.function.website.WebsiteTester.HttpResult;
import com.meltara.sqmp.function.website.WebsiteTester.WebsiteResult;
import com.meltara.sqmp.function.website.WebsiteTester.WebsiteTarget;
import com.meltara.sqmp.function.website.WebsiteTester.WebsiteTaskCallable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton entry point; all probing work lives in the nested IpTestTask, and TestResult is the
 * empty type that task returns.
 */
public class IpTester {

    /**
     * Created lazily by getInstance and never reset afterwards.
     */
    private static IpTester instance;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private IpTester() {
    }

    public static IpTester getInstance() {
        // The null check and the creation happen under one lock, so two racing callers cannot each
        // build an instance.
        synchronized ("IpTest") {
            if (instance == null) {
                instance = new IpTester();
            }
        }
        // Read outside the lock; once set the field never changes, so every later caller gets the
        // same object.
        return instance;
    }

    /************************************ O P E R A T I O N ****************************************/
    public void runIpTest() {
        // the server decides when the next test may run
        long nexttime = SpUtil.getLong("com.meltara.scsp.iptest.nexttime", 0);
        // With no stored time the default 0 lets the first call run at once; otherwise a call
        // before the stored millisecond does nothing. Example: stored 1,000,000 and now 999,000
        // skips the round.
        if (System.currentTimeMillis() >= nexttime) {
            // One count, released by the task's notifyDone after onPostExecute, so this call can
            // wait for the whole round.
            CountDownLatch latch = new CountDownLatch(1);
            // The shared thread-pool executor runs this task alongside other AsyncTasks instead of
            // queuing it behind them on the default serial executor.
            new IpTestTask(latch).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            try {
                // Blocks the calling thread until the round finishes or 60 seconds pass; on
                // timeout the task keeps running and this method simply returns, since the boolean
                // result is not checked.
                latch.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt only ends the wait early; the task itself is not cancelled.
                e.printStackTrace();
            }
        }
    }

    /**
     * Does one full round in doInBackground (fetch tasks, read addresses, probe, report), and
     * onPostExecute releases the latch.
     */
    private static class IpTestTask extends AsyncTask<Object, Object, TestResult> {

        /**
         * Null when built with the no-argument constructor, in which case nobody is signalled on
         * completion.
         */
        private CountDownLatch latch;

        /**
         * Leaves latch null, so notifyDone does nothing beyond the base call.
         */
        public IpTestTask() {
        }

        public IpTestTask(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        protected TestResult doInBackground(Object... args) {
            // runInBackground holds the actual work of the round.
            return runInBackground(args);
        }

        protected TestResult runInBackground(Object... args) {
            // Runs first because it also stores the next allowed run time; a null result here
            // makes probeAll return null, so nothing is reported.
            List<DialTask> list = fetchDialTasks();
            // Passed to probeAll as the IPv6 scope; because it is empty, runDialTask does not
            // append a scope suffix on this call path.
            String pre = "";
            // Collected once before probing, and the same IpInfo goes into every report of this
            // round.
            IpInfo ipinfo = buildIpInfo();
            List<TaskResult> res = probeAll(pre, list);
            // A null result from probeAll (no tasks) and an empty list both skip reporting.
            if (res != null && res.size() > 0) {
                for (TaskResult TaskResult : res) {
                    // Each TaskResult is sent separately to its own Kafka URL and topic; null
                    // entries return early inside reportResult.
                    reportResult(TaskResult, ipinfo);
                }
            }
            // Always null, so onPostExecute and the latch receive no result data.
            return null;
        }

        @Override
        protected void onPostExecute(TestResult result) {
            // Runs on the main thread once doInBackground returns.
            notifyDone(result);
        }

        protected void notifyDone(TestResult result) {
            super.onPostExecute(result);
            if (latch != null) {
                // Releases runIpTest's await; without this count-down the caller would wait the
                // full 60 seconds.
                latch.countDown();
            }
        }

        private IpInfo buildIpInfo() {
            IpInfo ipinfo = new IpInfo();
            // Each of the three lookups may return null and is applied only when present, so the
            // parts that are missing stay null in IpInfo.
            IpUtil.LocalIpInfoData localIpinfo = IpUtil.getLocalIpInfo();
            IpUtil.IpIpData IpIpData6 = IpUtil.getIpv6();
            IpUtil.IpIpData IpIpData4 = IpUtil.getIpv4();
            if (localIpinfo != null) {
                ipinfo.setIntranetIpv4(localIpinfo.getIpv4());
                ipinfo.setIntranetIpv6(localIpinfo.getIpv6());
                ipinfo.setIface(localIpinfo.getIface());
            }
            if (IpIpData6 != null) {
                ipinfo.setIpv6(IpIpData6.getIp());
                // Concatenating with an empty string turns the port into text for the String
                // field.
                ipinfo.setIpv6Port(IpIpData6.getPort() + "");
            }
            if (IpIpData4 != null) {
                ipinfo.setIpv4(IpIpData4.getIp());
                ipinfo.setIpv4Port(IpIpData4.getPort() + "");
            }
            return ipinfo;
        }

        private List<TaskResult> probeAll(String ipv6, List<DialTask> tasks) {
            // A null or empty task list returns null, which runInBackground treats as nothing to
            // report.
            if (tasks != null && tasks.size() > 0) {
                List<TaskResult> res = new ArrayList<TaskResult>();
                // At most five dial tasks run at once; further ones wait in the pool's queue.
                ExecutorService pool = Executors.newFixedThreadPool(5);
                List<FutureTask<TaskResult>> futureList = new ArrayList<FutureTask<TaskResult>>();
                for (DialTask t : tasks) {
                    DialTaskCallable dt = new DialTaskCallable(ipv6, t);
                    // Wrapping each callable in a FutureTask kept in futureList lets results be
                    // read back in the order the tasks were listed.
                    FutureTask<TaskResult> task = new FutureTask<>(dt);
                    futureList.add(task);
                    pool.submit(task);
                }
                // Stops new submissions only; queued tasks still run, and the threads end once
                // they are done, so the pool does not outlive this call.
                pool.shutdown();

                for (FutureTask<TaskResult> task : futureList) {
                    try {
                        // Blocks with no timeout until this task finishes; a task that returned
                        // null still adds a null entry, which reportResult ignores.
                        TaskResult r = task.get();
                        res.add(r);
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return res;
            } else {
                return null;
            }
        }

        /**
         * Runs one DialTask's ping and website probes and bundles their outcomes into a
         * TaskResult.
         */
        private class DialTaskCallable implements Callable<TaskResult> {

            private DialTask task;

            /**
             * Scope appended after a percent sign to each IPv6 ping target, only when non-empty.
             */
            private String ipv6;

            @Override
            public TaskResult call() {
                // Entry point for the FutureTask; yields null when there are no tactics or when an
                // error occurs.
                return runDialTask();
            }

            public DialTaskCallable(String ipv6, DialTask task) {
                this.task = task;
                this.ipv6 = ipv6;
            }

            public TaskResult runDialTask() {
                // A missing task or missing tactics yields null, which probeAll passes on and
                // reportResult skips.
                if (task != null && task.getTactics() != null) {
                    try {
                        // A fresh formatter per call, because several callables run on separate
                        // threads and SimpleDateFormat is not thread-safe.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        TaskResult taskResult = new TaskResult();
                        taskResult.setTaskId(task.getTaskId());
                        taskResult.setKafkaUrl(task.getKafkaUrl());
                        taskResult.setKafkaTopic(task.getKafkaTopic());
                        // Stamped before any probe runs, so collectTime marks the start of this
                        // task's probing, while reportTime is set later at send time.
                        taskResult.setCollectTime(sdf.format(System.currentTimeMillis()));
                        List<PingTarget> pingTarget = task.getTactics().getPingTactics();
                        List<WebsiteTarget> websiteTarget = task.getTactics().getWebsiteTactics();
                        if (pingTarget != null && pingTarget.size() > 0) {
                            List<PingTaskResult> pingTaskList = new ArrayList<PingTaskResult>();
                            // Up to five ping targets are probed concurrently within this dial
                            // task, on top of the five dial tasks probeAll runs at once, so up to
                            // 25 pings can be in flight.
                            ExecutorService pool = Executors.newFixedThreadPool(5);
                            List<FutureTask<PingTaskResult>> futureList = new ArrayList<FutureTask<PingTaskResult>>();
                            for (PingTarget t : pingTarget) {
                                if (!TextUtils.isEmpty(t.getTarget6())) {
                                    if (!TextUtils.isEmpty(ipv6)) {
                                        // add the scope to the IPv6 target
                                        String newtarget6 = t.getTarget6() + "%" + ipv6;
                                        // Written back into the PingTarget itself, so the
                                        // DialTask's own target keeps the suffix; example:
                                        // 2001:db8::1 with scope wlan0 becomes 2001:db8::1%wlan0.
                                        t.setTarget6(newtarget6);
                                    }
                                }
                                // Each target gets its own callable; what is measured for it is
                                // decided inside PingTaskCallable.
                                PingTaskCallable ptc = new PingTaskCallable(t);
                                FutureTask<PingTaskResult> task = new FutureTask<>(ptc);
                                futureList.add(task);
                                pool.submit(task);
                            }
                            // Accepts no further targets; the submitted ones still finish and the
                            // pool's threads then end.
                            pool.shutdown();

                            for (FutureTask<PingTaskResult> task : futureList) {
                                try {
                                    // Waits in list order; null results and targets whose probe
                                    // threw are dropped, so the list holds only completed results.
                                    PingTaskResult pingResult = task.get();
                                    if (pingResult != null) {
                                        pingTaskList.add(pingResult);
                                    }
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Set only when there were ping targets; otherwise pingResults stays
                            // null and reportResult omits gameTactics.
                            taskResult.setPingResults(pingTaskList);
                        }
                        if (websiteTarget != null && websiteTarget.size() > 0) {
                            List<WebsiteResult> websiteTaskList = new ArrayList<WebsiteResult>();
                            // A single thread, so website targets are probed one after another in
                            // list order, not concurrently.
                            ExecutorService pool = Executors.newFixedThreadPool(1);
                            List<FutureTask<WebsiteResult>> futureList = new ArrayList<FutureTask<WebsiteResult>>();
                            for (WebsiteTarget t : websiteTarget) {
                                WebsiteTaskCallable wtc = new WebsiteTaskCallable(t);
                                FutureTask<WebsiteResult> task = new FutureTask<>(wtc);
                                futureList.add(task);
                                pool.submit(task);
                            }
                            pool.shutdown();
                            // Null results and failures are dropped here in the same way as for
                            // pings.
                            for (FutureTask<WebsiteResult> task : futureList) {
                                try {
                                    WebsiteResult websiteResult = task.get();
                                    if (websiteResult != null) {
                                        websiteTaskList.add(websiteResult);
                                    }
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Left null when there are no website targets, which makes
                            // reportResult skip websiteTactics.
                            taskResult.setWebsiteResults(websiteTaskList);
                        }
                        return taskResult;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                return null;
            }
        }

        private List<DialTask> fetchDialTasks() {
            // Asks the dial server for this device's tasks and parses them; returns null on any
            // transport, status or parse failure and when the task list is empty.
            try {
                JSONObject jobj = new JSONObject();
                // Fixed requester value, the same one sent in every report.
                jobj.put("requester", "4");
                if (MeltaRa.getUserInfo() != null) {
                    jobj.put("factory", MeltaRa.getUserInfo().getSpid());
                }
                // Strategy data cached in SpUtil; only its probe id is used here, and a missing
                // entry just leaves probeId out.
                StrategyData stra = (StrategyData) SpUtil.get("COM_MELTARA_SCSP_STRATEGY");
                if (stra != null) {
                    jobj.put("probeId", stra.getProbeId());
                }

                // The ipv6 field is sent only when this lookup succeeds, formatted as bracketed
                // address, port and time; e.g. ip 2001:db8::1, port 5000 and time 12 give
                // [2001:db8::1]:5000:12.
                IpUtil.IpIpData IpIpData6 = IpUtil.getIpv6(null, 3000);
                if (IpIpData6 != null) {
                    jobj.put("ipv6", "[" + IpIpData6.getIp() + "]:" + IpIpData6.getPort() + ":" + IpIpData6.getTime());
                }
                // Same version string as probeVersion in reportResult; keep the two in step.
                jobj.put("version", "1.5.0");

                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json;charset=UTF-8");

                // Synchronous call, so the background thread blocks here; the body is the JSON
                // built above.
                HttpUtil.HttpResponseData httpResponseData = HttpUtil.postSync("https://dial.service.example:8443/idcSdkDialServer/idc/getDial", jobj.toString(), 5000, 5000, 2, headers);
                // Only HTTP 200 with a non-empty body is parsed; anything else falls through to
                // return null without touching the stored next-run time.
                if (httpResponseData != null && httpResponseData.getRespCode() == 200) {
                    String data = httpResponseData.getRespData();
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject jobjres = new JSONObject(data);
                        // getInt throws if status is missing, which the outer catch turns into
                        // null; any value other than 1 also yields null.
                        if (jobjres.getInt("status") == 1) {
                            JSONObject resdata = jobjres.getJSONObject("data");
                            if (resdata != null) {
                                long interval = resdata.getLong("intervalTime");
                                // intervalTime is in seconds and is added to the current time in
                                // milliseconds; e.g. 3600 allows the next round 3,600,000 ms
                                // later. It is saved before the task list is parsed, so the
                                // schedule updates even if the parsing below fails or the list is
                                // empty.
                                SpUtil.saveLong("com.meltara.scsp.iptest.nexttime", System.currentTimeMillis() + interval * 1000);

                                // Parsing errors from here on are caught separately, after the
                                // schedule has already been saved.
                                try {
                                    JSONArray jtaskArr = resdata.getJSONArray("dialTaskList");
                                    // An empty list leads to null and no probing this round.
                                    if (jtaskArr != null && jtaskArr.length() > 0) {
                                        List<DialTask> dialTasks = new ArrayList<DialTask>();
                                        for (int i = 0; i < jtaskArr.length(); i++) {
                                            JSONObject jtask = jtaskArr.getJSONObject(i);
                                            if (jtask != null) {
                                                DialTask task = new DialTask();
                                                // getString throws when a key is missing, and that
                                                // exception leaves the loop, so one malformed task
                                                // discards the whole list.
                                                String taskId = jtask.getString("taskId");
                                                String kafkaUrl = jtask.getString("kafkaUrl");
                                                String kafkaTopic = jtask.getString("kafkaTopic");
                                                task.setTaskId(taskId);
                                                task.setKafkaUrl(kafkaUrl);
                                                task.setKafkaTopic(kafkaTopic);
                                                JSONObject jtac = jtask.getJSONObject("dialTactics");
                                                if (jtac != null) {
                                                    Tactics tactics = new Tactics();
                                                    JSONArray jgametacArr = null;
                                                    try {
                                                        // A missing or non-array gameTactics is swallowed,
                                                        // leaving this task without ping tactics.
                                                        jgametacArr = jtac.getJSONArray("gameTactics");
                                                    } catch (Exception etmp) {
                                                    }
                                                    if (jgametacArr != null && jgametacArr.length() > 0) {
                                                        List<PingTarget> pingTarget = new ArrayList<PingTarget>();
                                                        for (int j = 0; j < jgametacArr.length(); j++) {
                                                            JSONObject jtar = jgametacArr.getJSONObject(j);
                                                            if (jtar != null) {
                                                                PingTarget t = new PingTarget();
                                                                // target, target6, busiType and type are all
                                                                // required; one missing key ends parsing for the
                                                                // whole list as above.
                                                                String t1 = jtar.getString("target");
                                                                String t6 = jtar.getString("target6");
                                                                String busitype = jtar.getString("busiType");
                                                                String type = jtar.getString("type");
                                                                // params is optional: a JSONException here is only
                                                                // logged, and the target is kept without PingParams.
                                                                try {
                                                                    JSONObject jparams = jtar.getJSONObject("params");
                                                                    if (jparams != null) {
                                                                        int times = jparams.getInt("times");
                                                                        int size = jparams.getInt("size");
                                                                        int maxttl = jparams.getInt("maxttl");
                                                                        int interval2 = jparams.getInt("interval");
                                                                        // Milliseconds become whole seconds by integer
                                                                        // division and are then raised to at least 1; e.g.
                                                                        // 2500 gives 2, while 800 gives 0 and then 1.
                                                                        int timeout2 = jparams.getInt("timeout") / 1000;
                                                                        timeout2 = timeout2 > 0 ? timeout2 : 1;
                                                                        String type2 = jparams.getString("type");

                                                                        PingParams pp = new PingParams();
                                                                        pp.setTimes(times);
                                                                        pp.setSize(size);
                                                                        pp.setMaxTtl(maxttl);
                                                                        pp.setInterval(interval2);
                                                                        pp.setTimeout(timeout2);
                                                                        pp.setType(type2);
                                                                        t.setParams(pp);
                                                                    }
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                // Set after the params block, so these fields are
                                                                // filled whether or not params parsed.
                                                                t.setTarget(t1);
                                                                t.setTarget6(t6);
                                                                t.setBusiType(busitype);
                                                                t.setType(type);
                                                                pingTarget.add(t);
                                                            }
                                                        }
                                                        // Assigned only when the array had entries;
                                                        // otherwise pingTactics stays null and runDialTask
                                                        // skips pings.
                                                        tactics.setPingTactics(pingTarget);
                                                    }
                                                    JSONArray jwebtacArr = null;
                                                    try {
                                                        // Optional in the same way as gameTactics: a failure
                                                        // leaves jwebtacArr null.
                                                        jwebtacArr = jtac.getJSONArray("websiteTactics");
                                                    } catch (Exception etmp2) {
                                                    }

                                                    if (jwebtacArr != null && jwebtacArr.length() > 0) {
                                                        List<WebsiteTarget> websiteTarget = new ArrayList<WebsiteTarget>();
                                                        for (int j = 0; j < jwebtacArr.length(); j++) {
                                                            JSONObject jtar = jwebtacArr.getJSONObject(j);
                                                            if (jtar != null) {
                                                                WebsiteTarget t = new WebsiteTarget();
                                                                String t1 = jtar.getString("target");
                                                                String t6 = jtar.getString("target6");
                                                                String busitype = jtar.getString("busiType");
                                                                String type = jtar.getString("type");
                                                                // Website targets also require netIndustry, which
                                                                // ping targets do not.
                                                                String netIndustry = jtar.getString("netIndustry");
                                                                t.setTarget(t1);
                                                                t.setTarget6(t6);
                                                                t.setBusiType(busitype);
                                                                t.setType(type);
                                                                t.setNetIndustry(netIndustry);
                                                                websiteTarget.add(t);
                                                            }
                                                        }
                                                        tactics.setWebsiteTactics(websiteTarget);
                                                    }
                                                    task.setTactics(tactics);
                                                }
                                                // Added even when tactics was never set; runDialTask
                                                // then returns null for it.
                                                dialTasks.add(task);
                                            }
                                        }

                                        return dialTasks;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached on every failure path and when the task list is missing or empty.
            return null;
        }

        private void reportResult(TaskResult taskResult, IpInfo info) {
            // Turns one TaskResult into a JSON record of device, strategy, address and per-target
            // measurements, and sends it to the Kafka URL and topic the server gave for that task.
            if (taskResult == null) {
                return;
            }
            try {
                // reportTime is stamped at send time, so it trails collectTime by however long
                // probing took.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                UserInfo userinfo = MeltaRa.getUserInfo();
                JSONObject jobj = new JSONObject();
                jobj.put("collectTime", taskResult.getCollectTime());
                jobj.put("dialTaskId", taskResult.getTaskId());
                jobj.put("reportTime", sdf.format(System.currentTimeMillis()));
                jobj.put("requester", "4");
                jobj.put("probeVersion", "1.5.0");
                // Device fields are left out when no user info is available.
                if (userinfo != null) {
                    jobj.put("factory", userinfo.getSpid());
                    jobj.put("clientFactory", userinfo.getManufacturer());
                    jobj.put("clientModel", userinfo.getModel());
                }
                jobj.put("dataType", "202");
                int nettype = NetUtil.getNetType(MeltaRa.appContext);
                // NetUtil codes are remapped: -1 and 0 become 0, 1 becomes 3, 2 becomes 1 and 3
                // becomes 2; any other code leaves netType out of the record.
                switch (nettype) {
                    case -1:
                    case 0:
                        jobj.put("netType", "0");
                        break;
                    case 1:
                        jobj.put("netType", "3");
                        break;
                    case 2:
                        jobj.put("netType", "1");
                        break;
                    case 3:
                        jobj.put("netType", "2");
                        break;
                }
                // Read from the same cache as in fetchDialTasks; when no strategy is stored, all
                // five fields are left out.
                StrategyData stra = (StrategyData) SpUtil.get("COM_MELTARA_SCSP_STRATEGY");
                if (stra != null) {
                    jobj.put("optName", stra.getOpt());
                    jobj.put("city", stra.getCity());
                    jobj.put("province", stra.getProvince());
                    jobj.put("area", stra.getArea());
                    jobj.put("probeId", stra.getProbeId());
                }
                if (info != null) {
                    // Carries six of IpInfo's fields; iface is not sent.
                    JSONObject jip = new JSONObject();
                    // JSONObject.put with a null value stores no key, so addresses that were not
                    // found are simply absent.
                    jip.put("intranetIpv4", info.getIntranetIpv4());
                    jip.put("intranetIpv6", info.getIntranetIpv6());
                    jip.put("ipv4", info.getIpv4());
                    jip.put("ipv6", info.getIpv6());
                    jip.put("ipv4Port", info.getIpv4Port());
                    jip.put("ipv6Port", info.getIpv6Port());
                    jobj.put("ipInfo", jip);
                }
                // Only a non-empty ping result list produces gameTactics.
                if (taskResult.getPingResults() != null && taskResult.getPingResults().size() > 0) {
                    List<PingTaskResult> pingResult = taskResult.getPingResults();
                    JSONArray jpings = new JSONArray();
                    for (PingTaskResult ptr : pingResult) {
                        JSONObject jping = new JSONObject();
                        jping.put("target", ptr.getTarget());
                        jping.put("target6", ptr.getTarget6());
                        jping.put("busiType", ptr.getBusiType());
                        jping.put("ip", ptr.getIp());
                        jping.put("ip6", ptr.getIp6());
                        JSONObject jp = new JSONObject();
                        IpUtil.PingData pd = ptr.getPing();
                        if (pd != null) {
                            jp.put("delay", pd.getAvg());
                            jp.put("loss", pd.getLossRate());
                            jp.put("jitter", pd.getMdev());
                            // errcode is 0 when the ping recorded any total and 1 when the total
                            // is zero or less.
                            if (pd.getTotal() > 0) {
                                jp.put("errcode", 0);
                            } else {
                                jp.put("errcode", 1);
                            }
                            // ping and ping6 blocks appear only when their PingData exists.
                            jping.put("ping", jp);
                        }
                        JSONObject jp6 = new JSONObject();
                        IpUtil.PingData pd6 = ptr.getPing6();
                        if (pd6 != null) {
                            jp6.put("delay", pd6.getAvg());
                            jp6.put("loss", pd6.getLossRate());
                            jp6.put("jitter", pd6.getMdev());
                            if (pd6.getTotal() > 0) {
                                jp6.put("errcode", 0);
                            } else {
                                jp6.put("errcode", 1);
                            }
                            jping.put("ping6", jp6);
                        }

                        PingUtil.TracerouteData td6 = ptr.getTraceroute6();
                        // Hops are flattened into three parallel comma-separated strings with one
                        // entry per hop, each entry ending in a comma.
                        if (td6 != null && td6.getList() != null && td6.getList().size() > 0) {
                            JSONObject jr = new JSONObject();
                            StringBuffer ip = new StringBuffer();
                            StringBuffer delay = new StringBuffer();
                            StringBuffer lost = new StringBuffer();
                            for (PingUtil.TracerouteData.TracerouteTtlData ttd : td6.getList()) {
                                if (!TextUtils.isEmpty(ttd.getFromIp())) {
                                    ip.append(ttd.getFromIp() + ",");
                                } else {
                                    // A hop with no reply address is written as :: so its position
                                    // stays aligned with the delay and lost strings.
                                    ip.append("::,");
                                }
                                delay.append(ttd.getTime() + ",");
                                double answered = ttd.getSuc();
                                double sent = ttd.getTotal();
                                // Loss per hop as a percentage with two decimals in US format, so
                                // the decimal mark is a dot; e.g. 2 answered of 3 sent gives
                                // 33.33. With zero sent, the double division gives NaN, which is
                                // written as NaN.
                                lost.append(String.format(Locale.US, "%.2f,", (1 - answered / sent) * 100));
                            }
                            jr.put("ip", ip.toString());
                            jr.put("delay", delay.toString());
                            jr.put("lost", lost.toString());
                            jping.put("traceroute6", jr);
                        }
                        PingUtil.TracerouteData tr = ptr.getTraceroute();
                        if (tr != null && tr.getList() != null && tr.getList().size() > 0) {
                            JSONObject jr = new JSONObject();
                            StringBuffer ip = new StringBuffer();
                            StringBuffer delay = new StringBuffer();
                            StringBuffer lost = new StringBuffer();
                            for (PingUtil.TracerouteData.TracerouteTtlData ttd : tr.getList()) {
                                if (!TextUtils.isEmpty(ttd.getFromIp())) {
                                    ip.append(ttd.getFromIp() + ",");
                                } else {
                                    ip.append("0.0.0.0,");
                                }
                                delay.append(ttd.getTime() + ",");
                                double answered = ttd.getSuc();
                                double sent = ttd.getTotal();
                                // Same loss formula and formatting as for traceroute6.
                                lost.append(String.format(Locale.US, "%.2f,", (1 - answered / sent) * 100));
                            }
                            jr.put("ip", ip.toString());
                            jr.put("delay", delay.toString());
                            jr.put("lost", lost.toString());
                            jping.put("traceroute", jr);
                        }
                        jpings.put(jping);
                    }
                    jobj.put("gameTactics", jpings);
                }
                // Website results go into websiteTactics, with http and http6 blocks only for
                // probes that produced an HttpResult.
                if (taskResult.getWebsiteResults() != null && taskResult.getWebsiteResults().size() > 0) {
                    List<WebsiteResult> pageResult = taskResult.getWebsiteResults();
                    JSONArray jwebsites = new JSONArray();
                    for (WebsiteResult wbr : pageResult) {
                        JSONObject jweb = new JSONObject();
                        jweb.put("busiType", wbr.getBusiType());
                        jweb.put("target", wbr.getTarget());
                        jweb.put("target6", wbr.getTarget6());
                        jweb.put("ip", wbr.getIp());
                        jweb.put("ip6", wbr.getIp6());
                        if (wbr.getHttp() != null) {
                            HttpResult hres = wbr.getHttp();
                            JSONObject jhttp = new JSONObject();

                            jhttp.put("realIp", hres.getRealIp());
                            jhttp.put("dnsDelay", hres.getDnsDelay());
                            jhttp.put("tcpDelay", hres.getTcpDelay());
                            jhttp.put("firstPackageDelay", hres.getFirstPackageDelay());
                            jhttp.put("httpCode", hres.getHttpCode());
                            jhttp.put("basePageSize", hres.getBasePageSize());
                            jhttp.put("basePageTime", hres.getBasePageTime());
                            jhttp.put("basePageRate", hres.getBasePageRate());
                            jweb.put("http", jhttp);
                        }
                        // Same fields as the http block, taken from the IPv6 probe.
                        if (wbr.getHttp6() != null) {
                            HttpResult hres = wbr.getHttp6();
                            JSONObject jhttp = new JSONObject();
                            jhttp.put("realIp", hres.getRealIp());
                            jhttp.put("dnsDelay", hres.getDnsDelay());
                            jhttp.put("tcpDelay", hres.getTcpDelay());
                            jhttp.put("firstPackageDelay", hres.getFirstPackageDelay());
                            jhttp.put("httpCode", hres.getHttpCode());
                            jhttp.put("basePageSize", hres.getBasePageSize());
                            jhttp.put("basePageTime", hres.getBasePageTime());
                            jhttp.put("basePageRate", hres.getBasePageRate());
                            jweb.put("http6", jhttp);
                        }
                        jwebsites.put(jweb);
                    }
                    jobj.put("websiteTactics", jwebsites);
                }
                // Uses the task's own URL and topic, so tasks in one round can report to different
                // destinations.
                KafkaUtil.reportData(MeltaRa.appContext, taskResult.getKafkaUrl(), taskResult.getKafkaTopic(), jobj);
            } catch (Exception e) {
                // a failed report is dropped silently
            }
        }

        /**
         * One server dial task: where to report and what to probe; tactics stays null when it was
         * never set.
         */
        private class DialTask {
            private String taskId;
            private String kafkaUrl;
            private String kafkaTopic;
            private Tactics tactics;

            public String getTaskId() {
                return taskId;
            }

            public void setTaskId(String taskId) {
                this.taskId = taskId;
            }

            public String getKafkaUrl() {
                return kafkaUrl;
            }

            public void setKafkaUrl(String kafkaUrl) {
                this.kafkaUrl = kafkaUrl;
            }

            public String getKafkaTopic() {
                return kafkaTopic;
            }

            public void setKafkaTopic(String kafkaTopic) {
                this.kafkaTopic = kafkaTopic;
            }

            public Tactics getTactics() {
                return tactics;
            }

            public void setTactics(Tactics tactics) {
                this.tactics = tactics;
            }
        }

        /**
         * Ping and website targets of one dial task; either list is null when the server sent
         * none.
         */
        private class Tactics {
            private List<PingTarget> pingTactics;
            private List<WebsiteTarget> websiteTactics;

            public List<PingTarget> getPingTactics() {
                return pingTactics;
            }

            public void setPingTactics(List<PingTarget> pingTactics) {
                this.pingTactics = pingTactics;
            }

            public List<WebsiteTarget> getWebsiteTactics() {
                return websiteTactics;
            }

            public void setWebsiteTactics(List<WebsiteTarget> websiteTactics) {
                this.websiteTactics = websiteTactics;
            }
        }

        /**
         * Outcome of one DialTask, carrying its reporting destination with it so reportResult
         * needs no other lookup.
         */
        private class TaskResult {
            private String taskId;
            private String kafkaUrl;
            private String kafkaTopic;
            private String collectTime;
            private List<PingTaskResult> pingResults;
            private List<WebsiteResult> websiteResults;

            public String getTaskId() {
                return taskId;
            }

            public void setTaskId(String taskId) {
                this.taskId = taskId;
            }

            public String getKafkaUrl() {
                return kafkaUrl;
            }

            public void setKafkaUrl(String kafkaUrl) {
                this.kafkaUrl = kafkaUrl;
            }

            public String getKafkaTopic() {
                return kafkaTopic;
            }

            public void setKafkaTopic(String kafkaTopic) {
                this.kafkaTopic = kafkaTopic;
            }

            public String getCollectTime() {
                return collectTime;
            }

            public void setCollectTime(String collectTime) {
                this.collectTime = collectTime;
            }

            public List<PingTaskResult> getPingResults() {
                return pingResults;
            }

            public void setPingResults(List<PingTaskResult> pingResults) {
                this.pingResults = pingResults;
            }

            public List<WebsiteResult> getWebsiteResults() {
                return websiteResults;
            }

            public void setWebsiteResults(List<WebsiteResult> websiteResults) {
                this.websiteResults = websiteResults;
            }
        }

        /**
         * Address snapshot taken once per round by buildIpInfo and shared by all reports of that
         * round.
         */
        private class IpInfo {
            private String intranetIpv4;
            private String intranetIpv6;
            private String ipv4;
            private String ipv6;
            private String ipv4Port;
            private String ipv6Port;
            private String iface;

            public void setIface(String iface) {
                this.iface = iface;
            }

            public String getIntranetIpv4() {
                return intranetIpv4;
            }

            public void setIntranetIpv4(String intranetIpv4) {
                this.intranetIpv4 = intranetIpv4;
            }

            public String getIntranetIpv6() {
                return intranetIpv6;
            }

            public void setIntranetIpv6(String intranetIpv6) {
                this.intranetIpv6 = intranetIpv6;
            }

            public String getIpv4() {
                return ipv4;
            }

            public void setIpv4(String ipv4) {
                this.ipv4 = ipv4;
            }

            public String getIpv6() {
                return ipv6;
            }

            public void setIpv6(String ipv6) {
                this.ipv6 = ipv6;
            }

            public String getIpv4Port() {
                return ipv4Port;
            }

            public void setIpv4Port(String ipv4Port) {
                this.ipv4Port = ipv4Port;
            }

            public String getIpv6Port() {
                return ipv6Port;
            }

            public void setIpv6Port(String ipv6Port) {
                this.ipv6Port = ipv6Port;
            }
        }
    }

    /**
     * Result type of IpTestTask; it has no fields, and the task always passes null for it.
     */
    public static class TestResult {

    }
}
