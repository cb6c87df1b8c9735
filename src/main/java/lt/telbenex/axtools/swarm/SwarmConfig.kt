package lt.telbenex.axtools.swarm

import org.json.JSONObject

/**
 * Swarm configuration: the shared [context] and this device's [deviceId].
 */
data class SwarmConfig(
    val context: String,
    val deviceId: String,
) {
    companion object {
        private val idPattern = Regex("[0-9A-Za-z_-]{1,64}")

        /** Parse a `state` message; null when swarm is off or either part is unusable. */
        fun parse(state: JSONObject): SwarmConfig? {
            // A disabled state yields null whatever the other fields hold.
            if (!state.optBoolean("enabled")) return null
            val context = state.optString("context")
            val deviceId = state.optString("deviceId")
            // An absent context reads as empty and fails; otherwise any text up to 128 chars
            // passes.
            if (context.isEmpty() || context.length > 128) return null
            if (!deviceId.matches(idPattern)) return null
            return SwarmConfig(context, deviceId)
        }
    }
}
