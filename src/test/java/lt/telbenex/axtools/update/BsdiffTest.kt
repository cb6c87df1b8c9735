/*
 * Builds minimal BSDIFF40 patches and tests Bsdiff.apply against them. It then tests how
 * UpdateEngine prepares an update, using fake downloads, a real patcher, a validator that can be
 * set to refuse, and unlimited space. The engine should use the patch when it works, fall back to
 * the full APK when the patch is bad, and leave only ready.apk behind. On a failed hash or refused
 * validation it should leave nothing, and UpdateFiles.cleanup should keep only the prepared pair.
 */
package lt.telbenex.axtools.update

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.apache.tools.bzip2.CBZip2OutputStream
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** A BSDIFF40 patch with one control tuple: [add] bytes added to [old] (zero past its end), the rest of [new] as extra. */
internal fun bsdiff(old: ByteArray, new: ByteArray, add: Int): ByteArray {
    // The Ant CBZip2OutputStream does not write the "BZ" magic itself, so it is written first.
    fun bz(bytes: ByteArray) = ByteArrayOutputStream().also { out ->
        out.write("BZ".toByteArray())
        CBZip2OutputStream(out).use { it.write(bytes) }
    }.toByteArray()
    // Eight bytes, little-endian; for the non-negative values used here this matches bsdiff's
    // sign-and-magnitude encoding.
    fun num(value: Int) = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value.toLong()).array()
    // One control tuple: copy add bytes with the diff, then new.size - add extra bytes, and seek
    // 0.
    val control = bz(num(add) + num(new.size - add) + num(0))
    // Diff bytes are new minus old, with old read as 0 past its end; with add 30 against the
    // 19-byte old, the last 11 bytes are taken raw.
    val diff = bz(ByteArray(add) { (new[it] - old.getOrElse(it) { 0 }).toByte() })
    // Header: magic, compressed control length, compressed diff length and new size, then the
    // three bzip2 blocks.
    return "BSDIFF40".toByteArray() + num(control.size) + num(diff.size) + num(new.size) + control + diff +
        bz(new.copyOfRange(add, new.size))
}

/** Bsdiff.apply, the update engine's delta, fallback and cleanup, UpdateFiles.cleanup. */
class BsdiffTest {
    @get:Rule val tmp = TemporaryFolder()
    private val old = "the installed build".toByteArray()
    private val new = ("the newer build " + "x".repeat(4000)).toByteArray()
    private val patch = bsdiff(old, new, 30)
    /**
     * Passes only if the block throws an exception of the given type.
     */
    private fun fails(type: Class<*>, block: () -> Any) = assertTrue(type.isInstance(runCatching(block).exceptionOrNull()))

    @Test
    fun patchRebuildsTheTargetAndACorruptPatchIsRefusedWithoutOutput() {
        val base = tmp.newFile().apply { writeBytes(old) }
        val out = File(tmp.root, "out")
        var written = 0L
        // The progress callback ends at the full output size.
        Bsdiff.apply(base, tmp.newFile().apply { writeBytes(patch) }, out, new.size.toLong()) { written = it }
        assertArrayEquals(new, out.readBytes())
        assertEquals(new.size.toLong(), written)
        // Zeroes the last magic character.
        val magic = patch.copyOf().also { it[7] = 0 }
        // Cases: bad magic, a patch missing its last 8 bytes, and an expected size one byte too
        // large; each must throw and leave no output file.
        listOf(magic to new.size, patch.copyOf(patch.size - 8) to new.size, patch to new.size + 1).forEach { (bad, size) ->
            fails(IOException::class.java) { Bsdiff.apply(base, tmp.newFile().apply { writeBytes(bad) }, out, size.toLong()) {} }
            assertFalse(out.exists())
        }
    }

    @Test
    fun engineUsesTheDeltaFallsBackToAVerifiedFullDownloadAndCleansUp() {
        val files = UpdateFiles(tmp.newFolder())
        val installed = tmp.newFile().apply { writeBytes(old) }
        val m = UpdateProtocol.parse(manifest(48, new, Triple(47L, sha(old), patch)).toString(), UpdateChannel.LEGACY)
        var served = patch
        var full = new
        var refuse = false
        val fetched = mutableListOf<UpdateArtifact>()
        val failures = mutableListOf<Exception>()
        // The fake fetch writes the full APK bytes when asked for m.full and the served patch
        // bytes for anything else.
        val engine = UpdateEngine(files, { artifact, target ->
            fetched += artifact
            target.writeBytes(if (artifact == m.full) full else served)
        }, { o, p, out, size -> Bsdiff.apply(o, p, out, size) {} },
            { _, _ -> if (refuse) throw UpdateSecurityException("refused") }, { Long.MAX_VALUE }, deltaFailure = { failures += it })
        fun prepare() = engine.prepare(m, 47, installed).readBytes()
        fun left() = files.directory.list()!!.toList()
        // A leftover partial file that the first prepare must remove.
        File(files.directory, "stale.part").writeText("x")
        assertArrayEquals(new, prepare())
        // The first prepare fetches only the patch and leaves just ready.apk.
        assertEquals(listOf(m.patches[0].artifact) to listOf("ready.apk"), fetched to left())
        // A zeroed patch fails to apply, so the engine fetches the patch and then the full APK,
        // and records one delta failure.
        served = ByteArray(patch.size)
        assertArrayEquals(new, prepare())
        assertEquals(listOf(m.patches[0].artifact, m.full) to 1, fetched.drop(1) to failures.size)
        assertEquals(listOf("ready.apk"), left())
        listOf("ready.json", "target.apk.part", "old/ready.apk").forEach {
            File(files.directory, it).apply { parentFile.mkdirs() }.writeText(it)
        }
        // keepPrepared keeps ready.apk and ready.json but removes the partial file and the old
        // directory.
        files.cleanup(keepPrepared = true)
        assertEquals(listOf("ready.apk", "ready.json"), left().sorted())
        // The patch is still broken and the full download now has the wrong content, so prepare
        // throws and empties the directory.
        full = old
        fails(IOException::class.java, ::prepare)
        assertEquals(emptyList<String>(), left())
        full = new
        // A refusing validator turns prepare into an UpdateSecurityException, again leaving no
        // files.
        refuse = true
        fails(UpdateSecurityException::class.java, ::prepare)
        assertEquals(emptyList<String>(), left())
        // Preparing while version 48 is already installed is refused as a security error.
        fails(UpdateSecurityException::class.java) { engine.prepare(m, 48, installed) }
    }
}
