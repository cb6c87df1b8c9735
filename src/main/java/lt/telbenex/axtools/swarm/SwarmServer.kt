/*
 * Runs a TCP server that binds a listening socket, accepts connections on a daemon thread, and
 * hands each admitted socket to SwarmSession.serve on a four-thread pool. Admission is capped by
 * maxOpen and guarded by the open set, which stop drains under the same lock. Each admitted socket
 * gets a read timeout plus a scheduled close after deadlineMs, cancelled when serving ends.
 */
package lt.telbenex.axtools.swarm

import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Pause after a failed accept while the socket is still open, so a repeating error does not spin
 * the accept loop.
 */
private const val ACCEPT_RETRY_MS = 100L

/**
 * Minimal TCP accept loop. Accepted sockets are handed to the serve side of
 * [SwarmSession].
 */
class SwarmServer(
    private val local: SwarmLocal,
    private val timeoutMs: Int = 8000,
    private val deadlineMs: Long = timeoutMs.toLong() * 3,
    private val maxOpen: Int = 8,
    private val listen: () -> ServerSocket = ::ServerSocket
) {
    @Volatile private var server: ServerSocket? = null
    /**
     * Read and written only inside synchronized(open), so admit and stop see one consistent value.
     */
    private var stopped = false
    private val workers = Executors.newFixedThreadPool(4) { r ->
        Thread(r, "swarm-serve").apply { isDaemon = true }
    }
    /**
     * removeOnCancelPolicy drops cancelled deadline tasks from the queue rather than keeping them
     * until their delay passes.
     */
    private val deadlines = ScheduledThreadPoolExecutor(1) { r ->
        Thread(r, "swarm-deadline").apply { isDaemon = true }
    }.apply { removeOnCancelPolicy = true }
    private val open = mutableSetOf<Socket>()

    val port: Int
        get() = server?.localPort ?: -1

    fun start(preferred: Int): Int {
        val s = listen()
        try {
            s.reuseAddress = true
            try {
                s.bind(InetSocketAddress(preferred))
            } catch (_: IOException) {
                // If the preferred port cannot be bound, port 0 lets the OS choose, and the
                // returned port shows which one was used.
                s.bind(InetSocketAddress(0))
            }
            server = s
            thread(isDaemon = true, name = "swarm-accept") {
                while (!s.isClosed) {
                    val client = try {
                        s.accept()
                    } catch (_: IOException) {
                        if (!s.isClosed) {
                            Thread.sleep(ACCEPT_RETRY_MS)
                            continue
                        }
                        break
                    }
                    admit(client)
                }
            }
            return s.localPort
        } catch (e: Throwable) {
            server = null
            try {
                s.close()
            } catch (_: Throwable) {
                // Preserve the startup failure; close is only cleanup.
            }
            throw e
        }
    }

    private fun admit(client: Socket) {
        val admitted = synchronized(open) {
            // Rejects when stopped, when maxOpen sockets are already tracked (8 of 8 by default),
            // or when the socket is already in the set.
            !(stopped || open.size >= maxOpen || !open.add(client))
        }
        if (!admitted) {
            closeQuietly(client)
            return
        }
        try {
            client.soTimeout = timeoutMs
            // Hard limit on the whole session: with defaults the socket is closed after 24000 ms
            // even if each read arrives within the 8000 ms timeout.
            val deadline = deadlines.schedule({ closeQuietly(client) }, deadlineMs, TimeUnit.MILLISECONDS)
            workers.execute { serve(client, deadline) }
        } catch (_: Exception) {
            // A rejected execute after the pools shut down lands here, freeing the slot and
            // closing the socket.
            release(client)
        }
    }

    private fun serve(client: Socket, deadline: Future<*>) {
        try {
            SwarmSession.serve(client, local)
        } catch (error: Exception) {
            try {
                local.inboundFailed(client.inetAddress, error)
            } catch (_: Throwable) {
                // Failures while reporting are ignored.
            }
        } finally {
            deadline.cancel(false)
            release(client)
        }
    }

    private fun release(client: Socket) {
        synchronized(open) { open.remove(client) }
        closeQuietly(client)
    }

    private fun closeQuietly(client: Socket) {
        try {
            client.close()
        } catch (_: IOException) {
        }
    }

    fun stop() {
        // Closing the server makes the blocked accept throw, and since isClosed is then true the
        // accept loop breaks.
        server?.close()
        server = null
        val accepted = synchronized(open) {
            // Session admission and shutdown transfer must be one decision.
            // Otherwise a socket can enter the open set after its snapshot and
            // stay open after stop.
            stopped = true
            val snapshot = open.toList()
            open.clear()
            snapshot
        }
        accepted.forEach(::closeQuietly)
        workers.shutdownNow()
        deadlines.shutdownNow()
    }
}
