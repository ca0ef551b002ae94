/*
 * Builds a new "yyyy-MM-dd HH:mm:ss" formatter on each call, so callers on different threads never
 * share one mutable instance.
 */
package com.meltara.flutter.plugins

import android.annotation.SuppressLint
import java.text.SimpleDateFormat

/**
 * 创建 "yyyy-MM-dd HH:mm:ss" 格式的 SimpleDateFormat。
 */
@SuppressLint("SimpleDateFormat")
internal object SimpleDateFormatFactory : Function0<SimpleDateFormat> {
    override fun invoke(): SimpleDateFormat {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    }
}
