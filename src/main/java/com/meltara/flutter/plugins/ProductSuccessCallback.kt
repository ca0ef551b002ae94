/*
 * Answers a Flutter call with a success map of code 0, an empty msg and data built by
 * plugin.productInfo from the list given at construction; the Context is unused.
 */
package com.meltara.flutter.plugins

import android.content.Context
import com.meltara.ssop.function.product.data.ProductData
import io.flutter.plugin.common.MethodChannel

internal class ProductSuccessCallback (
    private val result:MethodChannel.Result,
    private val plugin:NetworkPlugin,
    private val list:List<ProductData>
            ) : Function1<Context?,Unit>{
    override fun invoke(p1: Context?) {
        val map:MutableMap<String,Any> = LinkedHashMap()
        map["code"] = 0
        map["msg"] = ""
        map["data"] = plugin.productInfo(list)
        result.success(map)
    }

}
