/*
 * Tests the swarm's bookkeeping rules by driving each object through a fixed order of calls and
 * checking its output after each step. SwarmAnchors stamps stock records with ages taken from a
 * settable clock and restores them through a fake Store, and SwarmResolver asks services one at a
 * time, with retries caught in a list instead of being scheduled. SwarmStats merges peer rows,
 * while RelayAddresses and RosterKeeper decide which address and which roster win. Many steps
 * depend on state left by earlier ones, so reordering lines changes what is being asserted.
 */
package lt.telbenex.axtools.swarm

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Stock ages, resolving one service at a time, the peer table, relay addresses and the roster. */
class SwarmRulesTest {
    /**
     * Clock read by every SwarmAnchors through the lambda { now }; tests move it between calls to
     * age the anchors.
     */
    private var now = 10_000L
    /**
     * With no age, org.json's put removes the ageMs key, so stock("s1") carries no age at all.
     */
    private fun stock(id: String, age: Any? = null) = JSONObject().put("kind", "stock").put("lookupId", id).put("ageMs", age)
    private fun arr(vararg records: JSONObject) = JSONArray(records.toList())
    /**
     * Compares serialized text, so key order and number formatting both count as differences.
     */
    private fun same(expected: JSONArray, actual: JSONArray) = assertEquals(expected.toString(), actual.toString())

    @Test
    fun stockAgesFollowTheEarliestBirthAndAreWithheldWithoutOne() {
        val anchors = SwarmAnchors({ now }, null, null)
        // Age 1000.2 received at 8000 puts s1's birth near 7000; the expected results show that "a
        // b" is never counted.
        anchors.received(arr(stock("s1", 1000.2), stock("a b", 1)), since = 8_000)
        now = 12_000
        // At 12000 the stamped age is 5001; the ticket field and the unknown s9 are dropped, and
        // the note passes through unchanged.
        same(arr(stock("s1", 5001), note("n")), anchors.stamp(arr(stock("s1").put("ticket", "t"), stock("s9"), note("n"))))
        // Age 100 at 12000 means a birth of 11900, later than the one kept, so the earliest birth
        // stays and ages remain 5001.
        anchors.received(arr(stock("s1", 100)), since = 12_000)
        // forAdapter overwrites the incoming age 7 with the anchored 5001.
        same(arr(stock("s1", 5001)), anchors.forAdapter(arr(stock("s1", 7))))
        // Age 9000 at 12000 means a birth of 3000, earlier than before, so s1 now reports 9000.
        anchors.received(arr(stock("s1", 9000)), since = 12_000)
        same(arr(stock("s1", 9000)), anchors.stamp(arr(stock("s1"))))
        val ticket = anchors.ticket()
        now += SwarmAnchors.TICKET_MS + 1
        // Neither the expired ticket nor the unknown ticket "x" adds an anchor, so only s1 is
        // counted.
        anchors.published(arr(stock("s2").put("ticket", ticket), stock("s3").put("ticket", "x")))
        assertEquals(1, anchors.size())
        // s1 was born at 3000, so at this time its age is one past MAX_AGE_MS and it can no longer
        // be shared, while a note still can.
        now = 3_000 + SwarmAnchors.MAX_AGE_MS + 1
        assertFalse(anchors.anyShareable(arr(stock("s1"))))
        assertTrue(anchors.anyShareable(arr(note("n"))))
    }

    @Test
    fun anchorsSurviveARestartOnlyOnTheSameBootAndClock() {
        var saved: String? = null
        var saving = true
        val store = object : SwarmAnchors.Store {
            override fun load() = saved
            // save reports whether it stored anything and only keeps the snapshot while saving is
            // true.
            override fun save(snapshot: String) = saving.also { if (it) saved = snapshot }
        }
        SwarmAnchors({ now }, "b1", store).apply { received(arr(stock("s1", 0)), now) }.persist()
        now += 500
        // Same boot id and a later clock restore s1, whose age has grown by the 500 ms that
        // passed.
        same(arr(stock("s1", 500)), SwarmAnchors({ now }, "b1", store).stamp(arr(stock("s1"))))
        assertEquals(0, SwarmAnchors({ now }, "b2", store).size())
        // A clock reading 9000, behind the 10000 at which the snapshot was saved, restores
        // nothing.
        assertEquals(0, SwarmAnchors({ 9_000 }, "b1", store).size())
        saving = false
        val unsaved = SwarmAnchors({ now }, "b1", store).apply { received(arr(stock("s2", 0)), now) }
        // While the store refuses to save, the newly received s2 is not stamped; only the restored
        // s1 appears.
        same(arr(stock("s1", 500)), unsaved.stamp(arr(stock("s1"), stock("s2"))))
    }

    @Test
    fun theResolverAsksOneServiceAtATimeAndRetriesOnlyBusyOnes() {
        val asked = ArrayList<SwarmResolver.Question<String>>()
        val later = ArrayList<Pair<Long, () -> Unit>>()
        // The ask callback throws for "boom" and records every other question; the schedule
        // callback collects (delay, task) pairs so the test runs them by hand.
        val resolver = SwarmResolver<String>({ it }, { if (it.service == "boom") error("x"); asked += it }, { d, t -> later += d to t })
        // Runs and removes only tasks delayed by 1000 ms, which the test treats as busy retries.
        fun retries() = later.filter { it.first == 1_000L }.also { later.removeAll(it) }.forEach { it.second() }
        listOf("a", "b", "b").forEach(resolver::found)
        // Three found services still produce a single question until the first is settled.
        assertEquals(1, asked.size)
        assertTrue(resolver.resolved(asked[0]))
        repeat(3) {
            resolver.failed(asked.last(), busy = true)
            retries()
        }
        // Asking "boom" throws, and the expected ask order shows c asked right after.
        listOf("boom", "c").forEach(resolver::found)
        resolver.failed(asked.last(), busy = false)
        retries()
        resolver.found("d")
        // Runs the most recently scheduled task, after which d counts as given up and e is asked
        // next.
        later.last().second() // d is given up
        resolver.found("e")
        resolver.reset()
        assertFalse(resolver.current(asked.last()))
        assertFalse(resolver.resolved(asked.last()))
        // The complete ask order: a, three b questions from busy retries, then c, d and e; boom
        // never appears.
        assertEquals("abbbcde", asked.joinToString("") { it.service })
    }

    @Test
    fun peerRowsMergeByDeviceIdOrNameTagAndOwnRowsDrop() {
        val stats = SwarmStats { 0 }
        fun list(key: String) = stats.snapshot(now).getJSONArray(key).let { l -> List(l.length()) { l.getJSONObject(it) } }
        stats.found("AXTOOLS-x-49eccc (2)", now)
        // The name's "(2)" suffix is dropped when matched; this row takes device id 49eccc77.
        stats.resolved("AXTOOLS-x-49eccc", "49eccc77", loopback, 1, "stable", 47, now)
        stats.found("AXTOOLS-y-49eccc", now)
        stats.resolved("AXTOOLS-x-49eccc", "49ecccZZ", loopback, 2, null, null, now)
        stats.met(SwarmHello("ffff01", "room", "stable", 48), "room", now)
        // The expected rows show 49eccc77 under the y name and 49ecccZZ under x, while the
        // hello-only peer has no name.
        assertEquals(listOf("49eccc77 AXTOOLS-y-49eccc", "49ecccZZ AXTOOLS-x-49eccc", "ffff01 null"),
            list("peerList").map { "${it.get("deviceId")} ${it.get("name")}" }.sorted())
        // Declaring ffff01 as this device and x as an own alias removes both of those rows.
        stats.self("ffff01", "stable", 47, null, 1)
        stats.ownAlias("AXTOOLS-x-49eccc")
        assertEquals(listOf("49eccc77"), list("peerList").map { it.getString("deviceId") })
        // A name ending in the own tag ffff01 counts as own even with no device id.
        assertTrue(stats.isOwn("AXTOOLS-z-ffff01", null))
        listOf(stats::found, stats::lost, stats::found).forEach { it("AXTOOLS-y-49eccc", now) }
        // Events log each call in order, including a repeated found for the same name.
        assertEquals(listOf("found", "lost", "found"), list("events").map { it.getString("kind") })
    }

    @Test
    fun relayAddressesFollowTheServiceThatCarriesAnIdAndRostersOnlyRise() {
        val addresses = RelayAddresses()
        val a = SwarmPeer("A", loopback, 1, "id1")
        val a2 = a.copy(name = "A (2)", port = 2)
        // The first resolve takes the id, an identical repeat and one without an id change
        // nothing, and a differently named service with the same id takes over.
        assertEquals(listOf(true, false, false, true), listOf(a, a, a.copy(deviceId = null), a2).map(addresses::resolved))
        // Forgetting "A (2)" while A still resolves forgets no id and hands the address back to A.
        assertEquals(emptyList<String>(), addresses.forget("A (2)", listOf(a, a2)).toList())
        assertEquals(a, addresses.get("id1"))
        assertEquals(listOf("id1"), addresses.forget("A", listOf(a)).toList())
        assertFalse(addresses.contains("id1"))
        val keeper = RosterKeeper()
        val r1 = SwarmRoster(1, "b", 0, emptyList())
        assertEquals(listOf(r1, null, null, r1.copy(by = "c"), null),
            listOf(r1, r1.copy(), r1.copy(by = "a"), r1.copy(by = "c"), r1.copy(rev = 0, by = "z")).map(keeper::offer))
        // keep(null) leaves the current roster in place, while keep with a roster replaces it even
        // at a lower rev.
        keeper.keep(null)
        assertEquals("c", keeper.current()!!.by)
        keeper.keep(r1.copy(rev = 0))
        assertEquals(0L, keeper.current()!!.rev)
        keeper.clear()
        assertNull(keeper.current())
    }
}
