/*
 * Hosts the Flutter UI and, when opened with a non-empty From extra, records the open time and
 * broadcasts an event.
 */
package com.meltara.netquery

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterActivity() {
    private val flutterMethodChannelName = "flutterCallbackMethodChannel"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        //注册Flutter插件
        flutterEngine?.let { GeneratedPluginRegistrant.registerWith(it) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window?.navigationBarColor = ContextCompat.getColor(this, R.color.bgColor)
        }
        // Handles the cold start; onNewIntent covers intents that reach an already running
        // activity, such as the notification's PendingIntent, whose From is notify.
        sendNotify(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        sendNotify(intent)
    }

    private fun sendNotify(intent: Intent?) {
        val from = intent?.getStringExtra("From")
        if (!from.isNullOrEmpty()) {
            // commit writes synchronously, so the time is stored before the broadcast goes out.
            getSharedPreferences("com.meltara.notify", Context.MODE_PRIVATE).edit().apply {
                putLong("time", System.currentTimeMillis())
            }.commit()
            sendBroadcast(Intent("com.meltara.notify"))

        }
    }
}
