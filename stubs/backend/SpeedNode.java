// Small working replacement for a speed-test node (the real ones can't be had): on 127.0.0.1, a
// plain TCP port and a TLS port (the key of Backend.sslContext(), which the JVM trusts through
// truststore.p12). A GET is answered 200 with a stream of filler bytes until the client closes
// (Content-Length: the request's size parameter, or more than any test reads); a POST is read and
// discarded, up to the end of a chunked body or until the client closes, then answered 200. That
// serves the live download and upload (raw sockets) and the legacy SSMP stack's HTTPS GET and
// chunked POST alike. Each request is logged in Backend.LOG as "METHOD 127.0.0.1:port/path".
package backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ServerSocketFactory;

public final class SpeedNode {
    public static final int PORT = 18080;
    public static final int TLS_PORT = 18443;

    private static final byte[] FILLER = new byte[64 * 1024];
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "speed-node");
        t.setDaemon(true);
        return t;
    });
    private static boolean started;

    private SpeedNode() {
    }

    /** Listens on both ports once; later calls return at once. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        try {
            listen(PORT, ServerSocketFactory.getDefault());
            listen(TLS_PORT, Backend.sslContext().getServerSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException("speed node can't listen", e);
        }
    }

    private static void listen(int port, ServerSocketFactory factory) throws IOException {
        ServerSocket server = factory.createServerSocket(port, 64, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    POOL.execute(() -> serve(port, socket));
                } catch (IOException e) {
                    return;
                }
            }
        }, "speed-node-" + port);
        accept.setDaemon(true);
        accept.start();
    }

    private static void serve(int port, Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String head = readHead(in);
            if (head == null) return;
            String[] line = head.split("\r\n")[0].split(" ");
            String path = line.length > 1 ? line[1] : "/";
            Backend.LOG.add(line[0] + " 127.0.0.1:" + port + path.replaceAll("\\?.*", ""));
            if ("POST".equals(line[0])) {
                if (head.toLowerCase().contains("transfer-encoding: chunked")) {
                    readChunks(in);
                } else {
                    // A POST body that is not chunked is read until the client closes, and any
                    // Content-Length is ignored, unlike an HTTP/1.1 server, which stops reading
                    // after that many bytes.
                    in.transferTo(OutputStream.nullOutputStream());
                }
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } else {
                long size = size(path);
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + size
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                for (long left = size; left > 0; left -= FILLER.length) {
                    out.write(FILLER, 0, (int) Math.min(left, FILLER.length));
                }
            }
            out.flush();
        } catch (IOException e) {
            // the client closed: the end of a download or upload
        }
    }

    /** The request line and headers up to the blank line; null when the client sends none. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        for (int b; (b = in.read()) != -1; ) {
            head.write(b);
            matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
            if (matched == 4) return head.toString(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    /** Reads a chunked body up to its last (empty) chunk and the blank line after it. */
    private static void readChunks(InputStream in) throws IOException {
        while (true) {
            String sizeLine = readLine(in);
            if (sizeLine == null) return;
            long size = Long.parseLong(sizeLine.split(";")[0].trim(), 16);
            if (size == 0) {
                // Only one line is read after the last chunk, so trailer fields would be left
                // unread, unlike HTTP/1.1, which allows trailer lines before the closing blank
                // line.
                readLine(in);
                return;
            }
            in.skipNBytes(size);
            readLine(in);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b; (b = in.read()) != -1; ) {
            if (b == '\n') return line.toString().trim();
            line.append((char) b);
        }
        return null;
    }

    /** The body length a GET asks for (its size parameter), else more than any test reads. */
    private static long size(String path) {
        String size = Backend.parseForm(path.contains("?") ? path.substring(path.indexOf('?') + 1) : "").get("size");
        try {
            return size == null ? 1L << 40 : Long.parseLong(size);
        } catch (NumberFormatException e) {
            return 1L << 40;
        }
    }
}
