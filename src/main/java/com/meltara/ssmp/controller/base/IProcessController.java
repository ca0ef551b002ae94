/*
 * Declares a controller started with an SSMPConfig and its SSMPTactics, then stopped and released.
 */
package com.meltara.ssmp.controller.base;

import com.meltara.ssmp.config.SSMPConfig;
import com.meltara.ssmp.tactics.SSMPTactics;

public interface IProcessController {
    void start(SSMPConfig config, SSMPTactics tactics);
    void stop();
    void release();
}
