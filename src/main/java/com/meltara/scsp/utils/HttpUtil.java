package com.meltara.scsp.utils;

import java.util.Map;

/**
 * The scsp form of the SDK's blocking HTTP requests (basis HttpUtil does them): the answer's
 * respCode is 0 for an HTTP 200, 1 when no answer came and 2 for another HTTP status, with
 * respMsg telling which. Call it off the main thread.
 */
public class HttpUtil {

    /**
     * tries goes to basis postSync unchanged. The answer is never null, so callers can branch on
     * getRespCode alone.
     */
    public static HttpResponseData postSync(String url, String body, int connectTimeout, int readTimeout, int tries, Map<String, String> headers) {
        com.meltara.basis.http.HttpUtil.HttpResponseData answer =
                com.meltara.basis.http.HttpUtil.postSync(url, body, connectTimeout, readTimeout, tries, headers);
        if (answer == null) {
            return new HttpResponseData(1, null, "no answer from " + url);
        }
        // Every status other than 200 gives code 2, and the body is still passed on in respData.
        if (answer.getRespCode() != 200) {
            return new HttpResponseData(2, answer.getRespData(), "HTTP " + answer.getRespCode());
        }
        return new HttpResponseData(0, answer.getRespData(), "OK");
    }

    public static class HttpResponseData {
        private final int respCode;
        private final String respData;
        private final String respMsg;

        public HttpResponseData(int respCode, String respData, String respMsg) {
            this.respCode = respCode;
            this.respData = respData;
            this.respMsg = respMsg;
        }

        /** 0 when the request succeeded. */
        public int getRespCode() {
            return respCode;
        }

        public String getRespData() {
            return respData;
        }

        public String getRespMsg() {
            return respMsg;
        }
    }
}
