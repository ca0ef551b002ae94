/*
 * Resolves host p2 through DNS server p1 with DnsUtil.dialOnce. It reports result 1 when an
 * address comes back and 2 when dialOnce returns null.
 */
package com.meltara.flutter.plugins.diagnose

import android.content.Context
import com.meltara.flutter.plugins.utils.DnsUtil

class DNS(context: Context) : BaseDiagnose(context) {

    override fun run() {
        super.run()
        val dns: String = param("p1", "114.114.114.114")
        val inetAddress1 = DnsUtil.dialOnce(param("p2", "www.qq.com"), dns)
        val res = if (inetAddress1 == null) 2 else 1
        end(res, if (res == 1) "正常" else "无法连接")
    }

    override fun key() = KEY

    companion object{

        /**
         * DNS 解析
         * */
        const val KEY = 9

    }

}
