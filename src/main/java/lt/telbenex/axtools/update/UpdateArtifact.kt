/*
 * A download URL with the exact size and lowercase SHA-256 hex verifyArtifact checks.
 */
package lt.telbenex.axtools.update

data class UpdateArtifact(val url: String, val size: Long, val sha256: String)
