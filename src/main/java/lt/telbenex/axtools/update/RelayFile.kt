/*
 * Holds a version code, a channel and an optional SHA-256 value.
 */
package lt.telbenex.axtools.update

data class RelayFile(
    val versionCode: Long,
    val channel: UpdateChannel,
    val fromSha256: String? = null,
)
