/*
 * Answers a Flutter call with the plugin id, the shell command outcome in the shared shellResult
 * reference and the time elapsed since the start stored in the LongRef.
 */
package com.meltara.flutter.plugins

import android.content.Context
import com.blankj.utilcode.util.ShellUtils
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

internal class RunCmdCallback (
    private val result: MethodChannel.Result,
    private val plugin: NetworkPlugin,
    private val shellResult:Ref.ObjectRef<ShellUtils.CommandResult>,
    private val time: Ref.LongRef
) :Function1<Context?,Unit>{
    override fun invoke(p1: Context?) {
        val map:MutableMap<String,Any> = LinkedHashMap()
        val data:MutableMap<String, Any?> = LinkedHashMap()
        // shellResult.element must already be set, since its fields are read directly.
        data["result"] = shellResult.element.result
        data["errorMsg"] = shellResult.element.errorMsg
        data["successMsg"] = shellResult.element.successMsg
        // Elapsed milliseconds as now minus the stored start, e.g. a start of 1000 and a call at
        // 1250 give 250.
        data["time"] = System.currentTimeMillis() - time.element
        map["id"] = plugin.id
        map["data"] = data
        result.success(map)
    }
}
