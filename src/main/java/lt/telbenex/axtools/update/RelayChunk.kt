/*
 * Holds a size, an offset and a byte array as read-only properties.
 */
package lt.telbenex.axtools.update

class RelayChunk(val size: Long, val offset: Long, val data: ByteArray)
