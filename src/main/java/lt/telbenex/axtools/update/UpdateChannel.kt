/*
 * Maps each of two channels to an APK name and an id-based manifest URL.
 */
package lt.telbenex.axtools.update

enum class UpdateChannel(val id: String, val apkName: String) {
    MODERN("modern", "ax-tools-arm64.apk"),
    LEGACY("legacy", "ax-tools-legacy.apk");

    val manifestUrl: String
        get() = "https://apk.updates.example/update/$id/manifest.json"
}
