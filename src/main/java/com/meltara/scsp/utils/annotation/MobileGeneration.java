package com.meltara.scsp.utils.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 移动网络类型
 * -1:未连接网络
 * 0:未知类型
 * 1:移动网络1G
 * 2:移动网络2G
 * 3:移动网络3G
 * 4:移动网络4G
 * 5:移动网络5G
 */
@Retention(RetentionPolicy.SOURCE)
public @interface MobileGeneration {
    /**
     * Only the constant values are enforced; the annotation has SOURCE retention, so nothing about
     * it reaches run time and no reflection can read it.
     */
    int GENERATION_UNKNOW = 0;      //未知
    int GENERATION_1G = 1;          //1G
    int GENERATION_2G = 2;          //2G
    int GENERATION_3G = 3;          //3G
    int GENERATION_4G = 4;          //4G
    int GENERATION_5G = 5;          //5G
    int GENERATION_UNCONNECTED = -1;//未连接网络
}
