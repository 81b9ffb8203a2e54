/*
 * Stand-in for the three backends the app polls, which can't be had here: the care backend
 * (EliteConfig.API_BASE, /api/device/<id>), the Eye backend (EliteConfig.EYE_BASE, /api/alerts) and the app
 * backend (/api/notices). One HTTP server on 127.0.0.1 answers from a JSON state file that it reads again on every
 * request, so the state can be edited while the app runs. route() sends the app's https URLs for those hosts to it.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import org.json.JSONArray
import org.json.JSONObject

class Backend(private val state: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { ex ->
            val (code, body) = try { answer(ex.requestURI) } catch (e: Exception) { 500 to "{}" }
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        port = server.address.port
    }

    private fun answer(uri: URI): Pair<Int, String> {
        val s = JSONObject(state.readText())
        val q = (uri.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val path = uri.path
        return when {
            path.startsWith("/api/device/") -> {
                val d = s.optJSONObject("devices")?.optJSONObject(path.removePrefix("/api/device/")) ?: return 404 to "{}"
                if (d.optString("token") != q["t"]) return 403 to "{}"
                val device = JSONObject().put("brand", d.opt("brand")).put("model", d.opt("model"))
                200 to JSONObject().put("status", d.optString("status")).put("updatedAt", d.optString("updatedAt"))
                    .put("device", device).toString()
            }
            path == "/api/alerts" -> {
                val eye = s.optJSONObject("eye")?.optJSONObject(q["c"] ?: "") ?: return 404 to "{}"
                val alerts = eye.optJSONArray("alerts") ?: JSONArray()
                val all = (0 until alerts.length()).map { alerts.getJSONObject(it) }.sortedBy { it.optInt("n") }
                val after = q["after"]?.toIntOrNull() ?: 0
                200 to JSONObject().put("last", all.maxOfOrNull { it.optInt("n") } ?: 0).put("name", eye.optString("name"))
                    .put("items", JSONArray(all.filter { it.optInt("n") > after })).toString()
            }
            path == "/api/notices" -> 200 to JSONObject().put("notices", s.optJSONArray("notices") ?: JSONArray()).toString()
            else -> 404 to "{}"
        }
    }

    companion object {
        private val HOSTS = setOf("care.workshop.example", "eye.workshop.example", "app-backend.example")
        @Volatile private var port = 0
        private var routed = false

        /** Sends https URLs of the three hosts to the newest Backend; every other URL keeps the JDK's handler. */
        @Synchronized fun route() {
            if (routed) return
            routed = true
            val jdk = URL("https://localhost/") // made before the factory, so it holds the JDK's https handler
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection =
                        if (u.host in HOSTS) URL("http", "127.0.0.1", port, u.file).openConnection()
                        else URL(jdk, u.toExternalForm()).openConnection()
                }
            }
        }
    }
}
