/*
 * Keeps a birth time on the injected elapsed clock for each lookupId and uses it to rewrite the
 * ageMs of stock records. Births come from two paths: a locally issued ticket later seen in a
 * published record, or a received record's ageMs subtracted from its receive time. stamp and
 * forAdapter recompute ages from these births and drop stock records without a reportable anchor.
 * Each change bumps version, and anchor also records it per id in changedAt. persist snapshots
 * under the monitor and writes outside it, so stamp can withhold ids changed since the last
 * successful save.
 */
package lt.telbenex.axtools.swarm

import java.security.SecureRandom
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Tracks per-lookupId birth anchors on the elapsed clock and rewrites stock ageMs from them.
 * Anchors never leave this device.
 */
class SwarmAnchors(
    private val elapsed: () -> Long,
    private val boot: String?,
    private val store: Store?,
    private val onChange: () -> Unit = {},
) {
    interface Store {
        fun load(): String?

        fun save(snapshot: String): Boolean
    }

    // Persistence needs both boot and store; without them restore does nothing and persist reports
    // success.
    private val persistent = boot != null && store != null
    // Maps an id to the version of its last anchor change; entries at or below savedVersion are
    // dropped after a successful save.
    private val changedAt = HashMap<String, Long>()
    private var version = 0L
    private var savedVersion = 0L
    // Serializes whole persist calls, so snapshots are written one at a time without holding this
    // object's monitor during IO.
    private val writing = Any()

    private val born = HashMap<String, Long>()
    private val tickets = LinkedHashMap<String, Long>() // nonce -> birth on that request's clock
    private val random = SecureRandom()

    init {
        restore()
    }

    @Synchronized
    fun ticket(): String {
        val now = elapsed()
        // Expired nonces are pruned only here, when a new ticket is issued.
        tickets.values.removeAll { now - it > TICKET_MS }
        val bytes = ByteArray(8)
        random.nextBytes(bytes)
        // The 8 random bytes become 16 lowercase hex characters.
        val nonce = bytes.joinToString("") { "%02x".format(it) }
        tickets[nonce] = now
        return nonce
    }

    @Synchronized
    fun published(records: JSONArray) {
        val now = elapsed()
        var changed = false
        for (i in 0 until records.length()) {
            val r = records.opt(i) as? JSONObject ?: continue
            if (r.optString("kind") != "stock") continue
            val id = r.opt("lookupId") as? String ?: continue
            val ticket = r.opt("ticket") as? String ?: continue
            val issuedAt = tickets[ticket] ?: continue
            // The birth is the ticket's issue time, not now, so the age already counts the time
            // between ticket and publish; ids that already have an anchor are skipped.
            if (!idPattern.matches(id) || id in born || now - issuedAt > TICKET_MS) continue
            changed = anchor(id, issuedAt) || changed
        }
        settle(now = now, changed = changed)
    }

    @Synchronized
    fun received(records: JSONArray, since: Long) {
        val now = elapsed()
        var changed = false
        for (i in 0 until records.length()) {
            val (id, age) = agedStock(records.opt(i)) ?: continue
            // The receive time is capped at since: with now 10000, since 9000 and age 3000, the
            // birth is 6000.
            changed = anchor(id, now.coerceAtMost(since) - age) || changed
        }
        settle(now = now, changed = changed)
    }

    @Synchronized
    fun anyShareable(records: JSONArray): Boolean {
        val now = elapsed()
        return (0 until records.length()).any { i ->
            val r = records.opt(i)
            // True as soon as one record is non-stock or is stock with a reportable anchor.
            r !is JSONObject || r.optString("kind") != "stock" || ageOf(r.opt("lookupId"), now) != null
        }
    }

    /**
     * Returns snapshot records with ageMs rewritten from the elapsed clock. Re-evaluated every
     * time it is called so a restart or late arrival picks up anchors immediately. Stock records
     * with no anchor are withheld.
     */
    // Persistence is allowed to perform one synchronous IO call, but only after releasing the
    // shared monitor. If it fails, withhold only stock anchors which are not yet durable.
    fun stamp(records: JSONArray): JSONArray {
        val (stamped, unsaved) = synchronized(this) { stampNow(records) }
        // persist runs only when some returned anchor is not yet durable; on failure, only those
        // ids' stock records are removed.
        if (unsaved.isNotEmpty() && !persist()) {
            val safe = JSONArray()
            for (i in 0 until stamped.length()) {
                val r = stamped.opt(i)
                if (r !is JSONObject || r.optString("kind") != "stock" ||
                    r.opt("lookupId") !in unsaved
                ) {
                    safe.put(r)
                }
            }
            return safe
        }
        return stamped
    }

    // The bytes are captured under the lock; the write itself happens outside it.
    fun persist(): Boolean {
        if (!persistent) return true
        synchronized(writing) {
            val snapshot = synchronized(this) {
                // This return leaves persist itself with true, because nothing changed since the
                // last save.
                if (version == savedVersion) return true
                val bornJson = JSONObject()
                for ((id, birth) in born) bornJson.put(id, birth)
                JSONObject().put("boot", boot).put("savedAt", elapsed()).put("born", bornJson)
                    .toString() to version
            }
            val saved = runCatching { store!!.save(snapshot.first) }.getOrDefault(false)
            if (saved) {
                synchronized(this) {
                    // maxOf keeps savedVersion from moving backwards.
                    savedVersion = maxOf(savedVersion, snapshot.second)
                    changedAt.values.removeAll { it <= savedVersion }
                }
            }
            return saved
        }
    }

    private fun stampNow(records: JSONArray): Pair<JSONArray, Set<String>> {
        val now = elapsed()
        val out = JSONArray()
        val unsaved = HashSet<String>()
        for (i in 0 until records.length()) {
            val r = records.opt(i)
            if (r !is JSONObject || r.optString("kind") != "stock") {
                out.put(r)
                continue
            }
            // A stock record without a string lookupId is dropped.
            val id = r.opt("lookupId") as? String ?: continue
            val age = ageOf(id, now) ?: continue
            // A missing changedAt entry counts as 0, meaning the anchor is already saved.
            if (persistent && (changedAt[id] ?: 0L) > savedVersion) unsaved += id
            // "ticket" is transport-only and is stripped from stamped records.
            out.put(JSONObject(r.toString()).put("ageMs", age).apply { remove("ticket") })
        }
        return out to unsaved
    }

    @Synchronized
    @Throws(JSONException::class)
    fun forAdapter(records: JSONArray): JSONArray {
        val now = elapsed()
        val out = JSONArray()
        for (i in 0 until records.length()) {
            val r = records.opt(i)
            // Stock records without a valid id or ageMs pass through unchanged, and valid ones
            // without an anchor are dropped. Unlike stamp, the ticket field is kept.
            val parsed = agedStock(r)
            if (parsed == null) out.put(r) else {
                val age = ageOf(parsed.first, now) ?: continue
                val fresh = runCatching { JSONObject(r.toString()) }.getOrNull()
                    ?: continue
                out.put(fresh.put("ageMs", age))
            }
        }
        return out
    }

    /** Drops all tickets and anchors. */
    @Synchronized
    fun clear() {
        tickets.clear()
        if (born.isNotEmpty()) {
            born.clear()
            // The version bump makes the next persist save the empty registry; clearing tickets
            // alone triggers no notification.
            version += 1
            onChange()
        }
    }

    @Synchronized
    fun size(): Int = born.size

    private fun restore() {
        if (!persistent) return
        val saved =
            runCatching { store!!.load()?.let { JSONObject(it) } }.getOrNull() ?: return
        val now = elapsed()
        val savedAt = (saved.opt("savedAt") as? Number)?.toLong() ?: return
        // A snapshot from a different boot value, or one saved after the current clock reading, is
        // ignored entirely.
        if (saved.opt("boot") != boot || now < savedAt) return
        val map = saved.optJSONObject("born") ?: return
        for (id in map.keys()) {
            val birth = (map.opt(id) as? Number)?.toLong() ?: continue
            // Births ahead of now are skipped.
            if (idPattern.matches(id) && birth <= now) born[id] = birth
        }
        // Pruning here neither bumps version nor calls onChange.
        prune(now)
    }

    private fun agedStock(record: Any?): Pair<String, Long>? {
        if (record !is JSONObject || record.optString("kind") != "stock") return null
        val id = record.opt("lookupId") as? String ?: return null
        val age = (record.opt("ageMs") as? Number)?.toDouble() ?: return null
        if (!idPattern.matches(id) || !age.isFinite() || age < 0) return null
        // Fractional ages round up, so 1500.2 becomes 1501.
        return id to ceil(age).toLong()
    }

    private fun ageOf(id: Any?, now: Long): Long? {
        val stockId = id as? String ?: return null
        val birth = born[stockId] ?: return null
        val age = now - birth
        // Anchors older than MAX_AGE_MS or lying in the future are not reported.
        return age.takeIf { it in 0..MAX_AGE_MS }
    }

    // Only an earlier birth replaces a known one.
    private fun anchor(id: String, birth: Long): Boolean = when {
        // An equal or later birth leaves the anchor, version and changedAt untouched.
        born[id]?.let { it <= birth } == true -> false
        else -> {
            born[id] = birth
            version += 1
            changedAt[id] = version
            true
        }
    }

    private fun prune(now: Long): Boolean {
        val size = born.size
        born.values.removeAll { now - it > MAX_AGE_MS }
        // Over the cap, the earliest births are evicted one at a time, with a full scan for each.
        while (born.size > MAX_ANCHORS) {
            val oldest = born.entries.minByOrNull { it.value } ?: break
            born.remove(oldest.key)
        }
        return born.size != size
    }

    /** Prunes after every mutation and notifies when the registry changed. */
    private fun settle(now: Long, changed: Boolean) {
        val pruned = prune(now)
        // Pruning bumps version so the next persist saves the removals; anchor has already bumped
        // it for additions.
        if (pruned) version += 1
        if (pruned || changed) onChange()
    }

    companion object {
        /**
         * Eight hours.
         */
        const val MAX_AGE_MS = 28_800_000L

        /**
         * Two minutes.
         */
        const val TICKET_MS = 120_000L

        const val MAX_ANCHORS = 1000

        /**
         * An id is 1 to 64 ASCII letters, digits, underscores or hyphens.
         */
        private val idPattern = Regex("[0-9A-Za-z_-]{1,64}")
    }
}
