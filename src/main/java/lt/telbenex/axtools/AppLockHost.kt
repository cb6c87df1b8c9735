/*
 * Wraps AppLock with persistence, a main-thread timer and one attached view. The enabled flag, the
 * pattern and the locked flag live in SharedPreferences, and the locked flag comes back as
 * startLocked, so a restarted process starts locked. Each public action stamps the current clock
 * into the lock and then calls changed. changed reschedules the single timer Runnable at
 * nextCheckAt and renders the state only when it differs from the last rendered one.
 */
package lt.telbenex.axtools

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.SystemClock

class AppLockHost(
    context: Context,
    private val handler: Handler,
    private val clock: () -> Long = SystemClock::elapsedRealtime,
    onEvent: (String) -> Unit,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private var enabled = prefs.getBoolean(KEY_ENABLED, false)
    /**
     * decode yields null for a missing or malformed entry, and a null pattern leaves the lock
     * unarmed.
     */
    private var pattern = decode(prefs.getString(KEY_PATTERN, null))

    /**
     * Other events, such as lk0, pass straight through without touching preferences.
     */
    private val lock = AppLock(clock(), startLocked = prefs.getBoolean(KEY_LOCKED, false)) { event ->
        // uzrakinima rasom sinchroniskai (commit), atrakinima - apply
        if (event == "lk+") {
            prefs.edit().putBoolean(KEY_LOCKED, true).commit()
        } else if (event == "lk-") {
            prefs.edit().putBoolean(KEY_LOCKED, false).apply()
        }
        onEvent(event)
    }

    private val timer = Runnable { check() }

    private var view: AppLockView? = null
    private var rendered: AppLockState? = null

    val state: AppLockState get() = lock.state

    init {
        lock.configure(enabled, pattern != null, clock())
        changed()
    }

    fun setEnabled(enabled: Boolean) {
        val wasOff = !this.enabled
        this.enabled = enabled
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
        lock.configure(enabled, pattern != null, clock())
        changed()
        // ka tik ijungus - prasom ryskumo leidimo
        if (enabled && wasOff) view?.askBrightnessAccess()
    }

    // true: ivestis praleidziama; false: uzrakinta
    fun input(): Boolean {
        val accepted = lock.input(clock())
        changed()
        return accepted
    }

    fun lockNow() {
        lock.lockNow(clock())
        changed()
    }

    fun touchOnLock() {
        lock.touchOnLock(clock())
        changed()
    }

    fun check() {
        lock.tick(clock())
        changed()
    }

    /**
     * A wrong pattern changes no state, so nothing is rescheduled or rendered.
     */
    fun attempt(dots: List<Int>): Boolean {
        val ok = pattern != null && dots == pattern
        if (ok) {
            lock.unlock(clock())
            changed()
        }
        return ok
    }

    fun savePattern(dots: List<Int>) {
        require(dots.size >= MIN_PATTERN_DOTS) { "pattern needs 4 dots" }
        // Keeps its own list and stores a comma-joined form that decode reads back. decode returns
        // null for any value outside 0..8, so such a pattern would not survive a restart.
        pattern = dots.toList()
        prefs.edit().putString(KEY_PATTERN, dots.joinToString(",")).apply()
        lock.configure(enabled, true, clock())
        changed()
        // jei uzraktas ijungtas - prasom ryskumo leidimo
        if (enabled) view?.askBrightnessAccess()
    }

    fun requestPatternSetup() {
        view?.openPatternSetup()
    }

    /**
     * Renders at once and records what it rendered, so changed skips an identical render.
     */
    fun attach(view: AppLockView) {
        this.view = view
        rendered = lock.state
        view.render(rendered!!)
    }

    /**
     * The identity check lets a view that was already replaced detach without clearing its
     * successor.
     */
    fun detach(view: AppLockView) {
        if (this.view === view) {
            this.view = null
            rendered = null
        }
    }

    private fun changed() {
        val now = clock()
        // Removing first keeps at most one check pending. A deadline already passed is posted with
        // zero delay.
        handler.removeCallbacks(timer)
        lock.nextCheckAt(now)?.let { handler.postDelayed(timer, (it - now).coerceAtLeast(0L)) }
        val s = lock.state
        val v = view ?: return
        if (s != rendered) {
            rendered = s
            v.render(s)
        }
    }

    private companion object {
        // null, jei maziau nei 4 taskai arba taskas ne 0..8
        fun decode(saved: String?): List<Int>? {
            if (saved == null) return null
            // Pieces that don't parse are dropped instead of failing, so "0,1,x,2,3" decodes to
            // [0,1,2,3].
            val codes = saved.split(',').mapNotNull { it.trim().toIntOrNull() }
            return codes.takeIf { it.size >= MIN_PATTERN_DOTS && it.all { c -> c in 0..8 } }
        }

        const val PREFS = "app-lock"
        const val KEY_ENABLED = "enabled"
        const val KEY_PATTERN = "pattern"
        const val KEY_LOCKED = "locked"
    }
}
