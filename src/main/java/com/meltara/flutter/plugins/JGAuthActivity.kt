/*
 * Shows a phone number and operator-specific terms for a one-tap login, and turns the user's taps
 * into broadcasts scoped to this app. onCreate fills the texts from the "type" and "phone" extras,
 * wires the click listeners and registers MyBroadCast. onStart reapplies the full-screen,
 * transparent status-bar styling each time the activity starts, and onDestroy unregisters the
 * receiver. The login button broadcasts only once the privacy checkbox is ticked; otherwise nope
 * builds a shake animation for the privacy bar.
 */
package com.meltara.flutter.plugins

import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Shows the operator one-tap login screen; it reports taps by package-scoped broadcasts and closes
 * when "com.meltara.login" arrives.
 */
class JGAuthActivity : Activity() {
    /**
     * These lazy views resolve on first access, so nothing may read them before setContentView in
     * onCreate.
     */
    private val privaName: TextView by lazy { findViewById<TextView>(R.id.name) }
    private val loginBtn: Button by lazy { findViewById<Button>(R.id.logo_in) }
    private val phoneNum: TextView by lazy { findViewById<TextView>(R.id.phone_num) }
    private val operName: TextView by lazy { findViewById<TextView>(R.id.oper_name) }
    private val checkBox: CheckBox by lazy { findViewById<CheckBox>(R.id.checkbox) }
    private val privacyBar: LinearLayout by lazy { findViewById<LinearLayout>(R.id.privacy_bar) }
    /**
     * Built once and registered in onCreate; the same instance must be passed to
     * unregisterReceiver in onDestroy.
     */
    private val myBroadCast: MyBroadCast by lazy { MyBroadCast() }
    private val phoneLogin: TextView by lazy { findViewById<TextView>(R.id.phone_login) }
    override fun onStart() {
        super.onStart()
        fullScreen(this)
        val rootView = findViewById<View>(android.R.id.content) as ViewGroup
        // The first child is the inflated layout root; fitsSystemWindows pads it so content starts
        // below the transparent status bar.
        val mChildView = rootView.getChildAt(0)
        if (mChildView != null) {
            if ((Build.VERSION.SDK_INT >= 14)) {
                mChildView.fitsSystemWindows = true
            }
        }
        // This assignment replaces the flags set in fullScreen, so the final visibility is
        // LIGHT_STATUS_BAR | LAYOUT_FULLSCREEN and LAYOUT_STABLE is dropped.
        setAndroidNativeLightStatusBar(this, true)
    }

    /**
     * With dark = true the light-status-bar flag asks for dark icons on the light background;
     * false only restores layout flags.
     */
    private fun setAndroidNativeLightStatusBar(activity: Activity, dark: Boolean) {
        val decor = activity.window.decorView
        if (dark) {
            val flag =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            decor.systemUiVisibility = flag
        } else {
            val flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            decor.systemUiVisibility = flag
        }
    }

    /**
     * API 21+ draws a transparent status bar behind the layout, API 19–20 uses the
     * translucent-status flag, and older versions are left unchanged.
     */
    private fun fullScreen(activity: Activity) {
        if (Build.VERSION.SDK_INT >= 19) {
            if (Build.VERSION.SDK_INT >= 21) {
                val window = activity.window
                val decorView = window.decorView
                val option =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                decorView.systemUiVisibility = option
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.TRANSPARENT
            } else {
                val window = activity.window
                val attributes = window.attributes
                val flagTranslucentStatus = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                attributes.flags = attributes.flags or flagTranslucentStatus
                window.attributes = attributes
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.jg_auth_activity)
        var operator = intent.getStringExtra("type")
        val phone = intent.getStringExtra("phone")
        // An unknown or missing code leaves the operator and terms texts as the layout defines
        // them.
        when (operator) {
            "CM" -> {
                operName.text = "中国移动提供认证服务"
                privaName.text = "中国移动认证服务条款"
            }
            "CU" -> {
                operName.text = "中国联通提供认证服务"
                privaName.text = "联通统一认证服务条款"
            }
            "CT" -> {
                operName.text = "中国电信提供认证服务"
                privaName.text = "天翼账号服务与隐私协议"
            }
        }
        phoneNum.text = phone
        phoneLogin.setOnClickListener {
            // setPackage keeps delivery inside this app.
            sendBroadcast(Intent("com.meltara.jgautch.phoneLogin").setPackage(packageName))
        }

        loginBtn.setOnClickListener {
            if (checkBox.isChecked) {
                sendBroadcast(Intent("com.meltara.jgautch").setPackage(packageName))
            } else {
                // shake the privacy bar to prompt the user to accept the terms
                Handler().post {
                    nope(privacyBar)!!.apply {
                        // A repeatCount of 1 plays the shake twice, about 1000 ms in total.
                        this.repeatCount = 1
                        this.start()
                    }
                }
            }
        }
        privaName.setOnClickListener {
            val intent = Intent(it.context, WebActivity::class.java)
            // Passes the same operator code on to WebActivity, including null when the extra was
            // absent.
            intent.putExtra("type", operator)
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // From API 33 a dynamically registered receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(myBroadCast, IntentFilter("com.meltara.login"), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(myBroadCast, IntentFilter("com.meltara.login"))
        }
    }


    /**
     * Declared inner so it can finish the enclosing activity.
     */
    inner class MyBroadCast : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.meltara.login" -> {
                    this@JGAuthActivity.finish()
                }
            }
        }

    }


    /**
     * Builds a horizontal shake: translationX alternates between -delta and +delta at the listed
     * fractions and returns to 0. For example, if dp_8 resolves to 24 px, the offset goes 0, -24,
     * 24, -24, 24, -24, 24, 0 over 500 ms. A null view gives a delta of 0, so nothing moves.
     */
    private fun nope(view: View?): ObjectAnimator? {
        val delta = view?.resources?.getDimensionPixelOffset(R.dimen.dp_8)?.toFloat() ?: 0.0f
        val translationX = PropertyValuesHolder.ofKeyframe(
            View.TRANSLATION_X, Keyframe.ofFloat(0f, 0f),
            Keyframe.ofFloat(.10f, -delta),
            Keyframe.ofFloat(.26f, delta),
            Keyframe.ofFloat(.42f, -delta),
            Keyframe.ofFloat(.58f, delta),
            Keyframe.ofFloat(.74f, -delta),
            Keyframe.ofFloat(.90f, delta),
            Keyframe.ofFloat(1f, 0f)
        )
        // Returned unstarted, so the caller sets repeatCount and then calls start.
        return ObjectAnimator.ofPropertyValuesHolder(view, translationX).setDuration(500)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in onCreate; the receiver is held for the whole life of the
        // activity.
        unregisterReceiver(myBroadCast)
    }
}
