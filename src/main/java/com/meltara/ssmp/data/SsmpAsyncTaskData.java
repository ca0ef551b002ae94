package com.meltara.ssmp.data;

/**
 * What a background task of the SSMP stack hands back: its data, or an error code (0 when none)
 * with its message.
 */
public class SsmpAsyncTaskData<T> {
    /**
     * Stays 0 unless setErrCode is called. A non-zero code comes with errMsg.
     */
    private int errCode = 0;
    private String errMsg;
    private T data;

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
