/*
 * Serialises a roster to a JSON object of rev, by, at and an entries array of [login, name] pairs,
 * and parses it back with strict checks that return null on any violation instead of throwing.
 * outranks() orders rosters by rev, then by string comparison of by.
 */
package lt.telbenex.axtools.swarm

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A versioned login-to-name roster. Revision wins; origin id only breaks exact ties. */
data class SwarmRoster(val rev: Long, val by: String, val at: Long, val entries: List<Pair<String, String>>) {
	@Throws(JSONException::class)
	fun json(): JSONObject = JSONObject()
		.put("rev", rev).put("by", by).put("at", at)
		.put("entries", JSONArray(entries.map { pair -> JSONArray(listOf(pair.first, pair.second)) }))

	/**
	 * Example: rev 5 beats rev 4; at equal rev, by "b" beats "a"; a roster never outranks one with
	 * the same rev and by.
	 */
	fun outranks(other: SwarmRoster?) =
		other == null || rev > other.rev || (rev == other.rev && by > other.by)

	companion object {
		const val MAX_ENTRIES = 60
		const val MAX_BYTES = 4096
		const val MAX_COUNT = 1_000_000
		const val MAX_WIRE_INTEGER = 9_007_199_254_740_991L
		fun parseText(value: Any?): SwarmRoster? = (value as? String)?.let {
			if (it.length > MAX_BYTES) return null
			val obj = try { JSONObject(it) } catch (e: JSONException) { return null }
			parse(obj)
		}
		fun parse(value: Any?): SwarmRoster? {
			val obj = value as? JSONObject ?: return null
			// The text check counts characters, while this one counts the UTF-8 bytes of the
			// reserialised object.
			if (obj.toString().toByteArray().size > MAX_BYTES) return null
			val rev = jsonInteger(obj.opt("rev"))?.takeIf { it in 0L..MAX_WIRE_INTEGER } ?: return null
			val by = (obj.opt("by") as? String)?.takeIf { byPattern.matches(it) } ?: return null
			val at = jsonInteger(obj.opt("at"))?.takeIf { it in 0L..MAX_WIRE_INTEGER } ?: return null
			val raw = obj.opt("entries") as? JSONArray ?: return null
			if (raw.length() > MAX_ENTRIES) return null
			// Later duplicates of a login replace earlier ones and move to the end.
			val entries = LinkedHashMap<String, String>()
			for (i in 0 until raw.length()) {
				val pair = raw.opt(i) as? JSONArray ?: return null
				// One malformed pair rejects the whole roster.
				if (pair.length() != 2) return null
				val login = SwarmHello.userOf(pair.opt(0)) ?: return null
				val name = (pair.opt(1) as? String)?.takeIf { namePattern.matches(it) && it == it.trim() } ?: return null
				entries.remove(login)
				entries[login] = name
			}
			return SwarmRoster(rev, by, at, entries.map { it.key to it.value })
		}
	}
}
