/*
 * Measures how a host answers HTTP: it times a URLConnection fetch, hand-written GET requests over
 * raw sockets (connect time, time to the first response bytes and status code), bare TCP connects,
 * and timed download and upload loops that give a byte rate. start runs the one-argument
 * socketDial on a fresh single-thread executor through an AsyncTask and hands the connect and
 * response times to the listener on completion. downloadAsync and uploadAsync both use the
 * instance's socket and stream fields; each is guarded by its own flag, which stop clears so a
 * running loop quits at its next check. All times are milliseconds taken from
 * System.currentTimeMillis.
 */
package com.meltara.scsp.utils.http.dial;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.meltara.scsp.Constant;
import com.meltara.scsp.utils.SLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * http测试
 */
public class HttpDial implements Constant
{

	private static final String TAG = "HttpDial";

	/*** 建立连接的超时时间 ***/
	private static final int CONNECT_TIMEOUT = 10 * 1000;// http超时时间
	private static final int READ_TIMEOUT = 10 * 1000;// 下载超时时间
	/**
	 * Read buffer size for httpDial and the socket reads, and the BufferedInputStream size;
	 * uploadAsync writes 1024-byte blocks instead.
	 */
	private static final int BUFF_SIZE = 10240;// 下载缓存

	// 最大下载值
	private static final int MAX_DOWNLOAD_SIZE = 10240;

	// 监听接口
	private OnHttpDialListener onHttpDialListener;

	// 动态放置http协议数据的缓存
	private ByteArrayOutputStream headerOutputStream;

	// socket tcp协议
	private Socket socket;

	// 输出管道
	private OutputStream outputStream;

	// 读取数据管道
	private InputStream inputStream;

	// 下载标识位
	private boolean downloading = false;
	
	/**
	 * True while uploadAsync runs; cleared by stop() or by uploadAsync's finally block, which ends
	 * its send loop.
	 */
	private boolean uploading = false;
	/**
	 * 在后台线程中以套接字形式发起Http请求
	 * @param url 测试地址
	 * @param onHttpDialListener
	 */
	public void start(String url,OnHttpDialListener onHttpDialListener) {
		// The listener is kept in the field because onPostExecute reads it later rather than
		// receiving it as an argument.
		this.onHttpDialListener = onHttpDialListener;
		// With no listener nothing is dialed at all.
		if (onHttpDialListener == null) {
			return;
		}
		// onStart fires on the caller's thread before the background work is queued.
		onHttpDialListener.onStart();
		HttpDownloadAsyncTask task = new HttpDownloadAsyncTask(url);
		// shutdown right after executeOnExecutor still lets the queued task run; it only stops the
		// executor taking new work, so its thread ends once the dial is done.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		task.executeOnExecutor(executor);
		executor.shutdown();
	}

	/**
	 * 同步阻塞特性的HTTP请求
	 * 
	 * <pre>
	 * 1、result[0]：建立连接并获取输入流的耗时
	 * 2、result[1]：读取数据的耗时，读取到10K或数据结束即停止
	 * 3、出现异常时，返回已有的结果
	 * </pre>
	 * 
	 * @param url
	 */
	@SuppressWarnings("deprecation")
	public int[] httpDial(String url) {
		// Both entries stay 0 unless the whole fetch and read succeed.
		int[] result = new int[2];
		URL myURL = null;
		try {
			myURL = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (myURL == null) {
			return result;
		}

		byte[] buffer = new byte[BUFF_SIZE];
		BufferedInputStream input = null;
		try {
			// 开始连接
			long connect = System.currentTimeMillis();
			URLConnection urlConn = myURL.openConnection();
			urlConn.setConnectTimeout(CONNECT_TIMEOUT);
			urlConn.setReadTimeout(READ_TIMEOUT);
			// getInputStream opens the connection, sends the request and waits for the response,
			// so result[0] covers all of that, not just the TCP connect.
			input = new BufferedInputStream(urlConn.getInputStream(), BUFF_SIZE);

			// 判断HTTP响应是否成功
			long read = System.currentTimeMillis();
			int byteSum = 0;
			int byteRead = 0;
			// With a 10240-byte buffer, read never returns 0, so the loop ends at end of stream
			// (-1) or at the size check below.
			while ((byteRead = input.read(buffer, 0, buffer.length)) > 0) {
				byteSum += byteRead;
				// Reads stop once the running total reaches 10240; for example chunks of 4000,
				// 4000 and 4000 give 4000, 8000, then 12000, which breaks.
				if (byteSum < MAX_DOWNLOAD_SIZE)
					continue;
				break;
			}
			long readEnd = System.currentTimeMillis();
			result[0] = (int) (read - connect);
			result[1] = (int) (readEnd - read);
		} catch (Exception e) {
			// An exception anywhere in the connect or read happens before the result entries are
			// written, so the caller gets {0, 0}.
			return result;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
		return result;
	}
	
	

	/**
	 * 基于套接字的HTTP请求，不适用于HTTPS
	 * @param url
	 * @return 连接时间、响应时间及http状态码
	 */
	public int[] socketDial(String url) {
		// Holds {connect ms, response ms, HTTP status}; any failure leaves all three 0.
		int[] result = new int[3];
		
		URL myURL = null;
		try {
			myURL = new URL(url);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		if(myURL==null){
			return result;
		}
		
		//初始化目标服务器信息
		String serverName = myURL.getHost();
		//clientheaderOutputStream放置客户端报文
		ByteArrayOutputStream headerClienOutputStream = new ByteArrayOutputStream();

		Socket socket = null;//socket通道
		OutputStream oupputStream = null;//输出管道
		InputStream inputStream = null;//返回流

		//建立连接
		String ip = null;//ip地址
		int port = -1;//端口
		String path = null;//请求路径

		try {
			// DNS resolution happens before the start timestamp, so lookup time is not in the
			// connect time; an unknown host throws into the catch below.
			ip = InetAddress.getByName(serverName).getHostAddress();
			port = myURL.getPort();//获取端口号
			// getPort returns -1 when the URL has no explicit port, and 80 is then used whatever
			// the scheme.
			if(port<=0){
				port = 80;
			}
			// getFile keeps the query string, and an empty path is sent as "/".
			path = myURL.getFile();//请求路径
			if (TextUtils.isEmpty(path)) {
				path = "/";
			}
			
			long start = System.currentTimeMillis();
			
			SocketAddress socketAddress = new InetSocketAddress(ip, port);
			socket = new Socket();
			// This read timeout bounds the single read below; expiry throws SocketTimeoutException
			// and the method returns zeros.
			socket.setSoTimeout(READ_TIMEOUT);
			// 设置连接超时为2秒
			socket.connect(socketAddress, 2000);
			// The response time starts here, so it covers writing the request and waiting for the
			// first chunk of the reply.
			long connect = System.currentTimeMillis();
			oupputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			
			// 发起HTTP请求
			String receiveHeader = "GET " + path
					+ " HTTP/1.1\r\nHost: "+serverName+"\r\nConnection: keep-alive\r\nAccept: */*\r\n\r\n";

			oupputStream.write(receiveHeader.getBytes());
			
			byte[] buff = new byte[BUFF_SIZE];//缓存
			// Only one read is made: the loop body always ends in break, and if the server closes
			// at once (-1) the body never runs and all results stay 0.
			int byteRead = inputStream.read(buff);
			while(byteRead>-1){
				headerClienOutputStream.write(buff, 0, byteRead);
				// 解析响应头部
				String headerDate = new String(headerClienOutputStream
						.toByteArray());
				// The header is the text before the first blank line; if the first chunk holds no
				// blank line, the whole chunk is treated as the header.
				String[] resultArray = headerDate.split("\r\n\r\n");
				String result1 = resultArray[0];
				int httpCode = 0;//HTTP状态码
				if (result1.startsWith("HTTP")) {// 如果是HTTP协议，http头部
					// A status line "HTTP/1.1 200 OK" splits on spaces into "HTTP/1.1", "200",
					// "OK", giving 200; a non-numeric field throws NumberFormatException and all
					// results stay 0.
					String code = result1.split(" ")[1];
					httpCode = Integer.parseInt(code);
				}
				
				SLog.d(TAG,result1);
				long end = System.currentTimeMillis();
				result[0] = (int) (connect - start);// 连接时间
				result[1] = (int) (end - connect);// 响应时间
				result[2] = httpCode;//状态码
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing a Socket also closes its streams, so the later close calls act on
			// already-closed streams.
			if(socket!=null){
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(oupputStream!=null){
				try {
					oupputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(inputStream!=null){
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				headerClienOutputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * 基于套接字的HTTP请求
	 * @param url
	 * @return
	 * <pre>
	 * 不适用于HTTPS，返回连接、响应时间及http状态码
	 * head 自定义头部，为空时，则使用默认头部；不为空时，则使用头部，但需要保留host字段
	 * </pre>
	 */
	public int[] socketDial(String url, String head) {
		// Same flow and result layout as socketDial(String); the differences are the 5-second read
		// timeout, the connect timestamp and the custom request.
		int[] result = new int[3];
		
		URL myURL = null;
		try {
			myURL = new URL(url);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		if(myURL==null){
			return result;
		}
		
		//初始化目标服务器信息
		String serverName = myURL.getHost();
		//clientheaderOutputStream放置客户端报文
		ByteArrayOutputStream headerClienOutputStream = new ByteArrayOutputStream();

		Socket socket = null;//socket通道
		OutputStream oupputStream = null;//输出管道
		InputStream inputStream = null;//返回流

		//建立连接
		String ip = null;//ip地址
		int port = -1;//端口
		String path = null;//请求路径

		try {
			ip = InetAddress.getByName(serverName).getHostAddress();
			port = myURL.getPort();//获取端口号
			if(port<=0){
				port = 80;
			}
			path = myURL.getFile();//请求路径
			if (TextUtils.isEmpty(path)) {
				path = "/";
			}
			
			long start = System.currentTimeMillis();
			
			SocketAddress socketAddress = new InetSocketAddress(ip, port);
			socket = new Socket();
			// A 5-second read timeout bounds the wait for the first response bytes; the
			// one-argument socketDial uses READ_TIMEOUT instead.
			socket.setSoTimeout(5000);
			// 设置连接超时为2秒
			socket.connect(socketAddress, 2000);
			oupputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			
			// Taken after the streams are obtained, so connect time here also includes
			// getOutputStream and getInputStream.
			long connect = System.currentTimeMillis();
			
			// 发起HTTP请求
			String receiveHeader = "GET " + path
					+ " HTTP/1.1\r\nHost: "+serverName+"\r\nConnection: keep-alive\r\nAccept: */*\r\n\r\n";
			// A non-empty head replaces the whole request and is sent byte for byte, so it must
			// carry its own request line, Host header, CRLFs and closing blank line.
			if(!TextUtils.isEmpty(head)){
				receiveHeader = head;
			}

			oupputStream.write(receiveHeader.getBytes());
			
			byte[] buff = new byte[BUFF_SIZE];//缓存
			int byteRead = inputStream.read(buff);
			while(byteRead>-1){
				headerClienOutputStream.write(buff, 0, byteRead);
				// 解析响应头部
				String headerDate = new String(headerClienOutputStream
						.toByteArray());
				String[] resultArray = headerDate.split("\r\n\r\n");
				String result1 = resultArray[0];
				int httpCode = 0;//HTTP状态码
				if (result1.startsWith("HTTP")) {// 如果是HTTP协议，http头部
					String code = result1.split(" ")[1];
					httpCode = Integer.parseInt(code);
				}
				
				SLog.d(TAG,result1);
				long end = System.currentTimeMillis();
				result[0] = (int) (connect - start);// 连接时间
				result[1] = (int) (end - connect);// 响应时间
				result[2] = httpCode;//状态码
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(socket!=null){
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(oupputStream!=null){
				try {
					oupputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(inputStream!=null){
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				headerClienOutputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 通过判断socket连接的prot端口、host的形式实现socket的连接
	 * 
	 * @param url
	 * @return 连接时间
	 * 
	 * <pre>
	 * 连接失败，则返回-1
	 * </pre>
	 */
	public long socketConnectDial(String url) {

		URL myURL = null;
		try {
			myURL = new URL(url);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		if (myURL == null) {
			// A malformed URL gives -1, the same value as a failed connect.
			return -1;
		}

		// 初始化目标服务器信息
		String serverName = myURL.getHost();

		Socket socket = null;

		// 建立连接
		String ip = null;// ip地址
		int port = -1;// 端口
		long connect = 0;// 连接时间
		try {
			// Resolution precedes the start timestamp, so only the TCP handshake is timed; an
			// unresolvable host gives -1.
			ip = InetAddress.getByName(serverName).getHostAddress();
			port = myURL.getPort();// 获取端口号
			if (port <= 0) {
				port = 80;
			}

			long start = System.currentTimeMillis();

			SocketAddress socketAddress = new InetSocketAddress(ip, port);
			socket = new Socket();
			// 设置连接超时为2秒
			socket.connect(socketAddress, 2000);
			connect = (int) (System.currentTimeMillis() - start);// 连接时间
		} catch (Exception e) {
			// Any failure, including no handshake within 2000 ms, yields -1.
			connect = -1;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return connect;
	}
	
	/**
	 * 通过判断socket连接的prot端口、host的形式实现socket的连接
	 * 
	 * @param url
	 * @param connectTimeout
	 * @return 连接时间
	 * 
	 * <pre>
	 * 连接失败，则返回-1
	 * </pre>
	 */
	public long socketConnectDial(String url, int connectTimeout) {

		URL myURL = null;
		try {
			myURL = new URL(url);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		if (myURL == null) {
			return -1;
		}

		// 初始化目标服务器信息
		String serverName = myURL.getHost();

		Socket socket = null;

		// 建立连接
		String ip = null;// ip地址
		int port = -1;// 端口
		long connect = 0;// 连接时间
		try {
			ip = InetAddress.getByName(serverName).getHostAddress();
			port = myURL.getPort();// 获取端口号
			if (port <= 0) {
				port = 80;
			}

			long start = System.currentTimeMillis();

			SocketAddress socketAddress = new InetSocketAddress(ip, port);
			socket = new Socket();
			// Per Socket.connect, a timeout of 0 waits without limit and a negative value throws
			// IllegalArgumentException, which gives -1 here.
			socket.connect(socketAddress, connectTimeout);
			
			connect = (int) (System.currentTimeMillis() - start);// 连接时间
		} catch (Exception e) {
			connect = -1;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return connect;
	}

	/**
	 * 异步下载文件，计算下载速度
	 * @param recTryTime 下载时间
	 * @param url 下载的url
	 * @param head 请求内容，为空时，则使用默认的请求内容
	 * @return 下载速度，单位字节/秒，失败返回-1
	 */
	public long downloadAsync(int recTryTime, String url, String head) {
		// A second call while a download is in progress returns -1 at once and leaves the running
		// one untouched.
		if(downloading){
			SLog.d(TAG, "downloadAsync：下载中");
			return -1;
		}
		downloading = true;
		
		SLog.d(TAG, "downloadAsync:"+recTryTime+",url:"+url+",header:"+head);
		URL myURL = null;
		try {
			myURL = new URL(url);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		if (myURL == null) {
			SLog.d(TAG, "downloadAsync：下载地址为空");
			downloading = false;
			return -1;
		}

		// 初始化目标服务器信息
		String serverName = myURL.getHost();
		
		// The shared fields are reset so the finally block closes only streams opened by this
		// call.
		outputStream = null;
		inputStream = null;
		headerOutputStream = new ByteArrayOutputStream();

		long receiveData = 0;//接收到的数据大小
		long startTime = 0;//开始接收数据时间
		
		try {
			// 建立连接
			String ip = null;// ip地址
			int port = -1;// 端口
			int soTimeout = 5000;//接收数据超时时间
			String path = null;// 请求路径
			
			try {
				ip = InetAddress.getByName(serverName).getHostAddress();
				port = myURL.getPort();// 获取端口号
				if (port <= 0) {
					port = 80;
				}
				path = myURL.getFile();// 请求路径
				if (TextUtils.isEmpty(path)) {
					path = "/";
				}
				
				socket = new Socket();
				SocketAddress socketAddress = new InetSocketAddress(ip, port);
				socket.connect(socketAddress, 2000);
				
				// The read timeout is set after connecting, so the connect itself is bounded only
				// by the 2000 ms argument.
				socket.setSoTimeout(soTimeout);
				// Rate timing starts after the connect, so it includes sending the request and
				// waiting for the first byte but not the handshake.
				startTime = System.currentTimeMillis();
				receiveData = 0;
				
				SLog.d(TAG, "downloadAsync:startTime="+startTime);
				outputStream = socket.getOutputStream();
				inputStream = socket.getInputStream();
				
				// 发起HTTP请求
				String receiveHeader = "GET " + path
						+ " HTTP/1.1\r\nHost: "+serverName+"\r\nConnection: keep-alive\r\nAccept: */*\r\n\r\n";
				if(!TextUtils.isEmpty(head)){
					receiveHeader = head;
				}

				outputStream.write(receiveHeader.getBytes());
			
				SLog.d(TAG, "downloadAsync:startRead");
				byte[] buff = new byte[BUFF_SIZE];//缓存
				int byteRead = -1;
				// The flag is checked before each read, so stop() ends the loop only after the
				// current read returns; end of stream (-1) also ends it.
				while(downloading && (byteRead=inputStream.read(buff))>-1){
					receiveData += byteRead;
					long currentTime = System.currentTimeMillis();
					// Elapsed time is checked only after a read returns, so a stalled read can
					// overrun recTryTime by up to soTimeout.
					if(currentTime-startTime>=recTryTime){//已经超时
						SLog.d(TAG, "downloadAsync:timeout");
						break;
					}
				}
				long endTime = System.currentTimeMillis();
				// Dividing before multiplying drops the fraction: 25000 bytes over 3000 ms gives
				// 25000/3000 = 8, then 8000 B/s. A zero elapsed time throws ArithmeticException,
				// caught below, and the method returns -1.
				long rate = (receiveData/(endTime-startTime))*1000;
				SLog.d(TAG, "downloadAsync:rate="+rate+",endTime:"+endTime+",receiveData:"+receiveData);
				return rate;
			}catch (SocketTimeoutException e){
				SLog.d(TAG, "downloadAsync:SocketTimeoutException");
				// With no data received, or a timeout before startTime was set, this falls through
				// to the -1 at the end.
				if(receiveData>0 && startTime>0){
					// The last soTimeout milliseconds were spent waiting with no data, so they are
					// removed: start 0, timeout at 12000 gives endTime 7000, and 70000 bytes give
					// 70000/7000*1000 = 10000 B/s.
					long endTime = System.currentTimeMillis()-soTimeout;
					long rate = (receiveData/(endTime-startTime))*1000;
					SLog.d(TAG, "downloadAsync:rate="+rate+",endTime:"+endTime+",receiveData:"+receiveData);
					return rate;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
		} finally {
			// Runs before any return value above is handed back, so the flag is always cleared and
			// the shared socket and streams closed.
			downloading = false;
			if(socket!=null){
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
			if(outputStream!=null){
				try {
					outputStream.close();
				} catch (Exception e) {
				}
			}
			if(inputStream!=null){
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
			try {
				if(headerOutputStream!=null)
					headerOutputStream.close();
			} catch (Exception e) {
			}
		}
		// Reached only when neither rate was returned, i.e. on a setup error, an exception or a
		// timeout with no data.
		SLog.d(TAG, "downloadAsync:false");
		downloading = false;
		return -1;
	}
	
	/**
	 * 异步上传数据，计算上传速度
	 * @param recTryTime 上传时间
	 * @param url 上传的url
	 * @param head 请求内容，为空时，则使用默认的请求内容
	 * @return 上传速度，单位字节/秒，失败返回-1
	 */
	public long uploadAsync(int recTryTime, String url, String head) {
		// Same re-entry guard as downloadAsync, using the separate uploading flag, so one upload
		// and one download can run together on the same fields.
		if(uploading){
			SLog.d(TAG, "uploadAsync：上传中");
			return -1;
		}
		uploading = true;
		
		SLog.d(TAG, "uploadAsync:"+recTryTime+",url:"+url+",header:"+head);
		URL myURL = null;
		try {
			myURL = new URL(url);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		if (myURL == null) {
			SLog.d(TAG, "uploadAsync：下载地址为空");
			uploading = false;
			return -1;
		}

		// 初始化目标服务器信息
		String serverName = myURL.getHost();
		
		outputStream = null;
		inputStream = null;
		headerOutputStream = new ByteArrayOutputStream();

		long receiveData = 0;//已发送的数据大小
		long startTime = 0;//开始发送数据时间
		
		try {
			// 建立连接
			String ip = null;// ip地址
			int port = -1;// 端口
			int soTimeout = 5000;//数据超时时间
			String path = null;// 请求路径
			
			try {
				ip = InetAddress.getByName(serverName).getHostAddress();
				port = myURL.getPort();// 获取端口号
				if (port <= 0) {
					port = 80;
				}
				path = myURL.getFile();// 请求路径
				if (TextUtils.isEmpty(path)) {
					path = "/";
				}
				
				socket = new Socket();
				SocketAddress socketAddress = new InetSocketAddress(ip, port);
				socket.connect(socketAddress, 2000);
				
				socket.setSoTimeout(soTimeout);
				startTime = System.currentTimeMillis();
				receiveData = 0;
				
				SLog.d(TAG, "uploadAsync:startTime="+startTime);
				outputStream = socket.getOutputStream();
				inputStream = socket.getInputStream();
				
				// 发起HTTP请求
				String receiveHeader = "GET " + path
						+ " HTTP/1.1\r\nHost: "+serverName+"\r\nConnection: keep-alive\r\nAccept: */*\r\n\r\n";
				if(!TextUtils.isEmpty(head)){
					receiveHeader = head;
				}

				outputStream.write(receiveHeader.getBytes());
			
				SLog.d(TAG, "uploadAsync:startRead");
				// A zeroed 1024-byte block is written repeatedly, and each write adds 1024 to the
				// count, so the total is always a multiple of 1024.
				byte[] buff = new byte[1024];//缓存
				while(uploading){
					long currentTime = System.currentTimeMillis();
					// Time is checked before each write, so at most one block is sent after
					// recTryTime elapses, though a blocked write can delay the check.
					if(currentTime-startTime<recTryTime){//未超时
						outputStream.write(buff);
						receiveData += 1024;
						continue;
					}
					SLog.d(TAG, "uploadAsync:timeout");
					break;
				}
				long endTime = System.currentTimeMillis();
				// Same truncating arithmetic as the download rate: 51200 bytes over 2000 ms gives
				// 25, then 25000 B/s.
				long rate = (receiveData/(endTime-startTime))*1000;
				SLog.d(TAG, "uploadAsync:rate="+rate+",endTime:"+endTime+",sendData:"+receiveData);
				return rate;
			}catch (SocketTimeoutException e){
				SLog.d(TAG, "uploadAsync:SocketTimeoutException");
				if(receiveData>0 && startTime>0){
					long endTime = System.currentTimeMillis()-soTimeout;
					long rate = (receiveData/(endTime-startTime))*1000;
					SLog.d(TAG, "uploadAsync:rate="+rate+",endTime:"+endTime+",sendData:"+receiveData);
					return rate;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
		} finally {
			uploading = false;
			if(socket!=null){
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
			if(outputStream!=null){
				try {
					outputStream.close();
				} catch (Exception e) {
				}
			}
			if(inputStream!=null){
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
			try {
				if(headerOutputStream!=null)
					headerOutputStream.close();
			} catch (Exception e) {
			}
		}
		SLog.d(TAG, "uploadAsync:false");
		uploading = false;
		return -1;
	}
	
	
	/**
	 * 停止下载
	 */
	public void stop(){
		// Only flags are cleared; a read or write already blocked keeps waiting until it returns
		// or times out.
		downloading = false;
		uploading= false;
	}
	
	/**
	 * Runs socketDial(url) in the background; AsyncTask then calls onPostExecute on the main
	 * thread with the returned array.
	 */
	private class HttpDownloadAsyncTask extends AsyncTask<Object, Object, int[]> {

		private String url;

		public HttpDownloadAsyncTask(String url) {
			super();
			this.url = url;
		}

		@Override
		protected int[] doInBackground(Object... params) {
			int[] socketDialResult = socketDial(url);
			return socketDialResult;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(int[] result) {
			super.onPostExecute(result);
			
			HttpDialData data = new HttpDialData();
			// socketDial always returns a three-element array, so indices 0 and 1 exist; the
			// status code in result[2] is not passed on.
			data.setConnectTime(result[0]);
			data.setResponseTime(result[1]);
			data.setUrl(url);
			// The listener field is read at completion, so if start was called again in the
			// meantime, this result goes to the newer listener.
			onHttpDialListener.onFinish(data);

		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled(int[] result) {
			super.onCancelled(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

}
