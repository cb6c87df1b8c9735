/*
 * Holds one patch artifact with the version code and sha256 it starts from and produces.
 */
package lt.telbenex.axtools.update

data class UpdatePatch(
    val fromVersionCode: Long,
    val fromSha256: String,
    val toVersionCode: Long,
    val toSha256: String,
    val artifact: UpdateArtifact,
)
