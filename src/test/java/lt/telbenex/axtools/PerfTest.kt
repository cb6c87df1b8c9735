/*
 * Exercises the perf storage and parsers without a device. PerfRing keeps a bounded JSON sample
 * file, and WakeLog caps events and CPU lines. Both drop writes whose generation token dates from
 * before a clear. ProcStats and CpuProbe parse /proc-style text into numbers.
 */
package lt.telbenex.axtools

import java.io.File
import java.nio.file.Files
import lt.telbenex.axtools.perf.CpuProbe
import lt.telbenex.axtools.perf.PerfRing
import lt.telbenex.axtools.perf.ProcStats
import lt.telbenex.axtools.perf.WakeLog
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

/** Rules behind J8: the sample ring, the wake log, the /proc parsers. */
class PerfTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own temporary directory.
     */
    private val dir = Files.createTempDirectory("perf").toFile()

    @Test
    fun ringKeepsTheNewestSamplesAcrossRestartsUntilCleared() {
        val file = File(dir, "samples.json")
        val ring = PerfRing(file, 3)
        val gen = ring.generation()
        (1..5).forEach { assertTrue(ring.add(JSONObject().put("n", it), gen)) }
        // A capacity of 3 keeps the newest three of the five samples.
        assertEquals("""[{"n":3},{"n":4},{"n":5}]""", ring.samples().toString())
        // Reopening the same file with capacity 2 keeps only the newest two, so samples persist
        // and the cap applies on load.
        assertEquals("""[{"n":4},{"n":5}]""", PerfRing(file, 2).samples().toString())
        ring.clear()
        assertFalse(ring.add(JSONObject(), gen)) // taken before the clear
        assertFalse(file.exists())
    }

    @Test
    fun wakeLogCapsEventsAndCpuBytesAndIgnoresStaleWrites() {
        val file = File(dir, "wake.json")
        val log = WakeLog(file, maxEvents = 2, maxCpuBytes = 60)
        // An event sent with token 0 before open() is dropped; "early" never shows up in the
        // asserts.
        log.event("early", 0)
        val gen = log.open()
        listOf("on|1", "off|2", "on|3").forEach { log.event(it, gen) }
        // The events cap of 2 keeps the newest two. After the 50-char CPU line, the older lines
        // are dropped to stay within the 60-byte cap.
        listOf("a", "b", "c".repeat(50)).forEach { log.cpu(it, gen) }
        log.save()
        // The same data is checked in the live log and in a fresh instance that reads the saved
        // file after open().
        for (l in listOf(log, WakeLog(file, 2, 60).apply { open() })) {
            assertEquals("""["off|2","on|3"]""", l.events().toString())
            assertEquals("[\"${"c".repeat(50)}\"]", l.cpuLines().toString())
        }
        log.clear()
        // "late" carries a token from before the clear, and "stale" carries one less than the
        // current open. Both are ignored, and neither recreates the file.
        log.event("late", gen)
        log.event("stale", log.open() - 1)
        assertEquals(0, log.events().length())
        assertFalse(file.exists())
    }

    @Test
    fun procParsers() {
        assertEquals(23, ProcStats.threads("Name:\tax\nThreads:\t23\n"))
        // A leading space is tolerated; non-numeric text gives null.
        assertEquals(listOf(12L, null), listOf(" 12", "x").map(ProcStats::runtimeStat))
        // The first two fields are divided by 1,000,000 with truncation, so 2999999 gives 2 and
        // 3000000 gives 3. The third field is ignored.
        assertEquals(2L to 3L, CpuProbe.schedstat("2999999 3000000 7"))
        // The command name "(a) b)" holds ") ", so fields must be counted from the last ")". Each
        // following value equals its field number, so nice is field 19 and the last CPU is field
        // 39.
        val stat = "42 (a) b) S " + (4..52).joinToString(" ")
        assertEquals(39 to 19, CpuProbe.lastCpu(stat) to CpuProbe.nice(stat))
        // util_avg and util_est.enqueued are taken, while plain util_est (9) is ignored.
        assertEquals(CpuProbe.Sched(5, 7, 0, 1024), CpuProbe.sched("se.avg.util_avg : 5\nse.avg.util_est : 9\n" +
            "se.avg.util_est.enqueued : 7\neffective uclamp.min : 0\neffective uclamp.max : 1024\n"))
        // The v1 cgroup mount carrying the cpu option wins over cgroup2, and false marks it as not
        // v2.
        assertEquals("/dev/cpuctl" to false, CpuProbe.cpuMount("a /cg cgroup2 rw 0\nb /dev/cpuctl cgroup rw,cpu 0"))
        // Lines without exactly two numbers are skipped.
        assertEquals(mapOf(300000L to 5L), CpuProbe.timeInState("300000 5\nbad\n1 2 3"))
        assertEquals("/top", CpuProbe.cgroup("0::/uid\n3:cpu,cpuacct:/top", "cpu"))
        // With no cpu controller line, the v2 path is returned with a "v2" prefix.
        assertEquals("v2/uid", CpuProbe.cgroup("0::/uid\n2:memory:/m", "cpu"))
    }
}
