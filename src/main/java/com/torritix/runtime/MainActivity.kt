package com.torritix.runtime

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * Hosts the web app. Its page hands the watched devices and the Eye code to the native checks through the
 * "EliteNative" bridge; link taps and notification taps arrive as a route for the page.
 */
class MainActivity : Activity() {
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.addJavascriptInterface(Bridge(), "EliteNative")
        setContentView(web)
        load(intent)
        Notices.schedule(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        load(intent)
    }

    private fun load(intent: Intent?) {
        val route = DeviceLink.routeFor(intent) ?: intent?.getStringExtra("elite.route")
        web.loadUrl(EliteConfig.API_BASE + (route?.let { "/#$it" } ?: ""))
    }

    inner class Bridge {
        @JavascriptInterface
        fun saveDevices(json: String): Boolean = DeviceWatch.save(this@MainActivity, json)

        @JavascriptInterface
        fun saveEyeCode(code: String): Boolean = EyeWatch.save(this@MainActivity, code)
    }
}
