package lt.telbenex.axtools.swarm

import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * The relay socket's side of swarm: a small two-way message bridge.
 * Inbound `state` / `publish` / `card` / `user` are routed to [SwarmControl]
 * and [SwarmAnchors]; `digest` / `missing` answer a parked request.
 *
 * [attach] binds the socket's send; [detach] drops it, voids sharing and
 * abandons whatever request is still parked.
 */
class SwarmBridge(
    private val control: SwarmControl,
    private val anchors: SwarmAnchors,
    private val onUi: (() -> Unit) -> Unit,
) {

    private var sharing: SwarmConfig? = null
    private var sink: ((JSONObject) -> Unit)? = null

    /**
     * Bumped on every sharing-state transition. A round started before the
     * state changed must deliver to nobody.
     */
    private var turns = 0
    // Requests waiting for their reply, by request id.
    private val pending = ConcurrentHashMap<String, CompletableFuture<JSONObject?>>()

    /** Bind the send function for outgoing messages. */
    fun attach(send: (JSONObject) -> Unit) {
        sink = send
    }

    /** The socket closed: void everything and abandon whatever is parked. */
    fun detach() {
        sink = null
        // Runs before configure so control receives the already bumped turn.
        share(null)
        control.configure(null, turns)
        // Completing with null wakes each blocked request at once; it returns null instead of
        // waiting out its timeout.
        for (w in pending.values) w.complete(null)
        pending.clear()
    }

    /** Handle one message from the extension over the socket. */
    fun onMessage(m: JSONObject) {
        when (m.optString("type")) {
            // Sharing state; anchors are cleared when sharing is off.
            "state" -> {
                val config = SwarmConfig.parse(m)
                // Must precede configure so control is handed the same turn that deliver later
                // compares against.
                share(config)
                // An enabled state whose config fails to parse still nulls sharing but keeps the
                // anchors.
                if (!m.optBoolean("enabled")) anchors.clear()
                control.configure(config, turns)
                control.user(SwarmHello.userOf(m.opt("user")))
            }
            "publish" -> {
                val records = m.optJSONArray("records")
                if (records != null) {
                    anchors.published(records)
                    control.publish(records)
                }
            }
            // The card travels as text and is parsed defensively here; a
            // malformed card arrives as null.
            "card" -> control.card(
                (m.opt("context") as? String)?.takeIf { it.isNotEmpty() },
                SwarmCard.parseText(m.opt("card")),
                SwarmRoster.parseText(m.opt("roster"))
            )
            "user" -> control.user(SwarmHello.userOf(m.opt("user")))
            // A reply to a request parked below; an unanswered wait is a
            // timeout, never an error.
            "digest", "missing" -> pending.remove(m.optString("requestId"))?.complete(m)
        }
    }

    private fun share(config: SwarmConfig?) {
        // Data-class equality: a repeated identical state leaves turns alone, so rounds already
        // running still deliver.
        if (config == sharing) return
        sharing = config
        turns++
    }

    /**
     * Imports a round's records on the UI thread, but only while sharing is
     * on and no sharing transition happened since [turn] was taken. The
     * imported records are then reported back as `received`.
     */
    fun deliver(records: JSONArray, since: Long, turn: Int) = onUi {
        // A turn captured before any later state change no longer equals turns, so the round is
        // dropped.
        if (sharing != null && turn == turns)
            try {
                anchors.received(records, since)
                sink?.invoke(JSONObject().put("type", "received")
                    .put("records", anchors.forAdapter(records)))
            } catch (e: Exception) {
                // ignore
            }
    }

    /** Forwards a status snapshot to the extension. */
    fun status(snapshot: JSONObject) = post(snapshot)
    fun roster(context: String, roster: SwarmRoster) = post(
        JSONObject().put("type", "roster").put("context", context).put("roster", roster.json())
    )

    fun ticket(ticket: String) = post(JSONObject().put("type", "ticket").put("ticket", ticket))

    /** Ask the extension for the digest; null if it does not answer in time. */
    fun requestDigest(timeoutMs: Long): SwarmDigest? {
        val reply = request(JSONObject().put("type", "digest-request"), timeoutMs) ?: return null
        val digest = reply.optJSONArray("digest") ?: return null
        return SwarmDigest(digest, SwarmDigest.windowOf(reply))
    }

    /**
     * Ask the extension for the records the peer lacks, stamping them (see
     * [SwarmAnchors.stamp]) before handing them over. [windowMs] trims the
     * answer to the peer's window (see [SwarmDigest.windowMs]); records
     * whose age cannot be read are kept.
     * Null when no answer arrives in time or it carries nothing usable.
     */
    fun requestMissing(remoteDigest: JSONArray, windowMs: Long?, timeoutMs: Long): JSONArray? {
        val reply = request(
            JSONObject().put("type", "missing-request").put("digest", remoteDigest),
            timeoutMs
        ) ?: return null
        val records = reply.optJSONArray("records") ?: return null
        val stamped = anchors.stamp(records) ?: return null
        return if (windowMs == null) stamped else withinWindow(stamped, windowMs)
    }

    /**
     * Drop the stock records whose age is at or past [windowMs] minus
     * [SwarmDigest.IMPORT_MARGIN_MS]. Records that are not stock, or whose
     * age cannot be read, are kept.
     */
    private fun withinWindow(records: JSONArray, windowMs: Long): JSONArray {
        // E.g. windowMs 3_600_000 gives limit 3_540_000: a stock record aged 3_540_000 is dropped,
        // 3_539_999 kept.
        val limit = windowMs - SwarmDigest.IMPORT_MARGIN_MS
        return JSONArray().also { kept ->
            for (i in 0 until records.length()) {
                val record = records.opt(i) as? JSONObject
                // Non-stock records get a null age and so are always kept.
                val age = (record?.optString("kind") == "stock")
                    .let { if (it) (record?.opt("ageMs") as? Number)?.toLong() else null }
                if (age == null || age < limit) kept.put(records.opt(i))
            }
        }
    }

    /** Park one request, send it, wait up to [timeoutMs]; one path for both kinds. */
    private fun request(base: JSONObject, timeoutMs: Long): JSONObject? {
        val id = UUID.randomUUID().toString().replace("-", "")
        val waiter = CompletableFuture<JSONObject?>()
        // Parked before posting, so a reply arriving before get() still finds its waiter.
        pending[id] = waiter
        post(base.put("requestId", id))
        return try {
            // Blocks the caller up to timeoutMs; a timeout or interruption yields null.
            waiter.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            null
        } finally {
            // Removed on every exit, so a late reply finds no waiter and is ignored.
            pending.remove(id)
        }
    }

    // Sent through the sink on the UI thread; send failures are ignored.
    private fun post(m: JSONObject) = onUi {
        try {
            // The sink is read when the UI task runs, so a message queued before detach is
            // silently dropped.
            sink?.invoke(m)
        } catch (e: Exception) {
            // ignore
        }
    }
}
