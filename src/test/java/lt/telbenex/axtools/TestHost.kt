package lt.telbenex.axtools

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Duration
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject
import org.mozilla.geckoview.WebExtension
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Test host: plays the launcher, the page, the extension and the servers (see README, Tests). */
object TestHost {
    const val EXTENSION_ID = "ax-tools-userscripts@ax-tools.local"
    const val DISPLAY = "http://grid.example:8003/Execute/Display"

    /** Runs the main looper (with its clock) until [done] holds; background work gets time too. */
    fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val until = System.currentTimeMillis() + timeoutMs
        while (true) {
            looper.idleFor(Duration.ofMillis(50))
            if (done()) return
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** MainActivity created from the launcher and resumed, its first page load finished. */
    fun launch(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val app = controller.get().application as AxToolsApplication
        idleUntil { app.session.currentUri != null && !app.session.isLoading }
        return controller
    }

    /** [root] and every view below it. */
    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun extension(app: AxToolsApplication): WebExtension =
        app.session.hostRuntime().webExtensionController.getExtension(EXTENSION_ID)

    /** The settings content script of the top-level display page connects. */
    fun settingsPort(app: AxToolsApplication, url: String = DISPLAY): WebExtension.Port? =
        extension(app).let { ext ->
            ext.connect("ax_tools_settings", WebExtension.MessageSender(
                ext, app.session, url, WebExtension.MessageSender.ENV_TYPE_CONTENT_SCRIPT, true))
        }

    /** The extension's own page connects to the swarm. */
    fun swarmPort(app: AxToolsApplication): WebExtension.Port? =
        extension(app).let { ext ->
            ext.connect("ax_tools_swarm", WebExtension.MessageSender(
                ext, null, "moz-extension://ax/swarm.html", WebExtension.MessageSender.ENV_TYPE_EXTENSION, true))
        }

    fun WebExtension.Port.last(type: String): JSONObject? = posted.lastOrNull { it.optString("type") == type }

    /** The display host at grid.example:8003 (the test JVM's hosts file names it 127.0.0.1). */
    fun display(status: () -> Int): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 8003), 0).apply {
            createContext("/") { answer(it, status(), "<html></html>".toByteArray()) }
            start()
        }

    /** The update server at https://apk.updates.example, serving [files] by path. */
    fun updateServer(files: Map<String, ByteArray>): HttpsServer {
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("axtools.tls")).inputStream().use { load(it, "changeit".toCharArray()) }
        }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "changeit".toCharArray()) }.keyManagers, null, null)
        }
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                val body = files[exchange.requestURI.path]
                answer(exchange, if (body == null) 404 else 200, body ?: ByteArray(0))
            }
            start()
        }
    }

    private fun answer(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
