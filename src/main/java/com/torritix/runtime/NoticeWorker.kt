/*
 * Fetches a JSON list of notices, posts a local notification for each id not seen before, and
 * saves the ids in shared preferences so later runs skip them. Notices.schedule queues this
 * worker, and each run calls Notices.ensureChannel before building any notification. The run also
 * passes the same permission flag to DeviceWatch.check and EyeWatch.check, ignoring any exception
 * they throw. Every path returns success, so a failed fetch waits for the next periodic run
 * instead of a retry.
 */
package com.torritix.runtime

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * يفحص جدار الملاحظات الدوري (/api/notices) ويرسل إشعاراً محلياً لكل ملاحظة جديدة.
 * حالة "ما تم إرسالها" تُحفظ بهوية الملاحظة، فلا يتكرر إشعار، وأول مرة كاملة = تسجيل صامت فقط.
 */
class NoticeWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val ctx = applicationContext
        val body = try {
            val c = URL("https://app-backend.example/api/notices")
                .openConnection() as HttpURLConnection
            // Connect and read each allow 10000 ms before the catch below ends the run.
            c.connectTimeout = 10000; c.readTimeout = 10000
            c.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) { return Result.success() } // تعذّر الجلب — المحاولة في الدورة التالية

        // Malformed JSON or a missing "notices" array ends the run and leaves the stored set
        // untouched.
        val arr = try { JSONObject(body).optJSONArray("notices") } catch (_: Exception) { null }
            ?: return Result.success()

        val prefs = ctx.getSharedPreferences("elite_notices", Context.MODE_PRIVATE)
        // This is true only when no set has ever been saved; an empty saved set still counts as a
        // later run.
        val firstRun = prefs.getStringSet("seen", null) == null
        // The set returned by getStringSet must not be modified, so it is copied before ids are
        // added.
        val seen = HashSet(prefs.getStringSet("seen", null) ?: HashSet())
        val current = HashSet<String>()
        Notices.ensureChannel(ctx)
        // On API 33 and above, both the app-wide setting and the runtime permission must allow
        // posting; below 33, only the setting is checked.
        val canNotify = NotificationManagerCompat.from(ctx).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 ||
                ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

        // فحص تغيُّر حالة الجهاز
        try { DeviceWatch.check(ctx, canNotify) } catch (_: Exception) {}
        // فحص EyeWatch (فشله لا يوقف العمل)
        try { EyeWatch.check(ctx, canNotify) } catch (_: Exception) {}

        var sent = 0
        for (i in 0 until arr.length()) {
            val n = arr.optJSONObject(i) ?: continue
            // Entries without an id are skipped and never recorded.
            val id = n.optString("id"); if (id.isEmpty()) continue
            current.add(id)
            if (id in seen) continue
            seen.add(id)
            // Ids are marked seen before this check, so suppressed notices are never shown later;
            // with 5 new ids, 3 are posted and 2 are dropped for good.
            if (firstRun || !canNotify || sent >= 3) continue  // 3 إشعارات كحد أقصى بالمرة
            val open = Intent(ctx, MainActivity::class.java).apply {
                action = Intent.ACTION_MAIN; addCategory(Intent.CATEGORY_LAUNCHER)
                putExtra("elite.route", "notes")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            // id.hashCode() is used as both the request code and the notification id, so two ids
            // with equal hashes replace each other.
            val pi = PendingIntent.getActivity(ctx, id.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val text = n.optString("body")
            val notif = NotificationCompat.Builder(ctx, Notices.CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_elite)
                .setContentTitle(n.optString("title"))
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true).setContentIntent(pi).build()
            try { NotificationManagerCompat.from(ctx).notify(id.hashCode(), notif); sent++ }
            catch (_: SecurityException) {}
        }
        // احتفظ فقط بالهويات الموجودة في الاستجابة الحالية كي لا تكبر المجموعة بلا حد.
        seen.retainAll(current)
        // Because of retainAll, an id that drops out of one response and returns later is notified
        // again.
        prefs.edit().putStringSet("seen", seen).apply()
        return Result.success()
    }
}
