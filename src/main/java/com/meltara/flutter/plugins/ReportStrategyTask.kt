/*
 * Sends a JSON report with the plugin's strategy data, fetching the strategy first only when none
 * is cached.
 */
package com.meltara.flutter.plugins

import com.meltara.basis.function.strategy.Strategy
import com.meltara.basis.kafka.KafkaUtil
import org.json.JSONObject

internal class ReportStrategyTask (
    private val plugin:NetworkPlugin,
    private val json:JSONObject
) : Function0<Unit>{

    override fun invoke() {
        // With no cached strategy, the report is sent later by ReportStrategyListener once the
        // fetch ends.
        if (plugin.strategyData == null) {
            val strategy = Strategy()
            strategy.getStrategy(
                plugin.context(),
                ReportStrategyListener(plugin,json))
        } else {
            KafkaUtil.reportData(plugin.context(), 4001, plugin.strategyData, json)
        }
    }
}
