/*
 * Runs onNetworkInfoChange first, then passes the callback plugin.ssopData as read at invoke time;
 * the Context argument is ignored.
 */
package com.meltara.flutter.plugins

import android.content.Context
import com.meltara.flutter.plugins.model.SSOPInfo

internal class QuerySSOPRunCallback (
    private val plugin:NetworkPlugin,
    private val callBack: Function1<SSOPInfo.Data,Unit>
) : Function1<Context?,Unit>{
    override fun invoke(p1: Context?) {
        plugin.onNetworkInfoChange()
        callBack(plugin.ssopData)
    }
}
