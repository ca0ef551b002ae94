/*
 * Runs a scheduled network dial test: it fetches a task list from a remote server, runs each
 * task's ping and website probes on thread pools, and sends one JSON report per task to the Kafka
 * address and topic named in that task. The singleton's start methods compare the current time
 * with a next-run timestamp kept through SpUtil, and launch IpAsyncTask on
 * AsyncTask.THREAD_POOL_EXECUTOR once that time has passed. In the background, getTactics posts a
 * request, stores the next-run time from the reply and parses tasks into TacticsData. getIpInfo
 * collects address data from IpUtil, and do_task hands each task to a TaskCallable, which in turn
 * fans out to PingTest and WebsiteTest callables. reportData then serialises each TaskTestData.
 * The stored next-run timestamp is the only state carried from one run to the next.
 */
package com.meltara.scsp.server.ip;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.meltara.scsp.SCSP;
import com.meltara.scsp.utils.BuildUtil;
import com.meltara.scsp.utils.HttpUtil;
import com.meltara.scsp.utils.IpUtil;
import com.meltara.scsp.utils.NetUtil2;
import com.meltara.scsp.utils.PingUtil2;
import com.meltara.scsp.utils.SpUtil;
import com.meltara.scsp.utils.annotation.NetType;
import com.meltara.scsp.utils.kafka.KafkaUtil;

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
 * Process-wide entry point: it holds no per-run state, and each run builds its own IpAsyncTask,
 * pools and data objects.
 */
public class IpTest {
    /**
     * Lazily created single instance; it is only assigned inside the lock in getInstance.
     */
    private static IpTest ipTest;
    private static final String TAG = "IpTest";
    private IpTest(){

    }

    /**
     * Creates the instance on first call under a lock on the TAG constant, so concurrent first
     * callers all get the same object; later calls return that object.
     */
    public static IpTest getInstance(){
        synchronized (TAG){
            if(ipTest == null){
                ipTest = new IpTest();
            }
        }
        return ipTest;
    }

    /**
     * Fire-and-forget run gate: a stored value of 0 (the default when nothing was saved) lets the
     * first run through at once. Later values come from getTactics, so a run is skipped until the
     * server-given interval has passed.
     */
    public void start(){
        // The same preference key is written by getTactics after a successful reply, which is what
        // moves this gate forward.
        long pre_time = SpUtil.getLong("com.meltara.scsp.iptest.nexttime",0);
        long cur_time = System.currentTimeMillis();
        if(cur_time >= pre_time){
            new IpAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Same gate as start, but it blocks the caller until the task's onPostExecute counts the latch
     * down, or for at most 60 seconds.
     */
    public void startSync(){
        long pre_time = SpUtil.getLong("com.meltara.scsp.iptest.nexttime",0);
        long cur_time = System.currentTimeMillis();
        if(cur_time >= pre_time){
            CountDownLatch countDownLatch = new CountDownLatch(1);
            new IpAsyncTask(countDownLatch).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            try {
                // The boolean result of await is ignored, so after 60 seconds this returns while
                // the task may still be running; an interrupt is printed and also ends the wait.
                countDownLatch.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the full cycle at once, bypassing the next-run timestamp check; the timestamp is still
     * updated by getTactics inside the task.
     */
    public void test(){
        new IpAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds one fixed HTTP website tactic and submits it to a new five-thread pool; nothing here
     * waits for the future or reads its result.
     */
    public static void testWebsite(){
        WebsiteTest.WebsiteTacticsData websiteTacticsData = new WebsiteTest.WebsiteTacticsData();
        websiteTacticsData.setNetIndustry("a");
        websiteTacticsData.setType("HTTP");
        websiteTacticsData.setBusiType("b");
        websiteTacticsData.setTarget("https://www.taobao.com");
        websiteTacticsData.setTarget6("https://www.taobao.com");
        ExecutorService executorService = Executors.newFixedThreadPool(5);
        WebsiteTest.WebsiteCallable websiteCallable = new WebsiteTest.WebsiteCallable(websiteTacticsData);
        FutureTask<WebsiteTest.WebsiteTestData> futureTask = new FutureTask<>(websiteCallable);
        executorService.submit(futureTask);
    }

    /**
     * Builds one fixed ping tactic with no params and submits it to a new five-thread pool; the
     * result is not read here.
     */
    public static void testPing(){
        ExecutorService executorService = Executors.newFixedThreadPool(5);
        PingTest.PingTacticsData pingTacticsData = new PingTest.PingTacticsData();
        pingTacticsData.setTarget("www.taobao.com");
        pingTacticsData.setTarget6("www.taobao.com");
        pingTacticsData.setType("PING");
        pingTacticsData.setBusiType("test");
        PingTest.PingCallable pingCallable = new PingTest.PingCallable(pingTacticsData);
        FutureTask<PingTest.PingTestData> futureTask = new FutureTask<>(pingCallable);
        executorService.submit(futureTask);
    }

    // result type of IpAsyncTask; carries no data
    public static class IpTestData{
    }

    /**
     * One complete dial cycle: fetch tactics, collect address info, run every task, then report
     * every result, all inside doInBackground so none of the network work runs on the main thread.
     */
    private static class IpAsyncTask extends AsyncTask<Object, Object, IpTestData>{

        /**
         * Only set through the second constructor, by startSync; stays null for start and test, so
         * onPostExecute then has nothing to release.
         */
        private CountDownLatch countDownLatch;

        public IpAsyncTask(){

        }

        public IpAsyncTask(CountDownLatch countDownLatch){
            this.countDownLatch = countDownLatch;
        }

        /**
         * Steps run strictly in order on the background thread. If getTactics returns null,
         * do_task returns null and nothing is reported, but the next-run time may already have
         * been stored by then.
         */
        @Override
        protected IpTestData doInBackground(Object... objects) {
            List<TacticsData> list = getTactics();
            // Collected once per run and shared by every task's report, so all reports from one
            // run carry the same address data.
            IpInfoData ipInfoData = getIpInfo();

            // The interface argument is null here, so TaskCallable leaves each IPv6 ping target as
            // received.
            List<TaskTestData> list2 = do_task(null,list);
            // do_task can return null (no tactics) or a list holding null entries (tasks without
            // dial tactics or that failed); reportData skips the null entries itself.
            if(list2 != null && list2.size() > 0){
                for(TaskTestData taskTestData : list2){
                    reportData(taskTestData,ipInfoData);
                }
            }
            return null;
        }

        /**
         * Runs after doInBackground finishes, whatever the result, and releases a waiting
         * startSync caller if one is attached.
         */
        @Override
        protected void onPostExecute(IpTestData ipTestData) {
            super.onPostExecute(ipTestData);
            if(countDownLatch != null){
                countDownLatch.countDown();
            }
        }

        /**
         * Starts with an empty IpInfoData and fills only the parts whose IpUtil lookup returned
         * non-null, so missing lookups leave those fields null and they are later written as
         * absent JSON values.
         */
        private IpInfoData getIpInfo(){
            IpInfoData ipInfoData = new IpInfoData();
            IpUtil.LocalIpInfoData localIpInfoData = IpUtil.getLocalIpInfo();
            IpUtil.IpIpData ipv6IpIpData = IpUtil.getIpv6();
            IpUtil.IpIpData ipv4IpIpData = IpUtil.getIpv4();
            if(localIpInfoData != null){
                ipInfoData.setIntranetIpv4(localIpInfoData.getIpv4());
                ipInfoData.setIntranetIpv6(localIpInfoData.getIpv6());
                ipInfoData.setIface(localIpInfoData.getIface());
            }
            if(ipv6IpIpData != null){
                ipInfoData.setIpv6(ipv6IpIpData.getIp());
                // Port is turned into a string by concatenation, e.g. port 5000 becomes "5000".
                ipInfoData.setIpv6Port(ipv6IpIpData.getPort() + "");
            }
            if(ipv4IpIpData != null){
                ipInfoData.setIpv4(ipv4IpIpData.getIp());
                ipInfoData.setIpv4Port(ipv4IpIpData.getPort() + "");
            }
            return ipInfoData;
        }

        /**
         * Runs every tactic as a TaskCallable on a five-thread pool and returns results in the
         * same order as the input list. Returns null for a null or empty list.
         */
        private List<TaskTestData> do_task(String iface,List<TacticsData> list){
            if(list != null && list.size() > 0){
                List<TaskTestData> returnList = new ArrayList<>();
                // This pool is shut down once the results are collected.
                ExecutorService executorService = Executors.newFixedThreadPool(5);
                List<FutureTask<TaskTestData>> futureTaskList = new ArrayList<>();
                for (TacticsData tacticsData : list){
                    TaskCallable taskCallable = new TaskCallable(iface,tacticsData);
                    FutureTask<TaskTestData> futureTask = new FutureTask<>(taskCallable);
                    futureTaskList.add(futureTask);
                    executorService.submit(futureTask);
                }
                // get blocks on each future in submission order, so this loop ends only when every
                // task has finished. A task whose call threw is logged and left out of the
                // returned list.
                for (FutureTask<TaskTestData> futureTask : futureTaskList){
                    try {
                        TaskTestData taskTestData = futureTask.get();
                        // TaskCallable returns null for tasks without dial tactics and on its own
                        // errors, so null entries can be added here.
                        returnList.add(taskTestData);
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                executorService.shutdown();
                return returnList;
            }
            // Null rather than an empty list lets doInBackground skip reporting with one check.
            return null;
        }

        /**
         * Posts a JSON request to the dial server and turns the reply into TacticsData objects.
         * Returns null on any transport, status or parse failure, and also when the reply holds no
         * tasks.
         */
        private List<TacticsData> getTactics(){
            try{
                String url = "https://tac.example:8443/idcSdkDialServer/idc/getDial";
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requester","3");

                // factory and probeId are only sent when the SCSP global config has been loaded;
                // otherwise the keys are left out of the request.
                if(SCSP.getSystemParams() != null){
                    jsonObject.put("factory",SCSP.getSystemParams().getSpid());
                }

                if(SCSP.getConfigData() != null){
                    jsonObject.put("probeId",SCSP.getConfigData().getProbeId());
                }

                // A separate IPv6 lookup with a 3000 ms argument, used only for this request body;
                // getIpInfo does its own lookups later.
                IpUtil.IpIpData ipIpData = IpUtil.getIpv6(null,3000);
                if(ipIpData != null){
                    // Serialises the lookup as "[ip]:port:time", e.g. an address A with port 5000
                    // and time T gives "[A]:5000:T".
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("[");
                    stringBuffer.append(ipIpData.getIp());
                    stringBuffer.append("]:");
                    stringBuffer.append(ipIpData.getPort());
                    stringBuffer.append(":");
                    stringBuffer.append(ipIpData.getTime());
                    jsonObject.put("ipv6",stringBuffer.toString());
                }

                jsonObject.put("version","2.5.1");
                Map<String,String> map = new HashMap<>();
                map.put("Content-Type","application/json;charset=UTF-8");
                HttpUtil.HttpResponseData httpResponseData = HttpUtil.postSync(url, jsonObject.toString(), 5000, 5000, 2,map);
                if (httpResponseData != null) {
                    // A response code of 0 from HttpUtil is treated as success; any other code
                    // falls through to return null.
                    if (httpResponseData.getRespCode() == 0) {
                        String respone = httpResponseData.getRespData();
                        if(TextUtils.isEmpty(respone)){
                            return null;
                        }
                        JSONObject json = new JSONObject(respone);
                        int status = json.getInt("status");
                        if (status == 1) { //表示命令下发成功执行成功
                            JSONObject data = json.getJSONObject("data");
                            if(data == null){
                                return null;
                            }
                            // intervalTime is in seconds: 3600 gives a next-run time one hour
                            // after now. It is saved before the task list is read, so a reply with
                            // no tasks still postpones the next run.
                            long intervalTime = data.getLong("intervalTime");
                            long next_time = System.currentTimeMillis() + intervalTime * 1000;
                            SpUtil.saveLong("com.meltara.scsp.iptest.nexttime",next_time);
                            try{
                                JSONArray jsonArray = data.getJSONArray("dialTaskList");
                                // An empty or missing task list ends the call with null; the
                                // next-run time stays as just saved.
                                if(jsonArray == null || jsonArray.length() <= 0){
                                    return null;
                                }
                                List<TacticsData> tacticsDataList = new ArrayList<>();
                                for(int i = 0 ;i < jsonArray.length(); i++){
                                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                    if(jsonObject1 == null){
                                        continue;
                                    }

                                    TacticsData tacticsData = new TacticsData();
                                    // getString throws when a key is missing; that exception
                                    // leaves the loop, is caught by the handler below, and the
                                    // whole call then returns null, so one bad task drops every
                                    // task in the reply.
                                    String  taskId = jsonObject1.getString("taskId");
                                    String  kafkaUrl = jsonObject1.getString("kafkaUrl");
                                    String  kafkaTopic = jsonObject1.getString("kafkaTopic");
                                    tacticsData.setTaskId(taskId);
                                    tacticsData.setKafkaUrl(kafkaUrl);
                                    tacticsData.setKafkaTopic(kafkaTopic);
                                    JSONObject jsonObject1_1 = jsonObject1.getJSONObject("dialTactics");
                                    // A task without a dialTactics object is still kept, with null
                                    // dial tactics; TaskCallable returns null for such a task.
                                    if(jsonObject1_1 == null){
                                        tacticsDataList.add(tacticsData);
                                        continue;
                                    }
                                    DialTacticsData dialTacticsData = new DialTacticsData();
                                    JSONArray jsonArray1 = null;
                                    // A missing gameTactics array is swallowed so that the website
                                    // tactics of the same task can still be parsed.
                                    try{
                                        jsonArray1 = jsonObject1_1.getJSONArray("gameTactics");
                                    }catch (Exception e){
                                        // a task may have no game tactics
                                    }
                                    if(jsonArray1 != null && jsonArray1.length() > 0){
                                        List<PingTest.PingTacticsData> pingTacticsDataList = new ArrayList<>();
                                        for(int j = 0;j < jsonArray1.length(); j++){
                                            JSONObject jsonObject1_1_1 = jsonArray1.getJSONObject(j);
                                            if(jsonObject1_1_1 == null){
                                                continue;
                                            }
                                            PingTest.PingTacticsData pingTacticsData = new PingTest.PingTacticsData();
                                            String  target = jsonObject1_1_1.getString("target");
                                            String  target6 = jsonObject1_1_1.getString("target6");
                                            String  busiType = jsonObject1_1_1.getString("busiType");
                                            String  type = jsonObject1_1_1.getString("type");
                                            // A missing params object or any missing field in it
                                            // throws here; the exception is logged and the ping
                                            // tactic is kept without params, since setParams is
                                            // only reached after every field has been read.
                                            try{
                                                JSONObject jsonObject1_1_1_1 = jsonObject1_1_1.getJSONObject("params");
                                                if(jsonObject1_1_1_1 != null){
                                                    int times = jsonObject1_1_1_1.getInt("times");
                                                    int size = jsonObject1_1_1_1.getInt("size");
                                                    int maxttl = jsonObject1_1_1_1.getInt("maxttl");
                                                    int interval = jsonObject1_1_1_1.getInt("interval");
                                                    int timeout = jsonObject1_1_1_1.getInt("timeout");
                                                    // The server gives the timeout in milliseconds;
                                                    // integer division turns it into whole seconds, e.g.
                                                    // 2500 becomes 2, and 500 becomes 0, which the check
                                                    // below raises to 1.
                                                    timeout = timeout / 1000;
                                                    if(timeout <= 0){
                                                        timeout = 1;
                                                    }
                                                    String pingType = jsonObject1_1_1_1.getString("type");
                                                    PingTest.PingTacticsData.PingParams pingParams = new PingTest.PingTacticsData.PingParams();
                                                    pingParams.setCount(times);
                                                    pingParams.setSize(size);
                                                    pingParams.setMaxttl(maxttl);
                                                    pingParams.setInterval(interval);
                                                    pingParams.setTimeout(timeout);
                                                    pingParams.setType(pingType);
                                                    pingTacticsData.setParams(pingParams);
                                                }
                                            }catch (JSONException e){
                                                e.printStackTrace();
                                            }

                                            // These fields are set after the params block, so a
                                            // tactic whose params failed to parse still carries
                                            // its target and type.
                                            pingTacticsData.setTarget(target);
                                            pingTacticsData.setTarget6(target6);
                                            pingTacticsData.setBusiType(busiType);
                                            pingTacticsData.setType(type);

                                            pingTacticsDataList.add(pingTacticsData);
                                        }
                                        dialTacticsData.setGameTactics(pingTacticsDataList);
                                    }
                                    JSONArray jsonArray2 = null;
                                    try{
                                        jsonArray2 = jsonObject1_1.getJSONArray("websiteTactics");
                                    }catch (Exception e){
                                        // a task may have no website tactics
                                    }
                                    if(jsonArray2 != null && jsonArray2.length() > 0){
                                        List<WebsiteTest.WebsiteTacticsData> websiteTacticsDataList = new ArrayList<>();
                                        for(int j = 0; j < jsonArray2.length(); j++){
                                            JSONObject jsonObject1_2_1 = jsonArray2.getJSONObject(j);
                                            if(jsonObject1_2_1 == null){
                                                continue;
                                            }
                                            WebsiteTest.WebsiteTacticsData websiteTacticsData = new WebsiteTest.WebsiteTacticsData();
                                            // Every website field, netIndustry included, is read
                                            // with getString, so a missing one aborts the parse of
                                            // all tasks as described above.
                                            String  target = jsonObject1_2_1.getString("target");
                                            String  target6 = jsonObject1_2_1.getString("target6");
                                            String  busiType = jsonObject1_2_1.getString("busiType");
                                            String  type = jsonObject1_2_1.getString("type");
                                            String  netIndustry = jsonObject1_2_1.getString("netIndustry");
                                            websiteTacticsData.setTarget(target);
                                            websiteTacticsData.setTarget6(target6);
                                            websiteTacticsData.setBusiType(busiType);
                                            websiteTacticsData.setType(type);
                                            websiteTacticsData.setNetIndustry(netIndustry);

                                            websiteTacticsDataList.add(websiteTacticsData);
                                        }
                                        dialTacticsData.setWebsiteTactics(websiteTacticsDataList);
                                    }

                                    // Set even when both arrays were absent, leaving an empty
                                    // DialTacticsData; TaskCallable then returns a TaskTestData
                                    // with no results.
                                    tacticsData.setDialTacticsData(dialTacticsData);
                                    tacticsDataList.add(tacticsData);
                                }
                                return tacticsDataList;

                            }catch (Exception e){
                                e.printStackTrace();
                            }

                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return  null;
        }


        /**
         * Builds one JSON report for a task and hands it to KafkaUtil using the address and topic
         * the server gave for that task. Null results are skipped.
         */
        private void reportData(TaskTestData taskTestData,IpInfoData ipInfoData){
            if(taskTestData == null){
                return;
            }
            try{
                // reportTime uses the local default time zone, as does collectTime in
                // TaskCallable; collectTime marks when the task started, reportTime when its
                // report is built.
                SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("collectTime",taskTestData.getCollectTime());
                jsonObject.put("dialTaskId",taskTestData.getTaskId());
                jsonObject.put("reportTime",dataFormat.format(System.currentTimeMillis()));
                jsonObject.put("requester","4");
                jsonObject.put("probeVersion", "2.5.1");
                // factory, clientFactory and clientModel are only added when system params are
                // loaded, so a report may lack all three.
                if(SCSP.getSystemParams() != null){
                    jsonObject.put("factory",SCSP.getSystemParams().getSpid());
                    jsonObject.put("clientFactory",BuildUtil.getFactory());
                    jsonObject.put("clientModel",BuildUtil.getModel());
                }
                jsonObject.put("dataType","202");

                int netType = NetUtil2.getNetType(SCSP.getContext());
                // Maps the current connection to a code: unconnected or unknown to "0", Wi-Fi to
                // "1", ethernet to "2", mobile to "3". Any other value leaves netType out of the
                // report.
                switch (netType){
                    case NetType.TYPE_UNCONNECTED:
                    case NetType.TYPE_UNKNOW:
                        jsonObject.put("netType","0");
                        break;
                    case NetType.TYPE_MOBILE:
                        jsonObject.put("netType","3");
                        break;
                    case NetType.TYPE_WIFI:
                        jsonObject.put("netType","1");
                        break;
                    case NetType.TYPE_ETHERNET:
                        jsonObject.put("netType","2");
                        break;
                }
                if(SCSP.getConfigData() != null){
                    jsonObject.put("optName",SCSP.getConfigData().getOpt());
                    jsonObject.put("city",SCSP.getConfigData().getCity());
                    jsonObject.put("province",SCSP.getConfigData().getProvince());
                    jsonObject.put("area",SCSP.getConfigData().getArea());
                    jsonObject.put("probeId",SCSP.getConfigData().getProbeId());
                }
                // ipInfoData is never null from doInBackground, but its fields may be; the iface
                // field is not written to the report.
                if(ipInfoData != null){
                    JSONObject ipInfoJson = new JSONObject();
                    ipInfoJson.put("intranetIpv4",ipInfoData.getIntranetIpv4());
                    ipInfoJson.put("intranetIpv6",ipInfoData.getIntranetIpv6());
                    ipInfoJson.put("ipv4",ipInfoData.getIpv4());
                    ipInfoJson.put("ipv6",ipInfoData.getIpv6());
                    ipInfoJson.put("ipv4Port",ipInfoData.getIpv4Port());
                    ipInfoJson.put("ipv6Port",ipInfoData.getIpv6Port());
                    jsonObject.put("ipInfo",ipInfoJson);
                }
                // One gameTactics entry per ping result, in the order TaskCallable collected them;
                // the key is left out entirely when there are no ping results.
                if(taskTestData.getPingTestDataList() != null && taskTestData.getPingTestDataList().size() > 0){
                    JSONArray pingData = new JSONArray();
                    for(PingTest.PingTestData pingTestData : taskTestData.getPingTestDataList()){
                        JSONObject jsonObject2 = new JSONObject();
                        jsonObject2.put("target",pingTestData.getTarget());
                        jsonObject2.put("target6",pingTestData.getTarget6());
                        jsonObject2.put("busiType",pingTestData.getBusiType());
                        jsonObject2.put("ip",pingTestData.getIp());
                        jsonObject2.put("ip6",pingTestData.getIp6());


                        JSONObject pingJson = new JSONObject();
                        IpUtil.PingData ping = pingTestData.getPing();
                        if(ping != null){
                            pingJson.put("delay",ping.getAvg());
                            pingJson.put("loss",ping.getLossRate());
                            pingJson.put("jitter",ping.getMdev());
                            // errcode is 0 when the ping recorded at least one probe, and 1 when
                            // the total is zero.
                            if(ping.getTotal() > 0){
                                pingJson.put("errcode",0);
                            }else{
                                pingJson.put("errcode",1);
                            }
                            jsonObject2.put("ping",pingJson);
                        }

                        JSONObject ping6Json = new JSONObject();
                        IpUtil.PingData ping6 = pingTestData.getPing6();
                        if(ping6 != null){
                            ping6Json.put("delay",ping6.getAvg());
                            ping6Json.put("loss",ping6.getLossRate());
                            ping6Json.put("jitter",ping6.getMdev());
                            if(ping6.getTotal() > 0){
                                ping6Json.put("errcode",0);
                            }else{
                                ping6Json.put("errcode",1);
                            }
                            jsonObject2.put("ping6",ping6Json);
                        }

                        // These variables are shared by the IPv6 and IPv4 traceroute blocks below;
                        // each block gives them fresh objects before use, so no data carries over
                        // between the two.
                        JSONObject traceJson;
                        StringBuffer ip;
                        StringBuffer delay;
                        StringBuffer lost;
                        // Each traceroute becomes three parallel comma-joined strings, one entry
                        // per hop in list order and each entry followed by a comma, e.g. two hops
                        // give "A,B," for ip and "12,30," for delay.
                        PingUtil2.TracerouteData tracerouteData = pingTestData.getTrace6();
                        if(tracerouteData != null){
                            if(tracerouteData.getList() != null && tracerouteData.getList().size() > 0){
                                traceJson = new JSONObject();
                                ip = new StringBuffer();
                                delay = new StringBuffer();
                                lost = new StringBuffer();
                                for (PingUtil2.TracerouteData.TracerouteTtlData ttlData : tracerouteData.getList()){
                                    if(!TextUtils.isEmpty(ttlData.getFromIp())){
                                        ip.append(ttlData.getFromIp() + ",");
                                    }else{
                                        // A hop with no reply address is written as "::" so that
                                        // positions in ip, delay and lost stay aligned.
                                        ip.append("::,");
                                    }
                                    delay.append(ttlData.getTime() + ",");

                                    // Per-hop loss as a percentage: 3 successes out of 4 give
                                    // 0.75, then 0.25, then 25.00, appended as "25.00,".
                                    double paclosrate = ttlData.getSuc() / (double) ttlData.getTotal();
                                    paclosrate = 1 - paclosrate;
                                    paclosrate = paclosrate * 100;
                                    // Locale.US keeps the decimal separator a dot, so the commas
                                    // between entries stay unambiguous under locales that use a
                                    // decimal comma.
                                    String pacStr = String.format(Locale.US, "%.2f,", paclosrate);
                                    lost.append(pacStr);
                                }
                                traceJson.put("ip",ip.toString());
                                traceJson.put("delay",delay.toString());
                                traceJson.put("lost",lost.toString());

                                jsonObject2.put("traceroute6",traceJson);
                            }

                        }

                        tracerouteData = pingTestData.getTrace();
                        if(tracerouteData != null){
                            if(tracerouteData.getList() != null && tracerouteData.getList().size() > 0){
                                traceJson = new JSONObject();
                                ip = new StringBuffer();
                                delay = new StringBuffer();
                                lost = new StringBuffer();
                                for (PingUtil2.TracerouteData.TracerouteTtlData ttlData : tracerouteData.getList()){
                                    if(!TextUtils.isEmpty(ttlData.getFromIp())){
                                        ip.append(ttlData.getFromIp() + ",");
                                    }else{
                                        ip.append("0.0.0.0,");
                                    }
                                    delay.append(ttlData.getTime() + ",");

                                    double paclosrate = ttlData.getSuc() / (double) ttlData.getTotal();
                                    paclosrate = 1 - paclosrate;
                                    paclosrate = paclosrate * 100;
                                    String pacStr = String.format(Locale.US, "%.2f,", paclosrate);
                                    lost.append(pacStr);
                                }
                                traceJson.put("ip",ip.toString());
                                traceJson.put("delay",delay.toString());
                                traceJson.put("lost",lost.toString());

                                jsonObject2.put("traceroute",traceJson);
                            }

                        }
                        pingData.put(jsonObject2);
                    }
                    jsonObject.put("gameTactics",pingData);
                }

                // Each website result becomes one entry with optional http and http6 objects; the
                // websiteTactics key is left out when there are no results.
                if(taskTestData.getWebsiteTestDataList() != null && taskTestData.getWebsiteTestDataList().size() > 0){
                    List<WebsiteTest.WebsiteTestData> websiteTestDataList = taskTestData.getWebsiteTestDataList();
                    JSONArray websiteDataJsonArray = new JSONArray();
                    for (WebsiteTest.WebsiteTestData websiteTestData : websiteTestDataList){
                        JSONObject websiteJson = new JSONObject();
                        websiteJson.put("busiType",websiteTestData.getBusiType());
                        websiteJson.put("target",websiteTestData.getTarget());
                        websiteJson.put("target6",websiteTestData.getTarget6());
                        websiteJson.put("ip",websiteTestData.getIp());
                        websiteJson.put("ip6",websiteTestData.getIp6());

                        if(websiteTestData.getHttp() != null){
                            WebsiteTest.WebHttpData webHttpData = websiteTestData.getHttp();
                            JSONObject httpJson = new JSONObject();
                            httpJson.put("realIp",webHttpData.getRealIp());
                            httpJson.put("dnsDelay",webHttpData.getDnsDelay());
                            httpJson.put("tcpDelay",webHttpData.getTcpDelay());
                            httpJson.put("firstPackageDelay",webHttpData.getFirstPackageDelay());
                            httpJson.put("httpCode",webHttpData.getHttpCode());
                            httpJson.put("basePageSize",webHttpData.getBasePageSize());
                            httpJson.put("basePageTime",webHttpData.getBasePageTime());
                            httpJson.put("basePageRate",webHttpData.getBasePageRate());
                            websiteJson.put("http",httpJson);
                        }

                        // The IPv6 HTTP metrics use the same keys as the IPv4 ones, under http6
                        // instead of http.
                        if(websiteTestData.getHttp6() != null){
                            WebsiteTest.WebHttpData webHttpData = websiteTestData.getHttp6();
                            JSONObject httpJson = new JSONObject();
                            httpJson.put("realIp",webHttpData.getRealIp());
                            httpJson.put("dnsDelay",webHttpData.getDnsDelay());
                            httpJson.put("tcpDelay",webHttpData.getTcpDelay());
                            httpJson.put("firstPackageDelay",webHttpData.getFirstPackageDelay());
                            httpJson.put("httpCode",webHttpData.getHttpCode());
                            httpJson.put("basePageSize",webHttpData.getBasePageSize());
                            httpJson.put("basePageTime",webHttpData.getBasePageTime());
                            httpJson.put("basePageRate",webHttpData.getBasePageRate());
                            websiteJson.put("http6",httpJson);
                        }

                        websiteDataJsonArray.put(websiteJson);
                    }
                    jsonObject.put("websiteTactics",websiteDataJsonArray);
                }
                // Sent only when building the JSON succeeded; any exception up to here, including
                // from KafkaUtil, drops this task's report without affecting the others.
                KafkaUtil.reportData(taskTestData.getKafkaUrl(),taskTestData.getKafkaTopic(),jsonObject);

            }catch (Exception e){
                // the report is dropped silently on any failure
            }
        }


        /**
         * Runs one task: all its ping tactics on a five-thread pool, then all its website tactics
         * on a single thread, and gathers both into one TaskTestData.
         */
        private class TaskCallable implements Callable<TaskTestData> {
            private TacticsData tacticsData;
            private String iface;

            public TaskCallable(String iface,TacticsData tacticsData){
                this.tacticsData = tacticsData;
                this.iface = iface;
            }

            @Override
            public TaskTestData call() throws Exception {
                // A task without dial tactics yields null, which do_task keeps and reportData
                // skips.
                if(tacticsData == null || tacticsData.getDialTacticsData() == null){
                    return null;
                }
                try{
                    SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    TaskTestData taskTestData = new TaskTestData();
                    taskTestData.setTaskId(tacticsData.getTaskId());
                    taskTestData.setKafkaUrl(tacticsData.getKafkaUrl());
                    taskTestData.setKafkaTopic(tacticsData.getKafkaTopic());
                    // Collect time is taken before any probe runs, so it marks the start of the
                    // task.
                    taskTestData.setCollectTime(dataFormat.format(System.currentTimeMillis()));

                    List<PingTest.PingTacticsData> pingTacticsDataList = tacticsData.getDialTacticsData().getGameTactics();
                    List<WebsiteTest.WebsiteTacticsData> websiteTacticsDataList = tacticsData.getDialTacticsData().getWebsiteTactics();

                    if(pingTacticsDataList != null && pingTacticsDataList.size() > 0){
                        List<PingTest.PingTestData> list = new ArrayList<>();
                        // Up to five pings run in parallel. The pool is shut down after the results are collected.
                        ExecutorService executorService = Executors.newFixedThreadPool(5);
                        List<FutureTask<PingTest.PingTestData>> futureTaskList = new ArrayList<>();
                        for (PingTest.PingTacticsData pingTacticsData : pingTacticsDataList){
                            // When an interface name is given, it is appended to the IPv6 target
                            // as "target%iface". This changes the shared tactic object in place,
                            // so running the same object again would append the suffix a second
                            // time.
                            if(!TextUtils.isEmpty(pingTacticsData.getTarget6())){
                                if(!TextUtils.isEmpty(iface)){
                                    pingTacticsData.setTarget6(pingTacticsData.getTarget6() + "%" + iface);
                                }
                            }

                            PingTest.PingCallable pingCallable = new PingTest.PingCallable(pingTacticsData);
                            FutureTask<PingTest.PingTestData> futureTask = new FutureTask<>(pingCallable);
                            futureTaskList.add(futureTask);
                            executorService.submit(futureTask);
                        }
                        for (FutureTask<PingTest.PingTestData> futureTask : futureTaskList){
                            try {
                                PingTest.PingTestData pingTestData = futureTask.get();
                                // Null ping results are dropped here, and failed pings are logged
                                // and dropped above, so the list can be shorter than the tactics
                                // list.
                                if(pingTestData != null){
                                    list.add(pingTestData);
                                }
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        executorService.shutdown();
                        taskTestData.setPingTestDataList(list);
                    }

                    if(websiteTacticsDataList != null && websiteTacticsDataList.size() > 0){
                        List<WebsiteTest.WebsiteTestData> list = new ArrayList<>();
                        // A single thread runs the website tests one after another in list order,
                        // unlike the parallel pings.
                        ExecutorService executorService = Executors.newFixedThreadPool(1);
                        List<FutureTask<WebsiteTest.WebsiteTestData>> futureTaskList = new ArrayList<>();
                        for (WebsiteTest.WebsiteTacticsData websiteTacticsData : websiteTacticsDataList){
                            WebsiteTest.WebsiteCallable websiteCallable = new WebsiteTest.WebsiteCallable(websiteTacticsData);
                            FutureTask<WebsiteTest.WebsiteTestData> futureTask = new FutureTask<>(websiteCallable);
                            futureTaskList.add(futureTask);
                            executorService.submit(futureTask);
                        }
                        // Waits for each website future in order; failures and null results are
                        // left out, as with pings.
                        for (FutureTask<WebsiteTest.WebsiteTestData> futureTask : futureTaskList){
                            try {
                                WebsiteTest.WebsiteTestData pingTestData = futureTask.get();
                                if(pingTestData != null){
                                    list.add(pingTestData);
                                }
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        executorService.shutdown();
                        // Pings finish before website tests start, since both lists are filled in
                        // sequence inside this call.
                        taskTestData.setWebsiteTestDataList(list);
                    }

                    // The lists stay null when the task had no tactics of that kind, which
                    // reportData checks before adding the section.
                    return taskTestData;
                }catch (Exception e){
                    e.printStackTrace();
                    return null;
                }
            }
        }

        /**
         * Result of one task as built by TaskCallable and read by reportData; the Kafka address
         * and topic are copied from the tactic so that each report goes where its task says.
         */
        private class TaskTestData{
            private String taskId;
            private String kafkaUrl;
            private String kafkaTopic;
            /**
             * Formatted as "yyyy-MM-dd HH:mm:ss" in the default time zone.
             */
            private String collectTime;
            private List<PingTest.PingTestData> pingTestDataList;
            private List<WebsiteTest.WebsiteTestData> websiteTestDataList;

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

            public List<PingTest.PingTestData> getPingTestDataList() {
                return pingTestDataList;
            }

            public void setPingTestDataList(List<PingTest.PingTestData> pingTestDataList) {
                this.pingTestDataList = pingTestDataList;
            }

            public List<WebsiteTest.WebsiteTestData> getWebsiteTestDataList() {
                return websiteTestDataList;
            }

            public void setWebsiteTestDataList(List<WebsiteTest.WebsiteTestData> websiteTestDataList) {
                this.websiteTestDataList = websiteTestDataList;
            }
        }

        /**
         * Address data collected once per run by getIpInfo; every field can be null when its
         * lookup failed.
         */
        private class IpInfoData{
            private String iface;
            private String intranetIpv4;
            private String intranetIpv6;
            private String ipv4;
            private String ipv6;
            /**
             * Ports are held as strings, already converted from the numeric values IpUtil
             * returned.
             */
            private String ipv4Port;
            private String ipv6Port;

            public String getIface() {
                return iface;
            }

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

        /**
         * One task parsed from the server reply; dialTacticsData is null when the reply had no
         * dialTactics for the task.
         */
        private class TacticsData{
              private String taskId;
              private String kafkaUrl;
              private String kafkaTopic;
              private DialTacticsData dialTacticsData;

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

            public DialTacticsData getDialTacticsData() {
                return dialTacticsData;
            }

            public void setDialTacticsData(DialTacticsData dialTacticsData) {
                this.dialTacticsData = dialTacticsData;
            }
        }

        /**
         * Probes of one task: gameTactics feeds PingTest and websiteTactics feeds WebsiteTest;
         * either list is null when absent or empty in the reply.
         */
        private class DialTacticsData{
            private List<PingTest.PingTacticsData> gameTactics;
            private List<WebsiteTest.WebsiteTacticsData> websiteTactics;

            public List<PingTest.PingTacticsData> getGameTactics() {
                return gameTactics;
            }

            public void setGameTactics(List<PingTest.PingTacticsData> gameTactics) {
                this.gameTactics = gameTactics;
            }

            public List<WebsiteTest.WebsiteTacticsData> getWebsiteTactics() {
                return websiteTactics;
            }

            public void setWebsiteTactics(List<WebsiteTest.WebsiteTacticsData> websiteTactics) {
                this.websiteTactics = websiteTactics;
            }
        };
    }
}
