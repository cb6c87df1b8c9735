package lt.telbenex.axtools.swarm

import java.io.File
import lt.telbenex.axtools.update.UpdateChannel
import lt.telbenex.axtools.update.UpdateRelay

/** The app's update stack as the relay client sees it. */
interface RelayTarget {
    /** The local relay store. */
    val relay: UpdateRelay

    /** The channel this build installs from. */
    val ownChannel: UpdateChannel

    val installedVersionCode: Long

    /** Lowercase hex SHA-256 of the installed APK. */
    fun installedSha256(): String

    /** The version code of the update prepared for install; 0 when none. */
    fun preparedVersionCode(): Long

    /** Prepares the update from a peer's manifest and delta; [done] hears the outcome. */
    fun prepare(manifestText: String, patch: File, done: (PeerPrepare) -> Unit)

    /** A newer version has a delta from the installed copy (closed false) or is rejected here (closed true). */
    fun path(versionCode: Long, closed: Boolean)

    /** Monotonic milliseconds. */
    fun now(): Long
}
