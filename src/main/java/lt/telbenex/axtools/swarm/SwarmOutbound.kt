/*
 * Runs blocking socket exchanges, each bounded by a connect timeout, a read timeout and an overall
 * deadline after which a single daemon thread closes the socket. Each live socket sits in a shared
 * set guarded by its monitor, so close() can shut every open exchange at once, and later
 * exchange() calls fail with IOException.
 */
package lt.telbenex.axtools.swarm

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Outbound swarm sockets, each closed by a deadline.
 */
class SwarmOutbound(private val connectTimeoutMs: Int = 3_000, private val timeoutMs: Int = 8_000, private val deadlineMs: Long = 3L * timeoutMs) {
	private val deadlines = ScheduledThreadPoolExecutor(1) { runnable ->
		Thread(runnable, "swarm-out-deadline").apply { isDaemon = true }
	}.apply {
		removeOnCancelPolicy = true
	}
	private val open = LinkedHashSet<Socket>()
	private var closed = false

	fun <T> exchange(address: InetSocketAddress, prepare: (Socket) -> Unit = {}, block: (Socket) -> T): T {
		val socket = Socket()
		synchronized(open) { if (closed || !open.add(socket)) {
			closeQuietly(socket)
			throw IOException("Swarm exchanges are closed")
		} }
		try {
			// Closing from the deadline thread makes a blocked connect or read throw; with the
			// defaults the deadline is 3 × 8 000 = 24 000 ms.
			val deadline = deadlines.schedule({ closeQuietly(socket) }, deadlineMs, TimeUnit.MILLISECONDS)
			try {
				prepare(socket)
				socket.connect(address, connectTimeoutMs)
				socket.soTimeout = timeoutMs
				return block(socket)
			} finally {
				deadline.cancel(false)
			}
		} finally {
			synchronized(open) { open.remove(socket) }
			closeQuietly(socket)
		}
	}

	fun close() {
		val sockets = synchronized(open) {
			closed = true
			open.toList().also { open.clear() }
		}
		for (socket in sockets) closeQuietly(socket)
		deadlines.shutdownNow()
	}

	private fun closeQuietly(socket: Socket) {
		try { socket.close() } catch (e: IOException) {}
	}
}
