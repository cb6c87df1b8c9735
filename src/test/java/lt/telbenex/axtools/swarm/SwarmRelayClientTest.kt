/*
 * Drives SwarmRelayClient without a network. Each session's hello offers current, and every
 * request is logged in asks as manifest@offset or delta@offset. Scheduled tasks collect in later
 * instead of running. turn sets the offer, reports peerA, wakes the client and runs every task due
 * at delay 0.
 */
package lt.telbenex.axtools.swarm

import lt.telbenex.axtools.update.RelayFile
import lt.telbenex.axtools.update.RelayOffer
import lt.telbenex.axtools.update.UpdateChannel.LEGACY
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The relay client's steps and how a peer's answers steer them. Robolectric, because on the plain
 * class path kotlin.random.Random probes android.os.Build and leaves it broken for later tests.
 */
@RunWith(RobolectricTestRunner::class)
class SwarmRelayClientTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Lazy, because TemporaryFolder only makes folders after the rule has been applied.
     */
    private val target by lazy { Target(tmp.newFolder()) }
    private val asks = ArrayList<String>()
    private val later = ArrayList<Pair<Long, () -> Unit>>()
    /**
     * Read on each session, so turn can change what the peer offers.
     */
    private var current = offer(50)
    private val source by lazy { storeOf50(tmp.newFolder()) }
    private fun offer(version: Long) = RelayOffer(version, setOf(LEGACY))

    private fun client(answer: (RelayFile, Long) -> RelayAnswer) = SwarmRelayClient(target, { id, block ->
        block(SwarmHello(id, "room", "stable", 50, relay = current)) { file, offset ->
            asks += "${if (file.fromSha256 == null) "manifest" else "delta"}@$offset"
            answer(file, offset)
        }
    }, { true }, { delay, task -> later += delay to task })

    /** Runs what is due now, as the relay thread would. */
    private fun SwarmRelayClient.turn(offered: RelayOffer = offer(50)) {
        current = offered
        offered("peerA", offered)
        wake()
        // Keeps taking the first 0-delay task until none is left, including tasks added while
        // running. Tasks with a delay stay queued.
        while (true) later.firstOrNull { it.first == 0L }?.also { later.remove(it) }?.second?.invoke() ?: return
    }

    @Test
    fun theManifestComesFirstThenTheDeltaResumesAfterBusyAndIsPreparedOnce() {
        var busy = true
        client { file, offset ->
            if (offset > 0 && busy) RelayAnswer.Busy.also { busy = false } else RelayAnswer.Chunk(source.read(file, offset)!!)
        }.turn()
        // The manifest comes before the delta. The delta is read in two parts, and the part at
        // 524288 is asked again after Busy; it is prepared once.
        assertEquals(listOf("manifest@0", "delta@0", "delta@524288", "delta@524288"), asks)
        assertEquals(1, target.prepared.size)
        assertArrayEquals(deltaBytes, target.prepared.single().second)
    }

    @Test
    fun aMissingFileRetiresTheOfferUntilItChanges() {
        val missing = client { _, _ -> RelayAnswer.Missing }
        missing.turn()
        missing.turn()
        // After Missing, a second turn with the same offer asks nothing.
        assertEquals(listOf("manifest@0"), asks)
        missing.turn(offer(51))
        // A new version is a changed offer, so the manifest is asked once more.
        assertEquals(2, asks.size)
        assertEquals(0, target.prepared.size)
    }
}
