/*
 * Fetches a channel's manifest text and downloads artifacts into files, with stop and progress
 * callbacks.
 */
package lt.telbenex.axtools.update

import java.io.File

interface UpdateServer {
    fun fetchManifest(channel: UpdateChannel): String
    fun download(
        artifact: UpdateArtifact,
        target: File,
        stop: () -> Boolean = { false },
        progress: (Int) -> Unit
    )
}
