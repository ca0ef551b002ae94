package com.meltara.scsp.utils.http.dial;

/**
 * One HTTP dial's result, as HttpDial hands it to OnHttpDialListener: the URL, the connect time
 * and the response time in ms.
 */
public class HttpDialData {
    private String url;
    /**
     * Both times are whole milliseconds.
     */
    private int connectTime;
    private int responseTime;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setConnectTime(int connectTime) {
        this.connectTime = connectTime;
    }

    public void setResponseTime(int responseTime) {
        this.responseTime = responseTime;
    }
}
