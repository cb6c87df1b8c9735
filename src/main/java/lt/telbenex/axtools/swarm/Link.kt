package lt.telbenex.axtools.swarm

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import org.json.JSONObject

/**
 * The frames of one session after the two hellos. Each is sealed with [SWARM_AAD], both hello
 * nonces (the dialer's first) and the side that sent it, so a frame from another session, or one
 * reflected back to its sender, does not open.
 */
internal class Link(
    private val input: InputStream,
    private val output: OutputStream,
    dialerNonce: ByteArray,
    answererNonce: ByteArray,
    dialer: Boolean,
) {
    private val sending = aad(dialerNonce, answererNonce, fromDialer = dialer)
    private val receiving = aad(dialerNonce, answererNonce, fromDialer = !dialer)

    @Throws(IOException::class)
    fun write(message: JSONObject) = SwarmFrames.write(output, message, aad = sending)

    @Throws(IOException::class)
    fun read(): JSONObject = SwarmFrames.read(input, aad = receiving)

    private companion object {
        const val FROM_DIALER: Byte = 1
        const val FROM_ANSWERER: Byte = 2

        // Both nonces are 16 bytes (SwarmSession checks them), so the parts cannot shift.
        fun aad(dialerNonce: ByteArray, answererNonce: ByteArray, fromDialer: Boolean): ByteArray =
            SWARM_AAD + dialerNonce + answererNonce + (if (fromDialer) FROM_DIALER else FROM_ANSWERER)
    }
}
