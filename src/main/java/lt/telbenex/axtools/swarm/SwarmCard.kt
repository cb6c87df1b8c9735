package lt.telbenex.axtools.swarm

import org.json.JSONException
import org.json.JSONObject

/**
 * A version 1 room card: the day and three counts.
 *
 * Parsing is defensive and text-shaped: the extension hands the card over
 * as a JSON string; anything malformed or out of range is dropped.
 */
data class SwarmCard(
    val day: String,
    val cache: Int,
    val added: Int,
    val took: Int,
) {
    fun json(): JSONObject = JSONObject()
        .put("v", 1)
        .put("day", day)
        .put("cache", cache)
        .put("added", added)
        .put("took", took)

    companion object {
        // Text longer than this is rejected before any JSON parsing.
        private const val MAX_TEXT = 256

        /** A card from the extension carries its JSON as text; anything malformed is dropped. */
        fun parseText(o: Any?): SwarmCard? = (o as? String)
            ?.takeIf { it.length <= MAX_TEXT }
            ?.let {
                try {
                    JSONObject(it)
                } catch (e: JSONException) {
                    null
                }
            }
            ?.let { parse(it) }

        fun parse(o: Any?): SwarmCard? {
            val j = o as? JSONObject ?: return null
            // Only version 1 is accepted; any other or missing v drops the card.
            if (jsonInteger(j.opt("v")) != 1L) return null
            // Shape check only: day 31 passes for every month.
            val day = (j.opt("day") as? String)?.takeIf { it.matches(dayPattern) } ?: return null
            val cache = countOf(j.opt("cache")) ?: return null
            val added = countOf(j.opt("added")) ?: return null
            val took = countOf(j.opt("took")) ?: return null
            // Every count must be present and in range, or the whole card is null.
            return SwarmCard(day, cache, added, took)
        }
    }
}

// Wire validation patterns: a yyyy-MM-dd day, a roster id and a display name.
internal val dayPattern = Regex("\\d{4}-(0[1-9]|1[0-2])-(0[1-9]|[12]\\d|3[01])")
/**
 * Same rule as the device id in SwarmConfig.
 */
internal val byPattern = Regex("[0-9A-Za-z_-]{1,64}")
/**
 * Letters of any script, space, dot, apostrophe and hyphen; no digits.
 */
internal val namePattern = Regex("[\\p{L} .'\\-]{1,48}")

/** JSON number as a plain non-negative count (exact integers only). */
internal fun countOf(o: Any?): Int? = jsonInteger(o)?.takeIf { it in 0..SwarmRoster.MAX_COUNT }?.toInt()

/**
 * The roster, but only when the context it was sent for is the own one;
 * otherwise null.
 */
fun rosterFrom(sent: String?, own: String?, roster: SwarmRoster?): SwarmRoster? =
    roster.takeIf { sent != null && sent == own }
