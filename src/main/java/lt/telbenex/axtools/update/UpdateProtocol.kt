/*
 * Fetches update manifests and artifacts from one fixed origin and checks them. Manifests come
 * back from fetchText as UTF-8 text of at most MAX_MANIFEST_SIZE bytes. parse turns that text into
 * an UpdateManifest only if the schema, channel, package, version and every artifact pass strict
 * checks. download streams an artifact into a file through copyArtifact, which enforces the exact
 * declared size. Every request is built by connection(), which refuses URLs outside the origin and
 * turns off redirects and caching.
 */
package lt.telbenex.axtools.update

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object UpdateProtocol : UpdateServer {
    const val MAX_MANIFEST_SIZE = 262_144

    private const val ORIGIN = "https://apk.updates.example"
    private val hashPattern = Regex("[0-9a-f]{64}")

    fun parse(text: String, channel: UpdateChannel): UpdateManifest {
        // Counts UTF-8 bytes, not characters, so the same cap as fetchText applies.
        require(text.toByteArray().size <= MAX_MANIFEST_SIZE)
        val root = JSONObject(text)
        require(root.getInt("schema") == 1 && root.getString("channel") == channel.id)
        require(root.getString("packageName") == UPDATE_PACKAGE)
        val version = root.getString("latestVersionName")
        val versionCode = root.getLong("latestVersionCode")
        // Version codes must lie between 30 and Int.MAX_VALUE, so a valid code always fits in an
        // Int.
        require(version.matches(Regex("""\d+\.\d+\.\d+""")) && version.length <= 40 &&
            versionCode in 30L..Int.MAX_VALUE)
        val full = root.getJSONObject("full").artifact()
        require(full.url == "/${channel.apkName}")
        val patchesJson = root.getJSONArray("patches")
        require(patchesJson.length() <= 512)
        // A patch in another format is skipped before its fields are read, but it still counts
        // toward the 512 limit.
        val patches = (0 until patchesJson.length()).mapNotNull { index ->
            val patch = patchesJson.getJSONObject(index)
            if (patch.getString("format") != "bsdiff40") return@mapNotNull null
            val fromCode = patch.getLong("fromVersionCode")
            val fromHash = patch.getString("fromSha256")
            val toCode = patch.getLong("toVersionCode")
            val toHash = patch.getString("toSha256")
            val artifact = patch.artifact()
            // Each patch must start from an older version (at least 30, below the latest) and must
            // produce exactly the full APK, matched by version code and hash.
            require(fromCode in 30L until versionCode &&
                toCode == versionCode && toHash == full.sha256 && fromHash.matches(hashPattern))
            require(artifact.url.startsWith("/update/${channel.id}/patches/") &&
                artifact.url.endsWith(".patch"))
            UpdatePatch(fromCode, fromHash, toCode, toHash, artifact)
        }
        // A repeated fromSha256 rejects the whole manifest, so each starting hash maps to at most
        // one patch.
        require(patches.map(UpdatePatch::fromSha256).distinct().size == patches.size)
        return UpdateManifest(channel, version, versionCode, full, patches)
    }

    private fun JSONObject.artifact(): UpdateArtifact {
        val url = getString("url")
        val size = getLong("size")
        val hash = getString("sha256")
        // The URL must be an absolute path of plain characters with no ".." or "//", so
        // "$ORIGIN$url" cannot leave the origin.
        require(url.matches(Regex("""/[A-Za-z0-9_./-]+""")) && ".." !in url && "//" !in url &&
            size in 1L..MAX_APK_SIZE && hash.matches(hashPattern))
        return UpdateArtifact(url, size, hash)
    }

    private fun connection(url: String): HttpURLConnection {
        // Anything outside the origin fails with IllegalArgumentException before any connection is
        // opened.
        require(url.startsWith("$ORIGIN/"))
        return (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            // A redirect comes back as a non-200 code, which callers turn into an IOException.
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache, no-store")
            setRequestProperty("Pragma", "no-cache")
            // Asking for identity encoding keeps the received bytes equal to Content-Length and
            // the declared artifact size.
            setRequestProperty("Accept-Encoding", "identity")
        }
    }

    override fun fetchManifest(channel: UpdateChannel): String {
        return fetchText(channel.manifestUrl)
    }

    fun fetchRcManifest(): String = fetchText(RC_MANIFEST_URL)

    private fun fetchText(baseUrl: String): String {
        // The timestamp makes each request URL unique, so no cache can answer it.
        val endpoint = "$baseUrl?check=${System.currentTimeMillis()}"
        val connection = connection(endpoint)
        try {
            if (connection.responseCode != 200) throw IOException("Manifest HTTP ${connection.responseCode}")
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val count = input.read(buffer)
                    if (count == -1) break
                    // The check runs before each write, so the buffer never grows past the cap.
                    if (output.size() + count > MAX_MANIFEST_SIZE) throw IOException("Manifest too large")
                    output.write(buffer, 0, count)
                }
            }
            return output.toString("UTF-8")
        } finally {
            connection.disconnect()
        }
    }

    override fun download(
        artifact: UpdateArtifact,
        target: File,
        stop: () -> Boolean,
        progress: (Int) -> Unit
    ) {
        // The expected hash goes into the query string, which gives each artifact version its own
        // URL.
        val connection = connection("$ORIGIN${artifact.url}?sha256=${artifact.sha256}")
        try {
            if (connection.responseCode != 200) throw IOException("Download HTTP ${connection.responseCode}")
            val length = connection.contentLengthLong
            // A length of -1 means the server sent no Content-Length; copyArtifact still enforces
            // the size in that case.
            if (length >= 0 && length != artifact.size) throw IOException("Wrong Content-Length")
            connection.inputStream.use { input ->
                target.outputStream().buffered(65_536).use { output ->
                    copyArtifact(input, output, artifact.size, stop, progress)
                }
            }
        } catch (error: Exception) {
            // On any failure, including a stop, the partial file is deleted; the streams are
            // already closed by use before this runs.
            target.delete()
            throw error
        } finally {
            connection.disconnect()
        }
    }
}

/**
 * Copies exactly size bytes and reports whole percentages only when they change. For size 200000
 * and 65536-byte reads, the reports are 32, 65, 98 and then 100.
 */
fun copyArtifact(
    input: InputStream,
    output: OutputStream,
    size: Long,
    stop: () -> Boolean,
    progress: (Int) -> Unit
) {
    var copied = 0L
    var lastPercent = -1
    val buffer = ByteArray(65_536)
    while (true) {
        val count = input.read(buffer)
        if (count == -1) break
        // Stop is checked only after a read returns, so a blocked read waits for the read timeout.
        if (stop()) throw IOException("Download stopped")
        copied += count
        // Fails as soon as the total goes past size, before the extra bytes are written.
        if (copied > size) throw IOException("Oversize artifact")
        output.write(buffer, 0, count)
        val percent = (copied * 100 / size).toInt()
        if (percent != lastPercent) {
            lastPercent = percent
            progress(percent)
        }
    }
    // Also catches a stream that ends early.
    if (copied != size) throw IOException("Partial download")
}
