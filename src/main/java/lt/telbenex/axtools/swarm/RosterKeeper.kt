package lt.telbenex.axtools.swarm

/**
 * The roster this node holds for its context. Written on the control thread and read from
 * session threads, so every member holds the lock.
 */
internal class RosterKeeper {
    private var held: SwarmRoster? = null

    @Synchronized
    fun clear() {
        held = null
    }

    /** The own extension's roster; null keeps what is held. */
    @Synchronized
    fun keep(roster: SwarmRoster?) {
        if (roster != null) held = roster
    }

    @Synchronized
    fun current(): SwarmRoster? = held

    /** A peer's roster: kept and returned when it outranks the held one, else null. */
    @Synchronized
    fun offer(roster: SwarmRoster): SwarmRoster? {
        if (!roster.outranks(held)) return null
        held = roster
        return roster
    }
}
