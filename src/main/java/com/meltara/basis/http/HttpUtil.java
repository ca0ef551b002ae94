/*
 * Sends one POST per call over HttpURLConnection and blocks until an answer comes or the last try
 * fails. Each try opens a fresh connection, writes the UTF-8 body, reads the whole reply into
 * memory and disconnects. Only an exception leads to another try, so any HTTP status, 500
 * included, ends the loop.
 */
package com.meltara.basis.http;

import com.meltara.basis.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Blocking HTTP(S) requests; call them off the main thread.
 */
public class HttpUtil {

    private static final String TAG = "HttpUtil";

    /**
     * postSync with 5000 ms connect and read timeouts and up to two tries.
     */
    public static HttpResponseData postSync(String url, String body, Map<String, String> headers) {
        return postSync(url, body, 5000, 5000, 2, headers);
    }

    /**
     * POSTs body with the given headers, trying up to tries times while no response comes. The
     * answer carries the HTTP status and body, whatever the status; null when every try failed.
     */
    public static HttpResponseData postSync(String url, String body, int connectTimeout, int readTimeout, int tries, Map<String, String> headers) {
        // With tries at 0 or below the loop never runs, and the method returns null without
        // connecting.
        for (int i = 0; i < tries; i++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(connectTimeout);
                connection.setReadTimeout(readTimeout);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                // Writing the body is what sends the request; a null body goes out as zero bytes.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                // From status 400 on, getInputStream throws, so the error stream is read instead;
                // it can be null, which leaves an empty body. For example, a 404 gives (404, error
                // page text).
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                if (in != null) {
                    try (InputStream stream = in) {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = stream.read(buffer)) != -1; ) {
                            data.write(buffer, 0, n);
                        }
                    }
                }
                return new HttpResponseData(code, data.toString(StandardCharsets.UTF_8.name()));
            } catch (Exception e) {
                LogUtil.e(TAG, "postSync " + url + " try " + (i + 1) + ": " + e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Reached only after every try threw.
        return null;
    }

    public static class HttpResponseData {
        private final int respCode;
        private final String respData;

        public HttpResponseData(int respCode, String respData) {
            this.respCode = respCode;
            this.respData = respData;
        }

        /** The HTTP status, e.g. 200. */
        public int getRespCode() {
            return respCode;
        }

        public String getRespData() {
            return respData;
        }
    }
}
