/*
 * Shows one of three fixed agreement pages in a WebView, chosen by the "type" string extra ("CM",
 * "CU" or "CT"), with its title above it and a back button that closes the activity; any other or
 * missing type closes it at once.
 */
package com.meltara.flutter.plugins

import android.app.Activity
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView

class WebActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_activity)
        intent.getStringExtra("type")?.let {
            var title: String
            var url: String
            when (it) {
                "CM" -> {
                    title = "中国移动认证服务条款"
                    url = "https://wap.cmpassport.com/resources/html/contract.html"
                }
                "CU" -> {
                    title = "联通统一认证服务条款"
                    url = "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true"
                }
                "CT" -> {
                    title = "天翼账号服务与隐私协议"
                    url = "https://ctaccount.21cn.com/agreementList.html?hidetop=true"
                }
                else -> {
                    // return leaves onCreate before any view is looked up, so nothing loads.
                    finish()
                    return
                }
            }
            val web_view = findViewById<WebView>(R.id.web_view)
            web_view.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            web_view.loadUrl(url)

            findViewById<TextView>(R.id.web_view_title).text = title
            findViewById<Button>(R.id.back).setOnClickListener {
                finish()
            }
        } ?: let {
            // Runs only when the extra is absent, because the let block ends in
            // setOnClickListener, which yields Unit rather than null.
            finish()
        }
    }
}
