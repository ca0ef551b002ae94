/*
 * Fetches the speed-test node list for the current user from a remote endpoint and delivers it to
 * an OnNodeListener, falling back to a cached list when the fetch or parse fails. getNode() marks
 * the manager running and posts one task to workHandler. That task does a synchronous JSON POST,
 * builds a NodeData with ping, TCP, traceroute, download and upload settings from each response
 * entry, and reports success, cached data or failure through mainHandler. The shared running flag
 * allows one request at a time and is rechecked after each slow step, so stopGetNode() or
 * release() stop further delivery. saveCacheNodeListData() keeps the higher-scored list.
 */
package com.meltara.ssmp.function.node;

import android.content.Context;
import android.text.TextUtils;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.UserInfo;
import com.meltara.basis.base.HandlerWorker;
import com.meltara.basis.function.strategy.data.StrategyData;
import com.meltara.basis.http.HttpUtil;
import com.meltara.scsp.utils.AppUtil;
import com.meltara.basis.util.JsonUtil;
import com.meltara.basis.util.NetUtil;
import com.meltara.scsp.utils.SpUtil;
import com.meltara.ssmp.function.node.data.NodeData;
import com.meltara.ssmp.function.node.data.NodeDownloadData;
import com.meltara.ssmp.function.node.data.NodeListData;
import com.meltara.ssmp.function.node.data.NodePingData;
import com.meltara.ssmp.function.node.data.NodeTcpData;
import com.meltara.ssmp.function.node.data.NodeTracerouteData;
import com.meltara.ssmp.function.node.data.NodeUploadData;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NodeManager extends HandlerWorker implements INode {

    /**
     * Replaced on each getNode() and cleared by release(); callbacks posted earlier check it
     * before calling, so a release drops them.
     */
    private OnNodeListener listener;
    private StrategyData strategy;
    private UserInfo userInfo;
    private Context context;
    private List<Object> pendingList = null;
    private NodeConfig config;
    private String[] regions = {"\u5317\u4eac:\u5317\u4eac\u4e3b\u57ce", "\u91cd\u5e86:\u91cd\u5e86\u4e3b\u57ce",
            "\u6cb3\u5357:\u90d1\u5dde", "\u6d59\u6c5f:\u676d\u5dde", "\u5929\u6d25:\u5929\u6d25\u4e3b\u57ce",
            "\u5c71\u897f:\u592a\u539f", "\u5185\u8499:\u547c\u548c\u6d69\u7279", "\u8fbd\u5b81:\u6c88\u9633",
            "\u4e0a\u6d77:\u4e0a\u6d77\u4e3b\u57ce", "\u6c5f\u82cf:\u5357\u4eac", "\u798f\u5efa:\u798f\u5dde",
            "\u5c71\u4e1c:\u6d4e\u5357", "\u6e56\u5317:\u6b66\u6c49", "\u6e56\u5357:\u957f\u6c99",
            "\u6d77\u5357:\u6d77\u53e3", "\u8d35\u5dde:\u8d35\u9633", "\u9655\u897f:\u897f\u5b89"};

    /**
     * These overloads pass null for the strategy or config they lack.
     */
    @Override
    public void getNode(Context context, OnNodeListener listener) {
        getNode(context, null, null, listener);
    }

    @Override
    public void getNode(Context context, StrategyData strategy, OnNodeListener listener) {
        getNode(context, strategy, null, listener);
    }

    @Override
    public void getNode(Context context, NodeConfig nodeConfig, OnNodeListener listener) {
        getNode(context, null, nodeConfig, listener);
    }

    @Override
    public void getNode(Context context, StrategyData strategy, NodeConfig nodeConfig, OnNodeListener listener) {
        // A second call while a request is in progress throws instead of queuing, and a call made
        // before the SDK user info exists throws before any state changes.
        if (running) {
            throw new RuntimeException("Node Already Running!");
        } else if (MeltaRa.getUserInfo() == null) {
            throw new NullPointerException("请先初始化SDK！");
        }
        // running is set before the fields are filled; the task posted below reads those fields,
        // and stopGetNode() can clear running at any point.
        running = true;
        startThread();
        userInfo = MeltaRa.getUserInfo();
        this.context = context;
        this.strategy = strategy;
        this.config = nodeConfig;
        this.listener = listener;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // A stop that happened before this task got to run ends it with no callbacks at
                // all.
                if (!running) {
                    return;
                }
                // onGetNode is posted before the request, so the listener hears of the start ahead
                // of any result.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (NodeManager.this.listener != null) {
                            NodeManager.this.listener.onGetNode();
                        }
                    }
                });
                if (config == null) {
                    config = new NodeConfig();
                }
                String url = "https://speedtest.example:8443/gnsts-sdk-interface/appSDKAction/speedRequest.action";
                Map<String, Object> param = new HashMap<String, Object>();
                // Location and operator filters are sent only when a strategy was given.
                if (NodeManager.this.strategy != null) {
                    param.put("province", NodeManager.this.strategy.getProvince());
                    param.put("city", NodeManager.this.strategy.getCity());
                    param.put("area", NodeManager.this.strategy.getArea());
                    param.put("opt", NodeManager.this.strategy.getOpt());
                }
                // The token is the current time in milliseconds as a string.
                param.put("token", System.currentTimeMillis() + "");
                param.put("spid", userInfo.getSpid());
                param.put("uid", userInfo.getUid());
                param.put("developerKey", userInfo.getAppKey());
                param.put("uuid", userInfo.getUuid());
                param.put("devType", userInfo.getEquipmentType());
                param.put("version", "1.5.0");
                param.put("p", 1);
                String inIp = null;
                // Maps the NetUtil type to the request's netType code and picks the local IP for
                // that type: -1 or 0 give 0 with no IP, 1 gives 3, 2 gives 1 and 3 gives 2. For
                // example, a Wi-Fi connection (2) sends netType 1 plus the Wi-Fi IP; any other
                // value sends no netType.
                switch (NetUtil.getNetType(NodeManager.this.context)) {
                    case -1:
                    case 0: //none
                        param.put("netType", 0);
                        break;
                    case 1: //mobile
                        param.put("netType", 3);
                        inIp = NetUtil.Mobile.getIp();
                        break;
                    case 2: //wifi
                        param.put("netType", 1);
                        inIp = NetUtil.Wifi.getIp(NodeManager.this.context);
                        break;
                    case 3: //eth
                        param.put("netType", 2);
                        inIp = NetUtil.Ethernet.getIp();
                        break;
                }
                // intranetIp is left out when no type matched or the lookup returned null.
                if (inIp != null) {
                    param.put("intranetIp", inIp);
                }

                Map<String, String> headMap = new HashMap<>();
                headMap.put("Content-Type", "application/json; charset=UTF-8");
                headMap.put("User-Agent", "speedsdk-androidtv:" + userInfo.getUuid() + "-" + System.currentTimeMillis() + "-" + AppUtil.getMyPid());
                // Blocks this task until HttpUtil.postSync returns; the body is the parameter map
                // serialised as JSON.
                HttpUtil.HttpResponseData response = HttpUtil.postSync(url, new JSONObject(param).toString(), headMap);
                // stopGetNode() may have run during the blocking call, so nothing is delivered
                // once running is false.
                if (!running) {
                    return;
                }
                // These defaults are always overwritten from the response before the list can be
                // delivered, because delivery needs status 1 and that path sets all three.
                final NodeListData nodeListData = new NodeListData();
                nodeListData.setSpeedType(2);
                nodeListData.setOptTest(0);
                nodeListData.setUpBdRate(0.1);
                List<NodeData> nodeList = new ArrayList<NodeData>();
                boolean isOk = false;
                // Parsing happens only for an HTTP 200 with a non-empty body; anything else falls
                // through to the cache.
                if (response != null && response.getRespCode() == HttpURLConnection.HTTP_OK && !TextUtils.isEmpty(response.getRespData())) {
                    // Any exception while parsing is swallowed and leaves isOk false, so the
                    // cached list is used instead.
                    try {
                        JSONObject jo = new JSONObject(response.getRespData());
                        // Only status 1 counts as success; any other value skips parsing and
                        // leaves isOk false.
                        if (JsonUtil.jsonToInt(jo, "status") == 1) {
                            nodeListData.setSpeedType(JsonUtil.jsonToInt(jo, "speedType"));
                            nodeListData.setSessionId(JsonUtil.jsonToString(jo, "sessionId"));
                            nodeListData.setOptTest(JsonUtil.jsonToInt(jo, "optTest"));
                            nodeListData.setOptRate(JsonUtil.jsonToString(jo, "optRate"));
                            nodeListData.setUpBdRate(JsonUtil.jsonToDouble(jo, "upBdRate"));
                            if (!running) {
                                return;
                            }
                            JSONArray array = JsonUtil.jsonToArra(jo, "speedTestTactics");
                            if (array != null && array.length() > 0) {
                                // The loop also stops on cancel, and the running check after
                                // parsing then discards the partial list.
                                for (int i = 0; i < array.length() && running; i++) {
                                    JSONObject nodeJo = JsonUtil.arrayGetObject(array, i);
                                    // Entries that are not JSON objects are skipped rather than
                                    // failing the whole list.
                                    if (nodeJo == null) {
                                        continue;
                                    }
                                    NodeData nodeData = new NodeData();
                                    //ping数据
                                    JSONObject pingTacticsJo = JsonUtil.jsonToObject(nodeJo, "pingTactics");
                                    if (pingTacticsJo != null) {
                                        NodePingData nodePingData = new NodePingData();
                                        nodePingData.setTimeout(JsonUtil.jsonToInt(pingTacticsJo, "timeout"));
                                        nodePingData.setHost(JsonUtil.jsonToString(pingTacticsJo, "host"));
                                        nodePingData.setTimes(JsonUtil.jsonToInt(pingTacticsJo, "times"));
                                        nodePingData.setPort(JsonUtil.jsonToInt(pingTacticsJo, "port"));
                                        nodeData.setNodePing(nodePingData);
                                        // TCP and traceroute targets reuse the ping host, port,
                                        // timeout and count, so a node without pingTactics gets
                                        // none of the three.
                                        nodeData.setNodeTcp(new NodeTcpData(nodePingData.getHost(), nodePingData.getPort(), nodePingData.getTimeout(), nodePingData.getTimes()));
                                        nodeData.setNodeTraceroute(new NodeTracerouteData(nodePingData.getHost(), nodePingData.getPort(), nodePingData.getTimeout(), nodePingData.getTimes()));
                                    }
                                    //下载数据
                                    JSONObject downSpeedTacticsJo = JsonUtil.jsonToObject(nodeJo, "downSpeedTactics");
                                    if (downSpeedTacticsJo != null) {
                                        NodeDownloadData nodeDownloadData = new NodeDownloadData();
                                        nodeDownloadData.setDownTime(JsonUtil.jsonToInt(downSpeedTacticsJo, "downTime"));
                                        nodeDownloadData.setFilePath(JsonUtil.jsonToString(downSpeedTacticsJo, "filePath"));
                                        nodeDownloadData.setIgnoreTime(JsonUtil.jsonToInt(downSpeedTacticsJo, "ignoreTime"));
                                        nodeDownloadData.setIntervalTime(JsonUtil.jsonToInt(downSpeedTacticsJo, "intervalTime"));
                                        nodeDownloadData.setNodeIP(JsonUtil.jsonToString(downSpeedTacticsJo, "nodeIP"));
                                        nodeDownloadData.setOverTime(JsonUtil.jsonToInt(downSpeedTacticsJo, "overTime"));
                                        nodeDownloadData.setPort(JsonUtil.jsonToInt(downSpeedTacticsJo, "port"));
                                        nodeDownloadData.setThreadNum(JsonUtil.jsonToInt(downSpeedTacticsJo, "threadNum"));
                                        nodeDownloadData.setNodeName(JsonUtil.jsonToString(downSpeedTacticsJo, "nodeName"));
                                        nodeDownloadData.setNodeType(JsonUtil.jsonToInt(downSpeedTacticsJo, "nodeType"));
                                        nodeDownloadData.setNodeDistance(JsonUtil.jsonToString(downSpeedTacticsJo, "nodeDistance"));
                                        nodeDownloadData.setTcpPort(JsonUtil.jsonToInt(downSpeedTacticsJo, "tcpPort"));
                                        nodeDownloadData.setUdpPort(JsonUtil.jsonToInt(downSpeedTacticsJo, "udpPort"));
                                        // NodeDownloadThread sends this header verbatim in place
                                        // of its own GET request when it is not empty.
                                        nodeDownloadData.setHttpHeader(JsonUtil.jsonToString(downSpeedTacticsJo, "header"));
                                        // In NodeDownloadThread only the exact value "https" makes
                                        // the download use TLS; any other value, or none, uses a
                                        // plain socket.
                                        nodeDownloadData.setProtocol(JsonUtil.jsonToString(downSpeedTacticsJo, "protocol"));
                                        nodeData.setNodeDownload(nodeDownloadData);
                                    }
                                    //上传数据
                                    JSONObject upSpeedTacticsJo = JsonUtil.jsonToObject(nodeJo, "upSpeedTactics");
                                    if (upSpeedTacticsJo != null) {
                                        NodeUploadData nodeUploadData = new NodeUploadData();
                                        nodeUploadData.setUpTime(JsonUtil.jsonToInt(upSpeedTacticsJo, "upTime"));
                                        nodeUploadData.setFilePath(JsonUtil.jsonToString(upSpeedTacticsJo, "filePath"));
                                        nodeUploadData.setIgnoreTime(JsonUtil.jsonToInt(upSpeedTacticsJo, "ignoreTime"));
                                        nodeUploadData.setIntervalTime(JsonUtil.jsonToInt(upSpeedTacticsJo, "intervalTime"));
                                        nodeUploadData.setNodeIP(JsonUtil.jsonToString(upSpeedTacticsJo, "nodeIP"));
                                        nodeUploadData.setOverTime(JsonUtil.jsonToInt(upSpeedTacticsJo, "overTime"));
                                        nodeUploadData.setPort(JsonUtil.jsonToInt(upSpeedTacticsJo, "port"));
                                        nodeUploadData.setThreadNum(JsonUtil.jsonToInt(upSpeedTacticsJo, "threadNum"));
                                        nodeUploadData.setNodeType(JsonUtil.jsonToInt(upSpeedTacticsJo, "nodeType"));
                                        nodeUploadData.setTcpPort(JsonUtil.jsonToInt(upSpeedTacticsJo, "tcpPort"));
                                        nodeUploadData.setUpdPort(JsonUtil.jsonToInt(upSpeedTacticsJo, "udpPort"));
                                        nodeUploadData.setHttpHeader(JsonUtil.jsonToString(upSpeedTacticsJo, "header"));
                                        nodeUploadData.setProtocol(JsonUtil.jsonToString(upSpeedTacticsJo, "protocol"));
                                        nodeData.setNodeUpload(nodeUploadData);
                                    }
                                    // A node is kept even when it has none of the three tactics.
                                    nodeList.add(nodeData);
                                }
                                // An array that yields no nodes leaves isOk false, the same as an
                                // error response.
                                if (nodeList.size() > 0) {
                                    nodeListData.setNodeList(nodeList);
                                    isOk = true;
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
                if (!running) {
                    return;
                }
                if (!isOk) {
                    // Falls back to the list last stored by saveCacheNodeListData().
                    final NodeListData cachedData = getCachedNodeList();
                    if (cachedData != null) {
                        if (!running) {
                            return;
                        }
                        // running is cleared before posting, so a later stopGetNode() or
                        // reportFailure() does nothing and a new getNode() may start; stopThread()
                        // then runs from mainHandler.
                        running = false;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopThread();
                                if (NodeManager.this.listener != null) {
                                    NodeManager.this.listener.onGetNodeSuccess(cachedData);
                                }
                            }
                        });
                    } else {
                        // Failure is reported only when neither the server nor the cache produced
                        // a list.
                        reportFailure(30101, "获取测速节点失败");
                    }
                } else {
                    if (!running) {
                        return;
                    }
                    running = false;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopThread();
                            if (NodeManager.this.listener != null) {
                                NodeManager.this.listener.onGetNodeSuccess(nodeListData);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 获取缓存节点数据
     */
    private NodeListData getCachedNodeList() {
        // Reads the list stored under the same key that saveCacheNodeListData() writes; callers
        // treat null as no cached list.
        return (NodeListData) SpUtil.get("com.meltara.scsp.nodes");
    }

    @Override
    public void saveCacheNodeListData(NodeListData nodeListData) {
        if (nodeListData == null) {
            return;
        }
        NodeListData cachedData = getCachedNodeList();
        // The new list replaces the cache unless the cached score is strictly higher: with a
        // cached score of 80, a new list scoring 70 is dropped, while one scoring 80 replaces it.
        if (cachedData != null && cachedData.getScore() > nodeListData.getScore()) {
            return;
        }
        SpUtil.save("com.meltara.scsp.nodes", nodeListData);
    }

    @Override
    public void stopGetNode() {
        // Does nothing when no request is in progress, so a cancel callback is never sent twice
        // for one request.
        if (!running) {
            return;
        }
        running = false;
        stopThread();
        // Captures this request's listener; the check below also needs the field to be non-null,
        // so a release() before the posted callback runs suppresses onGetNodeCancel.
        final OnNodeListener cancelListener = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelListener != null && listener != null) {
                    cancelListener.onGetNodeCancel();
                }
            }
        });
    }

    @Override
    public void release() {
        // Unlike stopGetNode(), this sends no cancel callback, and clearing the listener drops any
        // success or failure callback already posted.
        running = false;
        listener = null;
        stopThread();
    }

    /**
     * 处理失败通知
     */
    private void reportFailure(final int errCode, final String msg) {
        // Only the first outcome of a request is reported; once running is false, later failures
        // are ignored.
        if (!running) {
            return;
        }
        running = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopThread();
                if (listener != null) {
                    listener.onGetNodeFail(errCode, msg);
                }
            }
        });
    }

}
