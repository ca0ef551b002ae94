package com.meltara.scsp.utils.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 网络类型
 * -1:未连接网络
 * 0:未知类型
 * 1:移动数据
 * 2:wifi
 * 3:以太网
 */
@Retention(RetentionPolicy.SOURCE)
public @interface NetType {
    /**
     * Shares -1 and 0 with MobileGeneration: -1 means no connection and 0 means connected but
     * unrecognised.
     */
    int TYPE_UNKNOW = 0;        //未知类型
    int TYPE_MOBILE = 1;        //移动网络
    int TYPE_WIFI = 2;          //无线网络
    int TYPE_ETHERNET = 3;      //以太网
    int TYPE_UNCONNECTED = -1;  //未连接网络
}
