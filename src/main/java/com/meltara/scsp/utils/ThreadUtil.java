/*
 * Sleeps the current thread, swallowing InterruptedException so the interrupt flag stays cleared.
 */
package com.meltara.scsp.utils;

/**
 * 线程工具类
 */
public class ThreadUtil {
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }
}
