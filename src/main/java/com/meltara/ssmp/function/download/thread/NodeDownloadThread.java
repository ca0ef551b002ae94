/*
 * Downloads from one speed-test node over a raw socket and only counts the bytes it reads, so
 * other code can poll the byte count, connect time, elapsed time and attempt count while the
 * thread runs. run() builds a URL from the node data and resolves the host once. It then makes up
 * to three attempts; each connects (over TLS with platform trust and a hostname check when the
 * protocol is "https"), sends one request header and reads until the stream ends or fails.
 * cancel() and the running flag stop it from another thread, and the finally block freezes the
 * elapsed time and closes the last socket and its streams.
 */
package com.meltara.ssmp.function.download.thread;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.meltara.basis.util.LogUtil;
import com.meltara.ssmp.function.node.data.NodeDownloadData;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class NodeDownloadThread extends Thread {
    private String logTag = "DownloadThread";

    private Context context;
    private NodeDownloadData nodeDownloadData;
    private int timeout;
    /**
     * Adds up the bytes from every attempt in a run; run() does not reset it.
     */
    private long downloadedBytes = 0;
    private boolean running = false;
    /**
     * Set when the URL is malformed, the host cannot be resolved, or the last allowed attempt
     * fails; a stream that ends cleanly does not set it.
     */
    private boolean finished = false;
    /**
     * Milliseconds taken by the most recent successful connect; each new connect overwrites it.
     */
    private long connectTime;
    private int retryCount;
    /** 下载时长 */
    private long downloadTime;
    /** 开始下载时间 */
    private long startTime;
    /**
     * Kept as a field so cancel() can close it from another thread, which makes a blocked connect
     * or read throw and ends that attempt.
     */
    Socket socket = null;
    int maxRetryCount = 3;

    public NodeDownloadThread(NodeDownloadData nodeDownloadData, int timeout) {
        this(null, nodeDownloadData, timeout);
    }

    public NodeDownloadThread(Context context, NodeDownloadData nodeDownloadData, int timeout) {
        this.context = context;
        this.nodeDownloadData = nodeDownloadData;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        // Resets the measurements so the getters reflect only this run; downloadedBytes is not
        // among them.
        connectTime = 0;
        retryCount = 0;
        downloadTime = 0;
        startTime = 0;
        running = true;
        finished = false;
        String scheme = nodeDownloadData.getProtocol();
        scheme = TextUtils.isEmpty(scheme) ? "http" : scheme;
        String urlstr = scheme + "://" + nodeDownloadData.getNodeIP() + ":" + nodeDownloadData.getPort();
        String urlParam = nodeDownloadData.getFilePath();
        // This raw protocol decides TLS below, and only the exact lowercase "https" selects it.
        String scheme2 = nodeDownloadData.getProtocol();
        if (urlParam != null) {
            if (urlParam.startsWith("/")) {
                urlstr = urlstr + urlParam;
            } else {
                urlstr = urlstr + "/" + urlParam;
            }
        }
        LogUtil.i(context, logTag, "开始下载 下载线程：" + Thread.currentThread().getName() + " 下载地址：" + urlstr);
        URL url = null;
        try {
            url = new URL(urlstr);
        } catch (MalformedURLException e1) {
            LogUtil.i(context, logTag, e1.toString());
        }
        // A malformed URL ends the run at once as finished, with startTime still 0, so
        // getDownloadTime() returns 0.
        if (url == null) {
            running = false;
            finished = true;
            return;
        }
        String host = url.getHost();
        String hostAddress = null;
        int port = -1;
        // 50 KB read buffer; its contents are never used, only the count of bytes read into it.
        byte[] b = new byte[50 * 1024];
        int len = -1;
        OutputStream out = null;
        InputStream in = null;
        try {
            // Resolved once, before the attempts; a lookup failure lands in the outer catch, which
            // logs it and marks the run finished.
            InetAddress inetAddress = InetAddress.getByName(host);
            hostAddress = inetAddress.getHostAddress();
            port = url.getPort();
            String path = url.getPath();
            String query = url.getQuery();
            // A header supplied in the node data is sent verbatim; otherwise a minimal GET request
            // line with Host, keep-alive and Accept is built, ended by the blank line that closes
            // the header block.
            String httpHeader = TextUtils.isEmpty(nodeDownloadData.getHttpHeader()) ? "GET " + path
                    + (!TextUtils.isEmpty(query) ? "?" + query : "") + " " + "HTTP/1.1" + "\r\n" + "Host: " + host +
                    "\r\n" + "Connection: keep-alive" + "\r\n" + "Accept: */*" + "\r\n"
                    + "\r\n" : nodeDownloadData.getHttpHeader();
            // Taken before the first attempt, so the elapsed time includes connects, failed
            // attempts and the 200 ms pauses.
            startTime = SystemClock.elapsedRealtime();
            // Each pass is one attempt; a stream that ends cleanly also leads to a new attempt,
            // without the pause, until three attempts are used or cancel() clears running.
            while (running && retryCount < maxRetryCount) {
                retryCount++;
                try {
                    if (!TextUtils.isEmpty(scheme2) && "https".equals(scheme2)) {
                        socket = createSslSocket();
                    } else {
                        socket = new Socket();
                    }
                    // Set before connecting so every later read blocks at most timeout
                    // milliseconds; a read timeout throws and is handled as a disconnect.
                    socket.setSoTimeout(timeout);
                    SocketAddress endpoint = new InetSocketAddress(hostAddress, port);
                    long time1 = SystemClock.elapsedRealtime();
                    socket.connect(endpoint, timeout);
                    connectTime = SystemClock.elapsedRealtime() - time1;
                    // For TLS this completes the handshake and checks the certificate before any
                    // request bytes are written; a mismatch throws and counts as a failed attempt.
                    verifyHost(socket, host);
                    out = socket.getOutputStream();
                    in = socket.getInputStream();
                } catch (Exception e) {
                    waitAfterDisconnect();
                    continue;
                }
                try {
                    out.write(httpHeader.getBytes());
                    while (running && !finished) {
                        len = in.read(b);
                        if (len < 0) {
                            break;
                        }
                        downloadedBytes += len;
                    }
                } catch (Exception e3) {
                    // Covers read timeouts and the exception raised when cancel() closes the
                    // socket in the middle of a read.
                    waitAfterDisconnect();
                }
            }
            running = false;
        } catch (Exception e) {
            LogUtil.i(context, logTag, "下载失败 下载线程：" + Thread.currentThread().getName() + " 下载地址：" + urlstr);
            finished = true;
        } finally {
            // startTime is nonzero only once the attempts have begun, so an early failure leaves
            // downloadTime at 0; otherwise the total is frozen here for getDownloadTime().
            if (startTime > 0) {
                downloadTime = SystemClock.elapsedRealtime() - startTime;
            }
            LogUtil.i(context, logTag, "下载结束 下载线程：" + Thread.currentThread().getName() + " 下载地址：" + urlstr);
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    LogUtil.i(context, logTag, e.toString());
                }
            }
        }
    }

    /**
     * 连接断开后短暂等待；最后一次重试时标记为结束
     */
    private void waitAfterDisconnect() {
        try {
            Thread.sleep(200);
        } catch (Exception e2) {

        }
        // Only the last allowed attempt marks the run finished; earlier failures leave it false so
        // the loop retries.
        if (retryCount == maxRetryCount) {
            finished = true;
        }
        LogUtil.e(logTag, "连接断开----------------------------------" + Thread.currentThread().getName() + "," + retryCount);
    }

    public long getConnectTime() {
        return connectTime;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public long getDownloadedBytes() {
        if (downloadedBytes < 0) {
            downloadedBytes = 0;
        }
        return downloadedBytes;
    }

    public long getDownloadTime() {
        // While the run is in progress this returns the live elapsed time; after the finally block
        // has stored downloadTime it returns that fixed value.
        if (downloadTime == 0 && startTime > 0) {
            return SystemClock.elapsedRealtime() - startTime;
        }
        return downloadTime;
    }

    public String getNodeAddress() {
        return nodeDownloadData.getNodeIP() + ":" + nodeDownloadData.getPort();
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * running is cleared first so neither loop in run() starts another pass; closing the socket
     * unblocks I/O, and the interrupt cuts short a pending 200 ms sleep.
     */
    public void cancel() {
        running = false;
        try {
            if (socket != null) {
                socket.close();
            }
            this.interrupt();
        } catch (Exception e) {
        }
    }

    /**
     * Completes the handshake of a connected TLS socket and refuses a certificate that is not for
     * host; a plain socket is left as it is.
     */
    public static void verifyHost(Socket socket, String host) throws Exception {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            sslSocket.startHandshake();
            // Uses the platform's default hostname verifier on the negotiated session; host is the
            // URL host, which is the node IP string from the node data.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
                sslSocket.close();
                throw new SSLPeerUnverifiedException("Certificate does not match host " + host);
            }
        }
    }

    /** An unconnected TLS socket that trusts what the platform trusts. */
    public static Socket createSslSocket() throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted certificates.
        trustManagerFactory.init((KeyStore) null);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        sslContext.init(null, trustManagers, new SecureRandom());
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        // Returned unconnected so run() can connect it with its own timeout.
        return sslSocketFactory.createSocket();
    }
}
