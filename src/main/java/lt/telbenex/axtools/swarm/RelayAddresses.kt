package lt.telbenex.axtools.swarm

/**
 * Where each device id is reached for relay sessions: the resolved peer that carries it. Used from
 * the control thread and the relay thread, so every member holds the lock.
 */
internal class RelayAddresses {
    private val byId = HashMap<String, SwarmPeer>()

    @Synchronized
    fun contains(deviceId: String): Boolean = deviceId in byId

    @Synchronized
    fun get(deviceId: String): SwarmPeer? = byId[deviceId]

    /** Records [peer]; true when its device id became reachable or its address changed. */
    @Synchronized
    fun resolved(peer: SwarmPeer): Boolean {
        val id = peer.deviceId ?: return false
        val previous = byId.put(id, peer)
        return previous == null || previous.host != peer.host || previous.port != peer.port
    }

    /**
     * Drops the service [serviceName]. A device id it carried moves to another of [peers] with the
     * same id where there is one; the ids left with no address are returned.
     */
    @Synchronized
    fun forget(serviceName: String, peers: Iterable<SwarmPeer>): Iterable<String> {
        val lost = ArrayList<String>()
        val carried = byId.filterValues { it.name == serviceName }.keys
        for (id in carried) {
            val other = peers.firstOrNull { it.deviceId == id && it.name != serviceName }
            if (other != null) byId[id] = other else {
                byId.remove(id)
                lost += id
            }
        }
        return lost
    }

    @Synchronized
    fun clear() = byId.clear()
}
