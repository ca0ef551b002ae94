/*
 * Declares a measurement controller: setUrl and start with an SSMPConfig and a type begin work,
 * stop and release end it, getSSMPTactics yields tactics through an SsmpAsyncTaskData, and the
 * three on-prefixed callbacks take results, errors with thread run infos, and progress.
 */
package com.meltara.ssmp.controller.base;

import com.meltara.ssmp.config.SSMPConfig;
import com.meltara.ssmp.data.SSMPBaseData;
import com.meltara.ssmp.data.SsmpAsyncTaskData;
import com.meltara.ssmp.tactics.SSMPTactics;

import java.util.List;

public interface IDataController {
    void setUrl(String url);

    void start(SSMPConfig config, String type);

    void stop();

    void release();

    SsmpAsyncTaskData<SSMPTactics> getSSMPTactics(SSMPConfig config, String type);

    SSMPBaseData getSSMPData();

    SSMPBaseData onSuccessData(int successNum, SSMPBaseData ssmpBaseData, List<Object[]> threadRunInfos);

    void onErrorData(int code, String error, List<Object[]> threadRunInfos);

    long onProcessData(int currentSpeed, long downloadSize);

}
