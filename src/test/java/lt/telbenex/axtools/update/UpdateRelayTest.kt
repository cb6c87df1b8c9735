/*
 * Drives one UpdateRelay over a temporary folder through a single writer, staging version 48 and
 * then 49 and checking after each step what offer and read serve. Refused, over-limit and
 * superseded writes each throw their own exception. A relay reloaded from the same folder must
 * then serve version 49 alone.
 */
package lt.telbenex.axtools.update

import lt.telbenex.axtools.update.UpdateChannel.LEGACY
import lt.telbenex.axtools.update.UpdateChannel.MODERN
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The relay store: serves only complete, verified versions; refuses, supersedes and limits the rest. */
class UpdateRelayTest {
    @get:Rule val tmp = TemporaryFolder()
    private val delta = "delta bytes".toByteArray()
    private val from = sha("installed".toByteArray())
    /**
     * Builds one delta per base code, keyed by the hash of that code's decimal text, so base 47
     * matches the sha of "47" used for d49.
     */
    private fun text(code: Long, vararg froms: Long) =
        manifest(code, ByteArray(100), *froms.map { Triple(it, sha("$it".toByteArray()), delta) }.toTypedArray()).toString()

    @Test
    fun relayKeepsAndServesOnlyTheNewestCompleteVersion() {
        val dir = tmp.newFolder()
        val relay = UpdateRelay(dir, LEGACY) { Long.MAX_VALUE }
        relay.load(47)
        val writer = relay.tryBeginWrite()!!
        // Only one writer at a time: a second request gets null while the first is open.
        assertNull(relay.tryBeginWrite())
        val m48 = manifest(48, ByteArray(100), Triple(47L, from, delta)).toString()
        val d48 = RelayFile(48, LEGACY, from)
        writer.acceptManifest(48, LEGACY, m48)
        assertNull("no manifest without its delta", relay.read(RelayFile(48, LEGACY), 0))
        // Offsets must continue the stored part: with 0 bytes held, offset 3 is refused, while 4
        // bytes and then the rest at offset 4 complete the delta.
        assertThrows(RelayRejected::class.java) { writer.append(d48, 3, delta) }
        assertFalse(writer.append(d48, 0, delta.copyOf(4)))
        assertTrue(writer.append(d48, 4, delta.copyOfRange(4, delta.size)))
        writer.acceptManifest(48, MODERN, m48.replace("ax-tools-legacy", "ax-tools-arm64").replace("legacy", "modern"))
        assertEquals(RelayOffer(48, setOf(LEGACY)), relay.offer())
        assertNull("an incomplete channel is not served", relay.read(RelayFile(48, MODERN), 0))
        assertArrayEquals(m48.toByteArray(), relay.read(RelayFile(48, LEGACY), 0)!!.data)
        assertArrayEquals(delta.copyOfRange(5, delta.size), relay.read(d48, 5)!!.data)
        assertThrows(RelayRejected::class.java) { writer.acceptManifest(49, LEGACY, m48) }
        // Five bases, 43 to 47, break the relay's limits; the single base 47 on the next line is
        // accepted.
        assertThrows(RelayOverLimits::class.java) { writer.acceptManifest(49, LEGACY, text(49, 43, 44, 45, 46, 47)) }
        writer.acceptManifest(49, LEGACY, text(49, 47))
        val d49 = RelayFile(49, LEGACY, sha("47".toByteArray()))
        // Zeros of the right length fail verification and are not kept, so 48 stays on offer.
        assertThrows(RelayRejected::class.java) { writer.append(d49, 0, ByteArray(delta.size)) }
        assertEquals(0L, relay.partLength(d49))
        assertEquals(48L, relay.offer()!!.versionCode)
        assertTrue(writer.append(d49, 0, delta))
        assertEquals(49L, relay.offer()!!.versionCode)
        // Completing 49 drops 48: its delta is no longer served and a new 48 manifest counts as
        // superseded.
        assertNull(relay.read(d48, 0))
        assertThrows(RelaySuperseded::class.java) { writer.acceptManifest(48, LEGACY, m48) }
        writer.close()
        assertEquals(listOf("49", "incoming"), dir.list()!!.sorted())
        val restarted = UpdateRelay(dir, LEGACY) { Long.MAX_VALUE }.apply { load(47) }
        assertEquals(RelayOffer(49, setOf(LEGACY)), restarted.offer())
        assertArrayEquals(delta, restarted.read(d49, 0)!!.data)
    }
}
