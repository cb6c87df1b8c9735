package lt.telbenex.axtools.swarm

import org.json.JSONArray
import org.json.JSONObject

/**
 * The digest answer as the app needs it: the lines, plus the window length
 * when the reply carried a valid one (null otherwise).
 */
class SwarmDigest(
    val lines: JSONArray,
    val windowMs: Long? = null,
) {
    companion object {
        /**
         * Margin subtracted from a peer's window before stock records are
         * forwarded to it.
         */
        const val IMPORT_MARGIN_MS = 60_000L

        /**
         * The window length from the digest reply's `windowMs` number,
         * validated. Out-of-range, fractional or non-finite values are
         * treated as absent.
         */
        fun windowOf(reply: JSONObject): Long? {
            val n = (reply.opt("windowMs") as? Number)?.toDouble() ?: return null
            val w = n.toLong()
            // Must exceed the margin so the trim limit stays positive. E.g. 3_600_000 passes;
            // 60_000, 90_000.5 or anything above 28_800_000 give null.
            val ok = n.isFinite() && n == Math.floor(n) && w > IMPORT_MARGIN_MS && w <= 8 * 3_600_000L
            return if (ok) w else null
        }
    }
}
