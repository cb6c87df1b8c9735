package lt.telbenex.axtools.update

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 48L * 1024 * 1024 is 48 MiB; 512 * 1024 is 512 KiB.
 */
const val RELAY_MAX_PATCHES = 4
const val RELAY_MAX_CHANNEL_BYTES = 48L * 1024 * 1024
const val RELAY_CHUNK_BYTES = 512 * 1024

/**
 * The sealed store behind the relay. Files under the relay directory:
 *  - <versionCode>/<channel>.json + <channel>/<sha>.patch — one accepted version,
 *    one directory per channel; only complete ones are served.
 *  - incoming/<versionCode>/<channel>/<sha>.patch.part — deltas being uploaded.
 *
 * Everything is hash-verified before it is served, relayed manifests are held
 * to tighter limits than [UpdateProtocol.parse] alone, channels never share
 * files, and at most one version is offered (a manifest is never served
 * without its artifacts).
 */
class UpdateRelay(
    val directory: File,
    val ownChannel: UpdateChannel,
    private val space: () -> Long = { directory.usableSpace },
) {
    private var installed = 0L
    private var offered: Long? = null
    private val versions = sortedMapOf<Long, MutableMap<UpdateChannel, ChannelState>>()
    private val shaPattern = Regex("[0-9a-f]{64}")
    private val writing = AtomicBoolean(false)
    @Volatile
    private var loaded = false

    @Synchronized
    fun load(installedVersionCode: Long) {
        installed = installedVersionCode
        offered = null
        versions.clear()
        // A missing directory still leaves the store loaded and empty.
        if (directory.isDirectory) loadDirectory(installedVersionCode)
        loaded = true
    }

    private fun loadDirectory(installedVersionCode: Long) {
        // Directories with non-numeric names are skipped, not deleted.
        val all = directory.listFiles { f -> f.isDirectory && f.name != "incoming" }.orEmpty()
            .mapNotNull { dir -> dir.name.toLongOrNull()?.let { it to dir } }.toMap()
        // Leftovers below the installed code are garbage.
        all.forEach { (v, dir) -> if (v < installedVersionCode) dir.deleteRecursively() }
        // The newest version with a complete channel is offered; one other
        // version may park as pending. Everything else is deleted.
        var pending: Long? = null
        // Newest first. The first version with a complete channel becomes offered and every lower
        // one is deleted, so any pending version lies above the offered one.
        for (v in all.keys.filter { it >= installedVersionCode }.sortedDescending()) {
            val dir = all.getValue(v)
            if (offered != null) { dir.deleteRecursively(); continue }
            val verified = verifyVersionDir(dir, v)
            when {
                verified.values.any { it.complete } -> {
                    offered = v
                    versions[v] = verified
                }
                verified.isNotEmpty() && pending == null -> {
                    pending = v
                    versions[v] = verified
                }
                else -> dir.deleteRecursively()
            }
        }
        // Incoming parts below the installed or offered version go; for the
        // offered version, the parts of its complete channels go; parts older
        // than the pending version go; the rest stays.
        File(directory, "incoming").listFiles().orEmpty().forEach { dir ->
            val v = dir.name.toLongOrNull() ?: return@forEach
            when {
                // && binds tighter than ||.
                v < installedVersionCode || offered != null && v < offered!! -> dir.deleteRecursively()
                // Parts of incomplete channels of the offered version stay so their uploads can
                // resume.
                offered != null && v == offered -> versions.getValue(v)
                    .filterValues { it.complete }
                    .keys.forEach { pruneIncomingChannel(v, it) }
                // Parts between the offered and pending versions go. Parts at or above pending
                // stay.
                pending != null && v < pending -> dir.deleteRecursively()
            }
        }
    }

    /** The version and channels whose manifests may be announced right now. */
    @Synchronized
    fun offer(): RelayOffer? {
        val v = offered ?: return null
        return RelayOffer(v, versions.getValue(v).filterValues { it.complete }.keys.toSet())
    }

    /** The stored manifest text and its parse for a version and channel, if any. */
    @Synchronized
    fun manifest(versionCode: Long, channel: UpdateChannel): Pair<String, UpdateManifest>? =
        versions[versionCode]?.get(channel)?.let { it.text to it.manifest }

    /** A delta artifact, only once it is complete and hash-verified. */
    @Synchronized
    fun patch(versionCode: Long, channel: UpdateChannel, fromSha256: String): File? {
        // Only 64 lowercase hex characters pass, so the value used as a file name holds no path
        // separators.
        if (!fromSha256.matches(shaPattern)) return null
        val channelState = versions[versionCode]?.get(channel) ?: return null
        // A file on disk is served only if its hash was verified and recorded in promoted.
        if (fromSha256 !in channelState.promoted) return null
        val file = patchFile(versionCode, channel, fromSha256)
        return file.takeIf { it.isFile }
    }

    /** Whether every delta of the channel's manifest for the version is in place. */
    @Synchronized
    fun complete(versionCode: Long, channel: UpdateChannel): Boolean =
        versions[versionCode]?.get(channel)?.complete == true

    /** Serve an artifact chunk; null when the file is not servable right now. */
    @Synchronized
    fun read(file: RelayFile, offset: Long, max: Int = RELAY_CHUNK_BYTES): RelayChunk? {
        if (offset < 0 || max <= 0) return null
        // Only the offered version and its complete channels are served. A pending version returns
        // null.
        if (file.versionCode != offered || !complete(file.versionCode, file.channel)) return null
        if (file.fromSha256 == null) {
            val (text) = manifest(file.versionCode, file.channel) ?: return null
            val bytes = text.toByteArray()
            // An offset at or past the end returns null, and so does any offset for empty text.
            if (offset >= bytes.size) return null
            // With 1,000,000 bytes, offset 524288 and max 524288, count is 475712.
            val count = minOf(max.toLong(), bytes.size - offset).toInt()
            return RelayChunk(bytes.size.toLong(), offset, bytes.copyOfRange(offset.toInt(), offset.toInt() + count))
        }
        val patch = patch(file.versionCode, file.channel, file.fromSha256) ?: return null
        val size = patch.length()
        if (offset >= size) return null
        val count = minOf(max.toLong(), size - offset).toInt()
        val data = ByteArray(count)
        RandomAccessFile(patch, "r").use { it.seek(offset); it.readFully(data) }
        return RelayChunk(size, offset, data)
    }

    /** Resume offer for the part of an upload; 0 for everything but deltas. */
    @Synchronized
    fun partLength(file: RelayFile): Long {
        // Manifests and invalid shas have no part, so resume starts at 0.
        val part = deltaPart(file) ?: return 0L
        return if (part.isFile) part.length() else 0L
    }

    /** null while another writer is open — every write path goes through one. */
    fun tryBeginWrite(): Writer? =
        if (loaded && writing.compareAndSet(false, true)) Writer() else null

    /** Everything that mutates the store; at most one instance is open at a time. */
    inner class Writer : Closeable {
        private val open = AtomicBoolean(true)

        /** Store a manifest for a version and channel after checking it against the relay limits. */
        fun acceptManifest(versionCode: Long, channel: UpdateChannel, text: String) {
            checkOpen()
            val manifest = relayManifest(text, versionCode, channel)
            synchronized(this@UpdateRelay) {
                checkCurrent(versionCode)
                val existing = versions[versionCode]?.get(channel)
                // An identical manifest sent again is not rewritten. Only the other versions are
                // evicted.
                if (existing != null && existing.text == text) { dropOthers(versionCode); return }
                val ownFull = if (channel == ownChannel) manifest.full.size
                    else ownFull(versionCode)
                // freedBy counts exactly what dropOthers below deletes, so eviction happens only
                // once the write is allowed.
                ensureSpace(text.toByteArray().size.toLong(), ownFull, freedBy(versionCode))
                dropOthers(versionCode)
                // A different manifest for the channel invalidates its promoted deltas and parts.
                // If it was the only channel, the whole version entry goes and is recreated below.
                if (existing != null) dropChannel(versionCode, channel)
                val dir = versionDir(versionCode)
                dir.mkdirs()
                // The text is written under a temporary name and renamed, so a partly written
                // manifest never sits at the name load reads.
                val tmp = File(dir, "${channel.id}.json.tmp")
                tmp.writeBytes(text.toByteArray())
                if (!tmp.renameTo(File(dir, "${channel.id}.json"))) {
                    tmp.delete()
                    throw IOException("Cannot promote manifest")
                }
                // The promoted set starts empty. A manifest with no patches is therefore complete
                // at once.
                versions.getOrPut(versionCode) { linkedMapOf() }[channel] = ChannelState(text, manifest)
                refresh()
            }
        }

        /**
         * Ingest one delta chunk. A chunk must continue the part exactly and
         * stay within the delta size; otherwise the part is dropped. Returns
         * true when the artifact is complete and promoted.
         */
        fun append(file: RelayFile, offset: Long, data: ByteArray): Boolean {
            checkOpen()
            // Only the checks, the space check and the eviction hold the monitor. The file append
            // below runs outside it.
            val (part, size) = synchronized(this@UpdateRelay) {
                checkCurrent(file.versionCode)
                val artifact = delta(file).artifact
                val part = deltaPart(file)!!
                val length = if (part.isFile) part.length() else 0L
                when {
                    // A chunk must start exactly at the current part length. A gap, an overlap or
                    // a chunk past the artifact size deletes the part, so the upload restarts from
                    // zero.
                    offset != length || data.size + offset > artifact.size -> {
                        part.delete()
                        throw RelayRejected(if (offset != length) "Chunk at $offset, have $length"
                            else "Chunk past the delta size")
                    }
                }
                // Only the bytes still to come count. With a 10 MiB artifact and offset 4 MiB, 6
                // MiB is checked.
                ensureSpace(artifact.size - offset, ownFull(file.versionCode),
                    freedBy(file.versionCode))
                dropOthers(file.versionCode)
                part to artifact.size
            }
            part.parentFile!!.mkdirs()
            FileOutputStream(part, true).use { it.write(data) }
            // Returns false until the final byte lands. promote then hash-checks the whole part.
            if (offset + data.size < size) return false
            promote(file)
            return true
        }

        /** An empty part file for the delta, handed out after the space check. */
        fun partFile(file: RelayFile): File = synchronized(this@UpdateRelay) {
            checkOpen()
            checkCurrent(file.versionCode)
            val artifact = delta(file).artifact
            // The part restarts from zero, so the whole artifact size is checked.
            ensureSpace(artifact.size, ownFull(file.versionCode), freedBy(file.versionCode))
            dropOthers(file.versionCode)
            val part = deltaPart(file)!!
            // Any existing part is discarded, so its progress is lost.
            part.delete()
            part.parentFile!!.mkdirs()
            part
        }

        fun dropPart(file: RelayFile) {
            checkOpen()
            synchronized(this@UpdateRelay) { deltaPart(file)?.delete() }
        }

        /** Hash-verify and promote a filled part; the part is gone either way. */
        fun promote(file: RelayFile) {
            checkOpen()
            val artifact = synchronized(this@UpdateRelay) {
                checkCurrent(file.versionCode)
                delta(file).artifact
            }
            val part = deltaPart(file)!!
            try {
                if (!part.isFile || part.length() != artifact.size) throw RelayRejected("Incomplete delta")
                if (fileSha256(part) != artifact.sha256) throw RelayRejected("Delta hash mismatch")
                synchronized(this@UpdateRelay) {
                    val sha = file.fromSha256!!
                    // The manifest is looked up again under the monitor because the hash check ran
                    // outside it.
                    val channel = versions[file.versionCode]?.get(file.channel)
                        ?: throw RelayRejected("No accepted manifest")
                    val promoted = patchFile(file.versionCode, file.channel, sha)
                    promoted.parentFile!!.mkdirs()
                    if (!part.renameTo(promoted)) throw IOException("Cannot promote delta")
                    channel.promoted.add(sha)
                    dropOthers(file.versionCode)
                    // Only a newly complete channel can change what is offered, so refresh runs
                    // just then.
                    if (channel.complete) {
                        pruneIncomingChannel(file.versionCode, file.channel)
                        refresh()
                    }
                }
            } catch (e: Exception) {
                // Any failure, including a failed rename, deletes the part.
                part.delete()
                throw e
            }
        }

        /** Drop a channel of a version and re-evaluate what is offered. */
        fun discard(versionCode: Long, channel: UpdateChannel) {
            checkOpen()
            synchronized(this@UpdateRelay) { dropChannel(versionCode, channel); refresh() }
        }

        override fun close() {
            // Only the first close releases the flag, so closing twice cannot free a newer
            // writer's slot.
            if (open.compareAndSet(true, false)) writing.set(false)
        }

        private fun checkOpen() {
            if (!open.get()) throw IllegalStateException("Writer closed")
        }
    }

    private fun relayManifest(text: String, v: Long, channel: UpdateChannel): UpdateManifest {
        val manifest = try {
            UpdateProtocol.parse(text, channel)
        } catch (e: Exception) {
            throw RelayRejected("Invalid manifest")
        }
        if (manifest.versionCode != v) throw RelayRejected("Manifest of another version")
        // At most 4 patches and 48 MiB of deltas in total.
        if (manifest.patches.size > RELAY_MAX_PATCHES || manifest.patches.sumOf { it.artifact.size } >
            RELAY_MAX_CHANNEL_BYTES) throw RelayOverLimits("Manifest over the relay limits")
        return manifest
    }

    private fun delta(file: RelayFile): UpdatePatch {
        // Manifest uploads carry no sha and go through acceptManifest.
        val sha = file.fromSha256 ?: throw IllegalArgumentException("Manifests are accepted whole")
        val state = versions[file.versionCode]?.get(file.channel) ?: throw RelayRejected("No accepted manifest")
        return state.manifest.patches
            .firstOrNull { it.fromSha256 == sha } ?: throw RelayRejected("Delta not in the manifest")
    }

    private fun checkCurrent(v: Long) {
        val current = offered
        // The offered version itself is still accepted. Only versions below it or below the
        // installed one are refused.
        if (v < installed || current != null && v < current)
            throw RelaySuperseded("Version $v is superseded")
    }

    /** Evicts every version but [v] and the offered one, and every incoming version but [v]. */
    private fun dropOthers(v: Long) {
        // The offered version's files stay, but its incoming parts are deleted unless it is v.
        otherVersions(v).forEach(::dropVersion)
        otherIncoming(v).forEach(File::deleteRecursively)
    }

    private fun otherVersions(v: Long): List<Long> =
        versions.keys.filter { it != v && it != offered }

    private fun otherIncoming(v: Long): List<File> =
        File(directory, "incoming").listFiles().orEmpty().filter { dir ->
            dir.name.toLongOrNull()?.let { it != v } ?: false
        }

    /** Bytes the eviction above frees up — all of it counts toward the reserve. */
    private fun freedBy(v: Long): Long =
        (otherVersions(v).map(::versionDir) + otherIncoming(v))
            .sumOf { dir -> dir.walk().filter { it.isFile }.sumOf { it.length() } }

    private fun ownFull(v: Long): Long = versions[v]?.get(ownChannel)?.manifest?.full?.size ?: 0

    /** Refuse a write that would eat into the 64 MB reserve the relay keeps free. */
    private fun ensureSpace(remaining: Long, ownFull: Long, freed: Long) {
        directory.mkdirs()
        // Example: 100 MiB usable, 0 freed, 40 MiB still to write leaves 60 MiB, under the 64 MiB
        // reserve, so it throws. The own channel's full artifact size is reserved on top of that.
        if (space() + freed - remaining < SPACE_MARGIN + ownFull) throw UpdateSpaceException()
    }

    /** Offer the newest version with a complete channel; keep only it and the newest one. */
    private fun refresh() {
        // versions is sorted ascending, so this is the highest version with a complete channel.
        val best = versions.entries.lastOrNull { entry -> entry.value.values.any { it.complete } }?.key
        offered = best
        val newest = versions.keys.lastOrNull()
        // Example: 5 complete with 6 and 7 incomplete offers 5, keeps 5 and 7, and drops 6.
        for (v in versions.keys.toList()) if (v != best && v != newest) dropVersion(v)
    }

    private fun dropVersion(v: Long) {
        versions.remove(v)
        versionDir(v).deleteRecursively()
        incomingDir(v).deleteRecursively()
    }

    private fun dropChannel(v: Long, channel: UpdateChannel) {
        File(versionDir(v), "${channel.id}.json").delete()
        File(versionDir(v), channel.id).deleteRecursively()
        pruneIncomingChannel(v, channel)
        val channels = versions[v] ?: return
        channels.remove(channel)
        // Dropping the last channel removes the version, including its incoming parts.
        if (channels.isEmpty()) dropVersion(v)
    }

    private fun versionDir(v: Long) = File(directory, v.toString())
    private fun patchFile(v: Long, channel: UpdateChannel, sha: String) =
        File(File(versionDir(v), channel.id), "$sha.patch")
    private fun incomingDir(v: Long) = File(File(directory, "incoming"), v.toString())
    private fun incomingPatchFile(v: Long, channel: UpdateChannel, sha: String) =
        File(File(incomingDir(v), channel.id), "$sha.patch.part")
    private fun deltaPart(file: RelayFile): File? {
        val sha = file.fromSha256 ?: return null
        if (!sha.matches(shaPattern)) return null
        return incomingPatchFile(file.versionCode, file.channel, sha)
    }

    private fun pruneIncomingChannel(v: Long, channel: UpdateChannel) {
        File(incomingDir(v), channel.id).deleteRecursively()
    }

    /**
     * A complete channel is manifest plus every delta artifact, all verified
     * against their declared hashes.
     */
    private fun verifyVersionDir(dir: File, v: Long): MutableMap<UpdateChannel, ChannelState> {
        val result = linkedMapOf<UpdateChannel, ChannelState>()
        for (channel in UpdateChannel.values()) {
            val manifestFile = File(dir, "${channel.id}.json")
            if (!manifestFile.isFile) continue
            // Manifests over 256 KiB are deleted unread.
            if (manifestFile.length() > UpdateProtocol.MAX_MANIFEST_SIZE) { manifestFile.delete(); continue }
            val state = try {
                val text = manifestFile.readText()
                ChannelState(text, relayManifest(text, v, channel))
            } catch (e: Exception) {
                manifestFile.delete()
                continue
            }
            for (patch in state.manifest.patches) {
                val promoted = patchFile(v, channel, patch.fromSha256)
                // Deltas that finished as incoming parts before a restart.
                if (!promoted.isFile) {
                    val part = incomingPatchFile(v, channel, patch.fromSha256)
                    // A part at least the declared size is promoted here. verifyArtifact below
                    // then decides whether it stays.
                    if (part.isFile && part.length() >= patch.artifact.size) {
                        promoted.parentFile!!.mkdirs()
                        if (!part.renameTo(promoted)) part.delete()
                    }
                }
                if (promoted.isFile) try {
                    verifyArtifact(promoted, patch.artifact)
                    state.promoted.add(patch.fromSha256)
                } catch (e: IOException) {
                    promoted.delete()
                }
            }
            result[channel] = state
        }
        return result
    }

    private class ChannelState(val text: String, val manifest: UpdateManifest) {
        val promoted = mutableSetOf<String>()
        /**
         * all() over an empty patch list is true.
         */
        val complete get() = manifest.patches.all { it.fromSha256 in promoted }
    }
}
