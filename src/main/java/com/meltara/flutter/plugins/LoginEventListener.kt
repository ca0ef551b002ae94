/*
 * Receives auth page events from the verify SDK and ignores every one.
 */
package com.meltara.flutter.plugins

import cn.jiguang.verifysdk.api.AuthPageEventListener

class LoginEventListener internal constructor() : AuthPageEventListener() {

    override fun onEvent(eventCode: Int, message: String?) {
    }
}
