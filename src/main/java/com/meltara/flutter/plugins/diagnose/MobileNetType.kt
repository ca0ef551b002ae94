/*
 * Maps Utils.mobileType to a result id and a default label. Codes 2 to 5 pass through with labels
 * 2G to 5G. Any other code becomes id 0 with the unknown label.
 */
package com.meltara.flutter.plugins.diagnose

import android.content.Context
import com.meltara.flutter.plugins.utils.Utils

class MobileNetType(context: Context) : BaseDiagnose(context) {

    override fun run() {
        super.run()
        val t = Utils.mobileType()
        var typeName = "未知"
        val typeId = when (t) {
            2 -> {
                typeName = "2G"
                2
            }
            3 -> {
                typeName = "3G"
                3
            }
            4 -> {
                typeName = "4G"
                4
            }
            5 -> {
                typeName = "5G"
                5
            }
            else -> {
                0
            }

        }
        // For example, t = 4 ends with end(4, "4G"), while t = 1 ends with end(0, ...) and the
        // unknown label.
        end(typeId, typeName)
    }

    override fun key() = KEY

    companion object{

        /**
         * 移动网络类型
         * */
        const val KEY = 2
    }

}
