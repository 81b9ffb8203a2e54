/*
 * Schedules NoticeWorker and owns the notification channel it posts to. schedule needs an Activity
 * to request notification permission on API 33 and above. It then enqueues a unique periodic job
 * and an immediate one-off run, and both require a connected network. The worker calls
 * ensureChannel on each run.
 */
package com.torritix.runtime

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * جلب دوري لجدار الملاحظات عبر WorkManager بشرط توفّر الشبكة.
 * 15 دقيقة هي أدنى فترة للعمل الدوري في WorkManager.
 */
object Notices {
    /**
     * With KEEP, repeated schedule calls leave the existing periodic job and its timing unchanged.
     */
    private const val WORK = "elite-notices"
    const val CHANNEL = "elite_notices"

    /** يجدول الفحص الدوري ويطلب إذن الإشعارات إن لزم. */
    fun schedule(activity: Activity) {
        if (Build.VERSION.SDK_INT >= 33 &&
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The request is asynchronous and scheduling continues whatever the answer, since the
            // worker rechecks permission on each run.
            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7701)
        }
        val net = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        // The one-off request below is not unique, so each schedule call adds one extra immediate
        // fetch.
        val wm = WorkManager.getInstance(activity.applicationContext)
        // دوري: كل 15 دقيقة مع شرط الشبكة
        wm.enqueueUniquePeriodicWork(
            WORK, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(NoticeWorker::class.java, 15, TimeUnit.MINUTES).setConstraints(net).build()
        )
        // تشغيل فوري لمرة واحدة بالإضافة إلى الدوري
        wm.enqueue(OneTimeWorkRequest.Builder(NoticeWorker::class.java).setConstraints(net).build())
    }

    fun ensureChannel(ctx: Context) {
        // Channels exist only from API 26; below that, nothing is created.
        if (Build.VERSION.SDK_INT >= 26) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // A channel is created only when absent, so this can run on every worker pass.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL, "إشعارات النخبة", NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
        }
    }
}
