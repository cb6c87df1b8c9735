package lt.telbenex.axtools.swarm

import java.util.LinkedHashSet
import lt.telbenex.axtools.update.RelayOffer
import lt.telbenex.axtools.update.UpdateChannel
import org.json.JSONArray
import org.json.JSONObject

/**
 * The session's hello frame: the device's id, context, build type and version, plus the
 * optional user, stable relay offer, contact card and roster.
 */
data class SwarmHello(
    val deviceId: String,
    val context: String,
    /** [STABLE] or [RC]. */
    val buildType: String,
    val versionCode: Long,
    /** The device's user; absent when not sent or not among the accepted forms. */
    val user: String? = null,
    /** A stable device's relay offer. */
    val relay: RelayOffer? = null,
    /** The device's own contact card, if it sent one. */
    val card: SwarmCard? = null,
    /** The device's roster, if it sent one. */
    val roster: SwarmRoster? = null,
) {
    fun json(): JSONObject {
        val out = JSONObject()
            .put("type", "hello")
            .put("protocol", 2)
            .put("deviceId", deviceId)
            .put("context", context)
            .put("buildType", buildType)
            .put("versionCode", versionCode)
        // Optional fields are left out entirely rather than written as null.
        user?.let { out.put("user", it) }
        relay?.let { out.put("relay", relayJson(it)) }
        card?.let { out.put("card", it.json()) }
        roster?.let { out.put("roster", it.json()) }
        return out
    }

    /** True iff this hello offers a newer stable build to [own] (stable build types only). */
    fun offersUpdateTo(own: SwarmHello): Boolean =
        buildType == STABLE && own.buildType == STABLE && versionCode > own.versionCode

    companion object {
        const val STABLE = "stable"
        const val RC = "rc"

        private val idPattern = Regex("[0-9A-Za-z_-]{1,64}")
        /**
         * Besides letters and digits, only dot, underscore, at sign, backslash and hyphen, 1 to 32
         * characters.
         */
        private val userPattern = Regex("[0-9A-Za-z._@\\\\-]{1,32}")

        /**
         * A user that is present but not among the accepted forms counts as absent, not as
         * an error.
         */
        fun userOf(value: Any?): String? =
            (value as? String)?.takeIf { userPattern.matches(it) }

        /**
         * Parses a (decrypted, JSON) hello; null for anything malformed.
         */
        fun parse(json: JSONObject): SwarmHello? {
            // The default of -1 makes a missing protocol count as a mismatch; only protocol 2 is
            // accepted.
            if (json.optString("type") != "hello" || json.optInt("protocol", -1) != 2) return null
            val deviceId = json.optString("deviceId")
            val context = json.optString("context")
            val buildType = json.optString("buildType")
            // Defaults to -1 so a missing or non-numeric versionCode fails the check below.
            val versionCode = json.optLong("versionCode", -1)
            // Context must be 1 to 128 characters.
            if (!idPattern.matches(deviceId) || context.isEmpty() || context.length > 128 ||
                (buildType != STABLE && buildType != RC) || versionCode < 0
            ) {
                return null
            }
            return SwarmHello(
                deviceId, context, buildType, versionCode,
                userOf(json.opt("user")),
                // Only stable hellos carry a relay offer; any other build type's claim is ignored.
                relay = if (buildType == STABLE) relayOf(json.opt("relay")) else null,
                card = SwarmCard.parse(json.opt("card")),
                roster = SwarmRoster.parse(json.opt("roster")),
            )
        }

        /**
         * Channels are written in enum declaration order, whatever order the offer's set holds.
         */
        private fun relayJson(offer: RelayOffer): JSONObject =
            JSONObject().put("versionCode", offer.versionCode)
                .put("channels", JSONArray(UpdateChannel.entries
                    .filter { it in offer.channels }.map { it.id }))

        /** Strict parse: a malformed relay field drops the relay field, not the whole hello. */
        private fun relayOf(value: Any?): RelayOffer? {
            val obj = value as? JSONObject ?: return null
            val versionCode = obj.opt("versionCode").jsonInteger() ?: return null
            // Relay version codes must lie in 30..Int.MAX_VALUE.
            if (versionCode !in 30..Int.MAX_VALUE.toLong()) return null
            val channelIds = obj.opt("channels") as? JSONArray ?: return null
            // An offer with no channels is dropped.
            if (channelIds.length() == 0) return null
            val channels = LinkedHashSet<UpdateChannel>()
            for (i in 0 until channelIds.length()) {
                // One non-string or unknown channel id drops the whole offer rather than being
                // skipped.
                val id = channelIds.opt(i) as? String ?: return null
                val channel = UpdateChannel.entries.firstOrNull { it.id == id } ?: return null
                // A repeated channel id also drops the offer.
                if (!channels.add(channel)) return null
            }
            return RelayOffer(versionCode, channels)
        }
    }
}
