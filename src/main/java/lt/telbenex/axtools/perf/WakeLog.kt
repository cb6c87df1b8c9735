/*
 * Holds a bounded list of event lines and a byte-capped list of cpu lines, and saves both as one
 * JSON file through a temp file and rename. open loads the saved file once and returns the current
 * generation. event and cpu accept lines only while the log is open and only from callers passing
 * that generation. clear closes the log and raises the generation, so lines from earlier callers
 * are dropped, and save does nothing while closed.
 */
package lt.telbenex.axtools.perf

import java.io.File
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

class WakeLog(private val file: File, private val maxEvents: Int = 60, private val maxCpuBytes: Int = 64 * 1024) {
    private var events: ArrayDeque<String>? = null
    private var cpu = ArrayDeque<String>()
    private var cpuBytes = 0
    private var open = false
    private var generation = 0L

    @Synchronized
    fun open(): Long {
        if (events == null) load()
        open = true
        return generation
    }

    @Synchronized
    fun event(line: String, generation: Long) {
        if (!open || generation != this.generation) return
        val list = events ?: return
        list.addLast(line)
        while (list.size > maxEvents) list.removeFirst()
    }

    @Synchronized
    fun cpu(line: String, generation: Long) {
        if (!open || generation != this.generation) return
        keep(line)
    }

    private fun keep(line: String) {
        cpu.addLast(line)
        // Each line costs its length plus 16. The oldest lines are dropped until the total fits
        // under maxCpuBytes, but the newest line always stays, even when it alone is larger than
        // the cap.
        cpuBytes += size(line)
        while (cpu.size > 1 && cpuBytes > maxCpuBytes) cpuBytes -= size(cpu.removeFirst())
    }

    private fun temp() = File(file.parentFile, file.name + ".tmp")

    @Synchronized
    fun save() {
        if (!open) return
        val temp = temp()
        try {
            file.parentFile?.mkdirs()
            temp.writeText(JSONObject().put("v", 1).put("events", JSONArray(events?.toList() ?: emptyList<String>())).put("cpu", JSONArray(cpu.toList())).toString())
            if (!temp.renameTo(file)) temp.delete()
        } catch (_: Exception) {
            temp.delete()
        }
    }

    @Synchronized
    fun clear() {
        open = false
        generation++
        events = ArrayDeque()
        cpu = ArrayDeque()
        cpuBytes = 0
        temp().delete()
        file.delete()
    }

    @Synchronized
    fun events(): JSONArray = JSONArray(events?.toList() ?: emptyList<String>())

    @Synchronized
    fun cpuLines(): JSONArray = JSONArray(cpu.toList())

    private fun size(line: String) = line.length + 16

    private fun load() {
        val loaded = ArrayDeque<String>()
        // This is assigned before reading, so a failed or old-version file still leaves an empty
        // list and open does not load again.
        events = loaded
        try {
            val saved = JSONObject(file.readText())
            if (saved.optInt("v") != 1) return
            saved.strings("events").takeLast(maxEvents).forEach(loaded::addLast)
            // Restored cpu lines pass through keep, so the byte cap applies as they load.
            saved.strings("cpu").forEach { keep(it) }
        } catch (_: Exception) {
            // A missing or unreadable file leaves the log empty.
        }
    }

    private fun JSONObject.strings(key: String): List<String> {
        val array = optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.opt(it) as? String }
    }
}
