/*
 * Fills the relay for one version while holding its only writer. It stores the own manifest, tries
 * to fetch the other channel's manifest, then downloads each missing delta into a part file and
 * promotes it. The pass ends quietly once the clock reaches the deadline.
 */
package lt.telbenex.axtools.update

import java.io.IOException

/** One seed pass: own channel, then the other, then the patches of both. */
fun seedRelay(
    relay: UpdateRelay,
    ownText: String,
    own: UpdateManifest,
    server: UpdateServer,
    clock: () -> Long,
    deadline: Long
) {
    // If another writer is open, the pass is skipped with no error.
    val writer = relay.tryBeginWrite() ?: return
    try {
        val versionCode = own.versionCode
        val stopped = { clock() >= deadline }
        writer.acceptManifest(versionCode, own.channel, ownText)
        // single() requires exactly one channel besides the own one.
        val otherChannel = UpdateChannel.entries.single { it != own.channel }
        if (relay.manifest(versionCode, otherChannel) == null && !stopped()) {
            try {
                writer.acceptManifest(versionCode, otherChannel, server.fetchManifest(otherChannel))
            } catch (_: IOException) {
                // The other channel's manifest is optional; a failed fetch is skipped.
            }
        }
        for (channel in listOf(own.channel, otherChannel)) {
            val manifest = relay.manifest(versionCode, channel)?.second ?: continue
            for (patch in manifest.patches) {
                // Deltas that are already promoted are not downloaded again.
                if (relay.patch(versionCode, channel, patch.fromSha256) != null) continue
                if (stopped()) return
                val file = RelayFile(versionCode, channel, patch.fromSha256)
                val target = writer.partFile(file)
                try {
                    server.download(patch.artifact, target, stop = stopped) {}
                } catch (error: Exception) {
                    target.delete()
                    // A failure after the deadline counts as a stop; any earlier failure is
                    // rethrown.
                    if (stopped()) return
                    throw error
                }
                writer.promote(file)
            }
        }
    } finally {
        // Closing releases the writer flag, so a later pass can begin.
        writer.close()
    }
}
