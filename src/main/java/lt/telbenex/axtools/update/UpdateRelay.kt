package lt.telbenex.axtools.update

/**
 * 48L * 1024 * 1024 is 48 MiB; 512 * 1024 is 512 KiB.
 */
const val RELAY_MAX_PATCHES = 4
const val RELAY_MAX_CHANNEL_BYTES = 48L * 1024 * 1024
const val RELAY_CHUNK_BYTES = 512 * 1024
