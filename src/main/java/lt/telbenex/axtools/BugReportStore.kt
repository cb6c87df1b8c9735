/*
 * Validates a JSON bug report, adds the app version block, optionally attaches native performance
 * samples and extras trimmed to fit a byte cap, and writes the result as a timestamped file.
 * create does the checking, the rotation of old files and the naming, while encode decides how
 * much performance data fits within MAX_BYTES. create is synchronized, so two calls on one
 * instance cannot pick the same name or delete the same files.
 */
package lt.telbenex.axtools

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BugReportStore(private val directory: File) {
    companion object {
        const val MAX_FILES = 3
        const val MAX_BYTES = 384 * 1024
    }

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun create(
        report: String,
        versionName: String,
        versionCode: Int,
        extensionVersion: String,
        nativeSamples: JSONArray? = null,
        nativeExtras: JSONObject? = null,
    ): File {
        // Checking the character count first skips encoding for obviously oversized input, since
        // the UTF-8 byte count is never below the UTF-16 length.
        require(report.length <= MAX_BYTES && report.toByteArray(Charsets.UTF_8).size <= MAX_BYTES)
        val json = JSONObject(report)
        // Any other or missing format makes require throw IllegalArgumentException before anything
        // is written.
        require(json.optString("format") == "ax-tools-bug-report-v1")
        json.put(
            "app",
            JSONObject()
                .put("versionName", versionName)
                .put("versionCode", versionCode)
                .put("webExtensionVersion", extensionVersion),
        )
        val text = encode(json, nativeSamples, nativeExtras)
        // encode can still return bytes over the cap when the base report alone is too large, so
        // the cap is enforced again here.
        require(text.size <= MAX_BYTES)
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IllegalStateException("Report directory unavailable")
        }
        // Newest first by modification time, with name order breaking ties; every regular file in
        // the directory counts.
        val existing = directory
            .listFiles()
            ?.filter { it.isFile }
            ?.sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })
            ?: throw IllegalStateException("Report directory unavailable")
        // Keeps the MAX_FILES - 1 newest, so with MAX_FILES = 3 two survive and the directory
        // holds three after the write.
        existing.drop(MAX_FILES - 1).forEach { stale ->
            if (!stale.delete()) throw IllegalStateException("Report cleanup failed")
        }
        val format = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
        // Names that do not parse with the pattern are skipped; with none left the base is 0.
        val newestNameTime = existing.mapNotNull {
            try {
                format.parse(it.name.removePrefix("ax-tools-bug-").removeSuffix(".txt"))?.time
            } catch (_: Exception) {
                null
            }
        }.maxOrNull() ?: 0L
        // If the newest name's time is ahead of the clock, the new name lands one second after it,
        // so names keep moving forward.
        var timestamp = maxOf(System.currentTimeMillis(), newestNameTime + 1000L)
        var file = File(directory, "ax-tools-bug-${format.format(Date(timestamp))}.txt")
        // The pattern has one-second resolution, so a taken name is bumped a second at a time
        // until it is free.
        while (file.exists()) {
            timestamp += 1000L
            file = File(directory, "ax-tools-bug-${format.format(Date(timestamp))}.txt")
        }
        try {
            file.writeBytes(text)
        } catch (error: Exception) {
            // Removes a partly written file before the error propagates.
            file.delete()
            throw error
        }
        return file
    }

    /**
     * Every size check uses this same two-space-indented UTF-8 form, so measured and written sizes
     * match.
     */
    private fun toBytes(json: JSONObject) = json.toString(2).toByteArray(Charsets.UTF_8)

    private fun encode(json: JSONObject, samples: JSONArray?, extras: JSONObject?): ByteArray {
        val total = samples?.length() ?: 0
        val extraKeys = extras?.keys()?.asSequence()?.toList().orEmpty()
        if (total == 0 && extraKeys.isEmpty()) return toBytes(json)
        // Tracks whether the performance object was created here, so it can be removed again if
        // nothing ends up in it.
        var added = json.optJSONObject("performance") == null
        val performance = if (added) JSONObject().also { json.put("performance", it) }
        else json.getJSONObject("performance")
        if (extraKeys.isNotEmpty()) {
            // extras is non-null here because the keys came from it.
            for (key in extraKeys) performance.put(key, extras!![key])
            // Extras that fit are kept, so the performance object must stay.
            if (toBytes(json).size <= MAX_BYTES) added = false
            else for (key in extraKeys) performance.remove(key)
        }
        if (samples == null || total == 0) {
            if (added) json.remove("performance")
            return toBytes(json)
        }
        // Binary search for the largest number of most recent samples that still fits.
        var low = 0
        // Invariant: count low fits (zero trivially) and high does not; high starts at total + 1
        // so all samples can be tried. With 10 samples the first try is 5.
        var high = total + 1
        var best: ByteArray? = null
        while (high - low > 1) {
            val count = (low + high) / 2
            // The field list is written on every try so its bytes are counted in each measurement.
            performance.put(
                "nativeFields",
                "t|pid|upS|javaKb|javaMaxKb|nativeKb|threads|fds|gcCount|gcMs|gcBlocking|" +
                    "ticks|looperMax|over100|over500|swarmTasks|swarmMs|availMb|lowMemory|" +
                    "thermal|powerSave|trimN|trimMax|fresh|pssKb",
            )
            val selected = JSONArray()
            // Takes the last count entries, the tail of the array.
            for (index in total - count until total) selected.put(samples[index])
            performance.put("native", selected)
            val bytes = toBytes(json)
            if (bytes.size <= MAX_BYTES) {
                low = count
                best = bytes
            } else {
                high = count
            }
        }
        // best stays null only when not even one sample fits.
        if (best != null) return best
        if (added) json.remove("performance") else {
            performance.remove("nativeFields")
            performance.remove("native")
        }
        return toBytes(json)
    }
}
