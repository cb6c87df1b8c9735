package lt.telbenex.axtools.swarm

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/** The app-wide AES-256 key every install shares. */
internal val SWARM_KEY = byteArrayOf(
    0x52, 0x2b, 0x4d, 0xa8.toByte(), 0x92.toByte(), 0x1b, 0xe1.toByte(), 0xb4.toByte(),
    0xc2.toByte(), 0xdf.toByte(), 0x67, 0x28, 0x74, 0x8b.toByte(), 0x50, 0xac.toByte(),
    0xc9.toByte(), 0x38, 0x2a, 0x4c, 0x40, 0xd1.toByte(), 0x47, 0x1b,
    0x24, 0xa5.toByte(), 0x9f.toByte(), 0xb5.toByte(), 0xf1.toByte(), 0x48, 0xed.toByte(), 0x07,
)

/** The label bound into every frame. */
internal val SWARM_AAD = "axtools-swarm-v1".toByteArray(Charsets.UTF_8)

/**
 * The swarm's encrypted frame: a 4-byte big-endian length followed by a 12-byte nonce and
 * AES-GCM of a JSON object, sealed with [SWARM_KEY] and [SWARM_AAD]. A frame that does not
 * open is dropped, never trusted.
 */
object SwarmFrames {
    private val random = SecureRandom()

    fun seal(plain: ByteArray, key: ByteArray = SWARM_KEY, aad: ByteArray = SWARM_AAD): ByteArray {
        // A fresh random nonce for every seal, because reusing a nonce under the same key breaks
        // AES-GCM.
        val nonce = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        return nonce + cipher.doFinal(plain)
    }

    fun open(sealed: ByteArray, key: ByteArray = SWARM_KEY, aad: ByteArray = SWARM_AAD): ByteArray? {
        // A buffer of 12 bytes or fewer has nothing after the nonce to decrypt.
        if (sealed.size <= 12) return null
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are the nonce and the tag is 128 bits, mirroring seal.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed, 0, 12))
            cipher.updateAAD(aad)
            cipher.doFinal(sealed, 12, sealed.size - 12)
        } catch (e: GeneralSecurityException) {
            // A wrong key, changed AAD or tampered bytes all fail the tag check and land here as
            // null.
            null
        }
    }

    /** Seals and writes [message] as one length-prefixed frame. */
    fun write(out: OutputStream, message: JSONObject, key: ByteArray = SWARM_KEY, aad: ByteArray = SWARM_AAD) {
        val sealed = seal(message.toString().toByteArray(Charsets.UTF_8), key, aad)
        // Same cap that read enforces, so a frame written here is never refused by the reading
        // side.
        if (sealed.size > 1_048_576) throw IOException("Swarm frame too large: ${sealed.size}")
        out.write(ByteBuffer.allocate(4 + sealed.size).putInt(sealed.size).put(sealed).array())
        out.flush()
    }

    /** Reads and opens one frame; throws if the peer did not seal it with the swarm key. */
    fun read(input: InputStream, key: ByteArray = SWARM_KEY, aad: ByteArray = SWARM_AAD): JSONObject {
        val data = DataInputStream(input)
        val size = data.readInt()
        // The size is a signed int, so negatives fail here too; 13 is the least open accepts
        // (nonce plus one byte).
        if (size !in 13..1_048_576) throw IOException("Bad swarm frame size: $size")
        val sealed = ByteArray(size)
        data.readFully(sealed)
        val plain = open(sealed, key, aad) ?: throw IOException("Frame not sealed with the swarm key")
        return JSONObject(String(plain, Charsets.UTF_8))
    }
}
