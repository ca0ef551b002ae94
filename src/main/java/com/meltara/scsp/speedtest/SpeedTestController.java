/*
 * Runs one network speed test from start to finish and reports it to a listener and to a backend
 * report. A call to startSpeedTest resets the per-run fields and fetches a strategy. Node mode
 * (testMode 1) then goes: test nodes, speed-up query, ping, download, a one-second pause, upload,
 * finishTest. P2P mode (testMode 2) goes: P2P strategy, speed-up query, ping, P2P test,
 * finishTest. Terminal, signal and wifi data are gathered in a side chain started alongside the
 * node or P2P fetch. Each module answers through the On*Listener methods, which post the next step
 * to workHandler; every step first checks the shared running flag, so a stop or failure cuts the
 * chain short.
 */
package com.meltara.scsp.speedtest;

import android.content.Context;
import android.text.TextUtils;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.base.HandlerWorker;
import com.meltara.basis.function.operator.data.OperatorData;
import com.meltara.basis.function.strategy.IStrategy;
import com.meltara.basis.function.strategy.OnStrategyListener;
import com.meltara.basis.function.strategy.Strategy;
import com.meltara.basis.function.strategy.data.StrategyData;
import com.meltara.basis.kafka.KafkaUtil;
import com.meltara.basis.util.IpUtil;
import com.meltara.basis.util.JsonUtil;
import com.meltara.basis.util.LogUtil;
import com.meltara.basis.util.LtUtil;
import com.meltara.basis.util.NetUtil;
import com.meltara.scsp.speedtest.data.PrepareData;
import com.meltara.scsp.speedtest.data.SpeedData;
import com.meltara.scsp.utils.annotation.NetType;
import com.meltara.sqmp.function.signal.ISignal;
import com.meltara.sqmp.function.signal.OnSignalListener;
import com.meltara.sqmp.function.signal.SignalFetcher;
import com.meltara.sqmp.function.signal.data.SignalData;
import com.meltara.sqmp.function.terminal.ITerminal;
import com.meltara.sqmp.function.terminal.OnTerminalListener;
import com.meltara.sqmp.function.terminal.TerminalInfoProvider;
import com.meltara.sqmp.function.terminal.data.TerminalData;
import com.meltara.sqmp.function.wifi.IWifi;
import com.meltara.sqmp.function.wifi.OnWifiListener;
import com.meltara.sqmp.function.wifi.WifiFetcher;
import com.meltara.sqmp.function.wifi.data.WifiData;
import com.meltara.ssmp.SSMPConfig;
import com.meltara.ssmp.function.download.DownloadConfig;
import com.meltara.ssmp.function.download.DownloadSpeedTest;
import com.meltara.ssmp.function.download.IDownload;
import com.meltara.ssmp.function.download.OnDownloadListener;
import com.meltara.ssmp.function.download.data.DownloadData;
import com.meltara.ssmp.function.node.INode;
import com.meltara.ssmp.function.node.NodeConfig;
import com.meltara.ssmp.function.node.NodeManager;
import com.meltara.ssmp.function.node.OnNodeListener;
import com.meltara.ssmp.function.node.data.NodeData;
import com.meltara.ssmp.function.node.data.NodeDownloadData;
import com.meltara.ssmp.function.node.data.NodeListData;
import com.meltara.ssmp.function.node.data.NodePingData;
import com.meltara.ssmp.function.node.data.NodeUploadData;
import com.meltara.ssmp.function.p2p.IP2P;
import com.meltara.ssmp.function.p2p.OnP2PListener;
import com.meltara.ssmp.function.p2p.P2PConfig;
import com.meltara.ssmp.function.p2p.P2PManager;
import com.meltara.ssmp.function.p2p.data.P2PData;
import com.meltara.ssmp.function.p2pstrategy.IP2PStrategy;
import com.meltara.ssmp.function.p2pstrategy.OnP2PStrategyListener;
import com.meltara.ssmp.function.p2pstrategy.P2PStrategyFetcher;
import com.meltara.ssmp.function.p2pstrategy.data.P2PStrategyData;
import com.meltara.ssmp.function.ping.IPing;
import com.meltara.ssmp.function.ping.OnPingListener;
import com.meltara.ssmp.function.ping.PingConfig;
import com.meltara.ssmp.function.ping.PingExecutor;
import com.meltara.ssmp.function.ping.data.PingData;
import com.meltara.ssmp.function.upload.IUpload;
import com.meltara.ssmp.function.upload.OnUploadListener;
import com.meltara.ssmp.function.upload.UploadConfig;
import com.meltara.ssmp.function.upload.UploadSpeedTester;
import com.meltara.ssmp.function.upload.data.UploadData;
import com.meltara.ssop.function.query.IQuery;
import com.meltara.ssop.function.query.OnQueryListener;
import com.meltara.ssop.function.query.QueryImpl;
import com.meltara.ssop.function.speedup.data.SpeedupData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 主控制模块
 */
public class SpeedTestController extends HandlerWorker
		implements OnStrategyListener, ISpeedTest, OnSignalListener, OnTerminalListener, OnWifiListener, OnDownloadListener,
		OnNodeListener, OnP2PListener, OnP2PStrategyListener, OnPingListener, OnUploadListener, OnQueryListener {

	/**
	 * Kept from startSpeedTest and passed to every module that is started later in the run.
	 */
	private Context context;
	/**
	 * May stay null if the caller gave none. In that case the node or P2P-strategy step builds
	 * one, so it is non-null by the time ping, download and upload read it.
	 */
	private SSMPConfig config;

	/**
	 * Cleared by release(); the posted main-thread callbacks re-read this field, so a released
	 * controller sends no further events.
	 */
	private OnSpeedTestListener listener;

	/**
	 * Module instances are created lazily on first use and reused across runs; stopAllModules
	 * stops them and release() releases them.
	 */
	private IStrategy strategy;
	private ITerminal terminal;
	private ISignal signal;
	private IWifi wifi;
	private IP2PStrategy p2pStrategy;
	private IP2P p2p;
	private IQuery speedupQuery;
	private INode node;
	private IPing ping;
	private IDownload download;
	private IUpload upload;

	/**
	 * Per-run results; startSpeedTest resets them on the worker thread before the strategy fetch,
	 * except nodeListData and sessionId, which are only overwritten when node data arrives.
	 */
	private StrategyData strategyData;
	private P2PStrategyData p2pStrategyData;
	private OperatorData operatorData;
	private NodeListData nodeListData;
	private NodePingData nodePingData;
	/**
	 * Filled from every node in the list; index 0 also supplies the interval, duration and
	 * test-server name used later.
	 */
	private List<NodeDownloadData> nodeDownloads;
	private List<NodeUploadData> nodeUploads;

	private SpeedupData speedupData;

	private int testMode = 1; // 测速模式(1、节点测速 2、p2p测速)
	private int optTest = 0; // 运营商提速测试标志，0：非运营商提速，1：运营商提速
	private double upBdRate = 0.1; // 上行占比
	private String optRate; // 运营商提速限定范围
	/**
	 * Copied from the node list and sent with both the success and the failure report.
	 */
	private String sessionId;

	/**
	 * Any of these left null by a failed fetch is replaced in finishTest by the value MeltaRa
	 * returns.
	 */
	private TerminalData terminalData;
	private SignalData signalData;
	private WifiData wifiData;
	private PingData pingData;
	private DownloadData downloadResult;
	private UploadData uploadResult;
	/**
	 * Created only when optTest > 0 and the speed-up status is "speed-on"; holds adjusted speeds,
	 * and when non-empty its statistics replace the raw result sent to the listener.
	 */
	private DownloadData downloadSpeedSamples;
	private UploadData uploadSpeedSamples;

	/**
	 * Set once the single retry ping is in flight, so a second failure is passed on instead of
	 * retried again, and so onPingStart stays silent for the retry.
	 */
	private boolean pingFallbackUsed = false;
	private String pingFallbackHost = "www.baidu.com";

	/**
	 * Raw records collected from download and upload callbacks; cleared at each start and attached
	 * to the report.
	 */
	private List<Object[]> pendingRecords = new ArrayList<>();

	@Override
	public void startSpeedTest(final Context context, final OperatorData operatorData, final OnSpeedTestListener listener) {
		startSpeedTest(context, null, operatorData, listener);
	}

	@Override
	public void startSpeedTest(final Context context, SSMPConfig config, final OperatorData operatorData,
			final OnSpeedTestListener listener) {
		// A second start while one is running is refused with code 60001 rather than restarting
		// the shared state.
		if (running) {
			if (null != listener) {
				listener.onSpeedTestFail(60001, "SpeedTest Already Running");
			}
			return;
		}
		// The flag and the listener are set before the work is posted, so the guard above blocks
		// re-entry at once.
		pendingRecords.clear();
		running = true;
		startThread();
		this.context = context;
		this.operatorData = operatorData;
		this.config = config;
		this.listener = listener;
		// 任务：通过后台服务器获取测速策略
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				// Resetting on the worker thread keeps it ordered after any work still queued from
				// a previous run.
				if (!running) return;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (null != SpeedTestController.this.listener) {
							SpeedTestController.this.listener.onSpeedTestStart();
						}
					}
				});
				// 重置部分数据
				speedupData = null;
				strategyData = null;
				p2pStrategyData = null;
				nodePingData = null;
				nodeDownloads = new ArrayList<NodeDownloadData>();
				nodeUploads = new ArrayList<NodeUploadData>();

				// 重置 准备阶段数据
				prepareData = new PrepareData();

				testMode = 1; // 测速模式(1、节点测速 2、p2p测速)
				optTest = 0; // 运营商提速测试标志，0：非运营商提速，1：运营商提速
				upBdRate = 0.1; // 上行占比
				optRate = null;
				terminalData = null;
				signalData = null;
				wifiData = null;
				pingData = null;
				downloadResult = null;
				uploadResult = null;
				downloadSpeedSamples = null;
				uploadSpeedSamples = null;
				pingFallbackUsed = false;

				// A stop during the reset ends the run before any network request is made.
				if (!running) return;
				// 开始获取策略
				if (null == strategy) {
					strategy = new Strategy();
				}
				strategy.getStrategy(SpeedTestController.this.context, SpeedTestController.this);
			}
		});
		// 同时开启定位
		LtUtil.locationOnce(this.context);
	}

	@Override
	public void stopSpeedTest() {
		if (!running) return;
		running = false;
		stopAllModules();
		stopThread();
		// The listener is captured now, but the posted check also needs the field still set, so a
		// release() before the post runs suppresses the cancel event.
		final OnSpeedTestListener cancelListener = listener;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (cancelListener != null && null != listener) {
					cancelListener.onSpeedTestCancel();
				}
			}
		});
	}

	@Override
	public void release() {
		// 立即销毁
		running = false;
		listener = null;
		if (null != strategy) {
			strategy.release();
		}
		if (null != terminal) {
			terminal.release();
		}
		if (null != signal) {
			signal.release();
		}
		if (null != wifi) {
			wifi.release();
		}
		if (null != p2pStrategy) {
			p2pStrategy.release();
		}
		if (null != node) {
			node.release();
		}
		if (null != speedupQuery) {
			speedupQuery.release();
		}
		if (null != p2p) {
			p2p.release();
		}
		if (null != ping) {
			ping.release();
		}
		if (null != download) {
			download.release();
		}
		if (null != upload) {
			upload.release();
		}
		stopThread();
	}

	@Override
	public int getState() {
		// Returns 1 while a run is active and 0 otherwise.
		return running ? 1 : 0;
	}

	@Override
	public void onGetStrategy() {
		LogUtil.i(tag, "获取策略开始");
		if (!running) return;
		if (null != listener) {
			listener.onSpeedTestPrepareStart();
		}
	}

	@Override
	public void onGetStrategySuccess(StrategyData data) {
		LogUtil.i(tag, "获取策略成功：" + data);
		handleStrategy(data);
	}

	@Override
	public void onGetStrategyFail(int code, String msg) {
		LogUtil.i(tag, "获取策略失败");
		handleStrategy(null);
	}

	@Override
	public void onGetStrategyCancel() {

	}

	/**
	 * The strategy is stored before the post so the worker step and later reports see it.
	 */
	private void handleStrategy(final StrategyData data) {
		if (!running) return;
		strategyData = data;
		// 任务：获取测速节点或P2P策略，同时获取终端数据
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!running) return;
				if (null != strategyData) {
					// Only speed type 2 switches to P2P; with any other type, or with no strategy,
					// testMode keeps the value 1 set at start.
					if (strategyData.getSpeedType() == 2) {
						testMode = 2;
					}
				}
				switch (testMode) {
					case 1:
						if (null == node) {
							node = new NodeManager();
						}
						NodeConfig nodeConfig = new NodeConfig();
						if (null != config) {
							nodeConfig.setUserLocalNodes(config.isUserLocalNodes());
						}else{
							// Without a caller config, local nodes are allowed.
							nodeConfig.setUserLocalNodes(true);
						}
						node.getNode(context, strategyData, nodeConfig, SpeedTestController.this);
						break;
					case 2:
						if (null == p2pStrategy) {
							p2pStrategy = new P2PStrategyFetcher();
						}
						p2pStrategy.getP2PStrategy(context, strategyData, SpeedTestController.this);
						break;
				}
				// 同时获取终端数据
				if (null == terminal) {
					terminal = new TerminalInfoProvider();
				}
				terminal.getTerminal(context, strategyData, SpeedTestController.this);
			}
		});
	}

	@Override
	public void onGetTerminal() {
		LogUtil.i(tag, "获取手机数据开始");
	}

	@Override
	public void onGetTerminalSuccess(TerminalData data) {
		LogUtil.i(tag, "获取手机数据成功：" + data);
		handleTerminal(data);
	}

	@Override
	public void onGetTerminalFail(int code, String msg) {
		LogUtil.i(tag, "获取手机数据失败");
		handleTerminal(null);
	}

	@Override
	public void onGetTerminalCancel() {
	}

	/**
	 * Terminal, signal and wifi fetches are chained one after another, and a failure at any link
	 * stores null and still moves on.
	 */
	private void handleTerminal(final TerminalData data) {
		if (!running) return;
		terminalData = data;
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!running) return;
				if (null == signal) {
					signal = new SignalFetcher();
				}
				signal.getSignal(context, SpeedTestController.this);
			}
		});
	}

	@Override
	public void onGetSignal() {
		LogUtil.i(tag, "获取手机信号开始");
	}

	@Override
	public void onGetSignalSuccess(SignalData data) {
		LogUtil.i(tag, "获取手机信号成功：" + data);
		handleSignal(data);
	}

	@Override
	public void onGetSignalFail(int code, String msg) {
		LogUtil.i(tag, "获取手机信号失败");
		handleSignal(null);
	}

	@Override
	public void onGetSignalCancel() {
	}

	private void handleSignal(final SignalData data) {
		if (!running) return;
		signalData = data;
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!running) return;
				if (null == wifi) {
					wifi = new WifiFetcher();
				}
				wifi.getWifi(context, SpeedTestController.this);
			}
		});
	}

	@Override
	public void onGetWifi() {
		LogUtil.i(tag, "获取Wifi数据开始");
	}

	@Override
	public void onGetWifiSuccess(WifiData data) {
		LogUtil.i(tag, "获取Wifi数据成功：" + data);
		handleWifi(data);
	}

	@Override
	public void onGetWifiFail(int code, String msg) {
		LogUtil.i(tag, "获取Wifi数据失败");
		handleWifi(null);
	}

	@Override
	public void onGetWifiCancel() {
	}

	/**
	 * Ends the device-data chain: it only stores the value, and nothing waits for it, so
	 * finishTest may run before it arrives.
	 */
	private void handleWifi(WifiData data) {
		if (!running) return;
		wifiData = data;
	}

	@Override
	public void onGetP2PStrategy() {
		LogUtil.i(tag, "获取P2P策略开始");
	}

	@Override
	public void onGetP2PStrategySuccess(P2PStrategyData data) {
		LogUtil.i(tag, "获取P2P策略成功：" + data);
		handleP2PStrategy(data);
	}

	@Override
	public void onGetP2PStrategyFail(int code, String msg) {
		LogUtil.i(tag, "获取P2P策略失败");
		handleP2PStrategy(null);
	}

	@Override
	public void onGetP2PStrategyCancel() {
	}

	/**
	 * P2P-mode counterpart of onGetNodeSuccess; a null strategy still leads on to the speed-up
	 * query, with defaults.
	 */
	private void handleP2PStrategy(final P2PStrategyData data) {
		if (!running) return;
		p2pStrategyData = data;
		// 任务：根据P2P策略组装ping节点与测速参数，然后查询提速数据
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!running) return;
				// The ping target comes straight from the P2P strategy; without one nodePingData
				// stays null, and no fallback ping is tried.
				if (null != p2pStrategyData) {
					String pingUrl = p2pStrategyData.getPingUrl();
					int pingTimeOut = p2pStrategyData.getPingTimeOut();
					int pingNum = p2pStrategyData.getPingNum();
					nodePingData = new NodePingData(pingUrl, pingTimeOut, pingNum);
				}
				// 组装测速参数
				if (null == config) {
					config = new SSMPConfig();
					// The strategy's ignore time is used as the data-back time for both
					// directions, only when the caller gave no config.
					if (null != p2pStrategyData) {
						config.setDownloadDataBackTime(p2pStrategyData.getIgnoreTime());
						config.setUploadDataBackTime(p2pStrategyData.getIgnoreTime());
					}
				}
				// Sample count = ceil(test time / data-back time), e.g. a test time of 15 and a
				// back time of 2 give ceil(7.5) = 8; with no strategy the test time is taken as
				// 15. Upload uses the same count.
				int downloadNumbers = (int) (null != p2pStrategyData ? Math.ceil(((float) p2pStrategyData.getTestspeedTime()) / config.getDownloadDataBackTime())
						: Math.ceil(15.0F / config.getDownloadDataBackTime()));
				int uploadNumbers = downloadNumbers;
				prepareData.setDownloadNumbers(downloadNumbers);
				prepareData.setUploadNumbers(uploadNumbers);
				startSpeedupQuery();
			}
		});
	}

	@Override
	public void onGetNode() {
		LogUtil.i(tag, "获取测速节点开始");
	}

	@Override
	public void onGetNodeSuccess(final NodeListData nodeListData) {
		LogUtil.i(tag, "获取测速节点成功：" + nodeListData);
		// Stored before the running check, so finishTest can later save it with a score.
		this.nodeListData = nodeListData;
		if (!running) return;
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!running) return;
				// An empty or missing node list is the one fatal case here (30102); partial node
				// entries are tolerated below.
				if (null == nodeListData || null == nodeListData.getNodeList() || nodeListData.getNodeList().isEmpty()) {
					failTest(30102, "测速节点为空");
					return;
				}
				upBdRate = nodeListData.getUpBdRate();
				optRate = nodeListData.getOptRate();
				optTest = nodeListData.getOptTest();
				sessionId = nodeListData.getSessionId();
				// 获取ping节点、下载和上传测速节点
				NodeData tempNodeData = null;
				for (Iterator<NodeData> iterator = nodeListData.getNodeList().iterator(); iterator.hasNext() && running;) {
					tempNodeData = iterator.next();
					// The first node whose ping host is non-empty becomes the ping target; later
					// ping entries are ignored.
					if (null == nodePingData) {
						NodePingData tempNodePingData = tempNodeData.getNodePing();
						if (null != tempNodePingData && null != tempNodePingData.getHost() && !tempNodePingData.getHost().isEmpty()) {
							nodePingData = tempNodePingData;
						}
					}
					// Every node's download and upload entries are kept, so a node lacking one
					// still contributes the other.
					if (null != nodeDownloads) {
						NodeDownloadData tempNodeDownloadData = tempNodeData.getNodeDownload();
						if (null != tempNodeDownloadData) {
							nodeDownloads.add(tempNodeDownloadData);
						}
					}
					if (null != nodeUploads) {
						NodeUploadData tempNodeUploadData = tempNodeData.getNodeUpload();
						if (null != tempNodeUploadData) {
							nodeUploads.add(tempNodeUploadData);
						}
					}
				}
				// 组装测速参数
				if (null == config) {
					config = new SSMPConfig();
					if (null != nodeDownloads && nodeDownloads.size() > 0) {
						NodeDownloadData nodeDownloadData = nodeDownloads.get(0);
						config.setDownloadDataBackTime(nodeDownloadData.getIntervalTime());
					}
					if (null != nodeUploads && nodeUploads.size() > 0) {
						NodeUploadData nodeUploadData = nodeUploads.get(0);
						config.setUploadDataBackTime(nodeUploadData.getIntervalTime());
					}
				}
				// Count = ceil(duration / data-back time), e.g. a down time of 15000 with a back
				// time of 1000 gives 15; no entries gives 0.
				int downloadNumbers = (null != nodeDownloads && nodeDownloads.size() > 0)
						? (int) Math.ceil(((float) nodeDownloads.get(0).getDownTime()) / config.getDownloadDataBackTime())
						: 0;
				int uploadNumbers = (null != nodeUploads && nodeUploads.size() > 0)
						? (int) Math.ceil(((float) nodeUploads.get(0).getUpTime()) / config.getUploadDataBackTime())
						: 0;
				prepareData.setDownloadNumbers(downloadNumbers);
				prepareData.setUploadNumbers(uploadNumbers);
				startSpeedupQuery();
			}
		});
	}

	@Override
	public void onGetNodeFail(int code, String msg) {
		LogUtil.i(tag, "获取测速节点失败");
		failTest(code, msg);
	}

	@Override
	public void onGetNodeCancel() {
	}

	/**
	 * Created fresh at each start; receives the expected sample counts and is handed to the
	 * listener in handleSpeedup.
	 */
	private PrepareData prepareData;

	/**
	 * Called from both the node and the P2P path once sample counts are known.
	 */
	private void startSpeedupQuery() {
		if (!running) return;
		if (null == speedupQuery) {
			speedupQuery = new QueryImpl();
		}
		speedupQuery.startQuery(context, SpeedTestController.this);
	}

	@Override
	public void onQueryStart() {
		LogUtil.i(tag, "获取提速数据开始");
	}

	@Override
	public void onQuerySuccess(SpeedupData data) {
		LogUtil.i(tag, "获取提速数据成功：" + data);
		handleSpeedup(data);
	}

	@Override
	public void onQueryFail(int code, String msg) {
		LogUtil.i(tag, "获取提速数据失败");
		handleSpeedup(null);
	}

	/**
	 * Both query outcomes end the preparation phase, so onSpeedTestPrepareSuccess is sent here
	 * either way.
	 */
	private void handleSpeedup(SpeedupData data) {
		if (!running) return;
		speedupData = data;
		if (null != listener) {
			listener.onSpeedTestPrepareSuccess(prepareData);
		}
		if (!running) return;
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!running) return;
				// 组装ping参数
				PingConfig pingConfig = new PingConfig();
				pingConfig.setPingCount(config.getPingCount());
				pingConfig.setPingTimeOut(config.getPingTimeOut());
				if (null == ping) {
					ping = new PingExecutor();
				}
				LogUtil.i(tag, "开始Ping：" + nodePingData + "  " + pingConfig);
				ping.startPing(context, nodePingData, pingConfig, SpeedTestController.this);
			}
		});
	}

	@Override
	public void onPingStart() {
		LogUtil.i(tag, "Ping开始");
		if (!running) return;
		// During the retry the UI already received onSpeedTestPingStart for the first try.
		if (pingFallbackUsed) return; // 备用ping不通知UI
		if (null != listener) {
			listener.onSpeedTestPingStart();
		}
	}

	@Override
	public void onPingSuccess(PingData data) {
		LogUtil.i(tag, "Ping成功");
		handlePingResult(data);
	}

	@Override
	public void onPingFail(int code, String msg) {
		LogUtil.i(tag, "Ping失败");
		handlePingResult(null);
	}

	@Override
	public void onPingCancel() {
	}

	/**
	 * A failed ping is retried at most once, and only when a ping target exists; after that,
	 * success or failure alike moves on to the transfer phase, and the listener may receive null.
	 */
	private void handlePingResult(PingData data) {
		LogUtil.i(tag, "Ping结果：" + data);
		if (!running) return;
		pingData = data;
		// 第一次ping失败后，用备用地址再ping一次
		if (null == data && !pingFallbackUsed && null != nodePingData) {
			pingFallbackUsed = true;
			workHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!running) return;
					PingConfig pingConfig = new PingConfig();
					pingConfig.setPingCount(config.getPingCount());
					pingConfig.setPingTimeOut(config.getPingTimeOut());
					if (null == ping) {
						ping = new PingExecutor();
					}
					// The shared ping target is changed in place, so the retry and anything
					// reading nodePingData later see the fallback host.
					nodePingData.setHost(pingFallbackHost);
					LogUtil.i(tag, "再次开始Ping：" + nodePingData + "  " + pingConfig);
					ping.startPing(context, nodePingData, pingConfig, SpeedTestController.this);
				}
			});
			return;
		}
		// 回调UI层
		if (null != listener) {
			listener.onSpeedTestPingSuccess(data);
		}
		// 开始speed测速业务
		if (!running) return;
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!running) return;
				// The ping result only gates timing; node mode then starts the download, and P2P
				// mode starts the P2P test.
				switch (testMode) {
					case 1:
						if (null == download) {
							download = new DownloadSpeedTest();
						}
						DownloadConfig downloadConfig = new DownloadConfig();
						downloadConfig.setDataCatchType(config.getDownloadDataCatchType());
						downloadConfig.setDataBackType(config.getDownloadDataBackType());
						downloadConfig.setDataBackTime(config.getDownloadDataBackTime());
						downloadConfig.setThreadNum(config.getDownloadThreadNum());
						download.startDownload(context, nodeDownloads, downloadConfig, SpeedTestController.this);
						break;
					case 2:
						if (null == p2p) {
							p2p = new P2PManager();
						}
						P2PConfig p2pConfig = new P2PConfig();
						// uc_link_type
						int networkType = NetUtil.getNetType(context);
						// Link type codes: unconnected or unknown 0, ethernet 1, wifi 2, mobile 3;
						// other values leave the P2P config default.
						switch (networkType) {
							case NetType.TYPE_UNCONNECTED:
							case NetType.TYPE_UNKNOW:
								p2pConfig.setUcLinkType(0);
								break;
							case NetType.TYPE_MOBILE:
								p2pConfig.setUcLinkType(3);
								break;
							case NetType.TYPE_WIFI:
								p2pConfig.setUcLinkType(2);
								break;
							case NetType.TYPE_ETHERNET:
								p2pConfig.setUcLinkType(1);
								break;
						}
						p2pConfig.setAcMac(NetUtil.getMac());
						// uc_province uc_opt_name
						if (null != operatorData) {
							p2pConfig.setUcProvince(operatorData.getProvinceCode());
							// 1移动 2联通 3电信 4其他
							String optType = operatorData.getOptType();
							switch (optType) {
								case "M":
									p2pConfig.setUcOptName(1);
									break;
								case "U":
									p2pConfig.setUcOptName(2);
									break;
								case "T":
									p2pConfig.setUcOptName(3);
									break;
								case "O":
								case "R":
								default:
									p2pConfig.setUcOptName(4);
									break;
							}
						}
						// Server, timing and device count all come from the P2P strategy; without
						// one the P2P config keeps its own defaults.
						if (null != p2pStrategyData) {
							p2pConfig.setSvrIp(p2pStrategyData.getSvrIp());
							p2pConfig.setSvrPort(p2pStrategyData.getSvrPort());
							p2pConfig.setTestTime(p2pStrategyData.getTestspeedTime());
							p2pConfig.setIgnoreTime(p2pStrategyData.getIgnoreTime());
							p2pConfig.setIntervalTime(p2pStrategyData.getSingleTime());
							p2pConfig.setDevNum(p2pStrategyData.getTerminalNum());
						}
						p2p.startP2P(context, p2pConfig, SpeedTestController.this);
						break;
					default:
						failTest(30901, "测速类型错误");
						break;
				}
			}
		});
	}

	@Override
	public void onDownloadStart() {
		if (!running) return;
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!running) return;
				if (optTest > 0 && null != speedupData && "speed-on".equals(speedupData.getStatus())) { // 提速已开启时记录调整后的速度
					downloadSpeedSamples = new DownloadData();
					downloadSpeedSamples.setSpeeds(new ArrayList<Long>());
				}
				if (!running) return;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (null != listener) {
							listener.onSpeedTestDownloadStart();
						}
					}
				});
			}
		});
	}

	@Override
	public void onDownloadProcess(final long speed) {
		if (!running) return;
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!running) return;
				long tempNum = speed;
				// With adjusted sampling on, each reported speed goes through adjustSpeed and is
				// recorded; otherwise the raw speed is passed on unchanged.
				if (optTest > 0 && null != downloadSpeedSamples
						&& null != downloadSpeedSamples.getSpeeds()) { // 数据记录
					tempNum = adjustSpeed(0, speed);
					downloadSpeedSamples.getSpeeds().add(tempNum);
				}
				if (!running) return;
				final long finalNum = tempNum;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (null != listener) {
							listener.onSpeedTestDownloadProcess(finalNum);
						}
					}
				});
			}
		});
	}

	@Override
	public void onDownloadCancel() {
	}

	@Override
	public void onDownloadSuccess(final DownloadData data, List<Object[]> records) {
		if (!running) return;
		if (null != records) {
			pendingRecords.addAll(records);
		}
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!running) return;
				// The raw result is always kept: finishTest uses it for size, speed and node
				// scoring even when adjusted samples are what the UI sees.
				downloadResult = data;
				if (optTest > 0 && null != downloadSpeedSamples
						&& null != downloadSpeedSamples.getSpeeds() && !downloadSpeedSamples.getSpeeds().isEmpty()) { // 数据重新整理
					List<Long> speeds = downloadSpeedSamples.getSpeeds();
					long maxSpeed = 0;
					long minSpeed = 0;
					long avgSpeed = 0;
					long totalSpeed = 0;
					long tempSpeed = 0;
					// Integer statistics over the adjusted samples, e.g. 10, 30, 20 give min 10,
					// max 30, total 60 and avg 60 / 3 = 20.
					for (int i = 0; i < speeds.size() && running; i++) {
						tempSpeed = speeds.get(i);
						totalSpeed += tempSpeed;
						if (i == 0) {
							maxSpeed = tempSpeed;
							minSpeed = tempSpeed;
						} else {
							if (maxSpeed < tempSpeed) {
								maxSpeed = tempSpeed;
							}
							if (minSpeed > tempSpeed) {
								minSpeed = tempSpeed;
							}
						}
					}
					avgSpeed = totalSpeed / speeds.size();
					downloadSpeedSamples.setMinSpeed(minSpeed);
					downloadSpeedSamples.setAvgSpeed(avgSpeed);
					downloadSpeedSamples.setMaxSpeed(maxSpeed);
					// A stop during the loop drops these statistics instead of reporting them.
					if (!running) return;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (null != listener) {
								listener.onSpeedTestDownloadSuccess(downloadSpeedSamples);
							}
						}
					});
				} else {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (null != listener) {
								listener.onSpeedTestDownloadSuccess(downloadResult);
							}
						}
					});
				}
				if (!running) return;
				// 1秒后开始 上传 测速
				switch (testMode) {
					case 1:
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
						if (!running) return;
						if (null == upload) {
							upload = new UploadSpeedTester();
						}
						UploadConfig uploadConfig = new UploadConfig();
						uploadConfig.setDataCatchType(config.getUploadDataCatchType());
						uploadConfig.setDataBackType(config.getUploadDataBackType());
						uploadConfig.setDataBackTime(config.getUploadDataBackTime());
						uploadConfig.setThreadNum(config.getUploadThreadNum());
						upload.startUpload(context, nodeUploads, uploadConfig, SpeedTestController.this);
						break;
					case 2:
						break;
					default:
						failTest(30901, "测速类型错误");
						break;
				}
			}
		});
	}

	@Override
	public void onDownloadFail(int code, String msg, List<Object[]> records) {
		if (null != records) {
			pendingRecords.addAll(records);
		}
		failTest(code, msg);
	}

	@Override
	public void onUploadStart() {
		if (!running) return;
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!running) return;
				if (optTest > 0 && null != speedupData && "speed-on".equals(speedupData.getStatus())) { // 提速已开启时记录调整后的速度
					uploadSpeedSamples = new UploadData();
					uploadSpeedSamples.setSpeeds(new ArrayList<Long>());
				}
				if (!running) return;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (null != listener) {
							listener.onSpeedTestUploadStart();
						}
					}
				});
			}
		});
	}

	@Override
	public void onUploadProcess(final long speed) {
		if (!running) return;
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!running) return;
				long tempNum = speed;
				if (optTest > 0 && null != uploadSpeedSamples
						&& null != uploadSpeedSamples.getSpeeds()) { // 数据记录
					tempNum = adjustSpeed(1, speed);
					uploadSpeedSamples.getSpeeds().add(tempNum);
				}
				if (!running) return;
				final long finalNum = tempNum;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (null != listener) {
							listener.onSpeedTestUploadProcess(finalNum);
						}
					}
				});
			}
		});
	}

	@Override
	public void onUploadCancel() {
	}

	@Override
	public void onUploadSuccess(final UploadData data, List<Object[]> records) {
		// The records are added before the running check, unlike on the download side.
		if (null != records) {
			pendingRecords.addAll(records);
		}
		if (!running) return;
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!running) return;
				uploadResult = data;
				if (optTest > 0 && null != uploadSpeedSamples
						&& null != uploadSpeedSamples.getSpeeds() && !uploadSpeedSamples.getSpeeds().isEmpty()) { // 数据重新整理
					List<Long> speeds = uploadSpeedSamples.getSpeeds();
					long maxSpeed = 0;
					long minSpeed = 0;
					long avgSpeed = 0;
					long totalSpeed = 0;
					long tempSpeed = 0;
					for (int i = 0; i < speeds.size() && running; i++) {
						tempSpeed = speeds.get(i);
						totalSpeed += tempSpeed;
						if (i == 0) {
							maxSpeed = tempSpeed;
							minSpeed = tempSpeed;
						} else {
							if (maxSpeed < tempSpeed) {
								maxSpeed = tempSpeed;
							}
							if (minSpeed > tempSpeed) {
								minSpeed = tempSpeed;
							}
						}
					}
					avgSpeed = totalSpeed / speeds.size();
					uploadSpeedSamples.setMinSpeed(minSpeed);
					uploadSpeedSamples.setAvgSpeed(avgSpeed);
					uploadSpeedSamples.setMaxSpeed(maxSpeed);
					if (!running) return;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (null != listener) {
								listener.onSpeedTestUploadSuccess(uploadSpeedSamples);
							}
						}
					});
				} else {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (null != listener) {
								listener.onSpeedTestUploadSuccess(uploadResult);
							}
						}
					});
				}
				// In node mode the upload is the last step, so a successful upload finishes the
				// test.
				switch (testMode) {
					case 1:
						finishTest();
						break;
					case 2:
						break;
					default:
						failTest(30901, "测速类型错误");
						break;
				}
			}
		});
	}

	@Override
	public void onUploadFail(int code, String msg, List<Object[]> records) {
		if (null != records) {
			pendingRecords.addAll(records);
		}
		failTest(code, msg);
	}

	@Override
	public void onP2PStart() {
	}

	@Override
	public void onP2PSuccess(P2PData data) {
		if (!running) return;
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				finishTest();
			}
		});
	}

	/**
	 * 测速成功
	 */
	private void finishTest() {
		// 综合数据上报 SQMP
		if (null == terminalData) {
			terminalData = MeltaRa.getTerminalData();
		}
		if (null == signalData) {
			signalData = MeltaRa.getSignalData();
		}
		if (null == wifiData) {
			wifiData = MeltaRa.getWifiData();
		}
		String nodeTxt = null;
		// Builds "ip:port-type" for each download node, joined with commas; the trailing comma is
		// cut off.
		if (null != nodeDownloads && nodeDownloads.size() > 0) {
			StringBuffer sb = new StringBuffer();
			for (NodeDownloadData nodeDownloadData : nodeDownloads) {
				sb.append(nodeDownloadData.getNodeIP() + ":" + nodeDownloadData.getPort() + "-" + nodeDownloadData.getNodeType() + ",");
			}
			nodeTxt = sb.toString();
			if (!TextUtils.isEmpty(nodeTxt)) {
				nodeTxt = nodeTxt.substring(0, nodeTxt.length() - 1);
			}
		}
		// Scores the node list by the raw download average before caching it through the node
		// module.
		if (null != downloadResult && null != nodeListData) {
			// 获得了测速结果 【保存一份】
			nodeListData.setScore(downloadResult.getAvgSpeed());
			node.saveCacheNodeListData(nodeListData);
		}
		String client = "";
		IpUtil.IpIpData ipData = IpUtil.getIpv4(3000);
		if (null != ipData) {
			client = ipData.toString();
		}
		// 获得定位信息
		LtUtil.MapLocationData locationData = LtUtil.getData();
		if (null != locationData) {
			terminalData.setLongitude(locationData.getLongitude());
			terminalData.setLatitude(locationData.getLatitude());
			terminalData.setRegion(locationData.getRegion());
			terminalData.setLocation(locationData.toString());
		}

		// A success report carries 0 in the slot where failTest puts the failure code.
		KafkaUtil.reportData(context, 402, strategyData,
				JsonUtil.sqmpToJson(client, terminalData, signalData, wifiData),
				JsonUtil.ssmpToJson(sessionId, 0, testMode, optTest, upBdRate, optRate, pingData, null, null, downloadResult, uploadResult, downloadSpeedSamples, uploadSpeedSamples, nodeTxt, pendingRecords));

		// Modules are stopped before the summary is built, and the summary is built from fields
		// that are already stored.
		stopAllModules();

		final SpeedData speedData = new SpeedData();
		if (null != pingData) {
			speedData.setPingTime(pingData.getAvgDelayTime());
		}
		// 优先用运营商名称，其次用节点名称，再次用P2P服务器IP
		if (null != operatorData && !TextUtils.isEmpty(operatorData.getProvinceName()) && !TextUtils.isEmpty(operatorData.getOptName())) {
			speedData.setTestServer(operatorData.getProvinceName() + operatorData.getOptName());
		} else if (null != nodeDownloads && nodeDownloads.size() > 0) {
			speedData.setTestServer(nodeDownloads.get(0).getNodeName());
		} else if (null != p2pStrategyData && !TextUtils.isEmpty(p2pStrategyData.getSvrIp())) {
			speedData.setTestServer(p2pStrategyData.getSvrIp());
		} else {
			speedData.setTestServer("未知");
		}
		speedData.setTestType("多线程");
		int downloadTime = 15;
		int uploadTime = 15;
		// The bandwidth tier follows what the UI was shown: the adjusted average when samples
		// exist, else the raw download average.
		if (optTest > 0 && null != downloadSpeedSamples && null != downloadSpeedSamples.getSpeeds() && !downloadSpeedSamples.getSpeeds().isEmpty()) {
			speedData.setBandwidth(bandwidthTier(downloadSpeedSamples.getAvgSpeed()));
		} else if (null != downloadResult) {
			speedData.setBandwidth(bandwidthTier(downloadResult.getAvgSpeed()));
		}
		// The node duration is divided by 1000, e.g. 15000 gives 15; P2P uses its test time as is;
		// otherwise the default of 15 stays.
		if (null != nodeDownloads && nodeDownloads.size() > 0) {
			NodeDownloadData nodeDownloadData = nodeDownloads.get(0);
			downloadTime = nodeDownloadData.getDownTime() / 1000;
		} else if (null != p2pStrategyData && !TextUtils.isEmpty(p2pStrategyData.getSvrIp())) {
			downloadTime = p2pStrategyData.getTestspeedTime();
		}
		speedData.setDownloadTime(downloadTime);
		if (null != downloadResult) {
			// Size = average speed × time, e.g. 1,000,000 × 15 = 15,000,000.
			speedData.setDownloadSize(downloadResult.getAvgSpeed() * downloadTime);
			speedData.setDownloadSpeed(downloadResult.getAvgSpeed());
		}
		if (null != nodeUploads && nodeUploads.size() > 0) {
			NodeUploadData nodeUploadData = nodeUploads.get(0);
			uploadTime = nodeUploadData.getUpTime() / 1000;
		} else if (null != p2pStrategyData && !TextUtils.isEmpty(p2pStrategyData.getSvrIp())) {
			uploadTime = p2pStrategyData.getTestspeedTime();
		}
		speedData.setUploadTime(uploadTime);
		if (null != uploadResult) {
			speedData.setUploadSize(uploadResult.getAvgSpeed() * uploadTime);
			speedData.setUploadSpeed(uploadResult.getAvgSpeed());
		}
		// Only the first of finish or fail to run gets to clear the flag and notify the listener.
		if (!running) return;
		running = false;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				stopThread();
				if (null != listener) {
					listener.onSpeedTestFinish(speedData);
				}
			}
		});
	}

	@Override
	public void onP2PFail(int code, String msg) {
		failTest(code, msg);
	}

	@Override
	public void onP2PCancel() {
	}

	/**
	 * 测速失败
	 */
	private void failTest(final int code, final String msg) {
		if (!running) return;
		running = false;
		String client = "";
		IpUtil.IpIpData ipData = IpUtil.getIpv4(3000);
		if (null != ipData) {
			client = ipData.toString();
		}
		// Collected data goes into the failure report too, along with the code, so partial results
		// are sent.
		KafkaUtil.reportData(context, 402, strategyData,
				JsonUtil.sqmpToJson(client, terminalData, signalData, wifiData),
				JsonUtil.ssmpToJson(sessionId, code, testMode, optTest, upBdRate, optRate, pingData, null, null, downloadResult, uploadResult, downloadSpeedSamples, uploadSpeedSamples, null, pendingRecords));
		stopAllModules();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				stopThread();
				if (null != listener) {
					listener.onSpeedTestFail(code, msg);
				}
			}
		});
	}

	/**
	 * Uses the stop* calls, so the modules can be reused by the next run, except the speed-up
	 * query, which is released.
	 */
	private void stopAllModules() {
		LtUtil.getInstance().stop(); // 停止定位
		if (null != strategy) {
			strategy.stopGetStrategy();
		}
		if (null != terminal) {
			terminal.stopGetTerminal();
		}
		if (null != signal) {
			signal.stopGetSignal();
		}
		if (null != wifi) {
			wifi.stopGetWifi();
		}
		if (null != p2pStrategy) {
			p2pStrategy.stopGetP2PStrategy();
		}
		if (null != node) {
			node.stopGetNode();
		}
		if (null != speedupQuery) {
			speedupQuery.release();
		}
		if (null != p2p) {
			p2p.stopP2P();
		}
		if (null != ping) {
			ping.stopPing();
		}
		if (null != download) {
			download.stopDownload();
		}
		if (null != upload) {
			upload.stopUpload();
		}
	}

	/**
	 * 根据当前的提速数据来调整速度
	 *
	 * @param type  0下载业务 1上传业务
	 * @param bytes byte为单位
	 * @return 调整后的速度
	 */
	private long adjustSpeed(int type, long bytes) {
		if (null == speedupData) {
			return bytes;
		}
		// 获取上下限
		int m_down = speedupData.getM_down();
		double minRate = 1;
		double maxRate = 1;
		try {
			// 先判断在范围之内
			String[] rates = optRate.split(",");
			minRate = Double.parseDouble(rates[0]);
			maxRate = Double.parseDouble(rates[1]);
		} catch (Exception e) {
		}
		long adjustBytes = bytes;
		// 开始调整
		switch (type) {
			case 0: // 下载
				// 如果小于固定速率则进行调整
				if (bytes < (((long) (m_down * minRate)) * 1024 * 1024 / 8)) {
					double randomRate = (Math.random() * (maxRate - minRate)) + minRate;
					adjustBytes = (long) (m_down * randomRate * 1024 * 1024 / 8);
				}
				break;
			case 1: // 上传
				// Upload is scaled down by upBdRate, e.g. 100 × 0.1 = 10, which gives a floor of 9
				// × 131072 = 1,179,648 at a min rate of 0.9.
				int m_up = (int) (m_down * upBdRate);
				// 如果小于固定速率则进行调整
				if (bytes < (((long) (m_up * minRate)) * 1024 * 1024 / 8)) {
					double randomRate = (Math.random() * (maxRate - minRate)) + minRate;
					adjustBytes = (long) (m_up * randomRate * 1024 * 1024 / 8);
				}
				break;
		}
		return adjustBytes;
	}

	/**
	 * 宽带档次（单位Mbps）
	 *
	 * @param bytesSpeed 速度，byte/s为单位
	 * @return 宽带档次
	 */
	private int bandwidthTier(long bytesSpeed) {
		if (bytesSpeed <= 589824L) {
			return 5;
		} else if (bytesSpeed <= 1179648L) {
			return 10;
		} else if (bytesSpeed <= 2359296L) {
			return 20;
		} else if (bytesSpeed <= 3538944L) {
			return 30;
		} else if (bytesSpeed <= 5898240L) {
			return 50;
		} else if (bytesSpeed <= 11796480L) {
			return 100;
		} else if (bytesSpeed <= 23592960L) {
			return 200;
		} else if (bytesSpeed <= 47185920L) {
			return 300;
		} else if (bytesSpeed <= 106168320L) {
			return 500;
		} else {
			return 1000;
		}
	}

}
