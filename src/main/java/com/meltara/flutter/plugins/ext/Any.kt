/*
 * Supplies a random UUID string with its dashes removed, and an inline try-catch that passes any
 * caught Exception to a handler.
 */
package com.meltara.flutter.plugins.ext

import java.util.UUID

fun Any.uuid(): String {
    return UUID.randomUUID().toString().replace("-", "")
}

inline fun tryCatch(ex: Exception.() -> Unit = { }, block: () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        ex.invoke(e)
    }
}
