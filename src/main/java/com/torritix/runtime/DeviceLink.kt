package com.torritix.runtime

import android.content.Intent
import android.net.Uri

/** Routes https://<backend>/d/<id>?t=<token> link taps into the app's device screen. */
object DeviceLink {
    /**
     * The path must be exactly /d/ followed by 3 to 8 digits, with an optional trailing slash;
     * anything else is not a device link.
     */
    private val ID = Regex("^/d/(\\d{3,8})/?$")
    private val TOKEN = Regex("^[A-Za-z0-9]{4,10}$")

    /** "dev:<id>-<token>" to load, or null if the intent isn't a device link. */
    fun routeFor(intent: Intent?): String? {
        if (intent?.action != Intent.ACTION_VIEW) return null
        val uri: Uri = intent.data ?: return null
        // Links are accepted only for the host of API_BASE, compared case-insensitively, so
        // changing the backend moves the accepted link host too.
        val host = EliteConfig.API_BASE.removePrefix("https://").removePrefix("http://").substringBefore('/')
        if (!uri.host.equals(host, true)) return null
        val id = ID.find(uri.path ?: "")?.groupValues?.get(1) ?: return null
        // The token is trimmed and uppercased before the pattern check, so "?t= ab12 " routes as
        // "dev:123-AB12".
        val t = uri.getQueryParameter("t")?.trim()?.uppercase() ?: return null
        if (!TOKEN.matches(t)) return null
        return "dev:$id-$t"
    }
}
