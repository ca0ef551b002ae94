/*
 * Sends the prepared JSON report through KafkaUtil once a strategy fetch ends. Success first
 * stores the strategy on the plugin, so later ReportStrategyTask runs skip the fetch. Failure
 * reports with the plugin's existing strategyData. Cancel sends nothing.
 */
package com.meltara.flutter.plugins

import com.meltara.basis.function.strategy.OnStrategyListener
import com.meltara.basis.function.strategy.data.StrategyData
import com.meltara.basis.kafka.KafkaUtil
import org.json.JSONObject

class ReportStrategyListener(
    private val plugin:NetworkPlugin,
    private val json: JSONObject) : OnStrategyListener{
    override fun onGetStrategyCancel() {

    }

    override fun onGetStrategy() {

    }

    override fun onGetStrategySuccess(strategy: StrategyData?) {
        plugin.strategyData = strategy
        KafkaUtil.reportData(plugin.context(),4001,plugin.strategyData,json)
    }

    override fun onGetStrategyFail(code: Int, msg: String?) {
        KafkaUtil.reportData(plugin.context(),4001,plugin.strategyData,json)
    }

}
