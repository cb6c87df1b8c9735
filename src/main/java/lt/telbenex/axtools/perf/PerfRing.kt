/*
 * Keeps the newest serialized samples, up to capacity, in a JSON file that is rewritten on every
 * successful add. The list is read from disk on first use and then held in memory. A generation
 * number, raised by clear, makes add and samplesAt turn away callers holding an older generation,
 * so work begun before a clear cannot write into or read from the new log.
 */
package lt.telbenex.axtools.perf

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class PerfRing(private val file: File, private val capacity: Int = 480) {
    private var generation = 0L

    @Synchronized
    fun generation(): Long = generation

    @Synchronized
    fun add(sample: JSONObject, generation: Long): Boolean {
        if (generation != this.generation) return false
        val list = list()
        list.add(sample.toString())
        // Drops the oldest entries first; with capacity 480, the 481st add evicts the first
        // sample.
        while (list.size > capacity) {
            list.removeAt(0)
        }
        write(list)
        return true
    }

    @Synchronized
    fun samples(): JSONArray = JSONArray().also { array -> list().forEach { array.put(JSONObject(it)) } }

    @Synchronized
    fun samplesAt(generation: Long): JSONArray? = if (generation != this.generation) null else samples()

    @Synchronized
    fun clear() {
        generation++
        loaded = mutableListOf()
        temp().delete()
        file.delete()
    }

    private fun temp() = File(file.parentFile, "${file.name}.tmp")
    private var loaded: MutableList<String>? = null

    private fun list(): MutableList<String> {
        var current = loaded
        if (current == null) {
            current = read().toMutableList()
            loaded = current
        }
        return current
    }

    private fun read(): List<String> = try {
        val saved = JSONObject(file.readText())
        val samples = saved.takeIf { it.optInt("v") == 1 }?.optJSONArray("samples")
        (0 until (samples?.length() ?: 0))
            .mapNotNull { samples?.optJSONObject(it)?.toString() }.takeLast(capacity)
    } catch (_: Exception) {
        emptyList()
    }

    private fun write(list: List<String>) {
        val temp = temp()
        try {
            file.parentFile?.mkdirs()
            temp.writeText(list.joinToString(",", "{\"v\":1,\"samples\":[", "]}"))
            if (!temp.renameTo(file)) temp.delete()
        } catch (_: Exception) {
            temp.delete()
        }
    }
}
