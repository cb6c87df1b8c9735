package lt.telbenex.axtools.swarm

/**
 * File-private, so no other file can use this tag.
 */
private const val LOG_TAG = "AXToolsSwarm"
