/*
 * Declares a speed controller that runs a list of tactics under an SSMPBaseConfig, reports through
 * an OnSpeedListener, and stops with a cancel flag.
 */
package com.meltara.ssmp.controller.base;

import com.meltara.ssmp.config.SSMPBaseConfig;
import com.meltara.ssmp.speed.OnSpeedListener;
import com.meltara.ssmp.tactics.SSMPBaseTactics;

import java.util.List;

public interface ISpeedController {
    void start(SSMPBaseConfig config, List<? extends SSMPBaseTactics>  tacticsList, OnSpeedListener speedListener);
    void stop(boolean isCancel);
    void release();
}
