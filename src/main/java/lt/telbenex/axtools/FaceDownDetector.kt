package lt.telbenex.axtools

/**
 * Decides when the phone has been laid face down for a moment.
 *
 * Gravity's z component is roughly -9.8 when the screen points at the floor.
 * Entering face-down needs a stricter threshold than staying in it, which
 * keeps sensor noise from resetting the timer. Samples too far apart restart
 * the timer.
 */
internal class FaceDownDetector(
    private val holdMs: Long = HOLD_MS,
    private val onFaceDown: () -> Boolean,
) {
    private var since = NONE
    private var last = NONE
    private var spent = false

    fun onGravity(z: Float, now: Long) {
        // A gap of over a second between samples restarts the hold instead of counting the gap as
        // face-down time.
        if (since != NONE && now - last > MAX_GAP_MS) reset()

        val faceDown = if (since == NONE) z <= START_Z else z <= LEAVE_Z
        if (!faceDown) {
            reset()
            return
        }
        if (since == NONE) since = now
        last = now
        if (!spent && now - since >= holdMs) {
            // Returning false leaves the hold unspent, so the callback retries on each later
            // face-down sample.
            spent = onFaceDown()
        }
    }

    fun reset() {
        since = NONE
        last = NONE
        spent = false
    }

    companion object {
        const val HOLD_MS = 2000L
        /** Enter face-down at or below this. */
        const val START_Z = -8.9f
        /** Stay in face-down until z climbs back above this. */
        const val LEAVE_Z = -8.0f
        const val MAX_GAP_MS = 1000L
        private const val NONE = Long.MIN_VALUE
    }
}
