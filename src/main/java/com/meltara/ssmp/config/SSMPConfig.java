/*
 * Groups the ping, download and upload settings with a run-module bitmask. ProcessController reads
 * the bitmask to decide which of those steps run.
 */
package com.meltara.ssmp.config;

import java.io.Serializable;

public class SSMPConfig implements Serializable {

    private SSMPPingConfig ssmpPingConfig;
    private SSMPDownConfig ssmpDownConfig;
    private SSMPUpConfig ssmpUpConfig;

    /**
     * Bit 0 enables ping, bit 1 download and bit 2 upload. The default 7 enables all three, and
     * the controller clamps values outside 0..7.
     */
    private int runModule = 0x07;

    /**
     * Each getter creates a default settings object when its field is null, so callers get a
     * usable object even after a setter was given null.
     */
    public SSMPPingConfig getSsmpPingConfig() {
        if (ssmpPingConfig == null) {
            ssmpPingConfig = new SSMPPingConfig();
        }
        return ssmpPingConfig;
    }

    public void setSsmpPingConfig(SSMPPingConfig ssmpPingConfig) {
        this.ssmpPingConfig = ssmpPingConfig;
    }

    public SSMPDownConfig getSsmpDownConfig() {
        if (ssmpDownConfig == null) {
            ssmpDownConfig = new SSMPDownConfig();
        }
        return ssmpDownConfig;
    }

    public void setSsmpDownConfig(SSMPDownConfig ssmpDownConfig) {
        this.ssmpDownConfig = ssmpDownConfig;
    }

    public SSMPUpConfig getSsmpUpConfig() {
        if (ssmpUpConfig == null) {
            ssmpUpConfig = new SSMPUpConfig();
        }
        return ssmpUpConfig;
    }

    public void setSsmpUpConfig(SSMPUpConfig ssmpUpConfig) {
        this.ssmpUpConfig = ssmpUpConfig;
    }

    public int getRunModule() {
        return runModule;
    }

    public void setRunModule(int runModule) {
        this.runModule = runModule;
    }
}
