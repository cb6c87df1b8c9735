package lt.telbenex.axtools.swarm

/**
 * Hands what the node learns of peers to the relay client. Held under one lock, so a hello from a
 * run that is ending cannot reach the client after [reset].
 */
internal class RelayFeed(private val client: SwarmRelayClient) {
    /** A peer's hello: its relay offer (or none) goes to the client, which then gets a turn. */
    @Synchronized
    fun met(peer: SwarmHello, alive: () -> Boolean) {
        if (!alive()) return
        client.offered(peer.deviceId, peer.relay)
        client.wake()
    }

    @Synchronized
    fun lost(deviceId: String) = client.lost(deviceId)

    @Synchronized
    fun wake() = client.wake()

    @Synchronized
    fun reset() = client.reset()
}
