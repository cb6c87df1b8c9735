/*
 * Tests what the swarm accepts from the wire and from stored JSON. Link frames must open only for
 * the matching nonces, session and direction, and SwarmFrames seals with a fresh nonce each time.
 * Parsers for hello, card, roster, config and digest window either return the value or null, and
 * the drops helper applies one bad change at a time to a known-good object and expects null. It
 * also pins exact results for jsonInteger and RelayBase64.
 */
package lt.telbenex.axtools.swarm

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigInteger
import lt.telbenex.axtools.update.RelayOffer
import lt.telbenex.axtools.update.UpdateChannel.LEGACY
import lt.telbenex.axtools.update.UpdateChannel.MODERN
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** What the swarm takes from the wire and the extension: sealed frames, good values pass, malformed ones drop. */
class SwarmWireTest {
    /**
     * Rebuilding from text gives each change a fresh copy, so the shared base object is never
     * mutated.
     */
    private fun JSONObject.with(key: String, value: Any?) = JSONObject(toString()).put(key, value)
    /**
     * Each pair is tried on its own, and the assert message names the key and value that wrongly
     * parsed.
     */
    private fun <T> drops(base: JSONObject, parse: (JSONObject) -> T?, vararg changes: Pair<String, Any?>) =
        changes.forEach { (key, value) -> assertNull("$key=$value", parse(base.with(key, value))) }
    /**
     * Wraps all texts as one inner array, so pairs("a", "A") yields [["a","A"]].
     */
    private fun pairs(vararg texts: String) = JSONArray(listOf(texts.toList()))
    /**
     * 129 characters, which the hello and config tests expect to be refused as a context.
     */
    private val long = "x".repeat(129)
    private val roster = SwarmRoster(3, "dev-1", 7, listOf("ona" to "Ona", "jonas" to "Jonas Jonaitis"))
    private val card = SwarmCard("2025-02-28", 5, 1, 0)

    /**
     * Fills the two 16-byte nonces with the dialer and answerer bytes; asDialer sets which side
     * this end plays.
     */
    private fun link(frame: ByteArray, dialer: Int, answerer: Int, asDialer: Boolean) = Link(frame.inputStream(),
        ByteArrayOutputStream(), ByteArray(16) { dialer.toByte() }, ByteArray(16) { answerer.toByte() }, asDialer)

    /**
     * Passes only when the block throws an IOException; a return value or any other exception
     * fails.
     */
    private fun refused(read: () -> Any) = assertTrue(runCatching(read).exceptionOrNull() is IOException)

    @Test
    fun aFrameOpensOnlyForItsPeerInItsSessionUntampered() {
        val wire = ByteArrayOutputStream()
        // Written as dialer with nonces 1 and 2, so only an answerer holding the same two nonces
        // can read it back.
        Link(ByteArray(0).inputStream(), wire, ByteArray(16) { 1 }, ByteArray(16) { 2 }, true).write(JSONObject().put("k", "ą"))
        val frame = wire.toByteArray()
        // The round trip keeps the non-ASCII character intact.
        assertEquals("ą", link(frame, 1, 2, false).read().getString("k"))
        refused { link(frame, 1, 2, true).read() } // reflected back to its sender
        refused { link(frame, 1, 3, false).read() } // another session
        refused { link(frame, 2, 1, false).read() } // nonces swapped
        // Changing one byte inside the frame makes it fail to open.
        refused { link(frame.copyOf().also { it[20]++ }, 1, 2, false).read() }
        val sealed = SwarmFrames.seal("x".toByteArray())
        assertFalse("fresh nonce", sealed.contentEquals(SwarmFrames.seal("x".toByteArray())))
        assertNull(SwarmFrames.open(sealed, key = ByteArray(32)))
        // Twelve bytes are too short to open, so the result is null.
        assertNull(SwarmFrames.open(sealed.copyOf(12)))
        refused { SwarmFrames.read((byteArrayOf(0, 0, 0, 12) + ByteArray(12)).inputStream()) } // under 13 bytes
    }

    @Test
    fun helloParsesAGoodOneAndDropsMalformedOnesOrFields() {
        val hello = SwarmHello("dev-1", "room", "stable", 47, "ona@lt", RelayOffer(50, setOf(LEGACY, MODERN)), card, roster)
        val json = hello.json()
        assertEquals(hello, SwarmHello.parse(json))
        // Each of these changes drops the whole hello, including null or wrong protocol, a device
        // id containing a space or over 64 characters, and an unknown build type.
        drops(json, SwarmHello::parse, "type" to "hi", "protocol" to 1, "protocol" to null, "deviceId" to "a b",
            "deviceId" to "x".repeat(65), "context" to "", "context" to long, "buildType" to "beta", "versionCode" to -1)
        // A bad user drops only that field and keeps the hello.
        assertNull(SwarmHello.parse(json.with("user", "o n"))!!.user)
        // With build type rc the hello still parses, but its relay offer is dropped.
        assertNull(SwarmHello.parse(json.with("buildType", "rc"))!!.relay)
        val relay = json.getJSONObject("relay")
        // Bad relay fields (version code 29, a fractional code, no channels, a repeated channel or
        // an unknown one) drop only the relay.
        drops(relay, { SwarmHello.parse(json.with("relay", it))!!.relay }, "versionCode" to 29, "versionCode" to 50.5,
            "channels" to JSONArray(), "channels" to JSONArray(listOf("legacy", "legacy")), "channels" to JSONArray(listOf("beta")))
    }

    @Test
    fun cardParsesAGoodOneAndDropsMalformedOnes() {
        val json = card.json()
        assertEquals(card, SwarmCard.parseText(json.toString()))
        // Refused cards: wrong or missing version, an invalid or unpadded day, and negative, too
        // large or non-integer counts.
        drops(json, { SwarmCard.parseText(it.toString()) }, "v" to 2, "v" to null, "day" to "2025-13-01", "day" to "2025-1-01",
            "cache" to -1, "added" to 1_000_001, "took" to 1.5, "took" to "1")
        // The same card after 250 spaces of padding is refused.
        assertNull(SwarmCard.parseText(" ".repeat(250) + json))
        assertNull(SwarmCard.parseText("{"))
        // Given the JSONObject itself instead of its text, parseText returns null.
        assertNull(SwarmCard.parseText(json))
    }

    @Test
    fun rosterParsesAGoodOneAndDropsMalformedOnes() {
        // Jonas appears twice; the parsed roster lists him last, with his later name.
        val json = roster.json().put("entries", JSONArray(listOf(listOf("jonas", "Jonas"), listOf("ona", "Ona"), listOf("jonas", "Jonas Jonaitis"))))
        assertEquals("a repeated login moves to the end", roster, SwarmRoster.parseText(json.toString()))
        // Refused: negative or too large rev, a by with a space, a fractional at, missing entries,
        // 61 entries, an entry of three items, a login with a space, names with a digit or a
        // leading space, and 2100 two-byte UTF-8 padding characters.
        drops(json, { SwarmRoster.parseText(it.toString()) }, "rev" to -1, "rev" to 9_007_199_254_740_992L, "by" to "a b",
            "at" to 1.5, "entries" to null, "entries" to JSONArray(List(61) { listOf("u$it", "U") }), "entries" to pairs("a", "A", "x"),
            "entries" to pairs("a b", "A"), "entries" to pairs("a", "J0nas"), "entries" to pairs("a", " Ona"), "pad" to "ą".repeat(2100))
        // rosterFrom returns the roster only when both contexts are present and equal.
        assertEquals(roster, rosterFrom("room", "room", roster))
        assertNull(rosterFrom("hall", "room", roster))
        assertNull(rosterFrom(null, null, roster))
    }

    @Test
    fun stateAndDigestParseOnlyUsableValues() {
        val state = JSONObject("{\"enabled\":true,\"context\":\"room\",\"deviceId\":\"dev-1\"}")
        assertEquals(SwarmConfig("room", "dev-1"), SwarmConfig.parse(state))
        // Config needs enabled true, a non-empty context within length, and a non-empty device id
        // without a slash.
        drops(state, SwarmConfig::parse, "enabled" to false, "enabled" to null, "context" to "", "context" to long,
            "deviceId" to "", "deviceId" to "a/b")
        val window = { value: Any? -> SwarmDigest.windowOf(JSONObject().put("windowMs", value)) }
        assertEquals(60_001L, window(60_001))
        assertEquals(28_800_000L, window(28_800_000.0))
        // The window must be an integral number above 60000 and at most 28800000 ms; a string or
        // null is refused.
        listOf(60_000, 28_800_001, 90_000.5, "3600000", null).forEach { assertNull("$it", window(it)) }
    }

    @Test
    fun relayNumbersAndChunkDataAreExact() {
        // Integral doubles such as 5.0 and Long.MIN_VALUE are accepted; 9.223372036854775807E18
        // rounds to 2^63 as a double, which is out of Long range, just like the BigInteger.
        assertEquals(listOf(5L, Long.MIN_VALUE, null, null, null, null, null), listOf(JSONObject("{\"n\":5.0}").get("n"),
            -9.223372036854775808E18, 5.5, "5", Double.NaN, 9.223372036854775807E18, BigInteger.ONE.shiftLeft(63)).map { jsonInteger(it) })
        // URL-safe alphabet ('-' and '_') with no padding.
        assertEquals("-__-AA", RelayBase64.encode(byteArrayOf(-5, -1, -2, 0)))
        // Padding, '+', spaces and a five-character length are all refused.
        assertEquals(listOf(4, null, null, null, null), listOf("-__-AA", "AQ==", "ab+c", "ab c", "abcde").map { RelayBase64.decode(it)?.size })
    }
}
