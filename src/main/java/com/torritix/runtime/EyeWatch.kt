package com.torritix.runtime

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Elite Eye display-phone alerts, checked natively.
 *
 *  - the device code ("<6 hex>-<8 chars>") is persisted through save();
 *  - alerts are watermark-based: the first check only records the server's
 *    last number (never replays old history), later checks fetch alerts
 *    after the watermark and post a notification for each of the latest three;
 *  - notifications carry an explicit route so a tap deep-links into the Eye
 *    screen.
 */
object EyeWatch {
    private const val PREFS = "elite_eye"
    private const val KEY_CODE = "code"
    private const val KEY_LAST = "last"
    private val CODE = Regex("^[0-9a-f]{6}-[A-Z0-9]{8}$")

    /** Persist the device display code. */
    fun save(ctx: Context, code: String): Boolean {
        val c = code.trim()
        // An empty code is accepted as a clear; check then returns 0 because it fails CODE.
        if (c.isNotEmpty() && !CODE.matches(c)) return false
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A new code invalidates the old watermark.
        if (sp.getString(KEY_CODE, "") != c) sp.edit().putString(KEY_CODE, c).putInt(KEY_LAST, -1).apply()
        return true
    }

    /**
     * Fetch new alerts and notify. Returns how many notifications were posted.
     * [allowed] decides whether notifications may be shown; the watermark
     * still advances either way, so history is not replayed later.
     */
    fun check(ctx: Context, allowed: Boolean): Int {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val code = sp.getString(KEY_CODE, "") ?: ""
        if (!CODE.matches(code)) return 0
        var last = sp.getInt(KEY_LAST, -1)
        // With no watermark yet, everything after 0 is requested, but the response only sets the
        // baseline.
        val after = if (last < 0) 0 else last
        val body = try {
            // CODE limits the code to hex, uppercase letters, digits and '-', so it goes into the
            // query without encoding.
            val conn = (URL("${EliteConfig.EYE_BASE}/api/alerts?c=$code&after=$after")
                .openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 10_000
            }
            // Failures return before the watermark changes, so the same range is retried next
            // time.
            if (conn.responseCode != 200) { conn.disconnect(); return 0 }
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) { return 0 }
        val j = try { JSONObject(body) } catch (e: Exception) { return 0 }
        val newLast = j.optInt("last", 0)
        // A missing "last" reads as 0; with a stored 42, that counts as a counter reset and
        // re-baselines without notifying.
        val baseline = last < 0 || newLast < last
        last = newLast
        if (baseline) { sp.edit().putInt(KEY_LAST, last).apply(); return 0 } // new code or reset counter: set baseline
        val items = j.optJSONArray("items")
        var posted = 0
        if (allowed && items != null) {
            val who = j.optString("name")
            // Seven items give indices 4 to 6, the newest three.
            for (i in Math.max(0, items.length() - 3) until items.length()) { // cap a backlog at 3
                val item = items.optJSONObject(i) ?: continue
                val text = item.optString("t"); if (text.isEmpty()) continue
                val n = item.optInt("n")
                val title = if (who.isEmpty()) "عين النخبة" else "عين النخبة: $who"
                if (post(ctx, code, n, title, text)) posted++
            }
        }
        sp.edit().putInt(KEY_LAST, last).apply()
        return posted
    }

    private fun post(ctx: Context, code: String, n: Int, title: String, text: String): Boolean {
        Notices.ensureChannel(ctx)
        val intent = Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).putExtra("elite.route", "eye:$code")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request code is 30000 + n % 10000.
        val pi = PendingIntent.getActivity(ctx, 30000 + n % 10000, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val note = NotificationCompat.Builder(ctx, Notices.CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_elite)
            .setContentTitle(title).setContentText(text.substringBefore('\n'))
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true).setContentIntent(pi).build()
        return try {
            // Each alert number gets its own notification id, so separate alerts stack instead of
            // replacing each other.
            NotificationManagerCompat.from(ctx).notify(("eye$n").hashCode(), note); true
        } catch (e: SecurityException) { false }
    }
}
