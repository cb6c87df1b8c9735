/*
 * Reads the Threads count from status text and parses trimmed numeric strings, returning null when
 * absent or unparseable.
 */
package lt.telbenex.axtools.perf

object ProcStats {
    private val THREADS = Regex("^Threads:\\s*(\\d+)\\s*$", RegexOption.MULTILINE)
    fun threads(status: String): Int? = THREADS.find(status)?.groupValues?.get(1)?.toIntOrNull()

    fun runtimeStat(value: String?): Long? = value?.trim()?.toLongOrNull()
}
