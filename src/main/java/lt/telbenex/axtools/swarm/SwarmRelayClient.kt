package lt.telbenex.axtools.swarm

import android.util.Log
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random
import lt.telbenex.axtools.update.RelayChunk
import lt.telbenex.axtools.update.RelayFile
import lt.telbenex.axtools.update.RelayOffer
import lt.telbenex.axtools.update.RelayOverLimits
import lt.telbenex.axtools.update.RelayRejected
import lt.telbenex.axtools.update.UpdateChannel
import lt.telbenex.axtools.update.UpdateManifest
import lt.telbenex.axtools.update.UpdateRelay
import lt.telbenex.axtools.update.UpdateSpaceException

/**
 * File-private, so no other file can use this tag.
 */
private const val LOG_TAG = "AXToolsSwarm"

/**
 * Copies an update from nearby phones into the local relay store, one version
 * and one peer at a time, and asks the target to prepare it once the delta from
 * the installed copy is there.
 */
class SwarmRelayClient(
    private val target: RelayTarget,
    private val connect: (String, (SwarmHello, RelayLink) -> Unit) -> Unit,
    private val reachable: (String) -> Boolean,
    private val schedule: (Long, () -> Unit) -> Unit,
    private val events: RelayEvents = object : RelayEvents {},
    private val random: Random = Random.Default,
) {

    // Each reset() call replaces the session; work still running against an older session is
    // recognised by identity (`s === session`) and its results are dropped.
    private var session = Session()
    private val lock = Any()
    // queued, running and rerun keep at most one run scheduled and at most one more waiting behind
    // the running one.
    private var queued = false
    private var running = false
    private var rerun = false
    // The last state passed to events.state, so repeats of the same triple are not reported.
    private var shown: Triple<String, Long?, String?>? = null

    fun offered(deviceId: String, offer: RelayOffer?) {
        synchronized(lock) {
            if (offer == null) {
                session.candidates.remove(deviceId)
            } else if (session.candidates[deviceId]?.offer != offer) {
                // An unchanged offer keeps its Candidate, so the missing flag stays set; a changed
                // offer replaces it and clears the flag.
                session.candidates[deviceId] = Candidate(offer)
            }
        }
    }

    fun lost(deviceId: String) {
        synchronized(lock) {
            session.candidates.remove(deviceId)
        }
    }

    /** Starts a new session: forgets candidates, failures and rejections. */
    fun reset() = synchronized(lock) {
        session = Session()
        show("idle", null, null)
    }

    /** Allows prepare to be asked again and queues a run. */
    fun wake() {
        // Clearing prepareAsked lets nextStep offer Prepare again for the version that was already
        // asked.
        synchronized(lock) { session.prepareAsked = 0 }
        queue()
    }

    internal fun run() {
        val s = synchronized(lock) {
            queued = false
            running = true
            // Counting the run here voids any retry scheduled before it, because the retry
            // compares this counter.
            session.also { it.runs += 1 }
        }
        try {
            val outcome = try {
                attempt(s)
            } catch (e: RuntimeException) {
                Log.w(LOG_TAG, "Relay run failed", e)
                Outcome.NO_PROGRESS
            }
            settle(s, outcome)
        } finally {
            // A queue() call made during this run set rerun; it turns into exactly one more run
            // here, even when settle threw.
            val again = synchronized(lock) {
                running = false
                rerun.also {
                    if (it) {
                        rerun = false
                        queued = true
                    }
                }
            }
            if (again) schedule(0, this::run)
        }
    }

    /** Schedules one burst, sessions run sequentially. At most one run queues behind the running one. */
    private fun queue() {
        val start = synchronized(lock) {
            if (running) {
                rerun = true
                false
            } else if (!queued) {
                queued = true
                true
            } else {
                false
            }
        }
        if (start) schedule(0, this::run)
    }

    /** One run: fetches from one random peer, then prepares when that is the next step. */
    private fun attempt(s: Session): Outcome {
        val version = targetVersion(s) ?: return Outcome.NOTHING
        var progress = false
        try {
            // Checked before taking the writer, so no write is opened when there is nothing to do
            // or no reachable peer.
            val first = nextStep(s, version, honourAsked = true) ?: return Outcome.NOTHING
            if (first is Fetch && peers(s, version, first.file.channel).isEmpty()) return Outcome.NOTHING
            // With no writer available the run counts as no progress, so settle can schedule a
            // retry.
            val writer = target.relay.tryBeginWrite() ?: return Outcome.NO_PROGRESS
            writer.use {
                // Recomputed under the writer, because the store may have changed between the
                // first check and taking the writer.
                var step = nextStep(s, version, honourAsked = true) ?: return Outcome.NOTHING
                if (step is Fetch) {
                    val peer = peers(s, version, step.file.channel).randomOrNull(random)
                        ?: return Outcome.NOTHING
                    progress = exchange(s, writer, version, peer)
                    step = nextStep(s, version, honourAsked = true) ?: return outcome(progress)
                }
                // Prepare only while this version is still the top candidate of the live session.
                if (step == Prepare && current(s, version)) {
                    prepare(s, writer, version)
                    progress = true
                }
            }
        } catch (e: IOException) {
            // The run ends with whatever it achieved so far
        }
        return outcome(progress)
    }

    private fun outcome(progress: Boolean): Outcome =
        if (progress) Outcome.PROGRESS else Outcome.NO_PROGRESS

    /**
     * The next file to fetch or [Prepare], own channel first; null when the
     * other channel is over the limits. With [honourAsked], prepare is not
     * offered again for a version it was already asked for.
     */
    private fun nextStep(s: Session, version: Long, honourAsked: Boolean): Step? {
        val relay = this.target.relay
        val channel = this.target.ownChannel
        val other = UpdateChannel.entries.first { it != channel }
        val limited = synchronized(lock) {
            s.overLimits.filter { it.first == version }.map { it.second }
        }
        if (channel !in limited) ownStep(s, version, honourAsked)?.let { return it }
        // With the other channel over the limits, there is no step even when the own channel has
        // nothing left to fetch.
        if (other in limited) return null
        relay.manifest(version, other)?.second?.let { return missingDelta(version, it) }
        // The manifest itself; its size is not checked
        return Fetch(RelayFile(version, other), size = 0)
    }

    private fun ownStep(s: Session, version: Long, honourAsked: Boolean): Step? {
        val relay = this.target.relay
        val channel = this.target.ownChannel
        val manifest = relay.manifest(version, channel)?.second
            ?: return Fetch(RelayFile(version, channel), size = 0)
        // A version not newer than the installed one is never prepared; its deltas are only stored
        // for other phones.
        if (version <= this.target.installedVersionCode) return missingDelta(version, manifest)
        val from = manifest.patchFor(this.target.installedVersionCode, this.target.installedSha256())
        // Remember whether the installed copy has a delta to this version
        val asked = synchronized(lock) {
            if (from == null) {
                s.noDelta += version
                s.ownDelta -= version
            } else {
                s.noDelta -= version
                s.ownDelta += version
            }
            s.prepareAsked == version
        }
        if (from != null) {
            if (relay.patch(version, channel, from.fromSha256) == null)
                return Fetch(RelayFile(version, channel, from.fromSha256), from.artifact.size)
            // With honourAsked false, settle can see that a prepare is still pending even though
            // it was already asked.
            if (this.target.preparedVersionCode() < version && (!honourAsked || !asked)) return Prepare
        }
        return missingDelta(version, manifest)
    }

    /** The first patch of the manifest that is not stored yet. */
    private fun missingDelta(version: Long, manifest: UpdateManifest): Fetch? =
        manifest.patches.firstOrNull { patch ->
            target.relay.patch(version, manifest.channel, patch.fromSha256) == null
        }?.let { Fetch(RelayFile(version, manifest.channel, it.fromSha256), it.artifact.size) }

    /**
     * Fetches from [peer] over one connection while it offers what the next
     * step needs. Returns whether anything arrived.
     */
    private fun exchange(s: Session, writer: UpdateRelay.Writer, version: Long, peer: String): Boolean {
        var fetched = false
        var ask: Fetch? = null
        var carried: IOException? = null
        val began = this.target.now()
        synchronized(lock) { if (s === session && !rejected(s, version)) show("fetching", version, null) }
        try {
            connect(peer) connect@{ hello, link ->
                if (hello.deviceId != peer) return@connect
                try {
                    while (current(s, version)) {
                        val step = nextStep(s, version, honourAsked = true) as? Fetch ?: return@connect
                        val offer = hello.relay
                        // The peer must still offer this exact version and the channel of the next
                        // file; otherwise the connection ends.
                        if (offer == null || offer.versionCode != version
                            || step.file.channel !in offer.channels
                        ) return@connect
                        // No new ask this close to the end of the connection
                        if (this.target.now() - began >= CONNECTION_MS - LAST_ASK_MS) return@connect
                        ask = step
                        // Manifests always start at 0; deltas resume from the length already
                        // stored.
                        val from = if (step.file.fromSha256 == null) 0L
                        else this.target.relay.partLength(step.file)
                        val got = link.get(step.file, from)
                        when (got) {
                            RelayAnswer.Busy -> return@connect
                            RelayAnswer.Missing -> {
                                synchronized(lock) {
                                    // Only when the candidate still offers this version, marking
                                    // it missing removes it from eligible until its offer changes.
                                    s.candidates[peer]?.takeIf { it.offer.versionCode == version }?.missing = true
                                }
                                return@connect
                            }
                            is RelayAnswer.Chunk -> {
                                try {
                                    accept(s, writer, peer, step, from, got.chunk)
                                } catch (e: RelayOverLimits) {
                                    // The chunk still counts as fetched; the next nextStep skips
                                    // this channel for this version.
                                    synchronized(lock) { s.overLimits += version to step.file.channel }
                                }
                                fetched = true
                            }
                        }
                    }
                } catch (e: IOException) {
                    carried = e
                    // Kept so that the first failure inside the callback is the one classified,
                    // even if connect throws a different exception.
                    throw e
                }
            }
        } catch (error: IOException) {
            // Kept only when the callback did not already record a failure.
            if (carried == null) carried = error
        }
        carried?.let { classify(s, writer, peer, version, ask, it) }
        return fetched
    }

    private fun accept(
        s: Session,
        writer: UpdateRelay.Writer,
        peer: String,
        step: Fetch,
        offset: Long,
        chunk: RelayChunk,
    ) {
        val file = step.file
        if (file.fromSha256 == null) {
            writer.acceptManifest(
                file.versionCode,
                file.channel,
                String(chunk.data, Charsets.UTF_8),
            )
            // Remembered so a failed prepare can be blamed on this peer
            if (file.channel == target.ownChannel) {
                synchronized(lock) { s.ownSource = file.versionCode to peer }
            }
        } else {
            // A delta chunk must match the size the manifest lists; otherwise classify drops the
            // part and counts a failure against this peer.
            if (chunk.size != step.size)
                throw RelayDataException("Delta of ${chunk.size} B, the manifest says ${step.size}")
            writer.append(file, offset, chunk.data)
        }
        synchronized(lock) { if (s === session) events.received(peer, chunk.data.size.toLong()) }
    }

    private fun classify(
        s: Session,
        writer: UpdateRelay.Writer,
        peer: String,
        version: Long,
        ask: Fetch?,
        carried: IOException,
    ) {
        when (carried) {
            is RelayDataException, is RelayRejected -> {
                // Only deltas leave a partial file to drop; a manifest has none.
                ask?.takeIf { it.file.fromSha256 != null }?.let { writer.dropPart(it.file) }
                fail(s, peer, version, carried.message ?: "bad data")
            }
            is UpdateSpaceException -> synchronized(lock) { s.space = maxOf(s.space, version) }
            else -> Unit // other connection failures count against no peer
        }
    }

    private fun fail(s: Session, peer: String, version: Long, message: String) = synchronized(lock) {
        // At MAX_FAILURES (2) for the same peer and version, eligible skips that peer for that
        // version.
        s.failures[peer to version] = (s.failures[peer to version] ?: 0) + 1
        if (s === session) events.failed(peer, message)
    }

    private fun prepare(s: Session, writer: UpdateRelay.Writer, version: Long) {
        val relay = this.target.relay
        val channel = this.target.ownChannel
        val (text, manifest) = relay.manifest(version, channel) ?: return
        val from = manifest.patchFor(this.target.installedVersionCode, this.target.installedSha256()) ?: return
        val patch = relay.patch(version, channel, from.fromSha256) ?: return
        val answer = AtomicReference<PeerPrepare>()
        val done = CountDownLatch(1)
        // Only the first answer counts; later callbacks find the reference already set.
        target.prepare(text, patch) { if (answer.compareAndSet(null, it)) done.countDown() }
        val verdict = try {
            // Waits up to 15 minutes (900000 ms); no answer in time is treated like a refusal.
            if (done.await(PREPARE_WAIT_MS, TimeUnit.MILLISECONDS)) {
                answer.get()
            } else {
                Log.w(LOG_TAG, "Relay: no answer to prepare $version in time")
                PeerPrepare.REFUSED
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt()
            PeerPrepare.REFUSED
        }
        when (verdict) {
            PeerPrepare.PREPARED -> {
                synchronized(lock) { s.prepareAsked = version }
                events.prepared(version)
            }
            PeerPrepare.REFUSED -> synchronized(lock) { s.prepareAsked = version }
            PeerPrepare.SPACE -> synchronized(lock) { s.space = maxOf(s.space, version) }
            // Drop the fetched manifest and blame the peer it came from
            PeerPrepare.FAILED -> {
                writer.discard(version, channel)
                // The peer is blamed only when the stored source is for this same version.
                synchronized(lock) { s.ownSource }?.takeIf { it.first == version }?.second?.let {
                    fail(s, it, version, "prepare failed")
                }
            }
        }
    }

    private sealed interface Step

    private data class Fetch(val file: RelayFile, val size: Long) : Step

    private object Prepare : Step

    private fun settle(s: Session, outcome: Outcome) {
        val minimum = floor()
        val version = targetVersion(s)
        var retry: Pair<Long, Int>? = null
        val (step, waiting) = try {
            if (version == null) null to null
            else nextStep(s, version, honourAsked = true) to nextStep(s, version, honourAsked = false)
        } catch (e: IOException) {
            null to null
        } catch (e: RuntimeException) {
            Log.w(LOG_TAG, "Relay: next step unknown", e)
            null to null
        }
        // A run that made progress and still has a step is followed at once, without a retry
        // delay.
        val again = outcome == Outcome.PROGRESS && step != null
        synchronized(lock) {
            // Results of a session replaced meanwhile change neither the state nor the retries.
            if (s !== session) return
            version?.let { reportPath(s, it) }
            when (outcome) {
                Outcome.PROGRESS -> s.idleRuns = 0
                Outcome.NO_PROGRESS -> s.idleRuns++
                Outcome.NOTHING -> Unit
            }
            when (version) {
                // With no target, the space rejection is shown only while it covers at least the
                // floor.
                null -> if (s.space >= minimum && s.space > 0) {
                    show("rejected", s.space, "space")
                } else {
                    show("idle", null, null)
                }
                else -> when {
                    version to this.target.ownChannel in s.overLimits ->
                        show("rejected", version, "limits")
                    version in s.noDelta -> show("rejected", version, "no-delta")
                    waiting != null -> show(
                        // Progress made and more to fetch: another run follows at once
                        if (again) "fetching" else "waiting",
                        version,
                        null,
                    )
                    else -> show("idle", null, null)
                }
            }
            // The first idle run retries after 2000 ms, the second after 10000 ms, the third after
            // 30000 ms; after that no retry is scheduled.
            retry = RETRIES.getOrNull(s.idleRuns - 1)
                ?.takeIf { outcome == Outcome.NO_PROGRESS && step != null }
                ?.let { it to s.runs }
        }
        if (again) queue()
        retry?.let { (delay, runId) ->
            schedule(delay) {
                val go = synchronized(lock) {
                    // The retry is dropped if the session changed, another run started since it
                    // was scheduled, or a run is already queued or running.
                    if (s !== session || s.runs != runId || queued || running) false
                    else {
                        queued = true
                        true
                    }
                }
                if (go) run()
            }
        }
    }

    /** Lowest version worth fetching: the installed one or the one this phone already offers. */
    private fun floor(): Long =
        maxOf(target.installedVersionCode, target.relay.offer()?.versionCode ?: 0)

    // A candidate qualifies when its version is at least the floor, above the highest version
    // refused for space, not marked missing, and below MAX_FAILURES with that peer.
    private fun eligible(s: Session, id: String, c: Candidate, minimum: Long): Boolean =
        c.offer.versionCode >= minimum &&
            c.offer.versionCode > s.space &&
            !c.missing &&
            (s.failures[id to c.offer.versionCode] ?: 0) < MAX_FAILURES

    /** Tells the target whether a newer version is rejected here or has a delta from the installed copy. */
    private fun reportPath(s: Session, version: Long) {
        if (version <= target.installedVersionCode) return
        val status = when {
            rejected(s, version) -> version to true
            version in s.ownDelta -> version to false
            else -> return
        }
        target.path(status.first, status.second)
    }

    /** No delta from the installed copy, or the own channel is over the limits. */
    private fun rejected(s: Session, version: Long): Boolean =
        version in s.noDelta || version to target.ownChannel in s.overLimits

    private fun targetVersion(s: Session): Long? {
        val minimum = floor()
        return synchronized(lock) { targetOf(s, minimum) }
    }

    // The highest qualifying version among candidates that offer the own channel; null when there
    // is none.
    private fun targetOf(s: Session, minimum: Long): Long? =
        s.candidates
            .filter { (id, c) -> c.offer.channels.contains(target.ownChannel) && eligible(s, id, c, minimum) }
            .maxOfOrNull { it.value.offer.versionCode }

    private fun current(s: Session, version: Long): Boolean {
        val minimum = floor()
        return synchronized(lock) { s === session && targetOf(s, minimum) == version }
    }

    // Sorted so the random pick depends only on the seed; reachable is called outside the lock.
    private fun peers(s: Session, version: Long, channel: UpdateChannel): List<String> {
        val minimum = floor()
        return synchronized(lock) {
            s.candidates
                .filter { (id, c) -> c.offer.versionCode == version && channel in c.offer.channels && eligible(s, id, c, minimum) }
                .keys
                .sorted()
        }.filter(reachable)
    }

    // Callers hold the lock.
    private fun show(state: String, version: Long?, reason: String?) {
        val next = Triple(state, version, reason)
        if (next == shown) return
        shown = next
        events.state(state, version, reason)
    }

    private class Candidate(val offer: RelayOffer) {
        var missing = false
    }

    private class Session {
        /** Runs in a row without progress; picks the wait before the retry. */
        var idleRuns = 0

        /** Runs started; a retry only goes ahead if no run started since it was scheduled. */
        var runs = 0

        /** Versions for which the installed copy can be patched to, or not. */
        val noDelta = mutableSetOf<Long>()
        val ownDelta = mutableSetOf<Long>()
        /**
         * Keyed by device id.
         */
        val candidates = mutableMapOf<String, Candidate>()
        /**
         * Failure counts, keyed by peer and version.
         */
        val failures = mutableMapOf<Pair<String, Long>, Int>()

        /** Highest version refused for lack of space. */
        var space: Long = 0

        /** Version that prepare was last asked for. */
        var prepareAsked: Long = 0

        /** Version and peer the own channel's manifest came from. */
        var ownSource: Pair<Long, String>? = null
        /**
         * Version and channel pairs whose files were over the limits.
         */
        val overLimits = mutableSetOf<Pair<Long, UpdateChannel>>()
    }

    private enum class Outcome { PROGRESS, NO_PROGRESS, NOTHING }

    companion object {
        /** Length of one connection to a peer in ms. */
        const val CONNECTION_MS = 24_000L

        /** No new ask is started within this many ms of the connection's end. */
        const val LAST_ASK_MS = 10_000L

        /** Failed copies of one version from one peer before that peer is skipped. */
        const val MAX_FAILURES = 2

        /** How long to wait for the answer to prepare, in ms. */
        const val PREPARE_WAIT_MS = 15 * 60 * 1000L

        /** Waits before another run after runs without progress. */
        private val RETRIES = longArrayOf(2_000, 10_000, 30_000)
    }
}
