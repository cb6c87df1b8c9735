package lt.telbenex.axtools.update

data class UpdateManifest(
    val channel: UpdateChannel,
    val versionName: String,
    val versionCode: Long,
    val full: UpdateArtifact,
    val patches: List<UpdatePatch>,
) {
    /**
     * Strictly greater: an equal version code is not an update.
     */
    fun isNewer(current: Long): Boolean = versionCode > current

    /**
     * A patch is used only if it is single-hop and verifies against the exact sha256
     * of what is installed, leads to this manifest's full artifact and is smaller
     * than it. Otherwise there is no patch.
     */
    fun patchFor(current: Long, installedSha: String): UpdatePatch? =
        patches.firstOrNull {
            // When several patches qualify, the first in list order is used.
            it.fromSha256 == installedSha &&
                it.fromVersionCode == current &&
                it.toVersionCode == versionCode &&
                it.toSha256 == full.sha256 &&
                it.artifact.size < full.size
        }
}
