/*
 * A callback that only triggers the plugin's onNetworkInfoChange and ignores the Context it
 * receives.
 */
package com.meltara.flutter.plugins

import android.content.Context

internal class RefreshCallback (private val plugin:NetworkPlugin) : Function1<Context?,Unit>{
    override fun invoke(p1: Context?) {
        plugin.onNetworkInfoChange()
    }

}
