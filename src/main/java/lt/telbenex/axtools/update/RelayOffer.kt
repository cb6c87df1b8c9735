/*
 * Pairs a version code with a set of update channels.
 */
package lt.telbenex.axtools.update

data class RelayOffer(
    val versionCode: Long,
    val channels: Set<UpdateChannel>,
)
