/*
 * Plays a peer phone over loopback for the app's swarm node and runs the update relay between
 * in-process stores. Side is a peer record store that answers every missing-records request with
 * note b1 and queues what it receives. Target is a phone with version 47 installed that queues
 * what it is asked to prepare. The first test fakes Wi-Fi and NSD discovery so the app dials the
 * peer, then checks records, roster and a stock ticket in both directions. The second lets a relay
 * client fetch version 50's manifest and delta from a peer serving storeOf50, then prepare them.
 */
package lt.telbenex.axtools.swarm

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import lt.telbenex.axtools.AxToolsApplication
import lt.telbenex.axtools.TestHost
import lt.telbenex.axtools.TestHost.idleUntil
import lt.telbenex.axtools.TestHost.last
import lt.telbenex.axtools.update.RelayFile
import lt.telbenex.axtools.update.UpdateChannel.LEGACY
import lt.telbenex.axtools.update.UpdateRelay
import lt.telbenex.axtools.update.manifest
import lt.telbenex.axtools.update.sha
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.WebExtension
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** The other phone: one side of a swarm session over loopback. */
internal open class Side(id: String, roster: SwarmRoster? = null) : SwarmLocal {
    /**
     * Context "room", channel "stable", version 47, plus an optional roster.
     */
    override val hello = SwarmHello(id, "room", "stable", 47, roster = roster)
    /**
     * A blocking queue, so the test thread can wait with a timeout for what the session delivers.
     */
    val got = LinkedBlockingQueue<Pair<JSONArray, SwarmHello>>()
    override fun deliver(records: JSONArray, from: SwarmHello, since: Long) { got += records to from }
    override fun digest() = SwarmDigest(JSONArray())
    /**
     * Ignores the remote digest and always offers note b1, which the app must then pass to its
     * page.
     */
    override fun missingFor(remoteDigest: JSONArray, windowMs: Long?) = JSONArray().put(note("b1"))
}

internal val loopback: InetAddress = InetAddress.getLoopbackAddress()
internal val installedApk = "installed apk".toByteArray()
/**
 * 700,000 bytes cycling through 0 to 250, so the content is not uniform.
 */
internal val deltaBytes = ByteArray(700_000) { (it % 251).toByte() }
/**
 * Version 50's manifest, with an 800,000-byte full file and a delta from version 47, keyed by the
 * installed file's SHA-256.
 */
internal val relayText = manifest(50, ByteArray(800_000), Triple(47L, sha(installedApk), deltaBytes)).toString()

/** A relay store holding version 50's manifest and its delta from the installed copy. */
internal fun storeOf50(dir: File) = UpdateRelay(dir, LEGACY) { Long.MAX_VALUE }.apply {
    load(47)
    // tryBeginWrite returns null when no writer is available, so !! fails fast here. use closes
    // the writer after the manifest is accepted and the delta appended at offset 0.
    tryBeginWrite()!!.use { it.acceptManifest(50, LEGACY, relayText); it.append(RelayFile(50, LEGACY, sha(installedApk)), 0, deltaBytes) }
}

/** The update stack of the phone behind: installed 47, nothing prepared. */
internal class Target(dir: File) : RelayTarget {
    val prepared = LinkedBlockingQueue<Pair<String, ByteArray>>()
    /**
     * An empty store that knows version 47 is installed.
     */
    override val relay = UpdateRelay(dir, LEGACY) { Long.MAX_VALUE }.apply { load(47) }
    override val ownChannel = LEGACY
    override val installedVersionCode = 47L
    override fun installedSha256() = sha(installedApk)
    override fun preparedVersionCode() = 0L
    override fun prepare(manifestText: String, patch: File, done: (PeerPrepare) -> Unit) {
        prepared += manifestText to patch.readBytes()
        // Records the manifest and patch bytes and reports PREPARED before returning.
        done(PeerPrepare.PREPARED)
    }
    override fun path(versionCode: Long, closed: Boolean) {}
    /**
     * Milliseconds from the monotonic nanoTime clock.
     */
    override fun now() = System.nanoTime() / 1_000_000
}

internal fun note(id: String) = JSONObject().put("kind", "note").put("id", id)

/** J13 (swarm record sharing) and J14 (swarm update relay). */
@RunWith(RobolectricTestRunner::class)
class SwarmJobsTest {
    private fun WebExtension.Port.send(type: String, vararg pairs: Pair<String, Any>) =
        deliver(JSONObject().put("type", type).apply { pairs.forEach { put(it.first, it.second) } })

    /** The extension answers the app's parked [type]-request. */
    private fun WebExtension.Port.answer(type: String, key: String, value: JSONArray) {
        // The app parks a request and waits, so this waits for the request, then echoes its
        // requestId with the answer.
        idleUntil { last("$type-request") != null }
        send(type, "requestId" to last("$type-request")!!.getString("requestId"), key to value)
    }

    @Test
    fun theAppSharesRecordsWithADiscoveredPeer() {
        val app = TestHost.launch().get().application as AxToolsApplication
        val peer = Side("peerB", SwarmRoster(2, "peerB", 9, listOf("ona" to "Ona")))
        val server = SwarmServer(peer)
        // Port 0 binds an ephemeral port, and start returns the one chosen.
        val peerPort = server.start(0)
        val port = TestHost.swarmPort(app)!!
        val card = SwarmCard("2025-01-02", 3, 1, 0)
        try {
            // The context "room" matches the peer's hello.
            port.send("state", "enabled" to true, "context" to "room", "deviceId" to "appA", "user" to "jonas")
            port.send("card", "context" to "room", "card" to card.json().toString())
            val wifi = ShadowNetwork.newInstance(7)
            val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
            // Network 7 gets a loopback link address, so the node has a local address on it.
            connectivity.setLinkProperties(wifi, LinkProperties().apply { addLinkAddress(LinkAddress(loopback, 8)) })
            // Matches SwarmNode and any class nested in it, by name prefix.
            val callbacks = { connectivity.networkCallbacks.filter { it.javaClass.name.startsWith(SwarmNode::class.java.name) } }
            idleUntil { callbacks().isNotEmpty() }
            // The node registers its callbacks asynchronously, so this waits before reporting
            // Wi-Fi as available.
            callbacks().forEach { it.onAvailable(wifi) }
            idleUntil { port.last("status")?.optBoolean("running") == true }

            val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
            val found = NsdServiceInfo().apply { serviceName = "AXTOOLS-B-peerB"; serviceType = "_axtools._tcp" }
            // Discovery finds the peer, and once the app asks to resolve it, resolution returns
            // the loopback port and the id "peerB".
            nsd.getDiscoveryListeners("_axtools._tcp")!!.single().onServiceFound(found)
            idleUntil { nsd.getResolveListeners(found)?.isNotEmpty() == true }
            nsd.getResolveListeners(found)!!.single().onServiceResolved(NsdServiceInfo().apply {
                serviceName = found.serviceName
                hostAddresses = listOf(loopback)
                this.port = peerPort
                setAttribute("id", "peerB")
            })
            // The app asks the page for its digest (answered empty), then for the records the peer
            // lacks (answered with note a1).
            port.answer("digest", "digest", JSONArray())
            port.answer("missing", "records", JSONArray().put(note("a1")))
            idleUntil { port.last("received") != null }
            // Side's b1 reaches the page as a received message.
            assertEquals("b1", port.last("received")!!.getJSONArray("records").getJSONObject(0).getString("id"))
            // The peer got a1 with the app's user and card in its hello.
            val (synced, from) = peer.got.poll(10, SECONDS)!!
            assertEquals(JSONArray().put(note("a1")).toString(), synced.toString())
            assertEquals("jonas", from.user)
            assertEquals(card, from.card)
            idleUntil { port.last("roster") != null }
            // The peer's roster, revision 2, is forwarded to the page.
            assertEquals(2L, port.last("roster")!!.getJSONObject("roster").getLong("rev"))

            // A stock record born at a ticket is pushed with its age, without the ticket.
            val ticket = port.last("ticket")!!.getString("ticket")
            port.send("publish", "records" to JSONArray()
                .put(JSONObject().put("kind", "stock").put("lookupId", "s2").put("ticket", ticket)))
            val pushed = peer.got.poll(10, SECONDS)!!.first.getJSONObject(0)
            assertEquals("s2", pushed.getString("lookupId"))
            // The pushed record keeps its lookupId, drops the ticket and carries a non-negative
            // ageMs.
            assertFalse(pushed.has("ticket") || pushed.getLong("ageMs") < 0)
        } finally {
            // In finally, so the port and server are closed even when an assert fails.
            port.hostDisconnect()
            server.stop()
        }
    }

    @Test
    fun aPhoneBehindFetchesTheNewerUpdateFromAPeerAndPreparesIt() {
        val dir = Files.createTempDirectory("relay").toFile()
        val storeA = storeOf50(File(dir, "a"))
        val served = LinkedBlockingQueue<Long>()
        val a = object : Side("peerA") {
            // Offers version 50 from storeA; the relay still runs though this context differs from
            // Side's "room".
            override val hello = SwarmHello("peerA", "other", "stable", 50, relay = storeA.offer())
            override fun relayBegin() = true
            override fun relayRead(file: RelayFile, offset: Long) = storeA.read(file, offset)
            // Queues the byte total that A reports having served.
            override fun relayEnd(peer: SwarmHello, gave: Long) { served += gave }
        }
        val server = SwarmServer(a)
        val portA = server.start(0)
        val target = Target(File(dir, "b"))
        // A single thread runs the client's delayed tasks.
        val relayThread = Executors.newSingleThreadScheduledExecutor()
        val out = SwarmOutbound()
        // Ignores the peer id and opens a loopback exchange to A, running a relay session on
        // behalf of a fresh Side "peerB".
        val client = SwarmRelayClient(target, { _, block ->
            out.exchange(InetSocketAddress(loopback, portA)) { SwarmSession.relay(it, Side("peerB"), block) }
        }, { true }, { delay, task -> relayThread.schedule(task, delay, MILLISECONDS) })
        try {
            // Tells the client, through RelayFeed, that A's hello was seen.
            RelayFeed(client).met(a.hello) { true }
            val (manifestText, patch) = target.prepared.poll(20, SECONDS)!!
            assertEquals(relayText, manifestText)
            assertArrayEquals(deltaBytes, patch)
            // The served total is the manifest text's length plus the delta size.
            assertEquals(relayText.length + deltaBytes.size.toLong(), served.poll(5, SECONDS))
        } finally {
            server.stop()
            // Closes the outbound exchanges after the server stops, then the scheduler, then the
            // files.
            out.close()
            relayThread.shutdownNow()
            dir.deleteRecursively()
        }
    }
}
