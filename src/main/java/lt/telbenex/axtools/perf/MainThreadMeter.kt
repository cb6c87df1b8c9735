/*
 * Measures how late scheduled main-thread callbacks run and how long wrapped tasks take, using the
 * injected clock. Counters accumulate under the object lock until window copies them into JSON
 * and, when asked, zeroes them to start a new interval.
 */
package lt.telbenex.axtools.perf

import org.json.JSONObject

class MainThreadMeter(private val now: () -> Long) {
    private var max = 0L
    private var over100 = 0L
    private var over500 = 0L
    private var swarmMs = 0L
    private var swarmTasks = 0L
    private var ticks = 0L

    @Synchronized
    fun tick(scheduledAt: Long) {
        // A callback that runs before its scheduled time counts as zero lateness. Scheduled at
        // 1000 and run at 1150 gives 150, which is past 100 but not past 500.
        val late = maxOf(0L, now() - scheduledAt)
        ticks++
        max = maxOf(max, late)
        if (late > 100) over100++
        if (late > 500) over500++
    }

    @Synchronized
    fun timed(task: Runnable): Runnable = Runnable {
        val started = now()
        try {
            task.run()
        } finally {
            counted(now() - started)
        }
    }

    @Synchronized
    private fun counted(ms: Long) {
        swarmTasks++
        swarmMs += maxOf(0L, ms)
    }

    @Synchronized
    fun window(reset: Boolean): JSONObject {
        val window = JSONObject()
            .put("ticks", ticks)
            .put("max", max)
            .put("over100", over100)
            .put("over500", over500)
            .put("swarmTasks", swarmTasks)
            .put("swarmMs", swarmMs)
        if (reset) {
            ticks = 0L
            max = 0L
            over100 = 0L
            over500 = 0L
            swarmTasks = 0L
            swarmMs = 0L
        }
        return window
    }
}
