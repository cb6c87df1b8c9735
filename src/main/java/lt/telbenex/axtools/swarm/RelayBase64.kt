package lt.telbenex.axtools.swarm

import android.util.Base64

/** Unpadded base64url for relay chunk data. */
object RelayBase64 {
    private const val FLAGS = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP

    // android.util.Base64 skips characters outside the alphabet, so the text is checked first.
    // A length of 4n + 1 cannot come from any byte count.
    private val text = Regex("[A-Za-z0-9_-]*")

    fun encode(data: ByteArray): String = Base64.encodeToString(data, FLAGS)

    /** The bytes, or null when [value] is not unpadded base64url. */
    fun decode(value: String): ByteArray? {
        if (value.length % 4 == 1 || !text.matches(value)) return null
        return try {
            Base64.decode(value, FLAGS)
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
