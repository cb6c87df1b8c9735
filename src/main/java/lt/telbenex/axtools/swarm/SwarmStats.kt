package lt.telbenex.axtools.swarm

import java.net.InetAddress
import lt.telbenex.axtools.update.RelayOffer
import lt.telbenex.axtools.update.UpdateChannel
import org.json.JSONArray
import org.json.JSONObject

/**
 * What this AX has seen of the swarm: its own identity, the peers it found,
 * met and exchanged with, the relay state and a bounded log of recent events.
 *
 * Threading: several threads write here and [snapshot] reads, so every method
 * is synchronized on this object and [snapshot] builds its reply under the
 * same lock.
 *
 * [wallClock] is injectable; it stamps the event log.
 */
class SwarmStats(private val wallClock: () -> Long = System::currentTimeMillis) {
    internal class Peer(var name: String?, var deviceId: String?) {
        var host: String? = null
        var port: Int = 0
        /** The user name from the peer's hello. */
        var user: String? = null
        var versionCode: Long = -1
        var buildType: String? = null
        var otherAx: Boolean = false
        /** Seen by discovery and not lost since. */
        var discovered: Boolean = false
        var lastHelloAt: Long = -1
        /** Last confirmed exchange (either direction). */
        var lastOkAt: Long = -1
        var got: Long = 0
        var gave: Long = 0
        var failures: Long = 0
        var lastError: String? = null
        var touchedAt: Long = 0
        /** The relay offer from their hello. */
        var relay: RelayOffer? = null
        /** Their last swarm card from a hello. */
        var card: SwarmCard? = null
        var cardAt: Long = -1
        /** Counts of the last swarm-sync exchange with them. */
        var syncGot: Int = 0
        var syncGave: Int = 0
        var syncAt: Long = -1

        fun label(): String = user ?: name ?: deviceId?.let { "id $it" } ?: host ?: "?"

        /**
         * Is this entry the same peer as a [name]/[deviceId] observed now?
         * Device id is the identity when both sides know it; otherwise names
         * decide, ignoring " (2)"-style collision suffixes, or a name's tag
         * matching the other side's device id.
         */
        fun matches(name: String?, deviceId: String?): Boolean = when {
            // When both sides know a device id, only the ids decide, so two rows with the same
            // name but different ids never match. Otherwise the checks run in order: the base
            // names are equal, then this row's name carries the observed id's tag, then the
            // observed name carries this row's id's tag.
            this.deviceId != null && deviceId != null -> deviceId == this.deviceId
            name != null && this.name?.let { baseName(it) } == baseName(name) -> true
            // For example, a stored name "AXTOOLS-…-49eccc (2)" matches an observed id that starts
            // with "49eccc", even when this row has no id yet.
            deviceId != null && this.name?.let { tags(it, deviceId) } == true -> true
            deviceId == null && name != null && this.deviceId != null && tags(name, this.deviceId!!) -> true
            else -> false
        }

    }

    private class Event(
        val at: Long,
        val kind: String,
        val peer: String?,
        val got: Int,
        val gave: Int,
        val detail: String?,
    )

    /**
     * Read and written outside the lock, so it is volatile to keep its latest value visible across
     * threads.
     */
    @Volatile
    var running = false

    private var deviceId: String? = null
    private var buildType: String? = null
    private var versionCode: Long = -1
    private var address: String? = null
    private var port: Int = -1

    /** Ids and names this AX has had, oldest first, bounded by [MAX_OWN]. */
    private val ownIds = LinkedHashSet<String>()
    private val ownNames = LinkedHashSet<String>()

    /** Why advertising is off — only reported while [running] is false. */
    private var reason: String = "starting"

    private var run: Int = -1
    private var registration: String = "—"
    private var discovery: String = "—"
    private var ownName: String? = null
    private var relayOfferValue: RelayOffer? = null
    private var relayStateValue: String = "idle"
    private var relayVersionCode: Long? = null
    private var relayDetail: String? = null
    private var relayGotBytes: Long = 0
    private var relayGaveBytes: Long = 0

    private val peers = ArrayList<Peer>()
    private val events = ArrayDeque<Event>()
    private var sent: Long = 0
    private var received: Long = 0
    private var failures: Long = 0
    private var lastExchangeAt: Long = -1

    /** This AX's own identity and address; drops peer rows that turn out to
     *  be ourselves. */
    @Synchronized
    fun self(deviceId: String?, buildType: String, versionCode: Long, address: String?, port: Int) {
        this.deviceId = deviceId
        this.buildType = buildType
        this.versionCode = versionCode
        this.address = address
        this.port = port
        deviceId?.let { remember(ownIds, it) }
        // Rows that the new own id now identifies as ourselves are dropped.
        peers.removeAll { own(it) }
    }

    /** Is a [name]/[deviceId] observed now this AX itself — under any id or
     *  name it has had? Device id is the identity; without it the name is
     *  checked against the own names and the tags of the own ids. */
    @Synchronized
    fun isOwn(name: String?, deviceId: String?): Boolean = own(name, deviceId)

    private fun own(name: String?, deviceId: String?): Boolean = when {
        // When a device id is given, only the ids decide, so a name we once used is not enough on
        // its own.
        deviceId != null -> deviceId in ownIds
        name != null -> name in ownNames || ownIds.any { tags(name, it) }
        else -> false
    }

    /** Is the row known by [name] this AX itself? */
    private fun ownByName(name: String): Boolean = own(name, byName(name)?.deviceId)

    internal fun own(peer: Peer): Boolean = own(peer.name, peer.deviceId)

    /** Keeps [id] as the newest entry of a set bounded by [MAX_OWN]. */
    private fun remember(ids: LinkedHashSet<String>, id: String) {
        ids.remove(id)
        ids.add(id)
        while (ids.size > MAX_OWN) ids.remove(ids.first())
    }

    /** Records [name] as one of this AX's own advertised names, takes over the
     *  device id of a row under that name and drops rows that are ourselves. */
    @Synchronized
    fun ownAlias(name: String) {
        remember(ownNames, name)
        // The row's device id becomes our own first, so the sweep below drops that row and any
        // other row carrying the same id.
        byName(name)?.deviceId?.let { remember(ownIds, it) }
        peers.removeAll { own(it) }
    }

    /** A swarm run begins under [run]. */
    @Synchronized
    fun begun(run: Int) {
        this.run = run
    }

    /** Run [block] only while [run] is still the current run, under the same
     *  lock. Returns whether the block ran. */
    @Synchronized
    fun during(run: Int, block: SwarmStats.() -> Unit): Boolean {
        // A call from a run that has been superseded does nothing, and the caller learns this from
        // the false result.
        if (run != this.run) return false
        block()
        return true
    }

    /** Why advertising is off. True when it changed. */
    @Synchronized
    fun reason(value: String): Boolean {
        // Returns false on no change, so callers can skip reacting to a repeated reason.
        if (reason == value) return false
        reason = value
        return true
    }

    /** Registration state, and this AX's advertised name. */
    @Synchronized
    fun registration(state: String, ownName: String? = this.ownName) {
        registration = state
        this.ownName = ownName
    }

    /** Discovery state. */
    @Synchronized
    fun discovery(state: String) {
        discovery = state
    }

    /** What this AX offers to relay. */
    @Synchronized
    fun relayOffer(offer: RelayOffer?) {
        relayOfferValue = offer
    }

    /** Relay-client state; versionCode and detail ride along. */
    @Synchronized
    fun relayState(state: String, versionCode: Long?, detail: String?) {
        relayStateValue = state
        relayVersionCode = versionCode
        relayDetail = detail
    }

    /** [bytes] received over the relay from [peer]; consecutive receipts from
     *  the same peer add up in one event. */
    @Synchronized
    fun relayGot(peer: String?, bytes: Long) {
        relayGotBytes += bytes
        val label = peerLabel(peer)
        val last = events.lastOrNull()
        // Consecutive receipts from the same label merge: the running total is read back from the
        // last event's detail and that event is replaced. For example, 100 and then 250 bytes
        // leave one event with detail "350". A receipt from any other peer or of any other kind
        // starts a new total.
        val total = if (last != null && last.kind == "relay-got" && last.peer == label) {
            bytes + (last.detail?.toLongOrNull() ?: 0L).also { events.removeLast() }
        } else bytes
        events.addLast(Event(wallClock(), "relay-got", label, 0, 0, total.toString().take(DETAIL_CHARS)))
        while (events.size > MAX_EVENTS) events.removeFirst()
    }

    /** [bytes] given over the relay to [peer]. */
    @Synchronized
    fun relayGave(peer: String?, bytes: Long) {
        // Zero-byte gives change no counter and leave no event.
        if (bytes == 0L) return
        relayGaveBytes += bytes
        event("relay-gave", peerLabel(peer), detail = bytes.toString())
    }

    /** A relay exchange with [peer] failed. */
    @Synchronized
    fun relayFailed(peer: String?, detail: String) = event("relay-failed", peerLabel(peer), detail = detail)

    /** A relay offer was prepared under this versionCode. */
    @Synchronized
    fun relayPrepared(versionCode: Long) = event("relay-prepared", detail = versionCode.toString())

    /**
     * The argument is a device id. A known row yields its label, an unknown id yields "id <id>",
     * and null stays null.
     */
    private fun peerLabel(deviceId: String?): String? =
        deviceId?.let { peers.find { p -> p.deviceId == it }?.label() ?: "id $it" }

    /** Free-form observation for the events log; keeps the last [MAX_EVENTS]. */
    @Synchronized
    fun event(kind: String, peer: String? = null, got: Int = 0, gave: Int = 0, detail: String? = null) {
        events.addLast(Event(wallClock(), kind, peer, got, gave, detail?.take(DETAIL_CHARS)))
        while (events.size > MAX_EVENTS) events.removeFirst()
    }

    /** The swarm ended: nothing is discovered any more and the own
     *  registration is gone. */
    @Synchronized
    fun stopped() {
        // Rows are kept, but as undiscovered ones they can now age out through forget.
        for (p in peers) p.discovered = false
        run = -1
        ownName = null
        address = null
        port = -1
        registration = "—"
        discovery = "—"
    }

    /** Discovery (re)sighted [name] — a device id may come later (resolve). */
    @Synchronized
    fun found(name: String, now: Long) {
        if (ownByName(name)) return  // our own advertisement echoing back
        val peer = identify(name, deviceId = null, now)
        peer.touchedAt = now
        // A resighting of a peer that is already discovered logs nothing. "found" is logged once
        // per sighting after a loss or after creation.
        if (peer.discovered) {
            return
        }
        peer.discovered = true
        event("found", name)
    }

    /** Discovery lost [name]. */
    @Synchronized
    fun lost(name: String, now: Long) {
        val peer = byName(name) ?: return
        peer.discovered = false
        peer.touchedAt = now
        event("lost", peer.label())
    }

    /** Resolved address for [name] — remember where to knock next time. */
    @Synchronized
    fun resolved(name: String, deviceId: String?, host: InetAddress, port: Int,
                 buildType: String?, versionCode: Long?, now: Long) {
        // Our own service resolves too; it gets no row.
        if (own(name, deviceId)) return
        val peer = identify(name, deviceId, now)
        peer.host = host.hostAddress
        peer.port = port
        buildType?.let { peer.buildType = it }
        versionCode?.let { peer.versionCode = it }
        peer.discovered = true
        peer.touchedAt = now
    }

    /** A hello arrived from a peer. */
    @Synchronized
    fun met(hello: SwarmHello, ownContext: String, now: Long) {
        // Only the device id is checked, because a hello identifies by id and not by name.
        if (own(null, hello.deviceId)) return  // reached ourselves
        val peer = identify(null, hello.deviceId, now)
        peer.user = hello.user
        peer.buildType = hello.buildType
        peer.versionCode = hello.versionCode
        peer.relay = hello.relay
        peer.card = hello.card
        // A hello without a card clears the card time, and the snapshot then reports no card age.
        peer.cardAt = if (hello.card != null) now else -1
        peer.lastHelloAt = now
        peer.touchedAt = now
        val other = hello.context != ownContext
        // "other-ax" is logged only when the peer switches into a different context, not on every
        // hello from it.
        if (other && !peer.otherAx) event("other-ax", peer.label(), detail = hello.context)
        peer.otherAx = other
    }

    /** A handshake traded [got]/[gave]. The row is found by device id, not by
     *  name. */
    @Synchronized
    fun finished(hello: SwarmHello, kind: String, got: Int, gave: Int, now: Long) {
        if (own(null, hello.deviceId)) return  // reached ourselves
        val peer = identify(null, hello.deviceId, now)
        peer.user = hello.user
        peer.got += got
        peer.gave += gave
        peer.lastOkAt = now
        // Byte totals accumulate across handshakes. Sync counts are replaced, holding only the
        // latest sync exchange.
        if (kind == SwarmSession.EXCHANGE_SYNC_OUT || kind == SwarmSession.EXCHANGE_SYNC_IN) {
            peer.syncGot = got
            peer.syncGave = gave
            peer.syncAt = now
        }
        peer.touchedAt = now
        received += got
        sent += gave
        lastExchangeAt = now
        event(kind, peer.label(), got, gave)
    }

    /** A handshake with [name] failed at [kind]. */
    @Synchronized
    fun failed(name: String, kind: String, error: Exception, now: Long) {
        if (ownByName(name)) return  // ourselves
        failure(identify(name, null, now, announced = false), kind, error, now)
    }

    /** An inbound exchange broke mid-conversation — best-effort attribution to
     *  the last peer row at that address. */
    @Synchronized
    fun inboundFailed(from: InetAddress?, error: Exception, now: Long) {
        // The newest row at that address is blamed. With no row there, only the global counter
        // moves, and the event carries the raw address as its peer.
        val peer = from?.hostAddress?.let { host -> peers.findLast { it.host == host } }
        if (peer != null) failure(peer, "serve-failed", error, now)
        else {
            failures += 1
            event("serve-failed", from?.hostAddress, detail = describe(error))
        }
    }

    private fun failure(peer: Peer, kind: String, error: Exception, now: Long) {
        val detail = describe(error)
        peer.failures += 1
        peer.lastError = detail
        peer.touchedAt = now
        failures += 1
        event(kind, peer.label(), detail = detail)
    }

    /**
     * For example, "IOException: reset"; a blank or null message leaves just "IOException".
     */
    private fun describe(error: Exception): String =
        listOfNotNull(error.javaClass.simpleName, error.message?.takeIf { it.isNotBlank() })
            .joinToString(": ")

    private fun byName(name: String) = peers.find { it.name == name }

    /** Find or create the row for this identity. The row with the same name
     *  is preferred, then the one with the same device id, then any match;
     *  the other matching rows that cannot belong to a different device are
     *  merged into it and dropped. */
    private fun identify(name: String?, deviceId: String?, now: Long,
                         announced: Boolean = true): Peer {
        // Stale rows are dropped first so they are not matched, merged or counted against the
        // table size.
        forget(now)
        val idGroup = peers.filter { it.matches(name, deviceId) }
        // Preference order: the exact name, then the exact device id, then the first match. With
        // no match at all, a new row is created and nothing is merged.
        val peer = idGroup.find { name != null && it.name == name }
            ?: idGroup.find { deviceId != null && it.deviceId == deviceId }
            ?: idGroup.firstOrNull()
            ?: return Peer(name, deviceId).also { add(it) }
        // If neither the observed identity nor the chosen row has a device id, every other
        // matching row merges in. Otherwise a row whose known id differs stays separate.
        val knownId = deviceId ?: peer.deviceId
        for (other in idGroup)
            if (other !== peer && (other.deviceId == null || knownId == null
                    || other.deviceId == knownId)) {
                merge(peer, other)
                peers.remove(other)
            }
        // The name is taken over only when announced, or when the row has none.
        if (name != null && (announced || peer.name == null)) peer.name = name
        // A known device id on the row is overwritten by the observed one. The matching rule above
        // means they are equal whenever both were known.
        deviceId?.let { peer.deviceId = it }
        return peer
    }

    /** [other]'s history is added into [target]'s. */
    private fun merge(target: Peer, other: Peer) {
        // Counters add up and times take the later value. For single fields, the target's value
        // wins and the other's only fills a gap.
        target.got += other.got
        target.gave += other.gave
        target.failures += other.failures
        target.lastError = target.lastError ?: other.lastError
        target.lastHelloAt = maxOf(target.lastHelloAt, other.lastHelloAt)
        target.lastOkAt = maxOf(target.lastOkAt, other.lastOkAt)
        target.touchedAt = maxOf(target.touchedAt, other.touchedAt)
        target.otherAx = target.otherAx || other.otherAx
        target.discovered = target.discovered || other.discovered
        target.user = target.user ?: other.user
        // Host and port are copied together so they always stay a matching pair.
        if (target.host == null) {
            target.host = other.host
            target.port = other.port
        }
        target.buildType = target.buildType ?: other.buildType
        // A version code below zero means unknown.
        if (target.versionCode < 0) target.versionCode = other.versionCode
        target.relay = target.relay ?: other.relay
        // Card and sync results are taken from whichever row has the newer time, where -1 means
        // none.
        if (other.cardAt > target.cardAt) {
            target.card = other.card
            target.cardAt = other.cardAt
        }
        if (other.syncAt > target.syncAt) {
            target.syncGot = other.syncGot
            target.syncGave = other.syncGave
            target.syncAt = other.syncAt
        }
    }

    /** Drops undiscovered rows untouched for longer than [FORGET_AFTER_MS]. */
    private fun forget(now: Long) {
        // Discovered rows are never forgotten. The limit is 1_800_000 ms, which is 30 minutes
        // since the row was last touched.
        peers.removeAll { !it.discovered && now - it.touchedAt > FORGET_AFTER_MS }
    }

    /** Adds [peer], first evicting the longest-untouched rows (undiscovered
     *  ones first) while the table is full. */
    private fun add(peer: Peer) {
        // The table never exceeds MAX_PEERS. The oldest undiscovered row goes first; only when
        // every row is discovered does the oldest discovered one go.
        while (peers.size >= MAX_PEERS) {
            val evictable = peers.filter { !it.discovered }
            val victim = evictable.minByOrNull { it.touchedAt } ?: peers.minBy { it.touchedAt }
            peers.remove(victim)
        }
        peers.add(peer)
    }

    /** The status reply. Times go out as ms-ago (null = never). */
    @Synchronized
    fun snapshot(now: Long): JSONObject {
        forget(now)
        val list = JSONArray()
        // Discovered rows come first, then rows are ordered alphabetically by label.
        for (p in peers.sortedWith(compareByDescending<Peer> { it.discovered }.thenBy { it.label() })) {
            list.put(JSONObject()
                .put("name", p.name ?: JSONObject.NULL)
                .put("deviceId", p.deviceId ?: JSONObject.NULL)
                .put("user", p.user ?: JSONObject.NULL)
                .put("host", p.host ?: JSONObject.NULL)
                .put("port", p.port)
                .put("buildType", p.buildType ?: JSONObject.NULL)
                .put("versionCode", if (p.versionCode < 0) JSONObject.NULL else p.versionCode)
                .put("discovered", p.discovered)
                .put("otherAx", p.otherAx)
                .put("sinceHelloMs", p.lastHelloAt.sinceMs(now))
                .put("sinceOkMs", p.lastOkAt.sinceMs(now))
                .put("got", p.got)
                .put("gave", p.gave)
                .put("failures", p.failures)
                .put("lastError", p.lastError ?: JSONObject.NULL)
                .put("relay", p.relay?.let { relayOfferJson(it) } ?: JSONObject.NULL)
                .put("card", p.card?.json() ?: JSONObject.NULL)
                .put("cardAgoMs", if (p.card == null) JSONObject.NULL else p.cardAt.sinceMs(now))
                .put("lastSync", if (p.syncAt < 0) JSONObject.NULL else JSONObject()
                    .put("got", p.syncGot)
                    .put("gave", p.syncGave)
                    .put("agoMs", p.syncAt.sinceMs(now))))
        }
        val log = JSONArray()
        for (e in events) {
            log.put(JSONObject()
                .put("at", e.at)
                .put("kind", e.kind)
                .put("peer", e.peer ?: JSONObject.NULL)
                .put("got", e.got)
                .put("gave", e.gave)
                .put("detail", e.detail ?: JSONObject.NULL))
        }
        return JSONObject()
            .put("type", "status")
            .put("running", running)
            .put("peers", peers.count { it.discovered })
            .put("sinceExchangeMs", lastExchangeAt.sinceMs(now))
            .put("sent", sent)
            .put("received", received)
            .put("failures", failures)
            .put("self", JSONObject()
                .put("reason", if (running) JSONObject.NULL else reason)
                .put("name", ownName ?: JSONObject.NULL)
                .put("deviceId", deviceId ?: JSONObject.NULL)
                .put("buildType", buildType ?: JSONObject.NULL)
                .put("versionCode", if (versionCode < 0) JSONObject.NULL else versionCode)
                .put("address", address ?: JSONObject.NULL)
                .put("port", port)
                .put("registration", registration)
                .put("discovery", discovery))
            .put("relay", JSONObject()
                .put("offer", relayOfferValue?.let { relayOfferJson(it) } ?: JSONObject.NULL)
                .put("state", relayStateValue)
                .put("versionCode", relayVersionCode ?: JSONObject.NULL)
                .put("detail", relayDetail ?: JSONObject.NULL)
                .put("got", relayGotBytes)
                .put("gave", relayGaveBytes))
            .put("peerList", list)
            .put("events", log)
    }

    /**
     * -1 means never and maps to null. For example, now = 5000 and at = 3000 give 2000. A later
     * stamp than now clamps to 0.
     */
    private fun Long.sinceMs(now: Long): Any = if (this < 0) JSONObject.NULL else (now - this).coerceAtLeast(0)

    private fun relayOfferJson(offer: RelayOffer) =
        JSONObject()
            .put("versionCode", offer.versionCode)
            .put("channels", JSONArray(UpdateChannel.entries
                .filter { it in offer.channels }.map { it.id }))

    companion object {
        const val MAX_PEERS = 16
        const val MAX_EVENTS = 30
        private const val DETAIL_CHARS = 80

        /** Undiscovered rows silent for longer than this are forgotten. */
        const val FORGET_AFTER_MS = 1_800_000L

        /** Device-id characters at the end of an advertised name's tag. */
        const val ID_IN_NAME = 6

        /** How many own ids and own names are remembered. */
        private const val MAX_OWN = 8

        /** The collision suffix appended to service names — "AXTOOLS-…-49eccc (2)". */
        private val renamed = Regex(""" \(\d+\)$""")

        // For example, "AXTOOLS-a-49eccc (2)" becomes "AXTOOLS-a-49eccc". Only a trailing suffix
        // is removed.
        fun baseName(name: String) = name.replace(renamed, "")

        /** Does [name]'s tag ("AXTOOLS-…-<id prefix>") belong to [deviceId]? */
        private fun tags(name: String, deviceId: String): Boolean {
            val tag = baseName(name)
            // The name must start with "AXTOOLS-" and end with "-" followed by the first
            // ID_IN_NAME characters of the id. For example, an id starting with "49eccc" needs a
            // name ending in "-49eccc".
            return tag.startsWith("AXTOOLS-") && tag.endsWith(
                "-" + deviceId.take(ID_IN_NAME))
        }

    }
}
