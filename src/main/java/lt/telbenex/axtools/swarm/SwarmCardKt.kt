package lt.telbenex.axtools.swarm

// Wire validation patterns: a yyyy-MM-dd day, a roster id and a display name.
internal val dayPattern = Regex("\\d{4}-(0[1-9]|1[0-2])-(0[1-9]|[12]\\d|3[01])")
/**
 * Same rule as the device id in SwarmConfig.
 */
internal val byPattern = Regex("[0-9A-Za-z_-]{1,64}")
/**
 * Letters of any script, space, dot, apostrophe and hyphen; no digits.
 */
internal val namePattern = Regex("[\\p{L} .'\\-]{1,48}")

/** JSON number as a plain non-negative count (exact integers only). */
internal fun countOf(o: Any?): Int? = jsonInteger(o)?.takeIf { it in 0..1_000_000 }?.toInt()

/**
 * The roster, but only when the context it was sent for is the own one;
 * otherwise null.
 */
fun rosterFrom(sent: String?, own: String?, roster: SwarmRoster?): SwarmRoster? =
    roster.takeIf { sent != null && sent == own }
