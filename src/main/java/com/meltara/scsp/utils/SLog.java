package com.meltara.scsp.utils;

import com.meltara.basis.util.LogUtil;

/**
 * The scsp name of the SDK's logger: the same static members (init, d, e, i, v, isShowLog,
 * isWriteLog) as basis LogUtil, which does the work.
 */
public class SLog extends LogUtil {
}
