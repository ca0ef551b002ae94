/*
 * Streams a continuous multipart POST body to one node over a plain or TLS socket, so upload
 * throughput can be measured. run builds the target URL from the node data and resolves the host
 * once. It then connects, sends a header and boundary, and writes 50 KB blocks until cancel clears
 * running or a write throws, making up to three connection attempts. run writes uploadedBytes,
 * connectTime, retryCount, duration and failed, and other threads read them through the getters
 * while the upload is still going.
 */
package com.meltara.ssmp.function.upload.thread;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.meltara.basis.util.LogUtil;
import com.meltara.ssmp.function.download.thread.NodeDownloadThread;
import com.meltara.ssmp.function.node.data.NodeUploadData;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

public class UploadThread extends Thread {

	private Context context;
	private String tag;
	private NodeUploadData nodeData;
	private long uploadedBytes = 0; // 时间段内上传大小
	private long connectTime; // 连接时延
	private long startTime; // 任务开始时间
	private long duration; //任务上传时长
	/**
	 * Controls both the retry loop and the write loop; run sets it true on start and cancel clears
	 * it.
	 */
	private boolean running = false;
	private int retryCount; // 任务异常重试次数
	private int timeout; // 超时时间
	private boolean failed = false; //任务是否失败
	/**
	 * Kept as a field so cancel can close it from another thread and break a blocked connect or
	 * write.
	 */
	Socket socket = null;

	/**
	 * Number of connection attempts per run; retryCount is checked against it before each attempt.
	 */
	int maxRetries = 3;

	public UploadThread(Context context, NodeUploadData nodeData, int timeout) {
		this.tag = this.getClass().getSimpleName();
		this.context = context;
		this.nodeData = nodeData;
		this.timeout = timeout;
	}
	
	public UploadThread(NodeUploadData nodeData, int timeout) {
		this(null, nodeData, timeout);
	}

	@Override
	public void run() {

		connectTime = 0;
		retryCount = 0;
		duration = 0;

		startTime = 0;
		running = true;
		failed = false;

		String nodeAddress = (TextUtils.isEmpty(nodeData.getProtocol()) ? "http" : nodeData.getProtocol()) + "://" + nodeData.getNodeIP() + ":" + nodeData.getPort();
		String filePath = nodeData.getFilePath();
		String protocol = nodeData.getProtocol();
		if (filePath != null) {
			if (filePath.startsWith("/")) {
				nodeAddress += filePath;
			} else {
				nodeAddress += "/" + filePath;
			}
		}
		LogUtil.i(context, tag, "开始上传 上传线程：" + Thread.currentThread().getName() + " 上传地址：" + nodeAddress);
		URL url = null;
		try {
			url = new URL(nodeAddress);
		} catch (MalformedURLException e) {
			LogUtil.i(context, tag, e.toString());
		}
		// A malformed address ends the run at once with failed set and no connection attempted.
		if (url == null) {
			running = false;
			failed = true;
		} else {
			String host = url.getHost();
			int port;
			String path;
			int MAX_BUFFER_SIZE = 50 * 1024;
			String query;

			String MULTIPART_BOUNDARY = "***" + "akldjfksdfksdklfksdf" + "**";
			byte[] file_bytes = new byte[MAX_BUFFER_SIZE]; // 50 KB

			String boundary_prefix = "--" + MULTIPART_BOUNDARY + "\r\n"
					+ "Content-Disposition: form-data;name=\"file\"; filename=\"1.jpg\"" +
					"\r\n";

			String post_header;
			OutputStream os = null;

			try {
				// The host is resolved only once, so every retry connects to the same IP; a lookup
				// failure lands in the outer catch and fails the run without any retry.
				String ip = InetAddress.getByName(host).getHostAddress();
				port = url.getPort();
				path = url.getPath();
				query = url.getQuery();
				// The generated header declares a Content-Length of 1073741824 bytes, so the
				// server keeps reading while the loop streams; a header supplied by the node data
				// is sent verbatim instead.
				if (TextUtils.isEmpty(nodeData.getHttpHeader())) {
					post_header = "POST " + path + (TextUtils.isEmpty(query) ? "" : "?" + query) + " HTTP/1.1\r\n" +
							"Host: " + host + ":" + port + "\r\n" +
							"Connection: keep-alive\r\n" +
							"Content-Type:multipart/form-data; boundary=" + MULTIPART_BOUNDARY + "\r\n" + "Content-Length: " + 1024 * 1024 * 1024 +
							"\r\n" +
							"\r\n";
				} else {
					post_header = nodeData.getHttpHeader();
				}
				
				LogUtil.d(context, tag, post_header);
				
				// startTime is set only here, so duration and getDuration stay 0 if setup failed
				// before the loop.
				startTime = SystemClock.elapsedRealtime(); //上传开始时间
				while (running) {
					try {
						// retryCount counts attempts: after three failed connects it reaches 3,
						// the catch has already set failed, and this check stops the loop.
						if (retryCount >= maxRetries) {
							running = false;
							break;
						}
						retryCount++;
						if (!TextUtils.isEmpty(protocol) && "https".equals(protocol)) {
							socket = NodeDownloadThread.createSslSocket();
						} else {
							socket = new Socket();
						}
						socket.setSoTimeout(timeout);
						InetSocketAddress sad = new InetSocketAddress(ip, port);
						long st = SystemClock.elapsedRealtime();
						socket.connect(sad, timeout);
						connectTime = SystemClock.elapsedRealtime() - st; // 连接延迟
						NodeDownloadThread.verifyHost(socket, host);

						os = socket.getOutputStream();
						os.write(post_header.getBytes());
						os.write(boundary_prefix.getBytes());

						// Writes until cancel clears running or the socket throws; the byte count
						// keeps adding up across retries within the run.
						while (running) {
							os.write(file_bytes, 0, MAX_BUFFER_SIZE);// 写入byte类型的文件数据
							os.flush();
							uploadedBytes += MAX_BUFFER_SIZE; //累计已上传字节数
						}
					} catch (Exception e) {
						e.printStackTrace();
						try {
							Thread.sleep(50);
						} catch (Exception e1) {

						}
						// failed is set only when the last allowed attempt throws; an exception
						// caused by cancel during an earlier attempt leaves it false.
						if (retryCount == maxRetries) {
							failed = true;
						}
					}
				}
			} catch (Exception e) {
				LogUtil.i(context, tag, "上传失败  上传线程：" + Thread.currentThread().getName() + " 上传地址：" + nodeAddress);
				failed = true;
			} finally {
				if (startTime > 0) {
					duration = SystemClock.elapsedRealtime() - startTime; //上传耗时
				}
				LogUtil.i(context, tag, "上传结束  上传线程：" + Thread.currentThread().getName() + " 上传地址：" + nodeAddress);
				if (socket != null) {
					try {
						socket.close();
					} catch (Exception e) {
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (Exception e) {

					}
				}
			}
		}
	}

	/**
	 * 返回连接时延
	 */
	public long getConnectTime() {
		return connectTime;
	}

	/**
	 * 获取重连次数
	 */
	public int getRetryCount() {
		return retryCount;
	}

	/**
	 * 返回时间段内的上传大小
	 */
	public long getUploadedBytes() {
		if (uploadedBytes < 0) {
			uploadedBytes = 0;
		}
		return uploadedBytes;
	}

	/**
	 * 获取当前线程上传耗时
	 */
	public long getDuration() {
		long dur = duration;
		// While run is still going, duration is 0, so the time elapsed so far is returned instead.
		if (dur == 0 && startTime > 0) {
			long end = SystemClock.elapsedRealtime();
			dur = end - startTime;
		}
		return dur;
	}

	/**
	 * 返回每个线程上传的地址
	 */
	public String getAddress() {
		return nodeData.getNodeIP() + ":" + nodeData.getPort();
	}

	/**
	 * 任务是否失败
	 */
	public boolean isFailed() {
		return failed;
	}
	
	/**
	 * Clearing running stops both loops, and closing the socket makes a blocked connect or write
	 * throw, so run reaches its finally block.
	 */
	public void cancel() {
		this.running = false;
		try {
			if (socket != null) {
				socket.close();
			}
			interrupt();
		} catch (Exception e) {
		}
	}

}
