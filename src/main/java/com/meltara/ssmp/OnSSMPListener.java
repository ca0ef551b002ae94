package com.meltara.ssmp;

import com.meltara.ssmp.data.SSMPBaseData;

/**
 * ssmp监听
 */
public interface OnSSMPListener {

    /**
     * 开始调度
     */
    void onStart(int type);

    /**
     * 进度量调度
     *
     * @param type     SSMP.TYPE_PROGRESS_PING SSMP.TYPE_PROGRESS_DOWN SSMP.TYPE_PROGRESS_UP
     * @param progress 进度单位：ping时为ms，其他为byte
     */
    void onProgress(int type, long progress);

    /**
     * 调度成功
     *
     * @param type    SSMP.TYPE_PROGRESS_ALL SSMP.TYPE_PROGRESS_PING SSMP.TYPE_PROGRESS_DOWN SSMP.TYPE_PROGRESS_UP
     * @param baseData 调度数据
     */
    void onSuccess(int type, SSMPBaseData baseData);

    /**
     * 调度失败
     *
     * @param errCode 错误码
     * @param errMsg  错误解释
     */
    void onFailure(int errCode, String errMsg);

    /**
     * 调度结束
     */
    void onStop();

}
