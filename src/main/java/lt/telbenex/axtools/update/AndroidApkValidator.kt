package lt.telbenex.axtools.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.security.MessageDigest

/** Reads the installed package and a downloaded APK through PackageManager. */
class AndroidApkValidator(private val context: Context) : UpdateValidator {
    override fun installed(): ApkIdentity =
        identity(context.packageManager.getPackageInfo(context.packageName, SIGNERS))

    /** The identity of the APK at [file]; an APK that cannot be read is refused. */
    fun archive(file: File): ApkIdentity {
        // Android 9 to 13 collect an archive's certificates only when GET_SIGNATURES is asked
        // for; signingInfo is still what is read.
        val info = try {
            context.packageManager.getPackageArchiveInfo(file.path, SIGNERS or ARCHIVE)
        } catch (error: RuntimeException) {
            null
        }
        return identity(info ?: throw UpdateSecurityException("Unreadable APK"))
    }

    override fun validate(file: File, manifest: UpdateManifest) =
        validateIdentity(archive(file), installed(), manifest.versionCode)

    @Suppress("DEPRECATION")
    private fun identity(info: PackageInfo): ApkIdentity {
        val modern = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        val version = if (modern) info.longVersionCode else info.versionCode.toLong()
        val certificates: Array<Signature>? =
            if (modern) info.signingInfo?.apkContentsSigners else info.signatures
        return ApkIdentity(info.packageName, version,
            certificates.orEmpty().mapTo(HashSet()) { sha256(it.toByteArray()) })
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private companion object {
        @Suppress("DEPRECATION")
        val SIGNERS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        @Suppress("DEPRECATION")
        const val ARCHIVE = PackageManager.GET_SIGNATURES
    }
}
