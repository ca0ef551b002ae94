package com.meltara.scsp.speedtest;

import android.content.Context;

import com.meltara.basis.function.operator.data.OperatorData;
import com.meltara.ssmp.SSMPConfig;

/**
 * 测速: the whole speed test (strategy, nodes, device data, ping, download, upload, report), one
 * run at a time, with its stages told to an OnSpeedTestListener.
 */
public interface ISpeedTest {

    /**
     * Starts a test for operatorData and reports its stages to listener in the order
     * OnSpeedTestListener lists them.
     */
    void startSpeedTest(Context context, OperatorData operatorData, OnSpeedTestListener listener);

    void startSpeedTest(Context context, SSMPConfig config, OperatorData operatorData, OnSpeedTestListener listener);

    void stopSpeedTest();

    void release();

    /**
     * 1 while a test runs, else 0.
     */
    int getState();
}
