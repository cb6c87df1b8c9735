package lt.telbenex.axtools

import android.view.KeyEvent

/**
 * Reports a press of the lock key made while no other key is held.
 * Repeats of a held key are ignored.
 */
internal class LockKeyDetector(
    private val isTarget: (keyCode: Int) -> Boolean,
) {
    private val down = mutableSetOf<Int>()

    /** @return true when the target key went down with no other key held. */
    fun onKey(event: KeyEvent): Boolean {
        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // Auto-repeats of a held key never report and leave the held set untouched.
                if (event.repeatCount > 0) return false

                // Checked before adding, so the target counts only when nothing else was down.
                val alone = down.isEmpty()
                down.add(event.keyCode)
                return alone && isTarget(event.keyCode)
            }

            KeyEvent.ACTION_UP -> {
                down.remove(event.keyCode)
            }
        }
        return false
    }

    fun reset() {
        down.clear()
    }
}

/**
 * Matches exactly one raw key code; meant as LockKeyDetector's isTarget.
 */
fun isLockKey(code: Int) = code == KeyEvent.KEYCODE_BUTTON_L2
