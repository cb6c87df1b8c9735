package lt.telbenex.axtools.perf

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.BatteryManager
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class PerfSampler(
    context: Context,
    private val mainHandler: Handler,
    private val ring: PerfRing,
    private val wake: WakeLog = WakeLog(
        File(context.cacheDir, WAKE_FILE),
    ),
) {
    private val context = context.applicationContext
    private val meter = MainThreadMeter(SystemClock::uptimeMillis)
    private val trim = TrimCounter()
    private val cpu = CpuProbe()
    private var cpuLines = 0L
    /**
     * Read without the lock from the main thread, the receiver and the sampler thread.
     */
    @Volatile private var running = false
    @Volatile private var run = -1L
    // Instants are SystemClock.uptimeMillis, like mark()'s
    @Volatile private var burstUntil = 0L
    // Run whose burst is currently live, -1 when none
    @Volatile private var burstRun = -1L
    private var burstLines = 0L
    private var due = 0L
    private val tick = Runnable {
        meter.tick(due)
        if (running) scheduleTick()
    }
    // Dedicated single thread for sampling and wake-log writes
    private var executor: ScheduledExecutorService? = null
    private val screen = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> mark("off")
                Intent.ACTION_SCREEN_ON -> mark("on")
                Intent.ACTION_USER_PRESENT -> mark("user")
            }
        }
    }

    @Synchronized
    fun setEnabled(enabled: Boolean) {
        if (enabled == running) return
        running = enabled
        if (enabled) {
            // The new session starts from zeroed looper and trim counts, not leftovers from the
            // last one.
            meter.window(reset = true)
            trim.take(reset = true)
            context.registerComponentCallbacks(trim)
            run = wake.open()
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            // The overload taking an export flag exists from API 33.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(screen, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(screen, filter)
            }
            scheduleTick()
            // One sample a minute, PSS on every fifth
            var recorded = 0L
            // Daemon so it doesn't keep the VM alive, minimum priority so it yields to app work.
            val exec = Executors.newSingleThreadScheduledExecutor { r ->
                Thread(r, "ax-perf-sampler").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
            }
            // Fixed delay counts from the end of each sample, so a slow sample pushes the next one
            // back instead of overlapping it. The counter is touched only on the sampler thread;
            // it starts at 0, so the first sample, taken at once, carries PSS.
            exec.scheduleWithFixedDelay({ record(pss = takesPss(recorded++)) }, 0, 1, TimeUnit.MINUTES)
            executor = exec
        } else {
            mainHandler.removeCallbacks(tick)
            context.unregisterComponentCallbacks(trim)
            context.unregisterReceiver(screen)
            // A mark() racing the teardown is rejected by execute
            executor?.shutdownNow()
            executor = null
            ring.clear()
            // Queued tasks compare their captured run with this and stop.
            run = -1L
            wake.clear()
        }
    }

    // Instrument a posted runnable; identity passthrough while disabled
    fun timed(task: Runnable): Runnable = if (running) meter.timed(task) else task

    fun reportSamples(): JSONArray? {
        // Read before the running check, so samplesAt is given the generation seen while still
        // enabled rather than one taken after a disable.
        val gen = ring.generation()
        if (!running) return null
        // The ring's samples plus one fresh sample taken now
        val fresh = sample(reset = false, pss = true).put("fresh", true)
        return ring.samplesAt(gen)?.put(fresh)?.let(PerfSamples::compact)
    }

    fun mark(kind: String) {
        if (!running) return
        // Queued to the sampler's thread, so the file io never stalls the
        // callback that marks and is serialised with the other wake writes
        val line = "$kind|${System.currentTimeMillis()}|" +
            "${SystemClock.elapsedRealtime()}|${SystemClock.uptimeMillis()}"
        // Interactive wakes start a burst of CPU lines
        val burst = kind == "on" || kind == "user" || kind == "lk-"
        if (burst) burstUntil = SystemClock.uptimeMillis() + BURST_MS
        // Captured here so the queued write goes to the run that was live when the event happened.
        val myRun = run
        try {
            executor?.execute {
                wake.event(line, myRun)
                wake.save()
                // burstRun != myRun keeps one burst chain per run: a wake during a live burst only
                // moves burstUntil, which the live chain reads at its next step. myRun == run
                // drops a task queued before a disable or re-enable.
                if (burst && burstRun != myRun && myRun == run) {
                    // Only the current run: a burst started after a clear() +
                    // re-enable would write across runs
                    burstRun = myRun
                    burstLines = 0L
                    burstStep(myRun)
                }
            }
        } catch (_: Exception) { }
    }

    fun reportWake(): JSONObject? {
        val myRun = run
        if (!running) return null
        // Live read beside the logged lines
        val cpuNow = cpuLine(rescan = true, allTunables = true, inSeries = false)
        val cpuInfo = cpu.info()
            .put("model", Build.MODEL)
            .put("sdk", Build.VERSION.SDK_INT)
        val report = JSONObject()
            .put("wakeFields", WAKE_FIELDS)
            .put("wake", wake.events())
            .put("cpuFields", CpuProbe.FIELDS)
            .put("cpu", wake.cpuLines())
            .put("cpuNow", cpuNow)
            .put("cpuInfo", cpuInfo)
        // The run was read before the running check; the report is dropped if the sampler was
        // disabled, or disabled and re-enabled, while it was being built.
        return report.takeIf { running && myRun == run }
    }

    // One CPU line per step inside the 5-minute window after each wake,
    // written by the one thread touching wake state
    private fun burstStep(myRun: Long) {
        if (myRun != run) return
        var again = false
        // Executors swallow throwables into their future; an escape from
        // here would silently end sampling for the burst and the session
        try {
            wake.cpu(
                cpuLine(burstLines % 10 == 0L, burstLines % 12 == 0L),
                myRun,
            )
            burstLines++
            // Saved every fifth line
            if (burstLines % 5 == 0L) wake.save()
        } catch (_: Exception) { }
        // At one line per 5 s a single wake gives 60 lines; a further wake inside the window moves
        // burstUntil and lengthens this same chain.
        if (myRun == run && SystemClock.uptimeMillis() < burstUntil) {
            again = try {
                // Null once the executor is gone, and schedule throws after shutdown; either way
                // the chain ends here.
                executor?.schedule({ burstStep(myRun) }, BURST_STEP_MS, TimeUnit.MILLISECONDS) != null
            } catch (_: Exception) {
                false
            }
        }
        // Cleared once done, so the next wake can start a burst
        if (!again && burstRun == myRun) {
            burstRun = -1L
            wake.save()
        }
    }

    // Each probe fails alone: a throwing read leaves its field empty
    // instead of losing the whole line
    private fun cpuLine(rescan: Boolean, allTunables: Boolean = false, inSeries: Boolean = true): String {
        val t0 = System.nanoTime()
        val prefix = context.packageName
        val procs = cpuRead {
            context.getSystemService(ActivityManager::class.java)
                .runningAppProcesses.orEmpty()
                .mapNotNull { info ->
                    // main by pid: its processName is the bare packageName
                    val name = when {
                        info.pid == Process.myPid() -> "main"
                        // The ':' after the package name keeps out another package that only
                        // shares the prefix.
                        info.processName.startsWith("$prefix:") ->
                            PerfSamples.name(info.processName.removePrefix(prefix))
                        else -> null
                    }
                    // Only main and tab processes are kept
                    name?.takeIf { it == "main" || it.contains("tab", ignoreCase = true) }
                        ?.let { CpuProbe.Proc(it, info.pid, info.importance) }
                }
                .sortedWith(compareBy({ it.name != "main" }, { it.name }))
        }.orEmpty()
        val battery = cpuRead {
            context.getSystemService(BatteryManager::class.java)
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        }
        // Wall and thread-CPU time of a fixed amount of work, in microseconds
        val speed = cpuRead {
            val w0 = SystemClock.elapsedRealtimeNanos()
            val c0 = Debug.threadCpuTimeNanos()
            var acc = 0
            // Int overflow wraps silently; only the time taken matters.
            for (i in 0 until SPEED_LOOPS) acc = acc * 31 + i
            // Keeps the loop's result live
            check(acc != 1)
            (SystemClock.elapsedRealtimeNanos() - w0) / 1_000 to
                (Debug.threadCpuTimeNanos() - c0) / 1_000
        }
        val power = cpuRead { power() }
        return cpu.line(
            System.currentTimeMillis(),
            SystemClock.uptimeMillis(),
            speed?.first,
            speed?.second,
            battery,
            procs,
            rescan,
            Process.myTid(),
            power,
            allTunables,
            inSeries,
            t0,
        )
    }

    private fun <T> cpuRead(block: () -> T): T? =
        try { block() } catch (_: Exception) { null }

    // PowerManager battery/doze flags, a /cpu line segment: i=interactive,
    // D=deviceidle, L=light device idle, S=power-save, B=low-power standby.
    private fun power(): String {
        val pm = context.getSystemService(PowerManager::class.java)
        val s33 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        return buildString {
            // A failed read counts as unset, so its flag is simply absent.
            if (cpuRead { pm.isInteractive } == true) append('i')
            if (cpuRead { pm.isDeviceIdleMode } == true) append('D')
            if (s33 && cpuRead { pm.isDeviceLightIdleMode } == true) append('L')
            if (cpuRead { pm.isPowerSaveMode } == true) append('S')
            if (s33 && cpuRead { pm.isLowPowerStandbyEnabled } == true) append('B')
        }.let { flags ->
            val therm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) cpuRead { pm.currentThermalStatus } else null
            // Thermal headroom, left empty when unknown
            val head = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // 0 asks for the headroom now rather than a forecast; NaN means unavailable.
                // Locale.ROOT keeps a dot as decimal separator.
                cpuRead { pm.getThermalHeadroom(0) }?.takeIf { !it.isNaN() }
                    ?.let { "%.2f".format(Locale.ROOT, it) }
            } else null
            val batteryStatus = cpuRead {
                // A null receiver returns the sticky battery intent without registering anything.
                context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            }
            // Battery temperature in tenths of a degree
            val temp = batteryStatus?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
                ?.takeIf { it != Int.MIN_VALUE }
            // Plugged source, left empty when missing
            val plugged = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)?.takeIf { it >= 0 }
            // Empty fields are kept so each segment stays at a fixed position, e.g.
            // "iS/0/0.42/315/0", or "////" when every read failed.
            listOf(flags, therm ?: "", head ?: "", temp ?: "", plugged ?: "").joinToString("/")
        }
    }

    private fun scheduleTick() {
        // One second ahead; if the loop stalls longer, resume next tick
        // instead of firing the missed ones in a catch-up burst
        due = SystemClock.uptimeMillis() + 1000
        mainHandler.postAtTime(tick, due)
    }

    // Runs on the sampler thread
    private fun record(pss: Boolean) {
        try {
            val gen = ring.generation()
            ring.add(sample(reset = true, pss = pss), gen)
            // A live burst writes its own CPU lines
            val myRun = run
            // Outside a burst a CPU line follows each PSS sample, one per five minutes, with a
            // rescan on every tenth such line, about every 50 minutes.
            if (pss && burstRun != myRun) {
                wake.cpu(cpuLine(cpuLines++ % 10 == 0L), myRun)
                wake.save()
            }
        } catch (_: Exception) {
            // Executors swallow throwables into the future and stop the loop
        }
    }

    // Every probe fails alone: one unreadable field must not sink the rest
    // of the sample
    private fun sample(reset: Boolean, pss: Boolean): JSONObject {
        val s = JSONObject()
        val rt = Runtime.getRuntime()
        val am = context.getSystemService(ActivityManager::class.java)
        val pm = context.getSystemService(PowerManager::class.java)
        fun probe(block: () -> Unit) { try { block() } catch (_: Exception) {} }
        probe { s.put("t", System.currentTimeMillis()) }
        probe { s.put("pid", Process.myPid()) }
        probe { s.put("upMs", SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()) }
        probe { s.put("javaKb", (rt.totalMemory() - rt.freeMemory()) / 1024) }
        probe { s.put("javaMaxKb", rt.maxMemory() / 1024) }
        probe { s.put("nativeKb", Debug.getNativeHeapAllocatedSize() / 1024) }
        // PSS is costly, hence only on every fifth sample.
        if (pss) probe { s.put("pssKb", this.pss(am)) }
        probe {
            ProcStats.threads(File("/proc/self/status").readText())?.let { s.put("threads", it) }
        }
        probe { File("/proc/self/fd").list()?.let { s.put("fds", it.size) } }
        probe { s.put("gc", gc()) }
        probe { s.put("looper", meter.window(reset)) }
        probe {
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            s.put("availMb", mi.availMem / (1024 * 1024))
            s.put("lowMemory", mi.lowMemory)
        }
        probe { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) s.put("thermal", pm.getCurrentThermalStatus()) }
        probe { s.put("powerSave", pm.isPowerSaveMode) }
        probe { s.put("trim", trim.take(reset)) }
        return s
    }

    // Main's own PSS plus one getProcessMemoryInfo call for the other
    // processes of ours
    private fun pss(am: ActivityManager): JSONObject {
        val out = JSONObject().put("main", Debug.getPss())
        try {
            val prefix = context.packageName
            val others = am.runningAppProcesses.orEmpty()
                .filter { it.pid != Process.myPid() && it.processName.startsWith("$prefix:") }
            // Results come back in pid-array order, which zip relies on; zero totals are dropped
            // below.
            val infos = am.getProcessMemoryInfo(others.map { it.pid }.toIntArray())
            others.zip(infos).forEach { (p, mi) ->
                if (mi.totalPss > 0) {
                    out.put(p.processName.removePrefix(prefix), mi.totalPss)
                }
            }
        } catch (_: Exception) {
            // Main total alone is better than a dead sample over its helpers
        }
        return out
    }

    private fun gc() = JSONObject().apply {
        // Stats the runtime doesn't report are left out
        ProcStats.runtimeStat(Debug.getRuntimeStat("art.gc.gc-count"))?.let { put("count", it) }
        ProcStats.runtimeStat(Debug.getRuntimeStat("art.gc.gc-time"))?.let { put("ms", it) }
        ProcStats.runtimeStat(Debug.getRuntimeStat("art.gc.blocking-gc-count"))?.let { put("blocking", it) }
    }

    /**
     * Synchronized because trim callbacks arrive on the main thread while take runs on the sampler
     * thread; max is the highest level since the last reset.
     */
    private class TrimCounter : ComponentCallbacks2 {
        private var count = 0
        private var max = 0
        @Synchronized override fun onTrimMemory(level: Int) {
            count++
            max = maxOf(max, level)
        }
        override fun onConfigurationChanged(newConfig: Configuration) = Unit
        @Deprecated("Deprecated in Java")
        override fun onLowMemory() = Unit
        @Synchronized fun take(reset: Boolean) =
            JSONObject().put("n", count).put("max", max).also {
                if (reset) { count = 0; max = 0 }
            }
    }

    companion object {
        // 5-minute burst window after each interactive wake, one CPU line per 5 s
        const val BURST_MS = 5 * 60_000L
        const val BURST_STEP_MS = 5_000L
        // Loop iterations behind one speed probe
        private const val SPEED_LOOPS = 2_000_000
        const val WAKE_FILE = "perf-probe/wake.json"
        const val WAKE_FIELDS = "kind|wallMs|elapsedMs|uptimeMs"

        // PSS on every fifth recorded sample
        fun takesPss(recorded: Long): Boolean = recorded % 5 == 0L
    }
}
