/*
 * Flattens sample JSON into one pipe-separated line per sample, in the order FIELDS lists. Numbers
 * become whole integers, booleans become 1 or 0, and an absent or mistyped value becomes an empty
 * field so that positions stay aligned. The time and uptime values are divided by 1000.
 * Per-process PSS values are packed into the last field as name:value pairs.
 */
package lt.telbenex.axtools.perf

import org.json.JSONArray
import org.json.JSONObject

object PerfSamples {
    /**
     * This header matches the order compact emits, so adding a field needs a change in both
     * places.
     */
    const val FIELDS =
        "t|pid|upS|javaKb|javaMaxKb|nativeKb|threads|fds|gcCount|gcMs|gcBlocking|ticks|looperMax|over100|over500|" +
            "swarmTasks|swarmMs|availMb|lowMemory|thermal|powerSave|trimN|trimMax|fresh|pssKb"
    private val GECKO_SUFFIX = Regex("_disable_art_image_?")
    private val UNSAFE = Regex("[^A-Za-z0-9_]")

    fun compact(samples: JSONArray) = JSONArray().also { array ->
        for (index in 0 until samples.length()) {
            samples.optJSONObject(index)?.let { array.put(compact(it)) }
        }
    }

    /**
     * Integer division truncates, so a t of 12999 with divisor 1000 gives 12.
     */
    private fun Any?.whole(divisor: Long = 1) = (this as? Number)?.let { (it.toLong() / divisor).toString() }.orEmpty()
    private fun Any?.flag() = (this as? Boolean)?.let { if (it) "1" else "0" }.orEmpty()

    fun compact(sample: JSONObject): String {
        val gc = sample.optJSONObject("gc") ?: JSONObject()
        val looper = sample.optJSONObject("looper") ?: JSONObject()
        val trim = sample.optJSONObject("trim") ?: JSONObject()
        return listOf(
            sample.opt("t").whole(1000),
            sample.opt("pid").whole(),
            sample.opt("upMs").whole(1000),
            sample.opt("javaKb").whole(),
            sample.opt("javaMaxKb").whole(),
            sample.opt("nativeKb").whole(),
            sample.opt("threads").whole(),
            sample.opt("fds").whole(),
            gc.opt("count").whole(),
            gc.opt("ms").whole(),
            gc.opt("blocking").whole(),
            looper.opt("ticks").whole(),
            looper.opt("max").whole(),
            looper.opt("over100").whole(),
            looper.opt("over500").whole(),
            looper.opt("swarmTasks").whole(),
            looper.opt("swarmMs").whole(),
            sample.opt("availMb").whole(),
            sample.opt("lowMemory").flag(),
            sample.opt("thermal").whole(),
            sample.opt("powerSave").flag(),
            trim.opt("n").whole(),
            trim.opt("max").whole(),
            sample.opt("fresh").flag(),
            pss(sample.optJSONObject("pssKb")),
        ).joinToString("|")
    }

    private fun pss(pss: JSONObject?): String {
        if (pss == null) return ""
        return pss.keys().asSequence()
            .mapNotNull { key -> (pss.opt(key) as? Number)?.let { name(key) to it.toLong() } }
            .sortedWith(compareBy({ it.first != "main" }, { it.first }))
            .joinToString(" ") { "${it.first}:${it.second}" }
    }

    fun name(key: String): String =
        key.removePrefix(":").replace(GECKO_SUFFIX, "").replace(UNSAFE, "").take(16)
}
