/*
 * Builds a verified ready.apk for a newer manifest version. It first tries a delta patch applied
 * to the installed APK and falls back to a full download. Downloading, patching, validation, free
 * space and status reporting are injected as functions. prepare wipes the update directory first
 * and again on any failure, so a failed call leaves no partial files behind.
 */
package lt.telbenex.axtools.update

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException

class UpdateEngine(
    private val files: UpdateFiles,
    private val download: (UpdateArtifact, File) -> Unit,
    private val apply: (old: File, patch: File, output: File, size: Long) -> Unit,
    private val validate: (File, UpdateManifest) -> Unit,
    private val space: () -> Long = { files.directory.usableSpace },
    private val status: (String) -> Unit = {},
    private val deltaFailure: (Exception) -> Unit = {},
) {
    fun prepare(manifest: UpdateManifest, current: Long, installedApk: File): File {
        files.cleanup()
        if (!manifest.isNewer(current)) throw UpdateSecurityException("Target is not newer")
        val candidate = File(files.directory, "target.apk.part")
        val patch = File(files.directory, "delta.part")
        try {
            status("hashing")
            val delta = try {
                manifest.patchFor(current, fileSha256(installedApk))
            } catch (e: InterruptedIOException) { throw e } catch (_: IOException) { null }
            var done = false
            if (delta != null) {
                try {
                    // The patch and the rebuilt APK coexist, so both count; e.g. 80 MiB full plus
                    // 10 MiB patch needs 154 MiB free.
                    ensureSpace(manifest.full.size + delta.artifact.size)
                    download(delta.artifact, patch)
                    verifyArtifact(patch, delta.artifact)
                    status("patching")
                    apply(installedApk, patch, candidate, manifest.full.size)
                    status("verifying")
                    verifyArtifact(candidate, manifest.full)
                    done = true
                } catch (e: UpdateSecurityException) { throw e } catch (e: InterruptedIOException) { throw e } catch (e: Exception) {
                    // A failed delta falls back to the full download below.
                    deltaFailure(e)
                    // Security errors and interruptions are rethrown above; other errors drop the
                    // partial target so the full download starts clean.
                    if (candidate.exists() && !candidate.delete()) throw IOException("Cannot remove partial target")
                } finally {
                    // The patch is removed on success and failure; if this delete fails, its
                    // exception replaces any pending one.
                    if (patch.exists() && !patch.delete()) throw IOException("Cannot remove patch")
                }
            }
            if (!done) {
                ensureSpace(manifest.full.size)
                download(manifest.full, candidate)
                status("verifying")
                verifyArtifact(candidate, manifest.full)
            }
            validate(candidate, manifest)
            // Syncs the verified bytes to disk before the rename publishes them.
            FileOutputStream(candidate, true).use { it.fd.sync() }
            // requirePrepared accepts only a file named ready.apk, so this rename is what makes
            // the APK installable.
            if (!candidate.renameTo(files.ready)) throw IOException("Cannot promote verified APK")
            return files.ready
        } catch (e: Exception) {
            files.cleanup()
            throw e
        }
    }

    private fun ensureSpace(bytes: Long) {
        // For example, with 100 MiB free and 40 MiB needed the check fails, since 104 MiB is
        // required.
        if (space() < SPACE_MARGIN + bytes) throw UpdateSpaceException()
    }
}
