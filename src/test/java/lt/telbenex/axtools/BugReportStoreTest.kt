/*
 * Checks BugReportStore on a fresh temporary directory per test instance. create writes a report
 * file and its JSON is read back; the pad field inflates a report towards
 * BugReportStore.MAX_BYTES, and samples and extras feed the performance section.
 */
package lt.telbenex.axtools

import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

/** Rules behind J5: contents, size limit, at most three files. */
class BugReportStoreTest {
    private val dir = File(Files.createTempDirectory("r").toFile(), "bug-reports")
    private val store = BugReportStore(dir)

    /**
     * Builds a report in the accepted format with a pad of the given length and parses the written
     * file.
     */
    private fun create(pad: Int = 0, samples: JSONArray? = null, extras: JSONObject? = null) = JSONObject(store.create(
        """{"format":"ax-tools-bug-report-v1","pad":"${"x".repeat(pad)}"}""", "1.23.0", 47, "1.0.0", samples, extras,
    ).readText())

    @Test
    fun keepsTheThreeNewestReports() {
        repeat(3) { create() }
        // The smallest file name is taken as the oldest report, which the fourth create must
        // delete.
        val first = dir.list()!!.min()
        val app = create().getJSONObject("app")
        assertEquals("1.23.0 47 1.0.0", "${app["versionName"]} ${app["versionCode"]} ${app["webExtensionVersion"]}")
        assertEquals(3, dir.list()!!.size)
        assertFalse(File(dir, first).exists())
    }

    @Test
    fun refusesOtherFormatsAndOversizedReports() {
        assertThrows(IllegalArgumentException::class.java) { store.create("""{"format":"v0"}""", "1", 1, "1") }
        assertThrows(IllegalArgumentException::class.java) { create(BugReportStore.MAX_BYTES) }
        // Refused reports leave no directory behind.
        assertFalse(dir.exists())
    }

    @Test
    fun performanceKeepsTheNewestSamplesThatFit() {
        // Ten samples of about 20 000 characters, numbered 1 to 10.
        val samples = JSONArray((1..10).map { "$it|" + "s".repeat(20_000) })
        val extras = JSONObject().put("wake", JSONArray(listOf("off|1")))
        assertFalse(create().has("performance"))
        val all = create(0, samples, extras).getJSONObject("performance")
        assertEquals(10, all.getJSONArray("native").length())
        assertEquals("off|1", all.getJSONArray("wake")[0])
        // With a 300 000 pad only one to four samples fit, ending with the newest; at 380 000 none
        // fit and performance is left out.
        val some = create(300_000, samples, extras).getJSONObject("performance").getJSONArray("native")
        assertTrue(some.length() in 1..4)
        assertTrue(some.getString(some.length() - 1).startsWith("10|"))
        assertFalse(create(380_000, samples).has("performance"))
    }
}
