package lt.telbenex.axtools.update

/**
 * What decides whether an APK may replace the installed one. signers holds the lowercase hex
 * SHA-256 of each signing certificate.
 */
data class ApkIdentity(val packageName: String, val versionCode: Long, val signers: Set<String>)
