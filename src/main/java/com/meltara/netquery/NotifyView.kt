/*
 * Builds the ongoing speed-up notification from a custom RemoteViews layout. create fills two Mbps
 * readouts and switches between the countdown and the speed-up prompt based on status and
 * remaining time. It stores the result in notification, which the caller posts under NOTIFY_ID. A
 * channel is created on Android 8.0 and above, and tapping reopens MainActivity with a From extra.
 */
package com.meltara.netquery

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat

class NotifyView(var mContext: Context) {

    var notification: Notification? = null
    var notificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun create(cDown: Int, mDown: Int, status: String, endTime: Long) {
        var isProgress = "speed-on" == status
        val contentView = RemoteViews(mContext.packageName, R.layout.layout_notification)

        // nowTime is the remaining milliseconds; at or below zero, countdown mode is off even when
        // status is speed-on.
        val nowTime = endTime - System.currentTimeMillis()
        if (nowTime <= 0) {
            isProgress = false
        }
        run {
            val str = "${cDown}Mbps"
            val siz = SpannableString(str)
            // Only the digits are enlarged: for cDown = 50 the text is 50Mbps and the span covers
            // indices 0 to 2, leaving Mbps at normal size; a negative value puts the minus sign
            // inside the span.
            siz.setSpan(RelativeSizeSpan(2.25f), 0, cDown.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            contentView.setTextViewText(R.id.tx_cdown, siz)
        }
        run {
            val str = "${mDown}Mbps"
            val siz = SpannableString(str)
            siz.setSpan(RelativeSizeSpan(2.75f), 0, mDown.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            contentView.setTextViewText(R.id.tx_mdown, siz)
        }
        // Exactly one of tx_timer and tx_speedup is visible, and the two readout colors swap with
        // the mode.
        contentView.setViewVisibility(R.id.tx_timer, if (isProgress) View.VISIBLE else View.GONE)
        contentView.setViewVisibility(R.id.tx_speedup, if (!isProgress) View.VISIBLE else View.GONE)
        contentView.setTextColor(R.id.tx_cdown, mContext.resources.getColor(if (isProgress) R.color.c_a8a8a8 else R.color.c_ee4e4e))
        contentView.setTextColor(R.id.tx_mdown, mContext.resources.getColor(if (isProgress) R.color.c_24b293 else R.color.c_a8a8a8))
        run {
            // Only this first line of the timer text gets the c_ffea00 color; the fixed second
            // line keeps the layout's color.
            val time = formatTime(nowTime)
            val siz = SpannableString("$time\n提速成功")
            siz.setSpan(ForegroundColorSpan(mContext.resources.getColor(R.color.c_ffea00)), 0, time.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            contentView.setTextViewText(R.id.tx_timer, siz)
        }
        // 8.0 及以上需要通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating a channel with an existing id only updates its name and description, so
            // repeated create calls keep one channel.
            val importance = NotificationManager.IMPORTANCE_LOW
            val channelId = NOTIFY_ID.toString()
            val channel = NotificationChannel(channelId, mContext.getString(R.string.app_name), importance)
            channel.description = "宽带提速"
            channel.enableLights(false)
            channel.name = "宽带提速"
            channel.lightColor = Color.BLUE
            notificationManager.createNotificationChannel(channel)
            notification = NotificationCompat.Builder(mContext, channelId).apply {
                setSmallIcon(R.mipmap.ic_launcher)
                setWhen(System.currentTimeMillis())
                setContentIntent(getDefaultIntent())
                setCustomContentView(contentView)
                priority = Notification.PRIORITY_LOW
                setTicker("宽带提速")
                setContentTitle("宽带提速")
                // Ongoing, so the user cannot swipe it away; App removes it through cancelAll.
                setOngoing(true)
                setChannelId(channel.id)
            }.build()

        } else if (Build.VERSION.SDK_INT >= 16) {
            notification = NotificationCompat.Builder(mContext, "" + NOTIFY_ID).apply {
                setWhen(System.currentTimeMillis())
                setSmallIcon(R.mipmap.ic_launcher)
                setContentIntent(getDefaultIntent())
                setCustomContentView(contentView)
                priority = Notification.PRIORITY_DEFAULT
                setTicker("宽带提速")
                setContentTitle("宽带提速")
                setOngoing(true)
            }.build()
        } else {
            notification = NotificationCompat.Builder(mContext, "" + NOTIFY_ID).apply {
                setWhen(System.currentTimeMillis())
                setSmallIcon(R.mipmap.ic_launcher)
                setContentIntent(getDefaultIntent())
                // Below API 16 the custom view is set through setContent rather than
                // setCustomContentView.
                setContent(contentView)
                priority = Notification.PRIORITY_DEFAULT
                setTicker("宽带提速")
                setContentTitle("宽带提速")
                setOngoing(true)
            }.build()
        }
    }

    companion object {
        const val NOTIFY_ID = 10033
    }

    /**
     * Turns milliseconds into HH:MM:SS of whole seconds. For 3725000 ms the seconds are 3725,
     * giving hour 1, minute (3725 - 3600) / 60 = 2 and second 125 % 60 = 5, so 01:02:05. Anything
     * under one second gives 00:00:00, and hours past 99 print all their digits.
     */
    private fun formatTime(time: Long): String {
        val ms = time / 1000
        if (ms <= 0) return "00:00:00"
        var text = ""
        val hour = ms / (60 * 60)
        val minute = (ms - hour * 3600) / 60
        val second = (ms - hour * 3600) % 60
        text = if (hour < 10) "${text}0$hour" else "$text$hour"
        text = if (minute < 10) "$text:0$minute" else "$text:$minute"
        text = if (second < 10) "$text:0$second" else "$text:$second"
        return text
    }

    private fun getDefaultIntent(): PendingIntent {
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras; the non-empty From is what MainActivity checks before broadcasting.
        return PendingIntent.getActivity(mContext, 1, Intent(mContext, MainActivity::class.java).apply {
            putExtra("From", "notify")
        }, PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
