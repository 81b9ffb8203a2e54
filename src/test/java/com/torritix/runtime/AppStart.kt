/*
 * Runs MainActivity under Robolectric against a local HTTP backend that answers from a JSON state
 * file. It can open a link, pass JSON to the page bridge, then repeatedly drive the scheduled work
 * and tap the newest notification. The companion helpers are shared with JobsTest. open must run
 * before launch: it installs the URL routing and the test WorkManager, and onCreate then calls
 * Notices.schedule.
 */
package com.torritix.runtime

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.Backend

/**
 * The start: runs the app under Robolectric against stubs/ as Android, the user and the web page would.
 * mvn -q test -Dtest=AppStart [-Dlink=...] [-Ddevices=...] [-Deye=...] [-Dbackend=...] [-Dpolls=3] [-Devery=10]
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // Without a link the activity starts with a null intent, so load opens the base URL with
        // no fragment.
        val link = System.getProperty("link")
        val app = open(File(System.getProperty("backend", "stubs/backend.json")), allow = true)
        val main = launch(if (link != null) Intent(Intent.ACTION_VIEW, Uri.parse(link)) else null)
        println("loaded: ${loaded(main)}")
        System.getProperty("devices")?.let { println("saveDevices: ${bridge(main, "saveDevices", it)}") }
        System.getProperty("eye")?.let { println("saveEyeCode: ${bridge(main, "saveEyeCode", it)}") }
        // A value that is not an integer throws NumberFormatException before any poll runs.
        val polls = System.getProperty("polls", "3").toInt()
        for (i in 1..polls) {
            println("poll $i")
            val fresh = poll(app)
            for (n in fresh) println("  notification: ${n.extras.getString(Notification.EXTRA_TITLE)} | " +
                "${n.extras.getCharSequence(Notification.EXTRA_TEXT)} | route ${routeOf(n)}")
            // Delivers the saved intent of the last new notification through newIntent, which
            // reaches onNewIntent and load. The printed URL therefore shows the route carried by
            // that notification.
            fresh.lastOrNull()?.let { main.newIntent(shadowOf(it.contentIntent).savedIntent); println("  tap loaded: ${loaded(main)}") }
            // Sleeps only between polls, not after the last one. "every" is in seconds: the
            // default 10 becomes 10 * 1000 = 10000 ms. The backend rereads its file on each
            // request, so edits made during the sleep are served on the next poll.
            if (i < polls) Thread.sleep(System.getProperty("every", "10").toLong() * 1000)
        }
    }

    companion object {
        /** Starts the stand-in on [state] and the test WorkManager; [allow] is the user's answer to the permission. */
        fun open(state: File, allow: Boolean): Application {
            // The constructor starts the server and stores its port in the companion. route
            // installs the handler factory only once per JVM, and each connection reads the
            // volatile port, so later Backend instances still receive the traffic.
            Backend(state)
            Backend.route()
            val app = RuntimeEnvironment.getApplication()
            WorkManagerTestInitHelper.initializeTestWorkManager(app)
            if (allow) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            return app
        }

        fun launch(intent: Intent? = null): ActivityController<MainActivity> =
            Robolectric.buildActivity(MainActivity::class.java, intent).setup()

        private fun web(main: ActivityController<MainActivity>) =
            shadowOf(main.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView)

        fun loaded(main: ActivityController<MainActivity>): String? = web(main).lastLoadedUrl

        /** Calls the "EliteNative" bridge as the page's script would. */
        fun bridge(main: ActivityController<MainActivity>, method: String, arg: String): Any? {
            val bridge = web(main).getJavascriptInterface("EliteNative")
            // Calls the inner Bridge method by reflection; the Boolean result comes back boxed as
            // Any.
            return bridge.javaClass.getMethod(method, String::class.java).invoke(bridge, arg)
        }

        /** Lets the enqueued "elite-notices" work run once (its delay and constraints met); returns the notifications it posted. */
        fun poll(app: Application): List<Notification> {
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            val before = nm.allNotifications.toSet()
            val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
            for (w in WorkManager.getInstance(app).getWorkInfosByTag(NoticeWorker::class.java.name).get()) {
                // Only ENQUEUED work is driven. One-time work that has already succeeded is
                // skipped, while periodic work returns to ENQUEUED after each run and also needs
                // its period delay marked as met.
                if (w.state != WorkInfo.State.ENQUEUED) continue
                if (w.periodicityInfo != null) driver.setPeriodDelayMet(w.id)
                driver.setAllConstraintsMet(w.id)
            }
            // The test WorkManager runs work on a synchronous executor, so the work has finished
            // here and only the notifications it added pass the filter.
            return nm.allNotifications.filter { it !in before }
        }

        fun routeOf(n: Notification): String? = shadowOf(n.contentIntent).savedIntent.getStringExtra("elite.route")
    }
}
