/*
 * Empty serializable base type that the ping, download and upload settings classes extend.
 */
package com.meltara.ssmp.config;

import java.io.Serializable;

public class SSMPBaseConfig implements Serializable {
}
