/*
 * Empty serializable base type shared by the speed-test tactics classes.
 */
package com.meltara.ssmp.tactics;

import java.io.Serializable;

public class SSMPBaseTactics implements Serializable {
    /**
     * 策略基类
     */
    public SSMPBaseTactics() {
    }

}
