/*
 * Tests which notice UpdateNotice shows, using an in-memory Store and a settable clock. Each step
 * in the list changes state and then reads mode(), so the expected list follows the steps one for
 * one. The last part builds new instances over the same saved map to check what survives a
 * restart.
 */
package lt.telbenex.axtools.update

import lt.telbenex.axtools.update.NoticeMode.HIDDEN
import lt.telbenex.axtools.update.NoticeMode.HOTSPOT
import lt.telbenex.axtools.update.NoticeMode.READY
import org.junit.Assert.*
import org.junit.Test

/** Which update notice shows: a ready update, the hotspot notice, a 4 h snooze, state kept across restarts. */
class UpdateNoticeTest {
    /**
     * Keeps what the Store saves under the keys newest, prepared and closed, shared by every
     * UpdateNotice built in this test.
     */
    private val saved = mutableMapOf<String, Any?>()
    private val store = object : UpdateNotice.Store {
        override fun load() = saved["newest"] as Long? ?: 0L
        override fun save(versionCode: Long) { saved["newest"] = versionCode }
        override fun loadPrepared() = saved["prepared"] as PreparedRelease?
        override fun savePrepared(release: PreparedRelease?) { saved["prepared"] = release }
        override fun loadClosed() = saved["closed"] as Long? ?: 0L
        override fun saveClosed(versionCode: Long) { saved["closed"] = versionCode }
    }
    private var now = 0L

    @Test
    fun hotspotNoticeForFarNewerOrClosedPathReadyOutranksItAndXSnoozesFourHours() {
        val notice = UpdateNotice(47, store) { now }
        // Trace from installed 47: seeing 51 stays hidden; a closed swarm path shows hotspot;
        // dismissing snoozes it, still hidden one millisecond before SNOOZE_MS and shown again at
        // SNOOZE_MS; an open path hides it; seeing 52 shows hotspot; a prepared release shows
        // ready even after a dismiss and stays through upToDate; clearing it hides everything.
        val modes = listOf<() -> Unit>({ notice.seen(51) }, { notice.swarmPath(51, closed = true) },
            { notice.dismiss(); now += UpdateNotice.SNOOZE_MS - 1 }, { now += 1 }, { notice.swarmPath(51, closed = false) },
            { notice.seen(52) }, { notice.dismiss(); notice.prepared(PreparedRelease("1.24.0", 48)) }, { notice.upToDate() },
            { notice.prepared(null) }).map { it(); notice.mode() }
        assertEquals(listOf(HIDDEN, HOTSPOT, HIDDEN, HOTSPOT, HIDDEN, HOTSPOT, READY, READY, HIDDEN), modes)
        // After a restart: stored values survive while newer than the installed version.
        notice.seen(52)
        assertEquals(HOTSPOT, UpdateNotice(47, store) { now }.mode())
        // Once installed is 52, the stored 52 is no longer newer, so nothing shows and newest is
        // reset to 0.
        assertEquals(HIDDEN, UpdateNotice(52, store) { now }.mode())
        assertEquals(0L, saved["newest"])
    }
}
