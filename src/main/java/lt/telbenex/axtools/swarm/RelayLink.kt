package lt.telbenex.axtools.swarm

import java.io.IOException
import lt.telbenex.axtools.update.RelayChunk
import lt.telbenex.axtools.update.RelayFile

/** Asks the peer of a relay session for a file from an offset. */
fun interface RelayLink {
    @Throws(IOException::class)
    fun get(file: RelayFile, offset: Long): RelayAnswer
}

/** The peer's answer to one relay ask. */
sealed interface RelayAnswer {
    /** The peer does not serve that file. */
    object Missing : RelayAnswer

    /** The peer is serving someone else and closed the exchange. */
    object Busy : RelayAnswer

    class Chunk(val chunk: RelayChunk) : RelayAnswer
}

/** Bad relay data from a peer, told apart from other IO errors. */
class RelayDataException(message: String) : IOException(message)
