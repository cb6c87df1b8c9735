/*
 * Samples CPU state from procfs and sysfs into one pipe-separated text line per call, and reports
 * the static CPU layout and recorded read failures as JSON. line() prunes the per-process caches,
 * lists the cpufreq policies, and formats each policy and each sampled process with its threads.
 * It then formats the cgroup clamp values that process formatting collected, the tunables changed
 * since the last series sample, and the elapsed read time. Every file access goes through read(),
 * which turns exceptions into null and records one failure per kind. The time_in_state, thread
 * runtime and tunable baselines advance only when a call is made with inSeries true.
 */
package lt.telbenex.axtools.perf

import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads CPU frequency, scheduler and cgroup state from procfs and sysfs.
 */
class CpuProbe(
    private val proc: File = File("/proc"),
    private val cpu: File = File("/sys/devices/system/cpu"),
    private val dev: File = File("/dev"),
) {
    /**
     * A sampled process; the name "main" selects main-process handling in process(), and
     * importance is printed unchanged.
     */
    data class Proc(val name: String, val pid: Int, val importance: Int)

    /**
     * Values taken from a task's sched file; each is null when its label is absent.
     */
    data class Sched(val util: Long?, val est: Long?, val clampMin: Long?, val clampMax: Long?)

    /**
     * Maps a failure kind to the simple class name of the first exception seen for it; insertion
     * order is kept so info() lists kinds in first-seen order.
     */
    private val failures = linkedMapOf<String, String>()
    // Cached Gecko thread id per process; 0 when none was found.
    private val geckoThreads = HashMap<Int, Int>()

    // Per-process schedstat runtime of each thread at the last series sample.
    private val lastRuns = HashMap<Int, Map<Int, Long>>()

    // Whether the current sample advances the stored baselines.
    private var series = true

    // Per-policy time_in_state counters of the last series sample.
    private val lastStates = HashMap<String, Map<Long, Long>>()

    // The cgroup CPU mount is read once.
    private val cpuMount by lazy {
        // Because the delegate is lazy, a null result (read failure, or no cgroup mount found) is
        // cached too and never retried; the Boolean is true for the unified hierarchy.
        read("mounts") { cpuMount(File(proc, "self/mounts").readText()) }
            ?.let { (root, v2) -> File(root) to v2 }
    }

    // Scalar tunable values as last reported in the series; only changes are
    // emitted.
    private var lastTunables: Map<String, String> = emptyMap()

    /**
     * Pure parsers that take file text, so they can be used without reading any files.
     */
    companion object {
        /** Column names of a [line], in order. */
        const val FIELDS = "t|up|on|freq|spdWallUs|spdCpuUs|bat|procs|pw|grp|tun|readMs"

        // Bounds the number of distinct failure kinds retained.
        private const val MAX_FAILURES = 32

        // Bounds on the length of the tunables field and on the number of
        // files read per directory.
        private const val MAX_TUNABLES = 2000
        // Only the first 100 files in name order are considered, and skipped names still count
        // toward that cap.
        private const val MAX_TUNABLE_FILES = 100

        // Volatile core_ctl files left out of the tunables field.
        private val VOLATILE_CORE_CTL =
            setOf("active_cpus", "need_cpus", "global_state")

        // Integer values only: a line such as "x : 1.5" does not match and is ignored.
        private val SCHED =
            Regex("""^(\S.*?)\s*:\s*(-?\d+)\s*$""", RegexOption.MULTILINE)
        // Matches every character that safe() deletes, including the "|", ";", ":", ",", "=" and
        // "~" used as separators in the output line.
        private val UNSAFE = Regex("[^A-Za-z0-9_./+-]")
        private val ALLOWED = Regex("^Cpus_allowed_list:\\s*(\\S+)\\s*$", RegexOption.MULTILINE)

        // Example: " a b|c " is trimmed, spaces become "+" and "|" is removed, giving "a+bc";
        // results are cut to 40 characters and null becomes an empty string.
        private fun safe(value: String?) =
            value?.trim()?.replace(' ', '+')?.replace(UNSAFE, "")?.take(40) ?: ""

        // Integer division truncates: "1804800" kHz gives "1804"; unparsable input gives an empty
        // string.
        private fun mhz(khz: String?) = khz?.trim()?.toLongOrNull()?.let { it / 1000 }?.toString() ?: ""

        /** Parses ns-denominated schedstat as (runtime ms, waitqueue ms). */
        fun schedstat(text: String): Pair<Long, Long>? {
            // Example: "2500000000 1200000 30" gives (2500, 1); fewer than two numeric leading
            // tokens gives null.
            val fields = text.trim().split(Regex("\\s+"))
            val run = fields.getOrNull(0)?.toLongOrNull() ?: return null
            val wait = fields.getOrNull(1)?.toLongOrNull() ?: return null
            return (run / 1_000_000) to (wait / 1_000_000)
        }

        /** /proc/[pid]/stat field 39 (processor) is token 37 after comm. */
        fun lastCpu(stat: String): Int? =
            stat.substringAfterLast(')', "").trim().split(Regex("\\s+")).getOrNull(36)?.toIntOrNull()

        /** /proc/[pid]/stat field 19 (nice). */
        fun nice(stat: String): Int? =
            stat.substringAfterLast(')', "").trim().split(Regex("\\s+")).getOrNull(16)?.toIntOrNull()

        /** Parses the "label : value" lines of a task's sched file. */
        fun sched(text: String): Sched? {
            // If a label occurs twice, the later value overwrites the earlier one.
            val values = buildMap {
                SCHED.findAll(text).forEach {
                    put(it.groupValues[1], it.groupValues[2].toLong())
                }
            }
            // When no line matches, the thread's four sched columns are printed empty.
            if (values.isEmpty()) return null
            // Prefer util_est.enqueued, falling back to util_est.
            return Sched(
                values["se.avg.util_avg"],
                values["se.avg.util_est.enqueued"] ?: values["se.avg.util_est"],
                values["effective uclamp.min"], values["effective uclamp.max"],
            )
        }

        /** Finds the mounted cgroup-v1 CPU hierarchy and its unified fallback. */
        fun cpuMount(mounts: String): Pair<String, Boolean>? {
            // Each mounts line is "device mountpoint fstype options"; a v1 cgroup mount with the
            // cpu option wins even if a cgroup2 mount appears earlier.
            var unified: String? = null
            mounts.lineSequence().forEach { line ->
                val fields = line.trim().split(Regex("\\s+"))
                // Blank or short lines, such as a trailing empty line, are skipped.
                if (fields.size < 4) return@forEach
                if (fields[2] == "cgroup" && "cpu" in fields[3].split(',')) {
                    return fields[1] to false
                }
                // Only the first cgroup2 mount is remembered as the fallback.
                if (fields[2] == "cgroup2" && unified == null) unified = fields[1]
            }
            return unified?.let { it to true }
        }

        /** Converts time_in_state kHz/ticks pairs into an order-stable map. */
        fun timeInState(text: String): Map<Long, Long> =
            text.lineSequence().mapNotNull { line ->
                val fields = line.trim().split(Regex("\\s+"))
                // Example: "1804800 532" yields 1804800 to 532; header or three-column lines are
                // dropped, and a repeated frequency keeps its later count.
                val khz = fields.getOrNull(0)?.toLongOrNull()
                val ticks = fields.getOrNull(1)?.toLongOrNull()
                // Each line must be exactly "frequency ticks".
                if (khz != null && ticks != null && fields.size == 2) khz to ticks
                else null
            }.toMap()

        /** Extracts one controller's path, falling back to the unified v2 path when [unified]. */
        fun cgroup(text: String, controller: String, unified: Boolean = true): String? {
            // Lines are "id:controllers:path"; limit 3 keeps any colons inside the path, and an
            // empty controller list marks a v2 line.
            var v2: String? = null
            text.lineSequence().forEach { line ->
                val parts = line.split(':', limit = 3)
                if (parts.size < 3) return@forEach
                // Example: "0::/apps/x" records "v2/apps/x", while "3:cpu,cpuacct:/top-app"
                // returns "/top-app" at once for controller "cpu".
                if (parts[1].isEmpty()) v2 = "v2" + parts[2]
                else if (controller in parts[1].split(',')) return parts[2]
            }
            // If several v2 lines occur, the last one wins.
            return if (unified) v2 else null
        }

        // Returns the raw Cpus_allowed_list value, for example "0-3,6", or null when the line is
        // absent.
        fun allowed(status: String) = ALLOWED.find(status)?.groupValues?.get(1)
    }

    /** One compact sample line; the columns are listed in [FIELDS]. */
    @Synchronized
    fun line(
        wallMs: Long,
        uptimeMs: Long,
        speedWallUs: Long?,
        speedCpuUs: Long?,
        battery: Int?,
        processes: List<Proc>,
        rescan: Boolean,
        self: Int? = null,
        power: String? = null,
        allTunables: Boolean = false,
        inSeries: Boolean = true,
        startedNs: Long = System.nanoTime(),
    ): String {
        // The flag is read later in this call by average(), tunables() and busiest().
        series = inSeries
        // Without a rescan, cached Gecko ids, including 0 for "none found", are reused and never
        // looked up again.
        if (rescan) geckoThreads.clear()
        // Drop entries of processes that are no longer sampled, so the maps
        // cannot grow without bound.
        val alive = processes.map { it.pid }.toSet()
        geckoThreads.keys.retainAll(alive)
        lastRuns.keys.retainAll(alive)

        // Listed once per sample and shared by the frequency and tunables columns.
        val policies = policies()
        // Filled as a side effect of process(), so each cgroup path is read once per sample even
        // when several processes share it.
        val clamps = linkedMapOf<String, String>()
        // Example: online "0-7" and isolated "6,7" become "0-7/6+7"; commas are replaced before
        // safe() would strip them.
        val isolated = read("isolated") { File(cpu, "isolated").readText() }?.trim()
            .orEmpty()
        // The order must match FIELDS, and the clamps field depends on the process column being
        // evaluated before it in this argument list.
        val fields = listOf(
            (wallMs / 1000).toString(), uptimeMs.toString(),
            safe(read("online") { File(cpu, "online").readText() }?.replace(',', '+')) +
                if (isolated.isEmpty()) "" else "/" + safe(isolated.replace(',', '+')),
            policies.joinToString(" ") { policy(it) },
            speedWallUs?.toString().orEmpty(), speedCpuUs?.toString().orEmpty(),
            battery?.toString().orEmpty(),
            processes.joinToString(" ") { process(it, self, clamps) },
            safe(power), clamps.entries.joinToString(" ") { (path, values) ->
                safe(path) + "=" + values
            },
            tunables(policies, allTunables),
        )
        // The final field is measured after every read above has finished.
        return (fields + ((System.nanoTime() - startedNs) / 1_000_000).toString())
            .joinToString("|")
    }

    /**
     * For "policy4" the core_ctl directory is cpu4/core_ctl; the seven values are joined by "/",
     * and failed reads leave empty slots so positions stay fixed.
     */
    private fun policy(policy: File): String {
        val cpuId = policy.name.removePrefix("policy")
        val coreCtl = File(cpu, "cpu$cpuId/core_ctl")
        return listOf(
            mhz(read("freq") { File(policy, "scaling_cur_freq").readText() }),
            mhz(read("freq") { File(policy, "scaling_max_freq").readText() }),
            mhz(read("freq") { File(policy, "scaling_min_freq").readText() }),
            average(policy),
            safe(read("freq") { File(policy, "scaling_governor").readText() }),
            safe(read("corectl") { File(coreCtl, "active_cpus").readText() }),
            safe(read("corectl") { File(coreCtl, "need_cpus").readText() }),
        ).joinToString("/")
    }

    /**
     * Returns the time-weighted mean frequency in MHz since the baseline. Example: previous
     * {300000:100, 1800000:50}, now {300000:130, 1800000:60}; the deltas are 30 and 10, weighted
     * 30*300 + 10*1800 = 27000, ticks 40, result 675.
     */
    private fun average(policy: File): String {
        val counters = read("timeinstate") {
            timeInState(File(policy, "stats/time_in_state").readText())
        } ?: return ""
        // Only samples in the series advance the baseline; without a baseline
        // the average stays empty.
        val previous = (if (series) lastStates.put(policy.name, counters)
            else lastStates[policy.name]) ?: return ""
        var ticks = 0L
        var weighted = 0L
        counters.forEach { (khz, value) ->
            val delta = value - (previous[khz] ?: 0)
            // Frequencies missing from the baseline count from 0; non-positive deltas, such as a
            // counter reset, are ignored.
            if (delta > 0) {
                ticks += delta
                weighted += delta * (khz / 1000)
            }
        }
        return if (ticks > 0) (weighted / ticks).toString() else ""
    }

    /**
     * Keys are "p<cpu>." for the governor's own directory under the policy, "c<cpu>." for core_ctl
     * and "w." for /proc/sys/walt.
     */
    private fun tunables(policies: List<File>, all: Boolean): String {
        val current = linkedMapOf<String, String>()
        policies.forEach { policy ->
            val cpuId = policy.name.removePrefix("policy")
            read("freq") { File(policy, "scaling_governor").readText().trim() }
                ?.takeIf { it.isNotEmpty() }?.let {
                    collect(current, "p$cpuId.", File(policy, it), "governor")
                }
            collect(current, "c$cpuId.", File(cpu, "cpu$cpuId/core_ctl"),
                "corectl", VOLATILE_CORE_CTL)
        }
        collect(current, "w.", File(proc, "sys/walt"), "walt")
        val previous = lastTunables
        // New or changed keys come first (every key when all is set), then keys that vanished,
        // which print as "key=" with an empty value.
        val changed = buildList {
            (if (all) current.keys else current.keys.filter { previous[it] != current[it] })
                .forEach(::add)
            previous.keys.filterNot(current::containsKey).forEach(::add)
        }
        // Starting from the previous map means omitted entries keep their old baseline and are
        // reported as changed again on the next sample.
        val next = linkedMapOf<String, String>().also { it.putAll(previous) }
        val output = StringBuilder()
        var omitted = 0
        changed.forEach { key ->
            val value = current[key].orEmpty()
            val field = "$key=$value"
            // The budget counts the separating comma; fields over MAX_TUNABLES are counted and
            // reported as a "~n" suffix instead of being written.
            if (output.length + field.length + 1 > MAX_TUNABLES) omitted++
            else {
                if (output.isNotEmpty()) output.append(',')
                output.append(field)
                // A vanished key leaves the baseline only once it has actually been written.
                if (key in current) next[key] = current.getValue(key) else next.remove(key)
            }
        }
        // Only samples in the series advance the baseline.
        if (series) lastTunables = next
        return if (omitted > 0) "$output~$omitted" else output.toString()
    }

    private fun collect(
        output: MutableMap<String, String>,
        prefix: String,
        directory: File,
        kind: String,
        skipped: Set<String> = emptySet(),
    ) {
        // listFiles() returns null for a missing or unlistable directory; the !! then throws,
        // read() records the kind, and nothing is collected.
        val files = read(kind) {
            directory.listFiles()!!.filter { it.isFile }.sortedBy { it.name }
        } ?: return
        files.take(MAX_TUNABLE_FILES).forEach { file ->
            if (file.name in skipped) return@forEach
            val text = try {
                file.readText()
            } catch (error: Exception) {
                // Rethrowing inside read() records the failure under kind + ":file" without
                // leaving the loop; that file is skipped.
                read(kind + ":file") { throw error }
                return@forEach
            }
            // Keep only single-line (scalar) files.
            if (text.lineSequence().count(String::isNotBlank) <= 1) {
                output[prefix + safe(file.name)] = safe(text)
            }
        }
    }

    /** Static CPU layout and the read failures recorded so far. */
    @Synchronized
    @Throws(JSONException::class)
    fun info() = JSONObject().apply {
        // Each entry is "cpu:related_cpus:maxMHz", for example "4:4+5+6+7:2841".
        put("policies", JSONArray().apply {
            policies().forEach { policy ->
                put(policy.name.removePrefix("policy") + ":" +
                    safe(read("policy") { File(policy, "related_cpus").readText() }).replace(' ', '+') + ":" +
                    mhz(read("policy") { File(policy, "cpuinfo_max_freq").readText() }))
            }
        })
        // This is the kernel release as reported by the JVM.
        put("kernel", System.getProperty("os.version") ?: "")
        put("cpuMount", cpuMount?.let { (root, v2) ->
            root.path + if (v2) " v2" else ""
        }.orEmpty())
        // Copies the failure kinds in first-seen order.
        put("failed", JSONObject().apply { failures.forEach(::put) })
    }

    /**
     * Sorting is numeric so "policy10" follows "policy4"; names without a number go last, and a
     * missing cpufreq directory gives an empty list.
     */
    private fun policies(): List<File> = read("policies") {
        File(cpu, "cpufreq").listFiles { file -> file.name.startsWith("policy") }!!
            .sortedBy { it.name.removePrefix("policy").toIntOrNull() ?: Int.MAX_VALUE }
    } ?: emptyList()

    /**
     * Produces "name;importance;cpuset;cpu;threads"; the origin splits failure kinds between the
     * main process and all others.
     */
    private fun process(process: Proc, self: Int?, clamps: MutableMap<String, String>): String {
        val origin = if (process.name == "main") "main" else "other"
        val directory = File(proc, process.pid.toString())
        val cgroups = read("cgroup:$origin") { File(directory, "cgroup").readText() }
        // Looks for the first task other than the main thread whose comm is "Gecko"; 0 is cached
        // when none is found or the listing fails.
        val gecko = geckoThreads[process.pid] ?: (read("threads:$origin") {
            directory.resolve("task").listFiles()!!.firstNotNullOfOrNull { task ->
                if (task.name == process.pid.toString()) null else
                    (try {
                        File(task, "comm").readText().trim()
                    } catch (error: Exception) {
                        null
                    })?.takeIf { it == "Gecko" }?.let { task }
            }?.name?.toIntOrNull()
        } ?: 0).also { geckoThreads[process.pid] = it }
        // The busiest-thread search runs only for non-main processes and skips the main and Gecko
        // threads.
        val busiest = (if (origin == "main") null else busiest(process.pid, directory, setOf(process.pid, gecko)))
        // The sampler thread is shown only for the main process, and only when it is neither the
        // main thread nor the Gecko thread.
        val sampler = self?.takeIf { origin == "main" && it != process.pid && it != gecko }
        // Each thread entry is "role:run:wait:cpu:allowed:nice:util:est:min:max", and entries are
        // separated by commas.
        val threadNames = buildList {
            add("m" to process.pid)
            if (gecko > 0) add("g" to gecko)
            busiest?.let { add("b" to it.first) }
            sampler?.let { add("s" to it) }
        }.joinToString(",") { (role, id) ->
            val task = File(directory, "task/$id")
            val run = read("schedstat:$origin") { schedstat(File(task, "schedstat").readText()) }
            val stat = read("stat:$origin") { File(task, "stat").readText() }
            val allowedCpus = read("status:$origin") { allowed(File(task, "status").readText()) }
            val sched = read("sched:$origin") { sched(File(task, "sched").readText()) }
            // Only the busiest thread carries its name as a suffix.
            listOf(
                role, run?.first ?: "", run?.second ?: "",
                stat?.let(::lastCpu) ?: "", safe(allowedCpus?.replace(',', '+')),
                stat?.let(::nice) ?: "",
                sched?.util ?: "", sched?.est ?: "", sched?.clampMin ?: "", sched?.clampMax ?: "",
            ).joinToString(":") + if (role == "b") ":" + safe(busiest?.second) else ""
        }

        // A v2 path comes from the unified line and a v1 path from the cpu controller; the root
        // group "/" is not read.
        if (cgroups != null) {
            cpuMount?.let { (root, v2) ->
                val path = if (v2) cgroup(cgroups, "", true)?.removePrefix("v2")
                    else cgroup(cgroups, "cpu", false)
                if (path != null && path != "/" && path !in clamps) {
                    val controller = File(root, path.removePrefix("/"))
                    clamps[path] = listOf("cpu.uclamp.min", "cpu.uclamp.max")
                        .joinToString("/") {
                            safe(read("uclamp") { File(controller, it).readText() })
                        }
                }
            }
            // The schedtune boost is read under /dev/stune plus the group path; the "st" key
            // prefix keeps it apart from cpu cgroup paths.
            cgroup(cgroups, "schedtune", false)?.let { group ->
                val key = "st$group"
                if (key !in clamps) {
                    clamps[key] = safe(read("schedtune") {
                        File(dev, "stune$group/schedtune.boost").readText()
                    })
                }
            }
        }
        // cgroup() is called with unified true here, so these columns fall back to the
        // "v2"-prefixed path when no v1 controller line matches.
        return listOf(
            safe(process.name), process.importance.toString(),
            safe(cgroups?.let { cgroup(it, "cpuset") }),
            safe(cgroups?.let { cgroup(it, "cpu") }), threadNames,
        ).joinToString(";")
    }

    /**
     * Picks the thread with the largest runtime increase since the last series sample; threads
     * without a baseline count their full runtime. Example: runs {101:500, 102:900}, previous
     * {101:100, 102:850}; the increases are 400 and 50, so 101 is chosen.
     */
    private fun busiest(pid: Int, directory: File, skipped: Set<Int>): Pair<Int, String>? {
        val tasks = read("threads:other") { directory.resolve("task").listFiles()!!.toList() }
            ?: return null
        val candidates = tasks.mapNotNull { task ->
            task.name.toIntOrNull()?.takeIf { it !in skipped }
        }
        val runs = candidates.mapNotNull { task ->
            try {
                schedstat(File(directory, "task/$task/schedstat").readText())?.first
            } catch (error: Exception) {
                null
            }?.let { task to it }
        }.toMap()
        // Record once when every per-thread schedstat read failed.
        if (candidates.isNotEmpty() && runs.isEmpty()) read("schedstat:busy") { throw SecurityException() }
        val previous = lastRuns[pid] ?: emptyMap()
        // Only samples in the series advance the baseline.
        if (series) lastRuns[pid] = runs
        // On a tie, maxByOrNull returns the first thread in map order.
        val (tid, _) = runs.maxByOrNull { (tid, run) -> run - (previous[tid] ?: 0) }
            ?: return null
        // Only the chosen thread's name is read.
        return tid to (read("comm:other") {
            File(directory, "task/$tid/comm").readText().trim()
        } ?: "")
    }

    /**
     * Any exception becomes null, so callers print an empty value; only the first exception class
     * per kind is kept.
     */
    private inline fun <T> read(kind: String, block: () -> T): T? = try {
        block()
    } catch (error: Exception) {
        // Once 32 kinds are stored, new kinds are no longer recorded, while kinds already stored
        // remain.
        if (failures.size < MAX_FAILURES) {
            failures.putIfAbsent(kind, error.javaClass.simpleName)
        }
        null
    }
}
