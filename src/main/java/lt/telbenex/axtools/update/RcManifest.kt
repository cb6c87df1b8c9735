package lt.telbenex.axtools.update

/** An RC build: the 40-hex commit it was built from, and its APK. */
data class RcManifest(val source: String, val full: UpdateArtifact) {
    /** The commit's short form, its first 7 characters. */
    val shortSource: String get() = source.take(7)
}
