package lt.telbenex.axtools.update

/** Which update notice, if any, is shown. */
internal enum class NoticeMode { HIDDEN, READY, HOTSPOT }

/**
 * Decides whether an update notice is shown, keeping its state in [Store] so it
 * survives restarts.
 */
internal class UpdateNotice(
    private val installed: Long,
    private val store: Store,
    private val elapsed: () -> Long,
) {
    interface Store {
        fun load(): Long
        fun save(versionCode: Long)
        fun loadPrepared(): PreparedRelease?
        fun savePrepared(release: PreparedRelease?)
        fun loadClosed(): Long
        fun saveClosed(versionCode: Long)
    }

    private var newest = store.load().let {
        if (it > installed) it else {
            // A stored value not newer than the installed version is stale; it is reset, writing
            // only when nonzero.
            if (it != 0L) store.save(0L)
            0L
        }
    }

    private var prepared: PreparedRelease? = store.loadPrepared()?.let {
        if (it.versionCode > installed) it else {
            store.savePrepared(null)
            null
        }
    }

    // Version code whose swarm path was reported closed, or 0. Anything not newer
    // than the installed version is cleared on load.
    private var closed: Long = store.loadClosed().let {
        if (it > installed) it else {
            if (it != 0L) store.saveClosed(0L)
            0L
        }
    }

    /** Called whenever the notice state changes. */
    var listener: (() -> Unit)? = null

    /** A version code has been seen; remembered if it is newer than anything known so far. */
    fun seen(versionCode: Long) {
        // Equal or lower codes are ignored, so newest only rises until upToDate().
        if (versionCode <= installed || versionCode <= newest) return
        newest = versionCode
        store.save(versionCode)
        listener?.invoke()
    }

    /** The release this device is ready to install, or nothing. Survives restarts. */
    fun prepared(release: PreparedRelease?) {
        if (release == prepared) return
        prepared = release
        store.savePrepared(release)
        // A newly prepared release lifts any snooze so it shows at once.
        if (release != null) snoozedUntil = null
        listener?.invoke()
    }

    /**
     * Kept only in memory, so a restart lifts a snooze.
     */
    private var snoozedUntil: Long? = null

    /** Records whether the swarm path to [versionCode] is closed or open again. */
    fun swarmPath(versionCode: Long, closed: Boolean) {
        if (versionCode <= installed) return
        val next = when {
            // An older closed version never replaces a newer one.
            closed && versionCode < this.closed -> return
            // Reopening only clears the version that was closed.
            !closed && this.closed != versionCode -> return
            closed -> versionCode
            else -> 0L
        }
        if (next == this.closed) return
        this.closed = next
        store.saveClosed(next)
        listener?.invoke()
    }

    // Too far behind the newest known release, or the swarm path to it is closed.
    private fun stuck(): Boolean =
        newest - installed > RELAY_DELTA_RELEASES || (closed != 0L && closed >= newest)

    fun mode(): NoticeMode {
        val quiet = snoozedUntil?.let { elapsed() >= it } ?: true
        return when {
            // READY outranks HOTSPOT; both wait for a snooze to end.
            prepared != null && quiet -> NoticeMode.READY
            // With installed 10, newest 15 gives a gap of 5 > 4, so HOTSPOT; newest 14 needs a
            // closed path.
            newest != 0L && stuck() && quiet -> NoticeMode.HOTSPOT
            else -> NoticeMode.HIDDEN
        }
    }

    /** The user said no: hide the notice for [SNOOZE_MS] of elapsed time. */
    fun dismiss() {
        snoozedUntil = elapsed() + SNOOZE_MS
    }

    /**
     * Clears newest and closed only; prepared and any snooze stay.
     */
    fun upToDate() {
        if (newest == 0L && closed == 0L) return
        if (newest != 0L) store.save(0L)
        if (closed != 0L) store.saveClosed(0L)
        newest = 0L
        closed = 0L
        listener?.invoke()
    }

    companion object {
        /**
         * 4 × 60 × 60,000 ms = 14,400,000 ms, four hours.
         */
        const val SNOOZE_MS = 4 * 60 * 60_000L

        const val RELAY_DELTA_RELEASES = 4
    }
}
