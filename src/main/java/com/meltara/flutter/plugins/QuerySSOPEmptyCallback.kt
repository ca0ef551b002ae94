/*
 * A stateless callback that accepts SSOP data and ignores it.
 */
package com.meltara.flutter.plugins

import com.meltara.flutter.plugins.model.SSOPInfo

internal object QuerySSOPEmptyCallback : Function1<SSOPInfo.Data,Unit> {
    override fun invoke(p1: SSOPInfo.Data) {

    }
}
