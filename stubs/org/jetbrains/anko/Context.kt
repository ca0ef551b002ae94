// Small working replacement for Anko's runOnUiThread (the library is not served for this use):
// runs the block on the main thread, at once when already there, else posted to its looper.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}
