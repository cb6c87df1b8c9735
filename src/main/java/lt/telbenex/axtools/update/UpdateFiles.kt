/*
 * Owns the update directory and the fixed ready.apk and ready.json paths inside it.
 */
package lt.telbenex.axtools.update

import java.io.File
import java.io.IOException

class UpdateFiles(val directory: File) {
    val ready: File get() = File(directory, "ready.apk")
    val record: File get() = File(directory, "ready.json")

    fun cleanup(keepPrepared: Boolean = false) {
        directory.mkdirs()
        directory.listFiles()?.forEach { entry ->
            if (!keepPrepared || (entry != ready && entry != record)) {
                if (!entry.deleteRecursively()) throw IOException("Cannot clean update storage")
            }
        }
    }
}
