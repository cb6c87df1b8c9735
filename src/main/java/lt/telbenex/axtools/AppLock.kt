/*
 * Tracks an inactivity lock using only the timestamps callers pass in, and it does nothing unless
 * both enabled and patternSaved arm it. While unlocked it locks once IDLE_MS has passed since the
 * last accepted input. While locked it stays bright until brightUntil and keeps the screen on for
 * KEEP_ON_MS after the lock or the last touch. Changes are reported through onEvent, and
 * nextCheckAt tells the caller when tick must run next.
 */
package lt.telbenex.axtools

class AppLock(
    now: Long,
    startLocked: Boolean = false,
    private val onEvent: (String) -> Unit,
) {
    private var enabled = false
    private var patternSaved = false

    private var lastActivity = now
    private var seen = now
    private var locked = false
    private var keepOnSince = 0L
    /**
     * lockAt sets this to the lock time, so a fresh lock is dim at once; only touchOnLock adds
     * BRIGHT_MS.
     */
    private var brightUntil = 0L
    private var keepOnLetGo = false

    init {
        // po proceso mirties atkuriam, kad ekranas neuzgestu
        if (startLocked) {
            locked = true
            keepOnSince = now
            brightUntil = now + BRIGHT_MS
        }
    }

    private val armed: Boolean get() = enabled && patternSaved

    // seen laikas tik dideja, atgal nesuka
    private fun seen(now: Long) {
        if (now > seen) seen = now
    }

    /**
     * Arming does not reset lastActivity, so an old value makes the next tick lock at once; for
     * example, created at 0 and armed at 10 minutes, the next tick locks.
     */
    fun configure(enabled: Boolean, patternSaved: Boolean, now: Long) {
        seen(now)
        this.enabled = enabled
        this.patternSaved = patternSaved
        if (!armed && locked) {
            locked = false
            lastActivity = now
            onEvent("lk-")
        }
    }

    /**
     * Ticks first, so input that arrives after the idle deadline is refused instead of extending
     * it; a refused input leaves lastActivity unchanged.
     */
    fun input(now: Long): Boolean {
        tick(now)
        if (locked) return false
        lastActivity = now
        return true
    }

    fun tick(now: Long) {
        seen(now)
        if (!armed) return

        if (!locked && now >= lastActivity + IDLE_MS) lockAt(now)

        if (locked && !keepOnLetGo && now >= keepOnSince + KEEP_ON_MS) {
            keepOnLetGo = true
            onEvent("lk0")
        }
    }

    fun lockNow(now: Long) {
        tick(now)
        if (armed && !locked) lockAt(now)
    }

    private fun lockAt(now: Long) {
        locked = true
        keepOnSince = now
        brightUntil = now
        keepOnLetGo = false
        onEvent("lk+")
    }

    fun touchOnLock(now: Long) {
        seen(now)
        if (!locked) return
        brightUntil = now + BRIGHT_MS
        keepOnSince = now
        keepOnLetGo = false
    }

    fun unlock(now: Long) {
        seen(now)
        if (!locked) return
        locked = false
        lastActivity = now
        onEvent("lk-")
    }

    /**
     * dim is judged against seen, the latest time any call passed in, because this getter takes no
     * time.
     */
    val state: AppLockState get() = AppLockState(
        armed = armed,
        locked = locked,
        dim = locked && seen >= brightUntil,
        keepScreenOn = armed && !(locked && keepOnLetGo),
    )

    /**
     * Example while locked: touched at 0 gives min(10000, 3600000) = 10000. Once dim and let go,
     * the result is null.
     */
    fun nextCheckAt(now: Long): Long? = when {
        !armed -> null
        !locked -> lastActivity + IDLE_MS
        else -> listOfNotNull(
            brightUntil.takeIf { it > now },
            (keepOnSince + KEEP_ON_MS).takeUnless { keepOnLetGo },
        ).minOrNull()
    }

    companion object {
        const val IDLE_MS = 5 * 60 * 1000L
        const val BRIGHT_MS = 10 * 1000L
        const val KEEP_ON_MS = 60 * 60 * 1000L
    }
}
