/*
 * Stateless checks the update flow relies on: a file must match its declared size and SHA-256, and
 * a candidate APK must share the installed package and signers and carry a strictly higher
 * version. Install permission is chosen by API level: per-app from Oreo on, the global setting
 * before that.
 */
package lt.telbenex.axtools.update

import android.os.Build
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.security.MessageDigest

const val UPDATE_PACKAGE = "lt.telbenex.axtools"
const val MAX_APK_SIZE = 1024L * 1024 * 1024
const val SPACE_MARGIN = 64L * 1024 * 1024

fun validateIdentity(candidate: ApkIdentity, installed: ApkIdentity, expectedVersion: Long) {
    if (candidate.packageName != UPDATE_PACKAGE || installed.packageName != UPDATE_PACKAGE) {
        throw UpdateSecurityException("Package mismatch")
    }
    // The candidate must equal the expected version and exceed the installed one; e.g. installed
    // 41, expected 42, candidate 42 passes, 41 fails.
    if (candidate.versionCode != expectedVersion || candidate.versionCode <= installed.versionCode) {
        throw UpdateSecurityException("Version mismatch or downgrade")
    }
    // An empty installed signer set is rejected, so two empty sets never match.
    if (installed.signers.isEmpty() || candidate.signers != installed.signers) {
        throw UpdateSecurityException("Installed signer mismatch")
    }
}

fun fileSha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().buffered(65536).use { input ->
        val buffer = ByteArray(65536)
        while (true) {
            // Checked before each 64 KiB read, so hashing a large APK stops promptly.
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
            val read = input.read(buffer)
            if (read < 0) return@use
            digest.update(buffer, 0, read)
        }
    }
    // Each byte becomes two lowercase hex digits, and the comparison is exact, so expected hashes
    // must be lowercase.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

fun verifyArtifact(file: File, artifact: UpdateArtifact) {
    if (!file.isFile || file.length() != artifact.size || fileSha256(file) != artifact.sha256) {
        throw IOException("Artifact size/hash mismatch")
    }
}

fun requirePrepared(file: File) {
    if (file.name != "ready.apk" || !file.isFile) throw UpdateSecurityException("Incomplete APK")
}

fun installRoute(api: Int, perAppAllowed: Boolean, globalAllowed: Boolean): InstallRoute = when {
    api >= Build.VERSION_CODES.O -> if (perAppAllowed) InstallRoute.INSTALL else InstallRoute.APP_PERMISSION
    else -> if (globalAllowed) InstallRoute.INSTALL else InstallRoute.SECURITY_SETTINGS
}
