package com.meltara.scsp.utils.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 网络运营商类型
 * 0:未知运营商
 * 1:移动运营商
 * 2:电信运营商
 * 3:联通运营商
 */
@Retention(RetentionPolicy.SOURCE)
public @interface NetOperator {
    /**
     * Zero is the fallback when the operator cannot be matched; the other values are plain ids,
     * not bit flags.
     */
    int OPERATOR_UNKNOW = 0;    //未知运营商
    int OPERATOR_CMCC = 1;      //移动运营商
    int OPERATOR_CTCC = 2;      //电信运营商
    int OPERATOR_CUCC = 3;      //联通运营商
}
