package lt.telbenex.axtools.swarm

import java.io.IOException
import java.net.InetAddress
import lt.telbenex.axtools.update.RelayChunk
import lt.telbenex.axtools.update.RelayFile
import org.json.JSONArray
import org.json.JSONException

/**
 * The local side of the swarm engine: the state it asks for and the callbacks it reports to.
 */
interface SwarmLocal {
    /** Monotonic milliseconds. */
    fun elapsed(): Long = System.nanoTime() / 1_000_000L

    /** This build's hello. */
    val hello: SwarmHello

    /** Records arrived from [from]. */
    fun deliver(records: JSONArray, from: SwarmHello, since: Long)

    /** The device's roster digest. */
    @Throws(JSONException::class)
    fun digest(): SwarmDigest?

    /** Records we hold that the remote's digest doesn't mark fresh-enough. */
    @Throws(JSONException::class)
    fun missingFor(remoteDigest: JSONArray, windowMs: Long?): JSONArray

    /** Claims a relay-serve slot; false when this build doesn't relay or is over capacity. */
    fun relayBegin(): Boolean = false

    /**
     * Default yields no chunk, matching relayBegin's default of never claiming a slot.
     */
    @Throws(IOException::class)
    fun relayRead(file: RelayFile, offset: Long): RelayChunk? = null

    /** Called once relaying to [peer] ended, with the bytes given. */
    fun relayEnd(peer: SwarmHello, gave: Long) {}

    /** A peer's hello was accepted. */
    fun met(peer: SwarmHello) {}

    /**
     * A failed inbound session; the default ignores it, and from is null when no address was
     * known.
     */
    fun inboundFailed(from: InetAddress?, error: Exception) {}

    /** A peer advertised a newer stable build than ours. */
    fun newerStable(versionCode: Long) {}

    /** Diagnostics per finished session. */
    fun finished(peer: SwarmHello, kind: String, got: Int, gave: Int) {}
}
