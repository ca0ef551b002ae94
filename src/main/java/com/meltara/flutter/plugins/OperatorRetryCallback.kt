/*
 * Reruns the plugin's operator query with the retry count lowered by one, so 3 becomes 2.
 */
package com.meltara.flutter.plugins

internal class OperatorRetryCallback(
    private val plugin: NetworkPlugin,
    private val retryCount:Int
) :Function0<Unit>{
    override fun invoke() {
        plugin.queryOperator(retryCount - 1)
    }

}
