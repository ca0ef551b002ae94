package com.meltara.ssmp.config;

/**
 * Common parent of the ping, download and upload configs; it declares no members.
 */
public class SSMPBaseConfig {
}
