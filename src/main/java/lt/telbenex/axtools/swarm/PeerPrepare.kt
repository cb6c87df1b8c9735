package lt.telbenex.axtools.swarm

/** The answer to preparing an update from a peer's manifest and delta. */
enum class PeerPrepare { PREPARED, REFUSED, SPACE, FAILED }
