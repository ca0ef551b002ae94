/*
 * Shows a loading dialog inflated from loading_layout over an activity and dismisses it later.
 * Each show call builds a new dialog and keeps only the newest one in a shared field, which is the
 * only one close dismisses.
 */
package com.meltara.flutter.plugins.utils

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import com.meltara.flutter.plugins.R

object DialogUtil {
    private var dialog: AlertDialog? = null
    public fun show(ctx: Activity?) {
        if (null == ctx) return
        val dialogInstance = ctx.let {
            val builder = AlertDialog.Builder(it, R.style.LoadingDialog)
            val v = LayoutInflater.from(it).inflate(R.layout.loading_layout, null)
            builder.setView(v)
            builder.create()
                .apply {
                    // Both the back key and taps outside dismiss it, and dimAmount 0 leaves the
                    // activity behind undimmed.
                    setCancelable(true)
                    setCanceledOnTouchOutside(true)
                    setOnDismissListener {}
                    window?.attributes?.apply {
                        dimAmount = 0f
                    }
                }
        }
        dialogInstance?.show()
        dialog = dialogInstance
    }

    public fun close() {
        dialog?.dismiss()
    }
}
