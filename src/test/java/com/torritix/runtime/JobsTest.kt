/*
 * Each test writes backend state to a temp file, opens the app through the AppStart helpers, and
 * calls the page bridge. It then edits the file between polls, because the backend rereads the
 * file on every request. The assertions cover device links, device status notices, Eye alerts, the
 * notices wall, and the scheduling.
 */
package com.torritix.runtime

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.work.NetworkType
import androidx.work.WorkManager
import com.torritix.runtime.AppStart.Companion.bridge
import com.torritix.runtime.AppStart.Companion.launch
import com.torritix.runtime.AppStart.Companion.loaded
import com.torritix.runtime.AppStart.Companion.open
import com.torritix.runtime.AppStart.Companion.poll
import com.torritix.runtime.AppStart.Companion.routeOf
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test a job of shared/JOBS.md, through MainActivity, its bridge and the scheduled NoticeWorker, against stubs/. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val file = File.createTempFile("backend", ".json").apply { deleteOnExit() }

    private fun state(json: String) = file.writeText(json)
    /**
     * Reads the file, mutates the JSON object in place and writes it back, so the file must
     * already hold a JSON object.
     */
    private fun edit(f: JSONObject.() -> Unit) = file.writeText(JSONObject(file.readText()).apply(f).toString())
    private fun JSONObject.dev(id: String) = getJSONObject("devices").getJSONObject(id)
    private fun title(n: Notification) = n.extras.getString(Notification.EXTRA_TITLE)
    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun view(u: String) = Intent(Intent.ACTION_VIEW, Uri.parse(u))

    @Test
    fun deviceLinkOpensItsRoute() {
        val app = open(File("stubs/backend.json"), allow = true)
        val link = "https://care.workshop.example/d/123456?t=ab12"
        val found = app.packageManager.queryIntentActivities(view(link).addCategory(Intent.CATEGORY_BROWSABLE), 0)
        assertEquals(listOf(MainActivity::class.java.name), found.map { it.activityInfo.name })
        // Id 123456 with token ab12 becomes route "dev:123456-AB12", loaded after "/#".
        assertEquals("https://care.workshop.example/#dev:123456-AB12", loaded(launch(view(link))))
        // A two-digit id yields no route, so the plain base URL loads.
        assertEquals("https://care.workshop.example", loaded(launch(view("https://care.workshop.example/d/12?t=ab12"))))

        val d = "https://care.workshop.example/d/"
        // The token is trimmed and uppercased: "%20ab12%20" decodes to " ab12 " and becomes
        // "AB12".
        assertEquals("dev:123-AB12", DeviceLink.routeFor(view("${d}123?t=%20ab12%20")))
        assertEquals("dev:12345678-X1Y2", DeviceLink.routeFor(view("https://CARE.Workshop.example/d/12345678/?t=x1y2")))
        // Rejected in turn: another host, a 2-digit id, a 9-digit id, an extra path segment, a
        // 3-character token, an 11-character token, and a hyphen in the token.
        for (u in listOf("https://other.example/d/123?t=AB12", "${d}12?t=AB12", "${d}123456789?t=AB12", "${d}123/x?t=AB12",
                "${d}123?t=AB1", "${d}123?t=ABCDEFGHIJK", "${d}123?t=AB-12")) assertNull(u, DeviceLink.routeFor(view(u)))
        // The same URL gives no route unless the action is VIEW.
        assertNull(DeviceLink.routeFor(Intent(Intent.ACTION_MAIN, Uri.parse("${d}123?t=AB12"))))
    }

    @Test
    fun deviceWatchPostsStatusChanges() {
        state("""{"devices": {"123456": {"token": "AB12", "status": "repairing", "updatedAt": "1", "brand": "Dell", "model": "XPS"},
            "23456": {"token": "TOK9", "status": "repairing", "updatedAt": "1"},
            "99": {"token": "AB12", "status": "repairing", "updatedAt": "1"}}}""")
        val app = open(file, allow = true)
        val main = launch()
        assertEquals(true, bridge(main, "saveDevices",
            """[{"id": "123456", "token": "AB12"}, {"id": "23456", "token": "TOK9"}, {"id": "99", "token": "AB12"}]"""))
        // The first poll after saving posts nothing, so the current statuses act as the baseline.
        assertEquals(listOf<Notification>(), poll(app))

        edit { for (id in listOf("123456", "23456", "99")) dev(id).put("status", "ready").put("updatedAt", "2") }
        val ready = poll(app)
        // Only two titles appear: device "99" posts nothing. A device with brand and model names
        // it in the title, and one without gets the generic title.
        assertEquals(setOf("Dell XPS جاهز للاستلام", "جهازك جاهز للاستلام"), ready.map(::title).toSet())
        // Notification routes use "device:<id>", unlike the "dev:" routes that links produce.
        assertEquals(setOf("device:123456", "device:23456"), ready.map(::routeOf).toSet())

        edit { dev("123456").put("updatedAt", "3") }
        // A new updatedAt with an unchanged status posts nothing.
        assertEquals(0, poll(app).size)

        // Invalid JSON returns false and keeps the saved list; the later "delivered" notice for
        // 123456 proves this.
        assertEquals(false, bridge(main, "saveDevices", "not json"))
        edit { dev("123456").put("token", "ZZ99").put("status", "delivered") }
        // A token mismatch makes the backend answer 403, and nothing is posted. Once the token is
        // restored, the change to delivered is still noticed.
        assertEquals(0, poll(app).size)
        edit { dev("123456").put("token", "AB12") }
        assertEquals(listOf("تم تسليم Dell XPS"), poll(app).map(::title))

        // Saving an empty list stops the watching, so the later status change posts nothing.
        assertEquals(true, bridge(main, "saveDevices", "[]"))
        edit { dev("123456").put("status", "repairing") }
        assertEquals(0, poll(app).size)
    }

    @Test
    fun eyeWatchPostsTheNewestThree() {
        state("""{"eye": {"a1b2c3-K7Q2M9X4": {"name": "Door", "alerts": [{"n": 1, "t": "a1"}, {"n": 2, "t": "a2"}]},
            "00ff00-ABCDEFGH": {"alerts": [{"n": 1, "t": "b1"}, {"n": 2, "t": "b2"}, {"n": 3, "t": "b3"}]}}}""")
        val app = open(file, allow = true)
        val main = launch()
        val code = "a1b2c3-K7Q2M9X4"
        fun alerts(vararg n: Int) = edit {
            getJSONObject("eye").getJSONObject(code).put("alerts", JSONArray(n.map { JSONObject().put("n", it).put("t", "a$it") }))
        }
        // An uppercase first part is rejected, so only the exact-case code is saved.
        assertEquals(false, bridge(main, "saveEyeCode", "A1B2C3-K7Q2M9X4"))
        assertEquals(true, bridge(main, "saveEyeCode", code))
        // Alerts that already exist at save time are not posted.
        assertEquals(0, poll(app).size)

        alerts(1, 2, 3, 4, 5, 6, 7)
        val posted = poll(app)
        // Seven alerts, with 2 already seen, give five new ones, yet only the newest three (a5 to
        // a7) are posted.
        assertEquals(listOf("a5", "a6", "a7"), posted.map(::text).sorted())
        assertEquals(setOf("eye:$code"), posted.map(::routeOf).toSet())
        assertEquals("عين النخبة: Door", title(posted[0]))

        alerts(1)
        // After the highest number falls from 7 to 1, nothing is posted. The following a2 notice
        // shows the mark dropped to 1 instead of staying at 7.
        assertEquals(0, poll(app).size)
        alerts(1, 2)
        assertEquals(listOf("a2"), poll(app).map(::text))

        assertEquals(true, bridge(main, "saveEyeCode", "00ff00-ABCDEFGH"))
        // Switching to another code posts none of its three existing alerts.
        assertEquals(0, poll(app).size)
    }

    @Test
    fun noticesWallPostsNewNotices() {
        fun notices(vararg ids: String) =
            edit { put("notices", JSONArray(ids.map { JSONObject().put("id", it).put("title", "t$it").put("body", "b") })) }
        state("{}")
        // n1 exists before the app opens, so the first poll treats it as already seen.
        notices("n1")
        val app = open(file, allow = true)
        val main = launch()
        assertEquals(0, poll(app).size)

        notices("n1", "n2", "n3", "n4", "n5")
        val posted = poll(app)
        // Four new notices (n2 to n5) arrive, but only three are posted.
        assertEquals(3, posted.size)
        assertEquals(setOf("notes"), posted.map(::routeOf).toSet())
        assertEquals(setOf(Notices.CHANNEL), posted.map { it.channelId }.toSet())
        main.newIntent(shadowOf(posted[0].contentIntent).savedIntent)
        assertEquals("https://care.workshop.example/#notes", loaded(main))

        // With the permission denied, n6 is not posted. After the permission is granted again it
        // still is not posted, so n6 counted as seen during the denied poll.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        notices("n1", "n6")
        assertEquals(0, poll(app).size)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(0, poll(app).size)
    }

    @Test
    fun startSchedulesTheChecks() {
        // allow = false leaves the permission ungranted, so launching triggers the permission
        // request asserted below.
        val app = open(File("stubs/backend.json"), allow = false)
        val main = launch()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(main.get()).lastRequestedPermission.requestedPermissions.toList())
        val works = WorkManager.getInstance(app).getWorkInfosByTag(NoticeWorker::class.java.name).get()
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("elite-notices").get().single()
        assertEquals(TimeUnit.MINUTES.toMillis(15), periodic.periodicityInfo!!.repeatIntervalMillis)
        // The tag holds two works: the unique periodic one plus one other. Every one of them
        // requires a connected network.
        assertEquals(2, works.size)
        assertTrue(works.all { it.constraints.requiredNetworkType == NetworkType.CONNECTED })
        // The notification channel does not exist until the work has run once.
        assertNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(Notices.CHANNEL))
        poll(app)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(Notices.CHANNEL))
    }
}
