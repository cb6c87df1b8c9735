/*
 * Value holding a peer's name, host, port and nullable device id.
 */
package lt.telbenex.axtools.swarm

import java.net.InetAddress

data class SwarmPeer(val name: String, val host: InetAddress, val port: Int, val deviceId: String?)
