package lt.telbenex.axtools

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager

/**
 * Holds a partial wake lock while the screen is off and releases it when the
 * screen comes back on. Each change is reported through [onEvent]:
 * "wl+" acquired, "wl-" released, "wl0" not held.
 */
internal class KeepAwake(context: Context, private val onEvent: (String) -> Unit) {

    private val context = context.applicationContext

    /**
     * Not reference counted, so repeated screen-off acquires are undone by a single release.
     */
    private val lock = context
        .getSystemService(PowerManager::class.java)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "axtools:keep-awake")
        .apply { setReferenceCounted(false) }

    private var enabled = false

    fun setEnabled(enabled: Boolean) {
        if (enabled == this.enabled) return
        this.enabled = enabled
        if (enabled) {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
            }
            // From API 33 a receiver must state whether it is exported; system screen broadcasts
            // still arrive when not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(screen, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(screen, filter)
            }
        } else {
            context.unregisterReceiver(screen)
            // Disabling releases a held lock at once instead of waiting for screen-on or the
            // timeout.
            if (lock.isHeld) release()
        }
    }

    private val screen = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    // The timeout frees the lock on its own if screen-on never arrives.
                    lock.acquire(HOLD_MS)
                    onEvent(if (lock.isHeld) "wl+" else "wl0")
                }
                Intent.ACTION_SCREEN_ON -> release()
            }
        }
    }

    private fun release() {
        val held = lock.isHeld
        if (held) lock.release()
        // Reports wl0 when the lock had already lapsed, for example after its timeout.
        onEvent(if (held) "wl-" else "wl0")
    }

    companion object {
        /** Bounds a leaked lock to half an hour. */
        const val HOLD_MS = 30L * 60L * 1000L
    }
}
