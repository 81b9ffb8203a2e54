package com.torritix.runtime

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Device-status notifications.
 *
 *  - device ids and tokens are kept in native prefs (set through save());
 *  - polls GET /api/device/<id> for each and compares to the "<status>|<updatedAt>"
 *    last-seen record, so a status change notifies once;
 *  - notifications name the device by brand and model only and carry a deep
 *    link with an explicit route.
 */
object DeviceWatch {
    private const val PREFS = "elite_devices"
    private const val KEY_LIST = "list"
    private const val KEY_SEEN = "seen"

    private val LABEL = mapOf(
        "received" to "تم الاستلام",
        "diagnosed" to "تم التشخيص",
        "awaiting_approval" to "بانتظار موافقتك على التكلفة",
        "repairing" to "قيد الإصلاح",
        "testing" to "قيد الاختبار تحت حمل",
        "ready" to "جاهز للاستلام",
        "delivered" to "تم التسليم",
        "declined" to "أُعيد بلا إصلاح",
    )

    /**
     * Stores the given device list, keeping only well-formed entries. An empty
     * list is a clear (must not look like a failure).
     */
    fun save(ctx: Context, json: String): Boolean {
        // Unparsable input returns false and leaves the stored list as it was.
        val arr = try { JSONArray(json) } catch (e: Exception) { return false }
        val clean = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id"); val token = o.optString("token")
            // These are the same id and token patterns that DeviceLink accepts; entries failing
            // them are dropped silently rather than failing the save.
            if (Regex("\\d{3,8}").matches(id) && Regex("[A-Za-z0-9]{4,10}").matches(token)) {
                clean.put(JSONObject().put("id", id).put("token", token))
            }
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_LIST, clean.toString()).apply()
        return true
    }

    /**
     * Poll every saved device and notify on status changes. Returns how many
     * notifications were posted. When [allowed] is false nothing is shown, but
     * state is still checked and recorded.
     */
    fun check(ctx: Context, allowed: Boolean): Int {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val list = try { JSONArray(sp.getString(KEY_LIST, "[]")) } catch (e: Exception) { return 0 }
        // With no devices saved, the seen record is left untouched.
        if (list.length() == 0) return 0
        val seen = try { JSONObject(sp.getString(KEY_SEEN, "{}")) } catch (e: Exception) { JSONObject() }
        // The seen map is rebuilt each run, so ids no longer in the list lose their records.
        val nextSeen = JSONObject(); var posted = 0

        for (i in 0 until list.length()) {
            val e = list.optJSONObject(i) ?: continue
            val id = e.optString("id"); val token = e.optString("token")
            val body = try {
                val url = URL("${EliteConfig.API_BASE}/api/device/$id?t=" +
                    URLEncoder.encode(token, "UTF-8"))
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000; conn.readTimeout = 10_000
                // On a non-200 response the previous record is carried forward, so a change during
                // the outage is still noticed on the next good poll.
                if (conn.responseCode != 200) { conn.disconnect(); nextSeen.put(id, seen.optString(id, "")); continue }
                conn.inputStream.bufferedReader().use { it.readText() }
            } catch (ex: Exception) {
                // A network failure carries the old record forward the same way.
                nextSeen.put(id, seen.optString(id, "")); continue
            }
            // An unparsable body writes no record, so the next good response only sets a new
            // baseline.
            val j = try { JSONObject(body) } catch (ex: Exception) { continue }
            val status = j.optString("status")
            val updated = j.optString("updatedAt")
            val rec = "$status|$updated"
            nextSeen.put(id, rec)
            // An empty last record means a first sighting, which is recorded without notifying.
            // With allowed false the record still advances, so suppressed changes are never shown
            // later.
            val last = seen.optString(id, "")
            // Only real advances: a name fix with the same status is no news.
            if (last.isNotEmpty() && last != rec && allowed &&
                last.substringBefore('|') != status) {
                val dev = j.optJSONObject("device")
                // optString yields "" for missing fields, and the filter drops those; with neither
                // field present, the generic label is used.
                val deviceName = listOfNotNull(dev?.optString("brand"), dev?.optString("model"))
                    .filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { "جهازك" }
                val title = when (status) {
                    "ready" -> "$deviceName جاهز للاستلام"
                    "delivered" -> "تم تسليم $deviceName"
                    "awaiting_approval" -> "بانتظار موافقتك على تكلفة $deviceName"
                    else -> "$deviceName: ${LABEL[status] ?: status}"
                }
                val text = when (status) {
                    "ready" -> "تعال إلى الورشة متى تيسّر لك. الدوام من السبت إلى الخميس، 10 صباحاً حتى 7 مساءً."
                    "awaiting_approval" -> "افتح التطبيق لترى التكلفة المقترحة وتوافق عليها."
                    else -> "افتح التطبيق لترى تفاصيل الحالة."
                }
                if (post(ctx, id, title, text)) posted++
            }
        }
        sp.edit().putString(KEY_SEEN, nextSeen.toString()).apply()
        return posted
    }

    private fun post(ctx: Context, id: String, title: String, text: String): Boolean {
        Notices.ensureChannel(ctx)
        val intent = Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).putExtra("elite.route", "device:$id")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request code is the device's notification id, so each device keeps its own route.
        val pi = PendingIntent.getActivity(ctx, ("dev$id").hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(ctx, Notices.CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_elite)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        return try {
            // There is one notification id per device, so a newer status replaces the older one. A
            // SecurityException, such as a denied notification permission, counts as not posted.
            NotificationManagerCompat.from(ctx).notify(("dev$id").hashCode(), n); true
        } catch (e: SecurityException) { false }
    }
}
