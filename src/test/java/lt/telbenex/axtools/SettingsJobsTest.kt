/*
 * Drives MainActivity through the extension's settings port to check the native jobs behind
 * settings messages. These cover bug reports written to the cache and shared through a chooser, a
 * haptic pulse, a screen-off wake lock, and perf probe files that join reports. The port tests
 * check which senders the settings and swarm ports accept. Every test launches the activity and
 * connects as the display page's content script before marking settings visible. Messages go in
 * through send, and answers are read back from the port's posted list with last.
 */
package lt.telbenex.axtools

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import androidx.core.content.FileProvider
import java.io.File
import lt.telbenex.axtools.TestHost.idleUntil
import lt.telbenex.axtools.TestHost.last
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.WebExtension
import org.mozilla.geckoview.WebExtension.MessageSender.ENV_TYPE_CONTENT_SCRIPT
import org.mozilla.geckoview.WebExtension.MessageSender.ENV_TYPE_EXTENSION
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** The page or extension posts [type] with [fields] on this port. */
internal fun WebExtension.Port.send(type: String, vararg fields: Pair<String, Any>) =
    deliver(JSONObject().put("type", type).apply { fields.forEach { put(it.first, it.second) } })

/** J5-J8 and the trust rules of the settings and swarm ports. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private lateinit var activity: MainActivity
    private lateinit var app: AxToolsApplication
    private lateinit var port: WebExtension.Port

    @Before
    fun openSettings() {
        // FileProvider caches its roots per JVM, but each test's app has its own cacheDir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // launch() returns only after the first page load has finished.
        activity = TestHost.launch().get()
        app = activity.application as AxToolsApplication
        port = TestHost.settingsPort(app)!!
        // Bug reports are refused while settings are hidden; see the second report in the first
        // test.
        port.send("settings-visibility", "visible" to true)
    }

    /** The report written, or null when the app answers ok=false. */
    private fun report(id: String): JSONObject? {
        port.send("bug-report", "requestId" to id, "report" to """{"format":"ax-tools-bug-report-v1"}""")
        // Waits until any posted answer carries this request id.
        idleUntil { port.posted.any { it.optString("requestId") == id } }
        if (!port.last("bug-report-result")!!.getBoolean("ok")) return null
        // The newest file by name is taken as the report just written.
        return JSONObject(File(app.cacheDir, "bug-reports").listFiles()!!.maxBy { it.name }.readText())
    }

    private fun screen(action: String) {
        app.sendBroadcast(Intent(action))
        // Idling the main looper lets the registered receivers handle the broadcast.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bugReportIsWrittenSharedAndAnswered() {
        val block = report("r1")!!.getJSONObject("app")
        assertEquals("1.23.0 47 1.0.0", "${block["versionName"]} ${block["versionCode"]} ${block["webExtensionVersion"]}")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a send intent whose stream is a content URI under the app's
        // FileProvider authority.
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        assertTrue(uri.toString().startsWith("content://lt.telbenex.axtools.updates/"))
        port.send("settings-visibility", "visible" to false)
        // Once settings are hidden the app answers ok=false, so report returns null.
        assertNull(report("r2"))
    }

    @Test
    fun hapticVibratesOnceAndReplies() {
        port.send("haptic")
        assertTrue(port.last("haptic-result")!!.getString("answer").endsWith(" vibrated"))
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        // One pulse of 400 ms.
        assertEquals(400L, vibrator.milliseconds)
    }

    @Test
    fun keepAwakeHoldsAWakeLockWhileTheScreenIsOff() {
        port.send("keep-awake", "enabled" to true)
        screen(Intent.ACTION_SCREEN_OFF)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        // Turning the screen on releases the lock, and a later screen-off takes the same lock
        // object again.
        screen(Intent.ACTION_SCREEN_ON)
        assertFalse(lock.isHeld)
        screen(Intent.ACTION_SCREEN_OFF)
        assertTrue(lock.isHeld)
        port.send("keep-awake", "enabled" to false)
        // Disabling releases the lock at once, and later screen-offs no longer take it.
        assertFalse(lock.isHeld)
        screen(Intent.ACTION_SCREEN_OFF)
        assertFalse(lock.isHeld)
    }

    @Test
    fun perfProbeSamplesJoinBugReportsAndOffClearsThem() {
        port.send("perf-probe", "enabled" to true)
        screen(Intent.ACTION_SCREEN_OFF)
        val probe = File(app.cacheDir, "perf-probe")
        // The probe writes from the background, so this waits until wake.json records an off
        // event.
        idleUntil { File(probe, "wake.json").let { it.exists() && it.readText().contains("off|") } }
        assertTrue(File(probe, "samples.json").exists())
        val perf = report("p1")!!.getJSONObject("performance")
        assertEquals(2, perf.getJSONArray("native").length()) // the ring's sample and a fresh one
        assertTrue(perf.getJSONArray("wake").toString().contains("\"off|"))
        assertEquals(1, perf.getJSONArray("cpu").length())
        port.send("perf-probe", "enabled" to false)
        // Turning the probe off deletes every file in its directory.
        assertEquals(0, probe.list()!!.size)
        assertFalse(report("p2")!!.has("performance"))
    }

    @Test
    fun portsTrustOnlyTheTopLevelDisplayPageAndTheOwnExtension() {
        val ext = TestHost.extension(app)
        // Connects to a native port as a sender with the given URL, environment, top-level flag
        // and extension. It passes the session only for the settings port and reports whether the
        // port came back disconnected.
        fun refused(native: String, url: String, env: Int = ENV_TYPE_CONTENT_SCRIPT, top: Boolean = true,
                    from: WebExtension = ext) =
            ext.connect(native, WebExtension.MessageSender(from, app.session.takeIf { native == "ax_tools_settings" },
                url, env, top))!!.isDisconnected
        val settings = "ax_tools_settings"
        for (url in listOf("https://grid.example:8003/", "http://evil.example:8003/", "http://grid.example:8004/",
            "http://grid.example/")) assertTrue(url, refused(settings, url))
        // A display page loaded in a subframe is refused.
        assertTrue(refused(settings, TestHost.DISPLAY, top = false))
        // The display URL sent from the extension environment rather than a content script is also
        // refused.
        assertTrue(refused(settings, TestHost.DISPLAY, ENV_TYPE_EXTENSION))
        assertFalse(port.isDisconnected)
        assertFalse(refused(settings, TestHost.DISPLAY))
        // A second trusted settings connection disconnects the earlier port.
        assertTrue(port.isDisconnected)
        // The swarm port refuses an extension page that belongs to another extension.
        assertTrue(refused("ax_tools_swarm", "moz-extension://x/swarm.html", ENV_TYPE_EXTENSION, from = WebExtension("evil@x")))
        // The swarm port also refuses the display page's content script.
        assertTrue(refused("ax_tools_swarm", TestHost.DISPLAY))
    }
}
