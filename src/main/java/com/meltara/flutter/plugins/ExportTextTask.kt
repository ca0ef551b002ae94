/*
 * Shares a text string through the system chooser, started from the plugin's current activity.
 */
package com.meltara.flutter.plugins

import android.content.Intent

/**
 * 通过系统分享面板分享文本。
 */
internal class ExportTextTask(val text: String, val plugin: NetworkPlugin) : Function0<Unit>{
    override fun invoke() {
        val share = Intent()
        share.action = Intent.ACTION_SEND
        share.type = "text/plain"
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        share.putExtra(Intent.EXTRA_TEXT, text)

        val shareIntent = Intent.createChooser(share, "分享到:")
        // If activity() is null, nothing is started and no error is raised.
        plugin.activity()?.startActivity(shareIntent)
    }
}
