/*
 * Keeps an ongoing status notification in step with JSON payloads broadcast on the notify action.
 * The receiver stores each parsed payload in jsonObject and calls refreshNotify, which either
 * posts the view built by NotifyView or cancels everything through stopNotify. While the payload
 * stays valid, refreshNotify reposts message 0 to the handler every second, and the handler calls
 * refreshNotify again, so the countdown redraws until a stop.
 */
package com.meltara.netquery

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import androidx.multidex.MultiDex
import com.elroro.engine.Engine
import io.flutter.app.FlutterApplication
import org.json.JSONObject

class App : FlutterApplication() {

    var jsonObject: JSONObject? = null
    /**
     * Any message this handler receives triggers one redraw; refreshNotify and stopNotify manage
     * message 0 to form the one-second loop.
     */
    var handler = Handler(Handler.Callback {
        refreshNotify()
        true
    })
    var notifyBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            val json = intent.getStringExtra("Data")
            // A missing or empty Data extra means stop: the loop ends and all of the app's
            // notifications are cancelled.
            if (json.isNullOrEmpty()) {
                stopNotify()
            } else {
                val previous = jsonObject
                try {
                    jsonObject = JSONObject(json)
                    refreshNotify()
                } catch (e: Exception) {
                    // Parsing and refreshNotify share this try, so bad JSON or a missing or
                    // mistyped key restores the last good payload instead of keeping the broken
                    // one.
                    jsonObject = previous
                }
            }
        }

    }

    override fun onCreate() {
        super.onCreate()
        Engine.init()
        MultiDex.install(this)
        val filter = IntentFilter("com.meltara.flutter_netcheck.notify")
        // From API 33 a receiver must state whether it is exported; this one takes only the app's
        // own broadcasts.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(notifyBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(notifyBroadcastReceiver, filter)
        }
    }

    private fun stopNotify() {
        handler.removeMessages(0)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
    }

    private fun refreshNotify() {
        jsonObject ?: let {
            stopNotify()
            return
        }
        val phone = jsonObject!!.getString("phone")
        if (!jsonObject!!.getBoolean("hasOrder") || phone.isNullOrEmpty() || phone == "0") {
            stopNotify()
            return
        }
        val nv = NotifyView(this)
        nv.create(jsonObject!!.getInt("cDown"), jsonObject!!.getInt("mDown"), jsonObject!!.getString("status"), jsonObject!!.getLong("eTime"))

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NotifyView.NOTIFY_ID, nv.notification)
        // Clearing before posting keeps a single pending tick, even when a broadcast arrives
        // between ticks.
        handler.removeMessages(0)
        handler.sendEmptyMessageDelayed(0, 1000)
    }


    override fun onTerminate() {
        super.onTerminate()
        unregisterReceiver(notifyBroadcastReceiver)
    }
}
