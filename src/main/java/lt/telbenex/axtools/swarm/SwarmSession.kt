/*
 * Runs one peer exchange over a socket as framed JSON messages. Each side first sends a hello
 * carrying a random nonce. The dialing side then pushes records, syncs by digest, or asks for
 * relay file chunks, and serve answers whatever the first message after the hello requests.
 * handshake is the dialer's half and sends its hello before reading; serve is the mirror and reads
 * before writing. Both ends build the Link with the dialer's nonce first. SwarmLocal supplies
 * identity, digests, record storage and relay files, and is told of every peer met and each
 * finished exchange.
 */
package lt.telbenex.axtools.swarm

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.Socket
import java.security.SecureRandom
import lt.telbenex.axtools.update.RELAY_CHUNK_BYTES
import lt.telbenex.axtools.update.RelayChunk
import lt.telbenex.axtools.update.RelayFile
import lt.telbenex.axtools.update.UpdateChannel
import lt.telbenex.axtools.update.UpdateProtocol
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// One session: hello, then one exchange, then done. A push carries a
// record batch from sender to respondent; a sync opens with digests and
// ships only what the other side lacks.
object SwarmSession {
    // Orientations of one exchange, passed to finished().
    const val EXCHANGE_PUSH_OUT = "push-out"
    const val EXCHANGE_PUSH_IN = "push-in"
    const val EXCHANGE_SYNC_OUT = "sync-out"
    const val EXCHANGE_SYNC_IN = "sync-in"

    // Records past this many in one message are dropped.
    const val MAX_RECORDS = 200

    private const val NONCE_BYTES = 16
    /**
     * Sixteen nonce bytes print as exactly 32 hex digits, so a received nonce must have that
     * length to parse back.
     */
    private val noncePattern = Regex("[0-9a-f]{32}")

    // A patch request names its full source digest; a manifest request names none.
    private val shaPattern = Regex("[0-9a-f]{64}")

    private val random = SecureRandom()
    private fun message(type: String) = JSONObject().put("type", type)

    /**
     * The windowMs key is left out when the digest has no window.
     */
    private fun JSONObject.withDigest(digest: SwarmDigest) = apply {
        put("digest", digest.lines)
        digest.windowMs?.let { put("windowMs", it) }
    }

    private fun nonce() = ByteArray(NONCE_BYTES).also(random::nextBytes)

    /**
     * Each byte prints as two unsigned hex digits, so the byte -1 becomes "ff".
     */
    private fun hello(local: SwarmLocal, nonce: ByteArray) =
        local.hello.json().put("nonce", nonce.joinToString("") { "%02x".format(it) })

    private fun parseHello(json: JSONObject): Pair<SwarmHello, ByteArray>? {
        val hello = SwarmHello.parse(json) ?: return null
        // A missing or malformed nonce makes the whole hello unusable (null); otherwise each hex
        // pair is decoded back, so "ff" yields byte -1.
        val nonce = json.optString("nonce")
            .takeIf(noncePattern::matches)?.chunked(2)?.map { it.toInt(16).toByte() }
            ?.toByteArray() ?: return null
        return hello to nonce
    }

    /**
     * An absent array reads as empty; a batch of 250 keeps only its first 200 entries.
     */
    private fun records(json: JSONObject): JSONArray {
        val all = json.optJSONArray("records") ?: return JSONArray()
        if (all.length() <= MAX_RECORDS) return all
        val kept = JSONArray()
        for (i in 0 until MAX_RECORDS) kept.put(all.get(i))
        return kept
    }

    private fun JSONObject.expect(type: String): JSONObject {
        // A message without a type shows up as an empty string in the error.
        if (optString("type") != type) throw IOException("Expected $type, got ${optString("type")}")
        return this
    }

    // Returns the elapsed time taken just before the write.
    private fun send(local: SwarmLocal, write: () -> Unit): Long = local.elapsed().also { write() }

    private fun meet(local: SwarmLocal, peer: SwarmHello) {
        local.met(peer)
        val own = local.hello
        val offersUpdate = peer.offersUpdateTo(own)
        // Both checks can fire for one peer, so newerStable may be called twice with different
        // version codes.
        if (offersUpdate) local.newerStable(peer.versionCode)
        // Announced by another scanner.
        val announced = peer.relay
        if (announced != null && own.buildType == SwarmHello.STABLE &&
            announced.versionCode > own.versionCode) local.newerStable(announced.versionCode)
    }

    // Reports version availability before any context rejection.
    private fun handshake(socket: Socket, local: SwarmLocal): Pair<SwarmHello, Link>? {
        val input = socket.inputStream
        val output = socket.outputStream
        val mine = nonce()
        SwarmFrames.write(output, hello(local, mine))
        val (peer, theirs) = parseHello(SwarmFrames.read(input)) ?: return null
        // Reaching its own device id throws instead of returning null, so callers can tell a
        // self-dial apart from a bad hello.
        if (peer.deviceId == local.hello.deviceId) throw OwnScanner()
        meet(local, peer)
        return peer to Link(input, output, mine, theirs, true)
    }

    // A greeting that matters also matches the context.
    private fun greet(socket: Socket, local: SwarmLocal): Pair<SwarmHello, Link>? {
        val (peer, link) = handshake(socket, local) ?: return null
        // meet has already run here, so a peer in another context still counts as met and can
        // still report updates.
        return if (peer.context == local.hello.context) peer to link else null
    }

    // One outbound push: talk with a peer we dialed, send the given
    // records, report the count.
    fun push(socket: Socket, local: SwarmLocal, records: () -> JSONArray): SwarmHello? {
        val (peer, link) = greet(socket, local) ?: return null
        // The batch is built only after the greeting succeeds; it is sent uncapped, and the
        // receiver keeps at most MAX_RECORDS.
        val outgoing = records()
        link.write(message("records").put("records", outgoing))
        link.read().expect("done")
        // A push takes nothing back, so the received count is always 0.
        local.finished(peer, EXCHANGE_PUSH_OUT, 0, outgoing.length())
        return peer
    }

    // One outbound sync: give the peer the records it lacks,
    // take what we lack.
    fun sync(socket: Socket, local: SwarmLocal): SwarmHello? {
        val (peer, link) = greet(socket, local) ?: return null
        // Without a local digest the session ends right after the greeting, having sent nothing.
        val ownDigest = local.digest() ?: return peer
        // The time before the write is what deliver receives for the records in the reply.
        val sentAt = send(local) { link.write(message("sync").withDigest(ownDigest)) }
        val reply = link.read().expect("sync-reply")
        records(reply).takeIf { it.length() > 0 }?.let { local.deliver(it, peer, sentAt) }
        // A reply without a digest still gets an empty records message, because the serving side
        // is waiting to read one.
        val missing = reply.optJSONArray("digest")
            ?.let { local.missingFor(it, SwarmDigest.windowOf(reply)) } ?: JSONArray()
        link.write(message("records").put("records", missing))
        link.read().expect("done")
        // The received count is the capped length, matching what deliver was given.
        local.finished(peer, EXCHANGE_SYNC_OUT, records(reply).length(), missing.length())
        return peer
    }

    // A relay session: a greeting without a context check. Everything past
    // the greeting is left to the block, which asks through the given RelayLink.
    fun relay(socket: Socket, local: SwarmLocal, block: (SwarmHello, RelayLink) -> Unit): SwarmHello? {
        // Uses handshake rather than greet, so peers in a different context can still serve relay
        // files.
        val (peer, link) = handshake(socket, local) ?: return null
        val requester = local.hello.buildType == SwarmHello.STABLE
        var rejected = false
        val source = RelayLink { file, offset ->
            if (!requester) throw IOException("Only a stable scanner asks for relay files")
            if (rejected) throw IOException("The relay source was busy and closed")
            link.write(relayGet(file, offset))
            // A reply that is not JSON becomes a RelayDataException; other IOExceptions from the
            // read pass through unchanged.
            val answer = try {
                link.read()
            } catch (error: JSONException) {
                throw RelayDataException("Relay answer is not JSON")
            }
            // After a busy answer the source has ended its loop, so any further request is refused
            // above.
            relayAnswer(answer, file, offset).also { rejected = it == RelayAnswer.Busy }
        }
        block(peer, source)
        // A busy source has already closed the exchange.
        if (requester && !rejected) link.write(message("done"))
        return peer
    }

    private fun relayGet(file: RelayFile, offset: Long): JSONObject {
        // Only a patch can resume partway through; a manifest request at offset 5 fails here with
        // IllegalArgumentException before anything is written.
        require(offset >= 0 && (file.fromSha256 != null || offset == 0L)) {
            "Asked ${file.fromSha256 ?: "manifest"} from $offset"
        }
        return message("relay-get").put("versionCode", file.versionCode)
            .put("channel", file.channel.id)
            .put("file", if (file.fromSha256 != null) "patch" else "manifest")
            .apply { file.fromSha256?.let { put("fromSha256", it) } }.put("offset", offset)
    }

    private fun relayAnswer(answer: JSONObject, file: RelayFile, offset: Long): RelayAnswer =
        when (val type = answer.opt("type") as? String) {
            "relay-missing" -> RelayAnswer.Missing
            "relay-busy" -> RelayAnswer.Busy
            "relay-file" -> RelayAnswer.Chunk(relayChunk(answer, file, offset))
            else -> throw RelayDataException("Unexpected relay answer $type")
        }

    private fun relayChunk(answer: JSONObject, file: RelayFile, offset: Long): RelayChunk {
        val size = answer.opt("size").jsonInteger()
            ?: throw RelayDataException("Relay chunk without a size")
        val position = answer.opt("offset").jsonInteger()
            ?: throw RelayDataException("Relay chunk without an offset")
        // The chunk must start exactly where it was asked for, and the total size must be 1 to
        // 1073741824 bytes with the start inside it; for example size 100 at offset 100 is
        // rejected.
        if (position != offset || size !in 1..1073741824L ||
            position !in 0 until size) {
            throw RelayDataException("Relay chunk at $position of $size, asked from $offset")
        }
        val data = (answer.opt("data") as? String)?.let(RelayBase64::decode)
            ?: throw RelayDataException("Relay chunk data is not base64url")
        // Data may not run past the end of the file; at position 900 of 1000 it may hold at most
        // 100 bytes, fewer if RELAY_CHUNK_BYTES is smaller.
        val maxData = minOf(RELAY_CHUNK_BYTES.toLong(), size - position)
        if (data.size.toLong() !in 1..maxData) {
            throw RelayDataException("Relay chunk of ${data.size} at $position of $size")
        }
        // A manifest must arrive whole in one chunk starting at 0 and fit MAX_MANIFEST_SIZE; a
        // patch chunk need not.
        val whole = position == 0L && size == data.size.toLong() &&
            size <= UpdateProtocol.MAX_MANIFEST_SIZE
        if (file.fromSha256 == null && !whole)
            throw RelayDataException("Manifest of $size in a chunk of ${data.size}")
        return RelayChunk(size, position, data)
    }

    fun serve(socket: Socket, local: SwarmLocal) {
        val input = BufferedInputStream(socket.getInputStream())
        val output = BufferedOutputStream(socket.getOutputStream())
        // A bad hello ends the session before this side sends its own.
        val (peer, theirs) = parseHello(SwarmFrames.read(input)) ?: return
        val mine = nonce()
        // helloSentAt becomes the delivery time for pushed records.
        val helloSentAt = send(local) { SwarmFrames.write(output, hello(local, mine)) }

        // The dialing half can be the scanner itself.
        if (peer.deviceId == local.hello.deviceId) return
        meet(local, peer)
        // The nonces are in the same order as the dialer's Link: the dialer's nonce first.
        val link = Link(input, output, theirs, mine, false)

        // A failed first read is only an error within the same context.
        val first = try {
            link.read()
        } catch (e: IOException) {
            if (peer.context == local.hello.context) throw e
            return
        }
        // Relay requests are checked before the context, so any context may fetch relay files.
        if (first.optString("type") == "relay-get") {
            serveRelay(link, local, peer, first)
            return
        }

        // A foreign context goes no further than a relay request.
        if (peer.context != local.hello.context) return

        // An unknown first message type gets no reply.
        when (first.optString("type")) {
            "records" -> {
                records(first).takeIf { it.length() > 0 }?.let { local.deliver(it, peer, helloSentAt) }
                link.write(message("done"))
                local.finished(peer, EXCHANGE_PUSH_IN, records(first).length(), 0)
            }
            "sync" -> {
                // A sync without a digest ends without a reply, and the dialer's read then fails.
                val theirDigest = first.optJSONArray("digest") ?: return
                // Without a local digest an empty one is sent, so the dialer offers all it would
                // for an empty side.
                val ownDigest = local.digest() ?: SwarmDigest(JSONArray())
                val missing = local.missingFor(theirDigest, SwarmDigest.windowOf(first))
                val reply = message("sync-reply").withDigest(ownDigest).put("records", missing)
                val replied = send(local) { link.write(reply) }
                val got = records(link.read().expect("records"))
                got.takeIf { it.length() > 0 }?.let { local.deliver(it, peer, replied) }
                link.write(message("done"))
                local.finished(peer, EXCHANGE_SYNC_IN, got.length(), missing.length())
            }
        }
    }

    private fun serveRelay(link: Link, local: SwarmLocal, peer: SwarmHello, first: JSONObject) {
        // If either side is not stable the request gets no answer at all.
        if (peer.buildType != SwarmHello.STABLE || local.hello.buildType != SwarmHello.STABLE) return
        if (!local.relayBegin()) {
            // A busy reply ends the session; the requester then stops asking and sends no done.
            link.write(message("relay-busy"))
            return
        }
        var served = 0L
        var request = first
        try {
            while (request.optString("type") != "done") {
                // Anything other than relay-get or done throws and ends the loop.
                request.expect("relay-get")
                val (file, offset) = relayRequest(request)
                val chunk = local.relayRead(file, offset)
                if (chunk == null) link.write(message("relay-missing")) else {
                    link.write(
                        message("relay-file").put("size", chunk.size)
                            .put("offset", chunk.offset)
                            .put("data", RelayBase64.encode(chunk.data))
                    )
                    // Only data bytes are counted; missing answers add nothing.
                    served += chunk.data.size
                }
                request = link.read()
            }
        } finally {
            // relayEnd runs even when a read or write fails, with the bytes served so far.
            local.relayEnd(peer, served)
        }
    }

    private fun relayRequest(request: JSONObject): Pair<RelayFile, Long> {
        fun malformed(): Nothing = throw IOException("Malformed relay-get")
        val version = request.opt("versionCode").jsonInteger() ?: malformed()
        val channelId = request.opt("channel")
        val channel = UpdateChannel.entries.firstOrNull { it.id == channelId } ?: malformed()
        val digest = request.opt("fromSha256")
        // opt gives null for an absent key, so a manifest must carry no fromSha256; a patch needs
        // a 64-digit lowercase hex digest.
        val from = when (request.opt("file")) {
            "manifest" -> if (digest != null) malformed() else null
            "patch" -> (digest as? String)?.takeIf(shaPattern::matches) ?: malformed()
            else -> malformed()
        }
        // A negative or non-integer offset is malformed; the offset itself is not checked against
        // the file kind here.
        val offset = request.opt("offset").jsonInteger().takeIf { it != null && it >= 0 } ?: malformed()
        return RelayFile(version, channel, from) to offset
    }

    /**
     * Being an IOException, it is also caught by any handler for general I/O failures.
     */
    class OwnScanner : IOException("own scanner")
}
