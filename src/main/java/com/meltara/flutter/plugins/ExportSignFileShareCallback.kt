/*
 * On the UI thread, opens a system chooser to share the exported CSV file, then reports the file's
 * absolute path to the Flutter caller.
 */
package com.meltara.flutter.plugins

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.blankj.utilcode.util.UtilsFileProvider
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * 构建导出文件的分享 Intent，并返回文件路径。
 */
internal class ExportSignFileShareCallback(val plugin: NetworkPlugin, val file: Ref.ObjectRef<File>, val result: MethodChannel.Result) : Function1<Context,Unit>{

    override fun invoke(context: Context) {
        val share = Intent()
        share.action = Intent.ACTION_SEND
        val uri: Uri
        // From API 23 up, a content URI comes from the utilcode file provider, with authority
        // packageName plus ".utilcode.provider". Older versions use a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            uri = UtilsFileProvider.getUriForFile(
                plugin.context(), "${plugin.context().packageName}.utilcode.provider", file.element
            )
        } else {
            uri = Uri.fromFile(file.element)
        }

        share.setDataAndType(uri, "application/*")
        share.putExtra(Intent.EXTRA_STREAM, uri)
        val chooser = Intent.createChooser(share, "分享到:")
        // NEW_TASK lets the chooser start from a non-Activity context. The read grant lets the
        // chosen app open the content URI.
        chooser.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(chooser)

        // Sent right after the chooser starts, without waiting for the user to pick a target.
        result.success(mutableMapOf("id" to plugin.id, "path" to file.element.absolutePath))
    }
}
